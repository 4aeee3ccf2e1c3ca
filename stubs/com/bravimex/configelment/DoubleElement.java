// Stand-in for the config library's double element (com.bravimex.configelment.DoubleElement,
// outside code not available), written from its callers NWConfigs/NWConfigs2: fromJson reads one
// config entry.
package com.bravimex.configelment;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleElement extends BaseElement {
    private final double mValue;

    private DoubleElement(double value) {
        mValue = value;
    }

    /** The entry's value as double, or null when it has none or it isn't one. */
    public static DoubleElement fromJson(JSONObject entry, boolean useGrayValue) {
        String key = valueKey(entry, useGrayValue);
        if (key == null) {
            return null;
        }
        try {
            return new DoubleElement(entry.getDouble(key));
        } catch (JSONException e) {
            return null;
        }
    }

    public double getValue() {
        return mValue;
    }
}
