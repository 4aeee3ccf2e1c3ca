// Stand-in for the core news SDK's recommendations request (com.cyratra.android.api), written from its callers.
package com.cyratra.android.api;

import java.util.ArrayList;
import java.util.List;

public class TBRecommendationsRequest {
    private final String pageUrl;
    private final String sourceType;
    private final List<TBPlacementRequest> placementRequests = new ArrayList<>();

    public TBRecommendationsRequest(String pageUrl, String sourceType) {
        this.pageUrl = pageUrl;
        this.sourceType = sourceType;
    }

    public void addPlacementRequest(TBPlacementRequest placementRequest) {
        placementRequests.add(placementRequest);
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public List<TBPlacementRequest> getPlacementRequests() {
        return placementRequests;
    }
}
