// Stand-in for the Baidu map SDK (not served here; it is a renderer): keeps the map status, the
// overlays and the listeners, and draws nothing.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    /** Baidu's default centre, Beijing, until the map is moved. */
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    private OnMapStatusChangeListener statusListener;

    /** Nothing is drawn, so the map counts as loaded at once; the callback runs on the main thread. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        main.post(callback::onMapLoaded);
    }

    /** The my-location layer is drawn by the renderer: nothing to keep here. */
    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    /**
     * Moves the map at once; the status listener then hears the change start, go on and finish,
     * posted to the main thread as the SDK does after its animation.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus moved = update.applyTo(status);
        final OnMapStatusChangeListener listener = statusListener;
        status = moved;
        if (listener != null) {
            main.post(() -> {
                listener.onMapStatusChangeStart(moved);
                listener.onMapStatusChange(moved);
                listener.onMapStatusChangeFinish(moved);
            });
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    /** The overlays on the map now (a copy), for a host or test to see what the map shows. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }
}
