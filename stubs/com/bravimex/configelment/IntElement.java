// Stand-in for the config library's int element (com.bravimex.configelment.IntElement, outside code
// not available), written from its callers NWConfigs/NWConfigs2: fromJson reads one config entry.
package com.bravimex.configelment;

import org.json.JSONException;
import org.json.JSONObject;

public class IntElement extends BaseElement {
    private final int mValue;

    private IntElement(int value) {
        mValue = value;
    }

    /** The entry's value as int, or null when it has none or it isn't one. */
    public static IntElement fromJson(JSONObject entry, boolean useGrayValue) {
        String key = valueKey(entry, useGrayValue);
        if (key == null) {
            return null;
        }
        try {
            return new IntElement(entry.getInt(key));
        } catch (JSONException e) {
            return null;
        }
    }

    public int getValue() {
        return mValue;
    }
}
