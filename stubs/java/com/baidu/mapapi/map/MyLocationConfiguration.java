// Stand-in for the Baidu map SDK (not served here): how the renderer would draw the my-location
// layer, which the stand-in does not draw.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode { NORMAL }

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
    }
}
