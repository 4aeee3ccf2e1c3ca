/*
 * Saves beacon sightings to local storage and sends proximity events for stored beacons through
 * BeltaraRequest.beaconProximity, at most once per beacon every five minutes. Stored beacons are
 * matched by namespace: trackBeacon finds the unique id of the first stored beacon with that
 * namespace, then checks and updates its sent time before sending.
 */
package com.beltara.hoood.beacon;

import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BeltaraBeaconUtils {

    public static final String TAG = "BeltaraBeaconUtils";
    /**
     * Working copy of the stored id set. saveBeacon reloads it from storage on each call and
     * writes it back after adding the new entry, so it carries no state between calls.
     */
    private static ArrayList<String> mBeaconListId = new ArrayList<>();

    public static List<BeltaraBeacon> getBeacons() {
        List<BeltaraBeacon> beaconResults = new ArrayList<>();
        // getBeacon can return null for an id, and that null is added to the list as is.
        for (String id : BeltaraBeaconPrefManager.getBeaconId()) {
            BeltaraBeacon beacon = BeltaraBeaconPrefManager.getBeacon(id);
            beaconResults.add(beacon);
        }
        return beaconResults;
    }

    public static void saveBeacon(String namespace,
                                  String instanceId,
                                  long distance) {
        if (mBeaconListId != null) {
            mBeaconListId.clear();
            mBeaconListId.addAll(BeltaraBeaconPrefManager.getBeaconId());
            buildBeacon(namespace,
                    instanceId,
                    "",
                    distance);

            BeltaraBeaconPrefManager.setBeaconsIds(new HashSet<>(mBeaconListId));
        }
    }

    private static void buildBeacon(String namespace,
                                    String instanceId,
                                    String id,
                                    long distance) {
        // The namespace itself is the entry added to the id set, so saving the same namespace
        // twice keeps one entry and overwrites its fields.
        if (!mBeaconListId.contains(namespace)) {
            mBeaconListId.add(namespace);
        }
        BeltaraBeaconPrefManager.setBeacon(new BeltaraBeacon(namespace, instanceId, id, distance));
    }

    public static void trackBeacon(final String namespaceId) {
        BeltaraLogUtils.d(TAG, "trackBeacon() called with: namespaceId = [" + namespaceId + "]");
        String beaconId = isBeaconNamespaceIdStored(namespaceId);
        if (beaconId.equals("")) {
            BeltaraLogUtils.w(TAG, "Tried to track beacon but it is not saved in local storage.");
            return;
        }
        // Same five-minute window as location patches: 300000 ms after the last sent time. A
        // beacon never sent has time 0, so its first sighting is sent at once.
        long date = BeltaraBeaconPrefManager.getBeaconSentTime(beaconId) + (5 * 60 * 1000);
        long now = System.currentTimeMillis();
        if (date < now) {
            // send beacon
            BeltaraBeaconPrefManager.setBeaconSentTime(beaconId, now);
            sendBeaconToServer(beaconId);
        }
    }

    private static void sendBeaconToServer(final String beaconId) {
        BeltaraLogUtils.d(TAG, "sendBeaconToServer() called with: beaconId = [" + beaconId + "]");
        BeltaraRequest.beaconProximity(beaconId);
    }

    /**
     * Returns the unique id of the first matching beacon, or an empty string, which trackBeacon
     * treats as not stored. Any exception during the scan, such as one from a null entry, also
     * yields the empty string.
     */
    private static String isBeaconNamespaceIdStored(final String namespaceId) {
        try {
            List<BeltaraBeacon> beaconList = getBeacons();
            for (BeltaraBeacon beacon : beaconList) {
                if (beacon.getNamespaceId().equals(namespaceId)) {
                    return beacon.getUniqueId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
