/*
 * Registers geofences with the Play services GeofencingClient and mirrors them in
 * BeltaraGeofencePrefManager. init must run first, since it keeps the context and client in static
 * fields; without them an add only saves to preferences and a remove does nothing. Each add
 * reloads the stored id set, builds one Geofence while saving its details, and sends a request
 * holding every Geofence still pending in mGeofenceList. The list is cleared when a request
 * succeeds or on removeGeofences, so a geofence whose add failed is sent again with the next add.
 * Transitions go to BeltaraGeofenceBroadcastReceiver through one shared PendingIntent.
 */
package com.beltara.hoood.geo;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton class for Geofencing
 */

public class BeltaraGeofenceUtils {

  private static final String TAG = BeltaraGeofenceUtils.class.getSimpleName();

  /**
   * The context is held in a static field for the life of the process, so this lint warning is
   * suppressed.
   */
  @SuppressLint("StaticFieldLeak")
  private static BeltaraGeofenceUtils mBeltaraGeofenceUtils = null;
  private static Context             mContext;
  private static GeofencingClient    mGeofencingClient;
  private static PendingIntent       mGeofencePendingIntent;

  /**
   * Geofences built but not yet confirmed by a successful addGeofences call.
   */
  private static List<Geofence>   mGeofenceList   = new ArrayList<>();
  /**
   * Working copy of the stored id set; it is reloaded from preferences before each change and
   * written back after.
   */
  private static ArrayList<String> mGeofenceListId = new ArrayList<>();


  /**
   * Init SDK context and Geofence client
   *
   * @param context used for the geofencing client
   */
  public static void init(Context context) {
    // Only the first call creates the instance; if that call has a null context, the client stays
    // unset and later calls do not retry.
    if (mBeltaraGeofenceUtils == null) {
      synchronized (BeltaraGeofenceUtils.class) {
        BeltaraLogUtils.i(TAG, "init new");
        mBeltaraGeofenceUtils = new BeltaraGeofenceUtils(context);
      }
    }
    // Logged on every call, including the one that just created the instance.
    BeltaraLogUtils.i(TAG, "init exist");
  }


  private BeltaraGeofenceUtils(Context context) {
    if (context == null) {
      return;
    }
    mContext = context;

    mGeofencingClient = LocationServices.getGeofencingClient(context);
  }


  public static void addGeofenceToList(String id, double latitude, double longitude, float radius, long expire) {
    addGeofenceToList(id, latitude, longitude, radius, expire, null);
  }


  public static void addGeofenceToList(String id, double latitude, double longitude, float radius, long expire,
                                       ArrayList<String> polygon) {
    BeltaraLogUtils.d(TAG, "addGeofenceToList() called with: id = [" + id + "], lat = [" + latitude + "], lng = ["
                          + longitude + "]" + ", radius = [" + radius + "], expire = [" + expire + "], polygon = ["
                          + polygon + "]");
    if(mGeofenceList!=null && mGeofenceListId!=null) {
      BeltaraLogUtils.i(TAG, mGeofenceListId.toString());
      // Reloading from preferences keeps ids stored by earlier adds before the new id is appended
      // in buildGeofence.
      mGeofenceListId.clear();
      mGeofenceListId.addAll(BeltaraGeofencePrefManager.getGeofencesIds());
      // Both bits are set, so one geofence reports both entering and leaving.
      mGeofenceList.add(buildGeofence(id, latitude, longitude, radius, expire, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT,
          polygon));
      addGeofences();
    }
  }


  public static void removeGeofences(ArrayList<String> ids) {
    BeltaraLogUtils.d(TAG, "removeGeofences: " + ids);
    if (mGeofenceListId!=null && mGeofencingClient != null && mGeofenceList != null) {
      mGeofenceListId.clear();
      mGeofenceListId.addAll(BeltaraGeofencePrefManager.getGeofencesIds());
      // The removal request is not awaited; the preference data below is cleared whatever its
      // result.
      mGeofencingClient.removeGeofences(ids);
      for (String id : ids) {
        // clearGeofence already drops the id from the stored set; the rewrite below then replaces
        // the whole set with the reduced list.
        BeltaraGeofencePrefManager.clearGeofence(id);
        mGeofenceListId.remove(id);
      }
      // Also discards geofences still waiting from an earlier failed add.
      mGeofenceList.clear();
      BeltaraGeofencePrefManager.setGeofenceIds(new HashSet<>(mGeofenceListId));
    }
  }


  private static void addGeofences() {
    BeltaraLogUtils.d(TAG, "addGeofences() called");
    // Ids are saved before the request completes, so a failed add still leaves the id and its
    // details stored.
    BeltaraGeofencePrefManager.setGeofenceIds(new HashSet<>(mGeofenceListId));
    if (mGeofencingClient != null) {
      try {
        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofenceTransitionPendingIntent()).addOnCompleteListener(
            new OnCompleteListener<Void>() {
              @Override
              public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                  BeltaraLogUtils.i(TAG, "Successful added geofences!");
                  // On failure the list is kept, so those geofences are resent with the next add.
                  mGeofenceList.clear();
                } else {
                  String errorMessage = BeltaraGeofenceError.getErrorString(mContext, task.getException());
                  BeltaraLogUtils.e(TAG, errorMessage);
                }
              }
            });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * GeofenceRequest builds the geofence from the geofencing API
   */
  private static GeofencingRequest getGeofencingRequest() {
    GeofencingRequest.Builder offsetBuilder = new GeofencingRequest.Builder();
    // A device already inside a new geofence gets an enter transition at once.
    offsetBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
    BeltaraLogUtils.i(TAG, "getGeofencingRequest() called [" + mGeofenceList + "]");
    offsetBuilder.addGeofences(mGeofenceList);
    return offsetBuilder.build();
  }


  /**
   * Stores geofence details in preferences and builds the geofence object provided by the geofencing api
   */
  private static Geofence buildGeofence(String id, double latitude, double longitude, float radius, long expire, int transition,
                                        ArrayList<String> polygon) {
    BeltaraLogUtils.d(TAG, "buildGeofence() called with: id = [" + id + "], lat = [" + latitude + "], lng = [" + longitude
                          + "]" + ", radius = [" + radius + "], expire = [" + expire + "], transition = [" + transition
                          + "], polygon = [" + polygon + "]");
    BeltaraLogUtils.i(TAG, mGeofenceListId + "");
    // Details are saved before conversion, so the transition service can look the geofence up by
    // its request id.
    BeltaraGeofence beltaraGeofence = new BeltaraGeofence(id, latitude, longitude, radius, expire, transition, polygon);
    if (!mGeofenceListId.contains(id)) {
      mGeofenceListId.add(id);
    }
    BeltaraGeofencePrefManager.setGeofence(beltaraGeofence);
    return beltaraGeofence.toGeofence();
  }


  private static PendingIntent getGeofenceTransitionPendingIntent() {    // Reuse the PendingIntent if we already have it.
    BeltaraLogUtils.d(TAG, "getGeofenceTransitionPendingIntent() called");
    if (mGeofencePendingIntent != null) {
      return mGeofencePendingIntent;
    }
    if (mContext == null) {
      // Returns null when init never received a context.
      return null;
    }
    Intent intent = new Intent(mContext, BeltaraGeofenceBroadcastReceiver.class);
    // FLAG_UPDATE_CURRENT keeps the same PendingIntent for repeated calls to addGeofences().
    mGeofencePendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    return mGeofencePendingIntent;
  }
}
