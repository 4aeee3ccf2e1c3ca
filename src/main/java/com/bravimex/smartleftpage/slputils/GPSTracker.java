package com.bravimex.smartleftpage.slputils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Process-wide location listener; stopUsingGPS releases the location updates it holds.
 */
public class GPSTracker implements LocationListener {

    @SuppressLint("StaticFieldLeak")
    private static GPSTracker sInstance;

    private final LocationManager mLocationManager;

    public static synchronized GPSTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GPSTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    private GPSTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void stopUsingGPS() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
