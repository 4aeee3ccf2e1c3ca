/*
 * Receives the high-accuracy location updates started for polygon geofences. The intent action
 * holds the geofence id, used to load the stored polygon. The last location in the result is
 * tested against that polygon, and only the inside case sends transition code 220, the same code
 * used for a circular enter.
 */
package com.beltara.hoood.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.google.android.gms.location.LocationResult;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;

public class BeltaraLocationUpdateBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = BeltaraLocationUpdateBroadcastReceiver.class.getSimpleName();

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public void onReceive(Context context, Intent intent) {
    // Intents carrying no LocationResult are ignored.
    if (LocationResult.hasResult(intent)) {
      String action = intent.getAction();
      LocationResult result = LocationResult.extractResult(intent);
      Location location = result.getLastLocation();
      if (location != null) {
        BeltaraLogUtils.d(TAG, "lat: " + location.getLatitude() + " lon: " + location.getLongitude());
        // The action was set to the geofence id in initLocationTracking.
        BeltaraGeofence geofence = BeltaraGeofencePrefManager.getGeofence(action);
        if (geofence != null) {
          if (geofence.isPolygon()) {
            if (BeltaraGeofencePolygonUtils.containsLocation(location.getLatitude(),
                                                            location.getLongitude(),
                                                            geofence.getPolygonLatLng(), true)) {
              BeltaraLogUtils.w(TAG, "POLYGON ENTER, id = [" + action + "]");
              // Sent for every update that falls inside the polygon, not only the first one.
              BeltaraRequest.geofenceTransition(220, action);
            }
          }
        }
      }
    }
  }
}
