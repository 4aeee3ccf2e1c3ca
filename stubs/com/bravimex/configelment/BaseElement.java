// Stand-in for the config library's element base (com.bravimex.configelment.BaseElement, outside
// code not available), written from its callers NWConfigs/NWConfigs2: one config entry
// {"param": "<field name>", "value": ..., "gray_value": ...} turned into a typed value. The gray
// value is taken when the caller asks for it and the entry has one, else "value".
package com.bravimex.configelment;

import org.json.JSONObject;

public abstract class BaseElement {

    /** The key to read the value under, or null when the entry has no value. */
    static String valueKey(JSONObject entry, boolean useGrayValue) {
        if (useGrayValue && entry.has("gray_value")) {
            return "gray_value";
        }
        return entry.has("value") ? "value" : null;
    }
}
