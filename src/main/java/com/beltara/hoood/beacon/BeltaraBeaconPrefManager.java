/*
 * Persists beacons in the shared preferences inherited from BeltaraPrefManager. Each beacon's
 * fields sit under keys that getGeofenceOrBeaconFieldKey builds from the beltara_beacon prefix,
 * the beacon's unique id and a field name. The set of known unique ids is kept separately under
 * KEY_BEACON_ID: BeltaraBeaconUtils writes fields and ids in separate calls, and clearBeacon
 * removes both. The field accessors return quietly, with null, 0 or nothing written, when the
 * preferences are unavailable or an exception occurs.
 */
package com.beltara.hoood.beacon;

import android.content.SharedPreferences;

import com.beltara.hoood.BeltaraPrefManager;

import java.util.Set;

/**
 * Stores serialized beacons into key value storage.
 */
class BeltaraBeaconPrefManager extends BeltaraPrefManager {

    /**
     * keys used to store beacons
     */
    private static final String KEY_PREFIX_BEACON = "beltara_beacon",
            KEY_INSTANCE_ID = "instance_id", KEY_NAMESPACE = "namespace_id", KEY_BEACON_ID = "unique_id",
            KEY_DISTANCE = "distance", KEY_TIME = "time";

    static void setBeaconsIds(Set<String> unique_id) {
        setGeofenceOrBeaconIds(KEY_BEACON_ID, unique_id);
    }

    private static void removeBeaconId(String unique_id) {
        removeGeofenceOrBeaconId(KEY_BEACON_ID, unique_id);
    }

    static Set<String> getBeaconId() {
        return getGeofenceOrBeaconId(KEY_BEACON_ID);
    }

    /**
     * The unique id only forms the keys and is not stored as a value, and distance is cast to long
     * before storage. apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    static void setBeacon(BeltaraBeacon beacon) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                String id = beacon.getUniqueId();

                edit.putString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, id, KEY_NAMESPACE),
                        beacon.getNamespaceId());
                edit.putString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, id, KEY_INSTANCE_ID),
                        beacon.getInstanceId());
                edit.putLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, id, KEY_DISTANCE),
                        (long) beacon.getDistance());
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing keys fall back to an empty namespace and instance and a distance of 0, so an unknown
     * id still yields a beacon. Null comes only from unavailable preferences or an exception.
     */
    static BeltaraBeacon getBeacon(String unique_id) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            try {
                String namespace = prefs.getString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_NAMESPACE), "");
                String instance = prefs.getString(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_INSTANCE_ID), "");
                long distance = prefs.getLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_DISTANCE), 0);
                return new BeltaraBeacon(unique_id, namespace, instance, distance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removes the three field keys, then the id from the id set; the sent time under KEY_TIME
     * stays.
     */
    static void clearBeacon(String unique_id) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                edit.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_NAMESPACE));
                edit.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_INSTANCE_ID));
                edit.remove(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_DISTANCE));
                edit.apply();
                removeBeaconId(unique_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same per-beacon key scheme with the time field. getBeaconSentTime returns 0 when
     * nothing is stored, which makes a beacon's first check in BeltaraBeaconUtils pass.
     */
    static void setBeaconSentTime(String unique_id, long time) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_TIME), time);
                edit.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static long getBeaconSentTime(String unique_id) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs != null) {
            try {
                return prefs.getLong(getGeofenceOrBeaconFieldKey(KEY_PREFIX_BEACON, unique_id, KEY_TIME), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

}
