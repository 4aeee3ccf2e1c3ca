/*
 * Stand-in for the telmera utility library's JSONUtils (outside code, not served): getters that
 * give the default when the key is missing, null or of another type.
 */
package com.telmera.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {
    }

    private static boolean has(JSONObject json, String key) {
        return json != null && key != null && json.has(key) && !json.isNull(key);
    }

    /** Declares JSONException, as callers of the library catch it. */
    public static String getString(JSONObject json, String key, String def) throws JSONException {
        return has(json, key) ? json.optString(key, def) : def;
    }

    public static int getInt(JSONObject json, String key, int def) {
        return has(json, key) ? json.optInt(key, def) : def;
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        return has(json, key) ? json.optBoolean(key, def) : def;
    }

    /** The array under key; null when there is none. */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        return has(json, key) ? json.optJSONArray(key) : null;
    }
}
