// Stand-in for the Baidu location SDK (not served here; it is an online service): fixes come from
// Android's LocationManager (network, and GPS when the option opens it) every scan span, and the
// city, province and description from android.location.Geocoder (SDKInitializer.getGeocoder()).
// Coordinates are passed on as they come, without Baidu's bd09ll offset.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final LocationListener fixes = this::onFix;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        SDKInitializer.initialize(context);
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Baidu's client locates only once when the scan span is under 1000 ms, the default 0
     * included. This stub always asks LocationManager for repeated updates, using the span as the
     * minimum interval. A span of 0 therefore passes on every fix the manager reports, not just
     * the first.
     */
    public void start() {
        if (option.openGps) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, fixes, Looper.getMainLooper());
        }
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0, fixes, Looper.getMainLooper());
        started = true;
    }

    public void stop() {
        manager.removeUpdates(fixes);
        started = false;
    }

    private void onFix(Location fix) {
        final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
        if (!option.needAddress && !option.needDescribe) {
            deliver(location);
            return;
        }
        SDKInitializer.getGeocoder().getFromLocation(fix.getLatitude(), fix.getLongitude(), 1,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        if (!addresses.isEmpty()) {
                            Address a = addresses.get(0);
                            if (option.needAddress) {
                                location.city = a.getLocality();
                                location.province = a.getAdminArea();
                            }
                            if (option.needDescribe) {
                                location.locationDescribe = a.getAddressLine(0);
                            }
                        }
                        deliver(location);
                    }

                    @Override
                    public void onError(String message) {
                        deliver(location);
                    }
                });
    }

    /** Listeners hear each fix on the main thread. */
    private void deliver(BDLocation location) {
        main.post(() -> {
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
        });
    }
}
