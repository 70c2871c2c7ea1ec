// Stand-in for the Baidu search SDK (not served here): the address at a point, made from the
// android.location.Address list that the Geocoder gave.
package com.baidu.mapapi.search.geocode;

import android.location.Address;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    /** Parts of the address; a part the Geocoder left out is "". */
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    private final LatLng location;
    private final AddressComponent detail = new AddressComponent();
    private final List<PoiInfo> poiList = new ArrayList<>();
    private String address;

    /**
     * addresses null: the Geocoder failed; empty: nothing found. Otherwise the first address is
     * the detail, and each address's feature name (when it is not just the street number) a place.
     */
    ReverseGeoCodeResult(LatLng location, List<Address> addresses) {
        this.location = location;
        if (addresses == null) {
            error = ERRORNO.NETWORK_ERROR;
        } else if (addresses.isEmpty()) {
            error = ERRORNO.RESULT_NOT_FOUND;
        } else {
            Address first = addresses.get(0);
            detail.province = text(first.getAdminArea());
            detail.city = text(first.getLocality());
            detail.district = text(first.getSubLocality());
            detail.street = text(first.getThoroughfare());
            detail.streetNumber = text(first.getSubThoroughfare());
            address = first.getAddressLine(0);
            for (Address a : addresses) {
                if (a.getFeatureName() != null && !a.getFeatureName().equals(a.getSubThoroughfare())) {
                    PoiInfo poi = new PoiInfo();
                    poi.name = a.getFeatureName();
                    poiList.add(poi);
                }
            }
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return detail;
    }

    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    public String getAddress() {
        return address;
    }
}
