/*
 * Saves each geofence in SharedPreferences under one key per field, each key built by
 * getGeofenceOrBeaconFieldKey from KEY_PREFIX, the geofence id and a field suffix. The set of
 * known ids is kept apart under KEY_ID through the inherited id helpers. setGeofence writes every
 * field in one editor batch, getGeofence reads them back with zero defaults and rebuilds any
 * polygon, and clearGeofence removes every field key before dropping the id from the id set. Every
 * method does nothing, or returns null or an empty set, when getSharedPreferences gives null.
 */
package com.beltara.hoood.geo;

import android.content.SharedPreferences;

import com.beltara.hoood.BeltaraPrefManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Store Geofence Ids and geofence details into Preference Manager
 */

public class BeltaraGeofencePrefManager extends BeltaraPrefManager {
  public static final String TAG = BeltaraGeofencePrefManager.class.getSimpleName();

  /**
   * Shared by the id-set key and every per-field key, so ids and fields stay under one namespace.
   */
  private final static String KEY_PREFIX = "beltara_geo";
  private final static String KEY_ID = KEY_PREFIX + "_id";

  /**
   * Field suffixes; each is joined with KEY_PREFIX and the geofence id, so two geofences never
   * share a field key.
   */
  private static final String KEY_LATITUDE = "beltara_latitude";
  private static final String KEY_LONGITUDE = "beltara_longitude";
  private static final String KEY_RADIUS = "beltara_radius";
  private static final String KEY_EXPIRATION_DURATION = "beltara_expiration";
  private static final String KEY_TRANSITION_TYPE = "beltara_transition";
  private static final String KEY_POLYGON = "beltara_polygon";


  /**
   * Callers pass the complete id set they want kept, built from the stored set plus or minus
   * changes, not just the ids that changed.
   */
  static void setGeofenceIds(Set<String> data) {
    setGeofenceOrBeaconIds(KEY_ID, data);
  }


  /**
   * Used only by clearGeofence, after that geofence's field keys have been removed.
   */
  private static void removeGeofenceId(String data) {
    removeGeofenceOrBeaconId(KEY_ID, data);
  }


  public static Set<String> getGeofencesIds() {
    return getGeofenceOrBeaconId(KEY_ID);
  }


  /**
   * Latitude and longitude arrive as doubles but are stored as floats, so a read-back coordinate
   * keeps only float precision (about seven significant digits).
   */
  static void setGeofence(BeltaraGeofence beltaraGeofence) {
    SharedPreferences sharedPreferences = getSharedPreferences();
    if (sharedPreferences != null) {
      try {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String id = beltaraGeofence.getId();
        editor.putFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LATITUDE), (float) beltaraGeofence.getLatitude());
        editor.putFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LONGITUDE), (float) beltaraGeofence.getLongitude());
        editor.putFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_RADIUS), beltaraGeofence.getRadius());
        editor.putLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_EXPIRATION_DURATION), beltaraGeofence.getExpirationDuration());
        editor.putInt(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_TRANSITION_TYPE), beltaraGeofence.getTransitionType());
        // Removing the key for a non-polygon geofence stops a polygon saved earlier under the same
        // id from making it read back as a polygon.
        if (beltaraGeofence.isPolygon()) {
          editor.putStringSet(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON), beltaraGeofence.getPolygonSet());
        } else {
          editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON));
        }
        // apply updates the in-memory values at once and writes to disk later; an exception before
        // this line discards every edit in the batch.
        editor.apply();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Can return null
   * @return BeltaraGeofence
   */
  public static BeltaraGeofence getGeofence(String id) {
    // Missing keys fall back to 0, so an unknown id still yields a geofence with zero fields; null
    // comes only from unavailable preferences or an exception.
    SharedPreferences sharedPreferences = getSharedPreferences();
    if (sharedPreferences != null) {
      try {
        BeltaraGeofence beltaraGeofence =
            new BeltaraGeofence(id, sharedPreferences.getFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LATITUDE), 0.0f),
                               sharedPreferences.getFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LONGITUDE), 0.0f),
                               sharedPreferences.getFloat(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_RADIUS), 0.0f),
                               sharedPreferences.getLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_EXPIRATION_DURATION), 0),
                               sharedPreferences.getInt(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_TRANSITION_TYPE), 0));
        if (isGeofencePolygon(id)) {
          // The points are copied into a new list, since Android does not allow changes to a set
          // returned by getStringSet.
          ArrayList<String> polygonListStr = new ArrayList<>(getGeofencePolygon(id));
          // Prepends a copy of the last point read, so n stored points become n+1 entries. Each
          // stored point carries its place, and setPolygon puts them back in order (the copy lands
          // beside its original). The list cannot be empty here because isGeofencePolygon required
          // a non-empty set.
          polygonListStr.add(0, polygonListStr.get(polygonListStr.size() - 1));
          beltaraGeofence.setPolygon(polygonListStr);
        }
        return beltaraGeofence;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }


  /**
   * True only when a non-empty point set is stored for the id; an empty or missing set counts as a
   * circular geofence.
   */
  private static boolean isGeofencePolygon(String id) {
    boolean res = false;
    SharedPreferences sharedPreferences = getSharedPreferences();
    if (sharedPreferences != null) {
      Set<String> polygon = sharedPreferences.getStringSet(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON), new HashSet<String>());
      if (polygon != null && polygon.size() > 0) {
        res = true;
      }
    }
    return res;
  }


  /**
   * Returns an empty set, never null, when preferences are unavailable.
   */
  private static Set<String> getGeofencePolygon(String id) {
    SharedPreferences sharedPreferences = getSharedPreferences();
    if (sharedPreferences != null) {
      return sharedPreferences.getStringSet(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON), new HashSet<String>());
    } else {
      return new HashSet<>();
    }
  }


  /**
   * All six field keys go in one batch, then the id is removed from the id set in a separate
   * write.
   */
  public static void clearGeofence(String id) {
    SharedPreferences sharedPreferences = getSharedPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LATITUDE));
      editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_LONGITUDE));
      editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_RADIUS));
      editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_EXPIRATION_DURATION));
      editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_TRANSITION_TYPE));
      editor.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX, id, KEY_POLYGON));
      editor.apply();
      removeGeofenceId(id);
    }
  }
}
