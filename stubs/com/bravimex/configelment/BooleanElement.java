// Stand-in for the config library's boolean element (com.bravimex.configelment.BooleanElement,
// outside code not available), written from its callers NWConfigs/NWConfigs2: fromJson reads one
// config entry.
package com.bravimex.configelment;

import org.json.JSONException;
import org.json.JSONObject;

public class BooleanElement extends BaseElement {
    private final boolean mValue;

    private BooleanElement(boolean value) {
        mValue = value;
    }

    /** The entry's value as boolean, or null when it has none or it isn't one. */
    public static BooleanElement fromJson(JSONObject entry, boolean useGrayValue) {
        String key = valueKey(entry, useGrayValue);
        if (key == null) {
            return null;
        }
        try {
            return new BooleanElement(entry.getBoolean(key));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean getValue() {
        return mValue;
    }
}
