// Stand-in for the Baidu map SDK (not served here; it is a renderer): an empty view holding its
// BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** No zoom buttons or scale bar are drawn. */
    public void showZoomControls(boolean show) {
    }

    public void showScaleControl(boolean show) {
    }
}
