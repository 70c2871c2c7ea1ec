package com.jaltatix.car.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's groups, sent to the Dart side as JSON.
 */
public class Groups {
    public long activeGroupId;
    /**
     * Starts empty, not null, so it serialises as an empty list.
     */
    public List<Group> groups = new ArrayList<>();
}
