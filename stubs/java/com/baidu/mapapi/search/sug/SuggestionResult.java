// Stand-in for the Baidu search SDK (not served here): places matching typed text, made from the
// android.location.Address list that the Geocoder gave.
package com.baidu.mapapi.search.sug;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResult extends SearchResult {
    /** A place: its name (key), city, district and point (null when the Geocoder gave none). */
    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
        public LatLng pt;
    }

    private final List<SuggestionInfo> suggestions = new ArrayList<>();

    /** addresses null: the Geocoder failed; empty: nothing found. */
    SuggestionResult(List<Address> addresses) {
        if (addresses == null) {
            error = ERRORNO.NETWORK_ERROR;
            return;
        }
        if (addresses.isEmpty()) {
            error = ERRORNO.RESULT_NOT_FOUND;
        }
        for (Address a : addresses) {
            SuggestionInfo info = new SuggestionInfo();
            info.key = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
            info.city = a.getLocality();
            info.district = a.getSubLocality();
            if (a.hasLatitude() && a.hasLongitude()) {
                info.pt = new LatLng(a.getLatitude(), a.getLongitude());
            }
            suggestions.add(info);
        }
    }

    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }
}
