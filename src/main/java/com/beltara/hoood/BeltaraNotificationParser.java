/*
 * Turns incoming Firebase data messages into Beltara actions. parseRemoteMessage reads the
 * "notification" JSON string from the data map and forwards any "c" custom data. It then
 * dispatches on the first key found among "n", "e", "gl" and "bl": a rendered notification, a
 * server fetch, geofence updates or beacon storage; anything else is passed on as a custom
 * message. createNotificationObject fires view and impression trackers and maps type-specific keys
 * onto a BeltaraNotificationObject that BeltaraNotificationRenderer then shows. Two static fields
 * are shared by all instances: pending custom data, which the next built object takes and clears,
 * and the last uptime used as an id, which keeps notification ids rising.
 */
package com.beltara.hoood;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.beacon.BeltaraBeaconUtils;
import com.beltara.hoood.geo.BeltaraGeofenceUtils;
import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationRenderer;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for parsing Beltara notification object.
 * Uses {@link BeltaraNotificationRenderer} for rendering Beltara notifications.
 */
public class BeltaraNotificationParser {
    public static final String TAG = "BeltaraNotificationParser";
    private Context mContext;
    /**
     * Custom data from the latest "c" key. It is static, so it is shared by every instance and
     * waits here until the next notification object is built, which attaches it and resets it to
     * an empty string.
     */
    private static String mCustomData = "";
    /**
     * Last uptime used as a notification id. It is static so ids stay strictly increasing across
     * every parser instance in the process; it is zero until the first object is built.
     */
    private static long mLastNotificationUptime = 0;

    public BeltaraNotificationParser(Context context) {
        mContext = context;
    }

    /**
     * Handles one FCM message. Any exception, including a malformed "notification" string, clears
     * pending custom data, reports the message text via postCrash and hands the raw message to the
     * app as a custom message, so the app still receives messages the parser cannot read.
     */
    public void parseRemoteMessage(RemoteMessage remoteMessage) {
        try {
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            if (jsonObject.has("notification")) {
                // The value is a JSON string nested inside the flat data map, so it is parsed a
                // second time.
                JSONObject notification = new JSONObject(jsonObject.getString("notification"));
                BeltaraLogUtils.d(TAG, "parseRemoteMessage() JSON: " + notification);
                if (notification.has("c")) {
                    // Custom data is broadcast right away and also kept so the notification built
                    // below can carry it; for geofence, beacon and unknown payloads it is cleared
                    // again without being attached.
                    mCustomData = notification.getString("c");
                    BeltaraUtils.sendBeltaraCustomAction(BeltaraHoood.getContext(), mCustomData);
                }
                // Only the first matching key in the order n, e, gl, bl is handled; for example, a
                // payload with both "n" and "gl" renders a notification and ignores the geofences.
                if (notification.has("n")) {
                    parse("n", notification);
                } else if (notification.has("e")) {
                    parse("e", notification);
                } else if (notification.has("gl")) {
                    mCustomData = "";
                    // Geofence updates are dropped silently when disabled in the builder or when
                    // Google Play services are missing; without location permission only a warning
                    // is logged.
                    if (BeltaraHoood.getBuilder().isGeofenceDisabled()) {
                        return;
                    }
                    if (!BeltaraUtils.isGooglePlayServicesAvailable(mContext)) {
                        return;
                    }
                    if (BeltaraUtils.checkLocationPermissions(mContext)) {
                        JSONArray geofencesArray = notification.getJSONArray("gl");
                        parseGeofence(geofencesArray);
                    } else {
                        BeltaraLogUtils.w(TAG, "initGeofence: Please, enable location permission!");
                    }
                } else if (notification.has("bl")) {
                    mCustomData = "";
                    JSONArray beaconArray = notification.getJSONArray("bl");
                    parseBeacon(beaconArray);
                } else { // Not have beltara object and non-beltara notification message
                    mCustomData = "";
                    BeltaraUtils.sendCustomMessageReceived(mContext, remoteMessage);
                }
            } else { // not have notification object
                BeltaraUtils.sendCustomMessageReceived(mContext, remoteMessage);
            }
        } catch (Exception e) {
            mCustomData = "";
            BeltaraRequest.postCrash(e.getMessage());
            BeltaraUtils.sendCustomMessageReceived(mContext, remoteMessage);
        }
    }

