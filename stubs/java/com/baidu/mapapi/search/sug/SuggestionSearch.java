// Stand-in for the Baidu search SDK (not served here; it is an online service): the typed text is
// handed on to android.location.Geocoder (SDKInitializer.getGeocoder()) with the city after it.
package com.baidu.mapapi.search.sug;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.List;

public class SuggestionSearch {
    private static final int MAX_RESULTS = 10;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /** Looks up "keyword, city"; the listener gets the result on the main thread. */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        SDKInitializer.getGeocoder().getFromLocationName(option.keyword + ", " + option.city, MAX_RESULTS,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        deliver(new SuggestionResult(addresses));
                    }

                    @Override
                    public void onError(String message) {
                        deliver(new SuggestionResult(null));
                    }
                });
        return true;
    }

    /** A lookup still under way then tells no one. */
    public void destroy() {
        listener = null;
    }

    private void deliver(SuggestionResult result) {
        main.post(() -> {
            if (listener != null) {
                listener.onGetSuggestionResult(result);
            }
        });
    }
}
