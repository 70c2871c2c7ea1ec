// Stand-in for the Baidu location SDK (not served here): a fix from LocationManager, with the
// city, province and description (the address line) that the Geocoder gave, else null.
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    String city;
    String province;
    String locationDescribe;

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
