/*
 * A plain holder for one group: its ids, name, two flags, and a member list that is empty, not
 * null, when new.
 */
package com.jaltatix.car.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
    public int index;
    public long id;
    public String name;
    public boolean isTmpGroup;
    public boolean isMonitorGroup;
    public List<Member> members = new ArrayList<>();
}
