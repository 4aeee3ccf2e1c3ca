// Stand-in for the config library's long element (com.bravimex.configelment.LongElement, outside
// code not available), written from its callers NWConfigs/NWConfigs2: fromJson reads one config
// entry.
package com.bravimex.configelment;

import org.json.JSONException;
import org.json.JSONObject;

public class LongElement extends BaseElement {
    private final long mValue;

    private LongElement(long value) {
        mValue = value;
    }

    /** The entry's value as long, or null when it has none or it isn't one. */
    public static LongElement fromJson(JSONObject entry, boolean useGrayValue) {
        String key = valueKey(entry, useGrayValue);
        if (key == null) {
            return null;
        }
        try {
            return new LongElement(entry.getLong(key));
        } catch (JSONException e) {
            return null;
        }
    }

    public long getValue() {
        return mValue;
    }
}
