// Stand-in for the Baidu search SDK (not served here; it is an online service): reverse geocoding
// is handed on to android.location.Geocoder (SDKInitializer.getGeocoder()).
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class GeoCoder {
    /** How many addresses are asked for: the first is the address, the rest add places. */
    private static final int MAX_RESULTS = 5;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Looks the point up; the listener gets the result on the main thread. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        SDKInitializer.getGeocoder().getFromLocation(point.latitude, point.longitude, MAX_RESULTS,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        deliver(new ReverseGeoCodeResult(point, addresses));
                    }

                    @Override
                    public void onError(String message) {
                        deliver(new ReverseGeoCodeResult(point, null));
                    }
                });
        // Always true here; Baidu's returns false when the search could not be sent.
        return true;
    }

    /** A lookup still under way then tells no one. */
    public void destroy() {
        listener = null;
    }

    private void deliver(ReverseGeoCodeResult result) {
        main.post(() -> {
            if (listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
    }
}
