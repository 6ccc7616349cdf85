package com.tormetia.aem.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Gives the newest location fix that the device's location providers hold.
 */
public class LocationInfo {
    private static LocationInfo instance;
    private final LocationManager locationManager;

    private LocationInfo(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationInfo getInstance(Context context) {
        if (instance == null) {
            instance = new LocationInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null when no provider has a fix or the app may not read the location.
     */
    public Location getCurrentLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.e("LocationInfo", "no permission to read the location", e);
        }
        return best;
    }
}
