// Stand-in for the Baidu map SDK (not served here): the stand-in map takes no touch gestures.
package com.baidu.mapapi.map;

public class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
