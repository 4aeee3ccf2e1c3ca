// Stand-in for the config library's string element (com.bravimex.configelment.StringElement,
// outside code not available), written from its callers NWConfigs/NWConfigs2: fromJson reads one
// config entry.
package com.bravimex.configelment;

import org.json.JSONException;
import org.json.JSONObject;

public class StringElement extends BaseElement {
    private final String mValue;

    private StringElement(String value) {
        mValue = value;
    }

    /** The entry's value as String, or null when it has none or it isn't one. */
    public static StringElement fromJson(JSONObject entry, boolean useGrayValue) {
        String key = valueKey(entry, useGrayValue);
        if (key == null) {
            return null;
        }
        try {
            return new StringElement(entry.getString(key));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "StringElement{value=" + mValue + "}";
    }
}
