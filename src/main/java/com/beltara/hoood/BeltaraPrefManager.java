/*
 * Stores Beltara library state in one private SharedPreferences file, reached through a static
 * Context that setSharedPreferences must supply first. Until that context is set, every getter
 * returns its default and every setter does nothing. The defaults are true for first launch, false
 * for push init, 0 for counts and time, and an empty string or set otherwise. Writes use apply, so
 * the in-memory value changes at once and the file is saved in the background. Geofence and beacon
 * ids are kept as string sets under caller-given keys, with per-object fields under keys built by
 * getGeofenceOrBeaconFieldKey.
 */
package com.beltara.hoood;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Uses for storing SharedPreferences of the Beltara library.
 */
public class BeltaraPrefManager {
    /**
     * Static, so one context serves every call in the process; it is null until
     * setSharedPreferences runs.
     */
    private static Context mContext;
    private static String LOCATION_TIME = "beltara_location_time";
    private static final String FIRST_LAUNCH = "beltara_first_launch";
    private static String APP_VERSION = "beltara_app_version";
    private static final String UTM = "beltara_utm";
    private static final String TOKEN = "beltara_token";
    private static final String PUSH_INIT = "beltara_push_init";
    private static final String COUNT_REQUESTS = "beltara_count_requests";
    private static final String STORED_NOTIFICATIONS = "beltara_stored_notifications";
    private static final String UNIQUE_ID = "beltara_unique_id";
    private static String COUNT_NOTIFICATIONS = "beltara_count_notifications";
    private static final String TRACKER_MAP = "beltara_tracker_map";

    /**
     * Must run before any other method here; a later call replaces the context.
     */
    static void setSharedPreferences(Context context) {
        mContext = context;
    }

    /**
     * Retrieve the android {@link SharedPreferences}
     *
     * @return Beltara shared preferences. null if shared preferences is not set
     */
    protected static SharedPreferences getSharedPreferences() {
        if (mContext == null) {
            return null;
        }

        // All values live in one private file named "beltara_shared_preferences".
        return mContext.getSharedPreferences("beltara_shared_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Writes false to record that the first launch has passed; isAppFirstLaunch reads true until
     * this has run with preferences available.
     */
    public static void setAppFirstLaunch() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(FIRST_LAUNCH, false).apply();
        }
    }

    public static boolean isAppFirstLaunch() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getBoolean(FIRST_LAUNCH, true);
        } else {
            return true;
        }
    }

    public static void setUtm(String utm) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putString(UTM, utm).apply();
        }
    }

    public static String getUtm() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(UTM, "");
        } else {
            return "";
        }
    }

    public static void setToken(String token) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putString(TOKEN, token).apply();
        }
    }

    public static String getToken() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(TOKEN, "");
        } else {
            return "";
        }
    }

    public static void setPushInitialized(boolean init) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(PUSH_INIT, init).apply();
        }
    }

    public static boolean isPushInitialized() {
        boolean init;
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            init = preferences.getBoolean(PUSH_INIT, false);
        } else {
            init = false;
        }
        return init;
    }

    public static void setCountRequests(int count) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putInt(COUNT_REQUESTS, count).apply();
        }
    }

    public static int getCountRequests() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getInt(COUNT_REQUESTS, 0);
        } else {
            return 0;
        }
    }

    public static void setUniqueId(String id) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putString(UNIQUE_ID, id).apply();
        }
    }

    public static String getUniqueId() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(UNIQUE_ID, "");
        } else {
            return "";
        }
    }

    /**
     * The stored notifications are held as one string, and the getter returns an empty string when
     * none are stored.
     */
    public static void setNotificationsToStore(String string) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putString(STORED_NOTIFICATIONS, string).apply();
        }
    }

    public static String getStoredNotifications() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(STORED_NOTIFICATIONS, "");
        } else {
            return "";
        }
    }

    public static void setNotificationCount(int count) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putInt(COUNT_NOTIFICATIONS, count).apply();
        }
    }

    /**
     * Defaults to 0, so the parser's badge of count + 1 shows 1 before any count is stored.
     */
    public static int getNotificationCount() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getInt(COUNT_NOTIFICATIONS, 0);
        } else {
            return 0;
        }
    }

    public static void setLocationTime(long time) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putLong(LOCATION_TIME, time).apply();
        }
    }

    public static long getLocationTime() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getLong(LOCATION_TIME, 0);
        } else {
            return 0;
        }
    }

    public static void setAppVersion(String version) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putString(APP_VERSION, version).apply();
        }
    }

    public static String getAppVersion() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(APP_VERSION, "");
        } else {
            return "";
        }
    }

    /**
     * The tracker map is held as a single string, and the getter returns an empty string when it
     * is unset.
     */
    public static void setTrackerMap(String map) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            preferences.edit().putString(TRACKER_MAP, map).apply();
        }
    }

    public static String getTrackerMap() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(TRACKER_MAP, "");
        } else {
            return "";
        }
    }

    protected static void setGeofenceOrBeaconIds(String key, Set<String> ids) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            // An empty set removes the key instead of storing an empty set, so later reads fall
            // back to the default.
            if (ids.size() > 0) {
                preferences.edit().putStringSet(key, ids).apply();
            } else {
                preferences.edit().remove(key).apply();
            }
        }
    }

    protected static void removeGeofenceOrBeaconId(String key, String id) {
        // The stored set is copied before editing because Android forbids modifying the set
        // returned by getStringSet. Removing an absent id just stores the same ids again, or
        // removes the key if the set is empty.
        Set<String> geofenceIds = new HashSet<>(getGeofenceOrBeaconId(key));
        geofenceIds.remove(id);
        setGeofenceOrBeaconIds(key, geofenceIds);
    }

    protected static Set<String> getGeofenceOrBeaconId(String key) {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            // Returns a fresh empty set when the key is missing or no context is set; a stored set
            // must be copied before it is changed, as removeGeofenceOrBeaconId does.
            return preferences.getStringSet(key, new HashSet<String>());
        } else {
            return new HashSet<>();
        }
    }

    /**
     * This functions returns a string that would be used as key for preferences to store
     * different for each geofence or beacon.
     * @param key key of the field to store.
     * @param id id of the geofence or beacon.
     * @param field field of geofence or beacon object.
     * @return a key to be stored as a preference key for saving geofence or beacon object into
     * preferences.
     */
    protected static String getGeofenceOrBeaconFieldKey(String key, String id, String field) {
        // Joins the three parts with underscores: key "geo", id "7899" and field "radius" give
        // "geo_7899_radius".
        return key + "_" + id + "_" + field;
    }
}
