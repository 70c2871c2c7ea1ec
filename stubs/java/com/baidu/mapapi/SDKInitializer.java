// Stand-in for the Baidu map SDK (not served here): keeps the android.location.Geocoder that the
// location, geocoding and suggestion stand-ins hand their look-ups to (through its asynchronous
// calls, Android 13 and up).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {
    private static Context app;
    private static Geocoder geocoder;

    /** Makes one Geocoder per application; a later call with the same application keeps it. */
    public static void initialize(Context context) {
        if (app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            geocoder = new Geocoder(app);
        }
    }

    /** The Geocoder in use; under Robolectric a test sets its answers through ShadowGeocoder. */
    public static Geocoder getGeocoder() {
        return geocoder;
    }
}
