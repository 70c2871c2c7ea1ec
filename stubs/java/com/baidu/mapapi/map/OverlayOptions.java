// Stand-in for the Baidu map SDK (not served here): what BaiduMap.addOverlay makes an overlay of.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay create();
}
