/*
 * Handles geofence transition intents as background work. Errored events and any transition other
 * than enter or exit are logged and dropped; each triggering geofence is then looked up in stored
 * preferences. A circular geofence is reported straight away, with code 220 for enter and 221 for
 * exit. A polygon geofence instead starts high-accuracy location updates on enter, delivered to
 * BeltaraLocationUpdateBroadcastReceiver, and stops them on exit, leaving that receiver to test
 * whether the device is inside. The three fields carry the location client, request and latest
 * PendingIntent between calls within one service instance.
 */
package com.beltara.hoood.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.R;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.List;

/**
 * Listen Geofence Transitions JobIntentService, Should be in background
 */

public class BeltaraGeofenceTransitionsJobIntentService extends JobIntentService {
  private static final String TAG = BeltaraGeofenceTransitionsJobIntentService.class.getSimpleName();

  /**
   * JobIntentService identifies queued work by this id, so it must stay the same for this class
   * and differ from other jobs in the app.
   */
  private static final int JOB_ID = 764;

  private FusedLocationProviderClient mFusedLocationClient;
  private LocationRequest            mLocationRequest;
  private PendingIntent              mLocationIntent;

  /**
   * Entry point for callers; the intent is handed to onHandleWork on a background thread.
   */
  public static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, BeltaraGeofenceTransitionsJobIntentService.class, JOB_ID, work);
  }


  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  @Override
  protected void onHandleWork(@NonNull Intent intent) {

    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

    if (geofencingEvent.hasError()) {
      String errorMessage = BeltaraGeofenceError.getErrorString(this, geofencingEvent.getErrorCode());
      BeltaraLogUtils.e(TAG, errorMessage);
      return;
    }

    int geofenceTransition = geofencingEvent.getGeofenceTransition();

    // Dwell and any other transition codes are logged and ignored.
    if (!(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
      BeltaraLogUtils.e(TAG, getString(R.string.geofence_transition_invalid_type, geofenceTransition));
      return;
    }

    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

    for (Geofence geo : triggeringGeofences) {
      BeltaraGeofence geofence = BeltaraGeofencePrefManager.getGeofence(geo.getRequestId());
      if (geofence != null) {
        if (geofence.isPolygon()) {
          // The client and request are set up once per service instance. The PendingIntent is
          // rebuilt for each polygon geofence so that it carries that geofence's id.
          initLocationTracking(geofence.getId());
          if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            startLocationTracking();
          } else {
            removeLocationUpdate();
          }
        } else {
          // 220 marks enter and 221 marks exit; the location receiver also sends 220 when a point
          // falls inside a polygon.
          BeltaraRequest.geofenceTransition(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? 220 : 221,
                                           geo.getRequestId());
        }
      }
    }
  }


  /**
   * Builds the client and request only while either is null, but makes a new PendingIntent on
   * every call so the latest geofence id is the one delivered.
   */
  private void initLocationTracking(String geofenceId) {
    try {
      BeltaraLogUtils.d(TAG, "Init location tracking. [" + geofenceId + "]");
      if (mFusedLocationClient == null || mLocationRequest == null) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationRequest = LocationRequest.create();
        // The interval is in milliseconds, so 10 asks for updates about as fast as the provider
        // can give them.
        mLocationRequest.setInterval(10);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      }
      // The action carries the geofence id to the receiver; since intent matching compares
      // actions, each id gets its own PendingIntent.
      Intent intent = new Intent(this, BeltaraLocationUpdateBroadcastReceiver.class).setAction(geofenceId);
      mLocationIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Silently does nothing unless initLocationTracking has set all three fields.
   */
  private void startLocationTracking() {
    if (mFusedLocationClient != null && mLocationIntent != null && mLocationRequest != null) {
      BeltaraLogUtils.d(TAG, "Start location tracking.");
      mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationIntent);
    }
  }


  /**
   * Only stops updates registered with the PendingIntent currently held in mLocationIntent.
   */
  private void removeLocationUpdate() {
    if (mFusedLocationClient != null && mLocationIntent != null) {
      BeltaraLogUtils.d(TAG, "Remove location tracking.");
      mFusedLocationClient.removeLocationUpdates(mLocationIntent);
    }
  }
}
