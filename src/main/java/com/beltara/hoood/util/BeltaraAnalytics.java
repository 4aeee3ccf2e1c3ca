/*
 * Activity lifecycle callbacks that send analytics each time an activity is created and manage
 * location updates. On creation, if Play services are available and either location tracking or
 * geofencing is enabled, they either request the location permission or build the fused location
 * client, request and callback. Resume registers updates on the main looper, pause removes them,
 * and each reported location is passed to BeltaraHoood.trackLocation.
 */
package com.beltara.hoood.util;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.beltara.hoood.BeltaraHoood;

/**
 * General application analytical class.
 */
public class BeltaraAnalytics implements Application.ActivityLifecycleCallbacks {
    /**
     * The entry point to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Parameters of the requested location updates.
     */
    private LocationRequest mLocationRequest;
    /**
     * Used for receiving notifications from the FusedLocationProviderApi
     * when the device location has changed or is no longer available.
     */
    private LocationCallback mLocationCallback;
    /**
     * Last created activity.
     */
    private Activity mActivity;

    /**
     * Sends basic app analytics and starts location tracking when an activity is created.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Kept as the Context for the permission check, the permission request and the location
        // client.
        mActivity = activity;
        // Sent on every activity creation, whatever the location settings are.
        BeltaraHoood.sendAnalytics();

        // Enabling either location tracking or geofencing is enough to start setting up location
        // updates.
        if (BeltaraUtils.isGooglePlayServicesAvailable(mActivity)
                && (!BeltaraHoood.getBuilder().isTrackLocationDisabled()
                || !BeltaraHoood.getBuilder().isGeofenceDisabled())) {

            boolean hasLocationPermissions = BeltaraUtils.checkLocationPermissions(mActivity);
            if (!hasLocationPermissions) {
                BeltaraLogUtils.w("Please, enable location permission!");
                // No tracking is set up on this pass, so updates begin only on a later activity
                // creation after the permission is granted.
                BeltaraUtils.enableLocationPermission(mActivity);
            } else {
                // Runs on each activity creation and replaces the previous client, request and
                // callback; onActivityResumed() then registers them.
                initLocationTracking();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // All three are set only once initLocationTracking() succeeds, so updates are never
        // requested before that.
        if (mFusedLocationClient != null && mLocationCallback != null && mLocationRequest != null) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    Looper.getMainLooper());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mFusedLocationClient != null && mLocationCallback != null) {
            // Removing updates on pause limits updates to the time an activity is in the
            // foreground.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Init relevant objects and callback for track location.
     */
    private void initLocationTracking() {
        try {
            BeltaraLogUtils.d("initLocationTracking() called.");
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mActivity);
            mLocationRequest = LocationRequest.create();
            // 1000 * 60 * 5 = 300000 ms, that is, five minutes between updates.
            mLocationRequest.setInterval(1000 * 60 * 5);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    // One result can hold several locations, and each is forwarded in order.
                    for (Location location : locationResult.getLocations()) {
                        BeltaraLogUtils.i("Location: " + location);
                        BeltaraHoood.trackLocation(location);
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
