// Stand-in for the Baidu map SDK (not served here): something shown on a BaiduMap.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
    int zIndex;

    public void remove() {
        map.overlays.remove(this);
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }
}
