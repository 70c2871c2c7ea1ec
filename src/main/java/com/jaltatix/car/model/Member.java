/*
 * A plain holder for one group member's ids, name, status, privilege and type.
 */
package com.jaltatix.car.model;

public class Member {
    public int index;
    public long id;
    public String name;
    public int status;
    public long privilege;
    public int type;
}
