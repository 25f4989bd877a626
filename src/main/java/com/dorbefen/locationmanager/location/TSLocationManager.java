/*
 * Holds one reference to Android's LocationManager, taken from the application context, and
 * answers which location provider it would pick right now.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance;

    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the provider Android's LocationManager would use now, among those enabled; null when none is
     */
    public String getCurrentLocationProvider() {
        // An empty Criteria places no accuracy, power or feature requirement, so the choice is
        // Android's among every enabled provider.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
