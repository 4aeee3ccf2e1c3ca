// Stand-in for the core news SDK's recommendations response (com.cyratra.android.api), written from its callers.
package com.cyratra.android.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class TBRecommendationsResponse {
    private final Map<String, TBPlacement> placementsMap = new LinkedHashMap<>();

    /** One placement per requested placement name, keyed by that name. */
    public Map<String, TBPlacement> getPlacementsMap() {
        return placementsMap;
    }
}