    /**
     * Parse the JSONArray of geofence objects.
     * @param geofencesArray geofences as a JSONArray.
     */
    private void parseGeofence(JSONArray geofencesArray) {
        BeltaraLogUtils.d(TAG, "parseGeofence() called with: geofencesArray = [" + geofencesArray + "]");

        // Called once before the loop, ahead of every add and remove below.
        BeltaraGeofenceUtils.init(mContext);
        // One try wraps the whole loop, so a bad entry (missing "id", "r" or "ed", or a coordinate
        // without a comma) stops processing and later entries are skipped, while earlier ones stay
        // applied.
        try {
            for (int i = 0; i < geofencesArray.length(); i++) {
                JSONObject geofenceObject = geofencesArray.getJSONObject(i);
                String geofenceId = geofenceObject.getString("id");
                if (geofenceObject.has("c")) {
                    // {"c":["41.10008,71.58185"],"id":"7899","r":500,"p":["1","2"],"ed":0}
                    float geofenceRadius = geofenceObject.getInt("r");
                    // Radius and expiry are read as ints, and the radius is then widened to float.
                    long geofenceExpDate = geofenceObject.getInt("ed");
                    JSONArray geofenceCoordinately = geofenceObject.getJSONArray("c");
                    // The first coordinate string is split on a comma with optional spaces around
                    // it: "41.10008, 71.58185" gives latitude "41.10008" and longitude "71.58185".
                    // Only index 0 of "c" is read.
                    String[] latLng = geofenceCoordinately.getString(0).split("\\s*,\\s*");
                    String latitude = latLng[0];
                    String longitude = latLng[1];
                    // With "p", the predicate strings are copied in order into a list and passed
                    // along; without it the overload that takes no predicates is used.
                    if (geofenceObject.has("p")) {
                        JSONArray mPredicateArray = geofenceObject.getJSONArray("p");
                        ArrayList<String> predicateArray = new ArrayList<>(mPredicateArray.length());
                        for (int arrayIndex = 0; arrayIndex < mPredicateArray.length(); arrayIndex++) {
                            String mReceivedPredicate = mPredicateArray.getString(arrayIndex);
                            predicateArray.add(mReceivedPredicate);
                        }
                        BeltaraGeofenceUtils.addGeofenceToList(geofenceId, Double.valueOf(latitude),
                                Double.valueOf(longitude), geofenceRadius, geofenceExpDate, predicateArray);
                    } else {
                        BeltaraGeofenceUtils.addGeofenceToList(geofenceId, Double.valueOf(latitude),
                                Double.valueOf(longitude), geofenceRadius, geofenceExpDate);
                    }
                } else {
                    // {"id":"7884"}
                    ArrayList<String> idArray = new ArrayList<>();
                    // An entry with no "c" is a removal request; each one is removed with its own
                    // single-element list.
                    idArray.add(geofenceId);
                    BeltaraGeofenceUtils.removeGeofences(idArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Take the JsonArray of beacon objects and save them into preferences.
     * @param beaconArray beacons as a JSONArray.
     */
    private void parseBeacon(JSONArray beaconArray) {
        BeltaraLogUtils.d(TAG, "parseBeacon() called with: beaconArray = [" + beaconArray + "]");

        try {
            // Each beacon needs "id", "ed" and "distance". As in the geofence loop, the first
            // failing entry ends the loop and later beacons are not saved.
            for (int i = 0; i < beaconArray.length(); i++) {
                JSONObject beaconObject = beaconArray.getJSONObject(i);
                String beaconId = beaconObject.getString("id");
                String ids = beaconObject.getString("ed");
                long distance = beaconObject.getLong("distance");
                BeltaraBeaconUtils.saveBeacon(beaconId, ids, distance);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a payload whose "p" array holds notification templates. Zero templates render
     * nothing, and one renders a single notification. Several render one notification each when
     * "s" is present; otherwise they render one multi-message notification built from the first
     * template with the total count. Exceptions from reading the arrays propagate to the caller.
     */
    void parseMultiMessage(JSONObject jsonObject) throws Exception {
        BeltaraLogUtils.d(TAG, "parseMultiMessage() called with: jsonObject = [" + jsonObject + "]");
        if (!jsonObject.has("p")) {
            BeltaraLogUtils.e("JSON doesn't have ['p'] object!");
            return;
        }
        JSONArray jsonArray = jsonObject.getJSONArray("p");
        if (jsonArray.length() == 0) {
            BeltaraLogUtils.e(TAG, "parseMultiMessage: Empty notification objects array! Not rendering notifications.");
            return;
        } else if (jsonArray.length() == 1) {
            JSONObject templateJsonObject = jsonArray.getJSONObject(0);
            BeltaraNotificationObject beltaraNotificationObject = createNotificationObject("p", templateJsonObject);
            BeltaraNotificationRenderer renderer = new BeltaraNotificationRenderer(mContext);
            renderer.renderSingleNotification(beltaraNotificationObject, false);
            BeltaraUtils.sendBeltaraMessageReceived(BeltaraHoood.getContext(), beltaraNotificationObject);
            BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
        } else if (jsonObject.has("s")) {
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject templateJsonObject = jsonArray.getJSONObject(index);
                // Custom data goes only to the first object built, since building clears it; with
                // three templates the second and third get an empty string.
                BeltaraNotificationObject beltaraNotificationObject = createNotificationObject("p", templateJsonObject);
                BeltaraNotificationRenderer renderer = new BeltaraNotificationRenderer(mContext);
                renderer.renderSingleNotification(beltaraNotificationObject, true);
                BeltaraUtils.sendBeltaraMessageReceived(BeltaraHoood.getContext(), beltaraNotificationObject);
            }
            // The badge is raised by one after the loop, not by the number of notifications: three
            // templates still give stored count + 1.
            BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
        } else {
            JSONObject templateJsonObject = jsonArray.getJSONObject(0);
            BeltaraNotificationObject beltaraNotificationObject = createNotificationObject("p", templateJsonObject);
            BeltaraNotificationRenderer renderer = new BeltaraNotificationRenderer(mContext);
            // The renderer receives the full payload and the template count; only the first
            // template is converted here.
            renderer.createMultiMessageNotification(jsonObject, beltaraNotificationObject, jsonArray.length());
            BeltaraUtils.sendBeltaraMultiMessageReceived(mContext);
            BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
        }
    }

    /**
     * Parse beltara JSON message object and show notification.
     *
     * @param type       message type ("n" or "e").
     * @param jsonObject beltara message object.
     */
    private void parse(String type, JSONObject jsonObject) {
        BeltaraLogUtils.d("parse() called with: type = [" + type + "], jsonObject = [" + jsonObject + "]");

        // Type "e" always yields null here, because its content is requested through
        // BeltaraRequest.getNotification instead of being built locally.
        BeltaraNotificationObject beltaraNotificationObject = createNotificationObject(type, jsonObject);
        if (beltaraNotificationObject != null) {
            BeltaraLogUtils.i(TAG, "BeltaraNotificationObject is not NULL.");
            // For "n", createNotificationObject has already broadcast the message-received event,
            // so only rendering and the badge update remain here.
            if (type.equals("n")) {
                BeltaraNotificationRenderer renderer = new BeltaraNotificationRenderer(mContext);
                renderer.renderSingleNotification(beltaraNotificationObject, false);
                BeltaraUtils.setBadgeCount(mContext, BeltaraPrefManager.getNotificationCount() + 1);
            }
        }
    }

    /**
     * This method will generate our BeltaraNotificationObject for future rendering.
     * This method uses for parsing all types of Beltara push notification.
     *
     * @param type       message type ("e", "n" or "p").
     * @param jsonObject beltara message object.
     * @return the created notification object, or null for type "e", unknown types and errors.
     */
    public static BeltaraNotificationObject createNotificationObject(final String type, JSONObject jsonObject) {
        BeltaraLogUtils.d(TAG, "createNotificationObject() json type: [" + type + "], Json object: " + jsonObject + "]");

        // The view tracker in "v" is fired first for every type, including "e" and unknown types,
        // before the switch decides what to build.
        try {
            viewTracker(jsonObject);

            // Key mapping per type: "n" reads impression trackers from "t", the title from "title"
            // and content from "n"; "p" reads trackers from "i", the title from "t" and content
            // from "o". Any other type falls through to null.
            switch (type) {
                case "e": {
                    if (jsonObject.has("e")) {
                        // The notification is requested from the server by the id in "e"; nothing
                        // is built locally, so null is returned.
                        BeltaraRequest.getNotification(jsonObject.getString("e"));
                    }
                    break;
                }
                case "n": {
                    BeltaraNotificationObject beltaraNotificationObject = createNotificationObject(jsonObject, "t", "title", "n");
                    BeltaraUtils.sendBeltaraMessageReceived(BeltaraHoood.getContext(), beltaraNotificationObject);
                    return beltaraNotificationObject;
                }
                case "p": {
                    return createNotificationObject(jsonObject, "i", "t", "o");
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the view tracker, is reported and yields null,
            // so callers must handle a null result.
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
        }
        return null;
    }

    /**
     * Fires a request to the "v" value when it is present and passes URLUtil.isValidUrl; other
     * values are only logged.
     */
    private static void viewTracker(JSONObject notificationObject) throws Exception {

        if (notificationObject.has("v")) {
            String viewTracker = notificationObject.getString("v");
            BeltaraLogUtils.i(TAG, "View tracker: " + viewTracker);
            if (null != viewTracker && URLUtil.isValidUrl(viewTracker)) {
                BeltaraRequest.getTracker(viewTracker);
            }
        }
    }

    /**
     * Builds a notification object from one template. Each optional field is copied only when its
     * key exists, so absent keys leave the object's own defaults, except the three multi-message
     * names, which fall back to fixed strings. Missing keys never fail, but a value of the wrong
     * JSON type, such as a string where an object is expected, throws to the caller.
     */
    private static BeltaraNotificationObject createNotificationObject(JSONObject jsonObject, String impTrackersKey, String titleKey, String contentKey) throws Exception {
        final BeltaraNotificationObject beltaraNotificationObject = new BeltaraNotificationObject();

        // The full template is kept as a string next to the parsed fields.
        beltaraNotificationObject.setObject(jsonObject.toString());
        beltaraNotificationObject.setCustomData(mCustomData);
        // Cleared right after attaching, so a piece of custom data reaches at most one
        // notification object.
        mCustomData = "";
        // The cast keeps the low 32 bits of uptime, so ids turn negative after 2^31 ms, about 24.8
        // days of uptime. Objects built in the same millisecond get successive ids.
        long notificationUptime = SystemClock.uptimeMillis();
        // If the clock reads 5000 and the last id came from 5000, this id becomes 5001.
        if (notificationUptime <= mLastNotificationUptime) {
            notificationUptime = mLastNotificationUptime + 1;
        }
        mLastNotificationUptime = notificationUptime;
        beltaraNotificationObject.setNotificationId((int) notificationUptime);

        // Every impression tracker is kept in the list. A request fires only when custom tracking
        // is off and the string is a valid URL, so invalid entries are stored but never requested
        // here.
        if (jsonObject.has(impTrackersKey)) {
            JSONArray impTrackers = jsonObject.getJSONArray(impTrackersKey);
            ArrayList<String> impTrackersArray = new ArrayList<>();
            for (int x = 0; x < impTrackers.length(); x++) {
                String imp_tr = impTrackers.getString(x);
                BeltaraLogUtils.i(TAG, "Imp tracker: " + imp_tr);
                impTrackersArray.add(imp_tr);
                if (!BeltaraHoood.notification().isCustomTrack()) {
                    if (URLUtil.isValidUrl(imp_tr)) BeltaraRequest.getTracker(imp_tr);
                }
            }
            beltaraNotificationObject.setImpTrackerArray(impTrackersArray);
        }

        if (jsonObject.has(titleKey)) {
            beltaraNotificationObject.setTitle(jsonObject.getString(titleKey));
        }

        if (jsonObject.has(contentKey)) {
            JSONObject n = jsonObject.getJSONObject(contentKey);

            if (n.has("image")) {
                beltaraNotificationObject.setImage(n.getString("image"));
            }

            if (n.has("icon")) {
                beltaraNotificationObject.setIcon(n.getString("icon"));
            }

            if (n.has("body")) {
                beltaraNotificationObject.setDescription(n.getString("body"));
            }

            if (n.has("actions")) {
                beltaraNotificationObject.setActions(n.getJSONArray("actions").toString());
            }

            if (n.has("silent")) {
                // Booleans are stored as 1 or 0.
                beltaraNotificationObject.setSilent(n.getBoolean("silent") ? 1 : 0);
            }

            if (n.has("ac")) {
                beltaraNotificationObject.setAppNameColor(n.getString("ac"));
            }

            if (n.has("tc")) {
                beltaraNotificationObject.setTitleColor(n.getString("tc"));
            }

            if (n.has("dc")) {
                beltaraNotificationObject.setDescriptionColor(n.getString("dc"));
            }

            if (n.has("cl")) {
                beltaraNotificationObject.setCLayout(n.getInt("cl"));
            }

            if (n.has("el")) {
                beltaraNotificationObject.setELayout(n.getInt("el"));
            }

            if (n.has("vibrate")) {
                JSONArray vibrationPatternJson = n.getJSONArray("vibrate");
                // The JSON array is copied element by element into a long[] of the same length;
                // [0,250,250] becomes {0, 250, 250}.
                long[] vibrationPattern = new long[vibrationPatternJson.length()];
                for (int vibrateIndex = 0; vibrateIndex < vibrationPatternJson.length(); vibrateIndex++) {
                    vibrationPattern[vibrateIndex] = vibrationPatternJson.getLong(vibrateIndex);
                }
                beltaraNotificationObject.setVibration(vibrationPattern);
            }

            if (n.has("sound")) {
                beltaraNotificationObject.setSound(n.getString("sound"));
            }

            if (n.has("tag")) {
                beltaraNotificationObject.setTag(n.getString("tag"));
            }

            if (n.has("renotify")) {
                beltaraNotificationObject.setRenotify(n.getBoolean("renotify") ? 1 : 0);
            }

            // Click trackers in data.t are only stored here; unlike impression trackers, none are
            // requested.
            if (n.has("data")) {
                JSONObject data = n.getJSONObject("data");
                if (data.has("url")) {
                    beltaraNotificationObject.setUrl(data.getString("url"));
                }
                if (data.has("t")) {
                    JSONArray clickTrackers = data.getJSONArray("t");
                    ArrayList<String> clickTrackerArray = new ArrayList<>();
                    for (int c = 0; c < clickTrackers.length(); c++) {
                        String c_tr = clickTrackers.getString(c);
                        BeltaraLogUtils.i(TAG, "Click tracker: " + c_tr);
                        clickTrackerArray.add(c_tr);
                    }
                    beltaraNotificationObject.setClickTrackerArray(clickTrackerArray);
                }
            }

            if (n.has("st")) {
                beltaraNotificationObject.setStyle(n.getString("st"));
            }

            // Absent multi-message names get fixed defaults, so every object with a content block
            // has a value for each of the three.
            if (n.has("in")) {
                beltaraNotificationObject.setMultiMessageIndicator(n.getString("in"));
            } else {
                beltaraNotificationObject.setMultiMessageIndicator("beltara_multimessage_indicator");
            }

            if (n.has("an")) {
                beltaraNotificationObject.setMultiMessageNext(n.getString("an"));
            } else {
                beltaraNotificationObject.setMultiMessageNext("beltara_multimessage_arrow_next");
            }

            if (n.has("ap")) {
                beltaraNotificationObject.setMultiMessagePrevious(n.getString("ap"));
            } else {
                beltaraNotificationObject.setMultiMessagePrevious("beltara_multimessage_arrow_previous");
            }

            if (n.has("tid")) { // Beltara task_id param.
                beltaraNotificationObject.setTaskId(n.getString("tid"));
            }
        }
        return beltaraNotificationObject;
    }


}
