// Stand-in for the core news SDK's fetch callback (com.cyratra.android.api), written from its callers.
package com.cyratra.android.api;

public interface TBRecommendationRequestCallback {
    void onRecommendationsFetched(TBRecommendationsResponse response);

    void onRecommendationsFailed(Throwable throwable);
}
