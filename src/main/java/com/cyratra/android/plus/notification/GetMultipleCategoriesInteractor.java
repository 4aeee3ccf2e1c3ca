/*
 * Fetches recommendations for several categories at once and reports a single outcome. execute
 * builds a map from category to placement names and sends one request per map entry; the callbacks
 * collect valid placements under a lock. When every request succeeds, the full result map goes to
 * onContentFetched. The first failure goes to onContentFailed and suppresses the success report.
 * Counters, the failure flag and the result map are instance fields reset by each execute, so one
 * instance handles one batch at a time.
 */
package com.cyratra.android.plus.notification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBPlacementRequest;
import com.cyratra.android.api.TBRecommendationRequestCallback;
import com.cyratra.android.api.TBRecommendationsRequest;
import com.cyratra.android.api.TBRecommendationsResponse;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.plus.shared.PlacementValidationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GetMultipleCategoriesInteractor {

    private static final String TAG = "GetMultipleCategoriesInteractor";

    interface GetNewNotificationContentCallback {
        /**
         * method is called whenever content for all categories in {@code categories} set is fetched
         * successfully.
         */
        void onContentFetched(Map<String, List<TBPlacement>> placementsByPlacementName);

        /**
         * method is called whenever there's an error in content request
         */
        void onContentFailed(Throwable throwable);
    }

    private Context applicationContext;

    /**
     * Equals the number of requests made, one per distinct key of the category-to-placements map.
     */
    private int requestsToComplete;
    /**
     * Incremented only inside resultLock by success callbacks, and compared with
     * requestsToComplete to detect the last response.
     */
    private volatile int completedRequests;
    private final Object resultLock = new Object();
    /**
     * Set by the first failure. After that, further failures are only logged, and a final success
     * no longer calls onContentFetched.
     */
    private volatile boolean hasFailed;

    /**
     * Keyed by category name plus "read_more"; each key holds the valid placements from its
     * request, possibly an empty list.
     */
    private volatile Map<String, List<TBPlacement>> requestsResult;

    GetMultipleCategoriesInteractor(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    void execute(@NonNull Collection<String> categories, int referringCategoryItemCount, @NonNull final String readMorePlacementName, int imageHeight, int imageWidth, final TBNotificationAnalyticsManager tbNotificationAnalyticsManager, final GetNewNotificationContentCallback callback) {
        // Resets per-batch state before any request is sent, because a failure can be delivered
        // synchronously during the loop below.
        requestsToComplete = categories.size();
        completedRequests = 0;
        requestsResult = new HashMap<>();
        hasFailed = false;

        Map<String, List<String>> categotyAndPlacementName = new HashMap<>();

        if (readMorePlacementName != null) {
            // The extra item applies to every category, not to read_more. Example: categories
            // {"news", "sports"}, count 2 and read-more name "RM" give read_more -> ["RM"], news
            // -> ["news 2", "news 1", "news 0"] and sports -> ["sports 2", "sports 1", "sports
            // 0"].
            referringCategoryItemCount++;
            List<String> readMorePlacements = new ArrayList<>();
            readMorePlacements.add(readMorePlacementName);
            categotyAndPlacementName.put("read_more", readMorePlacements);
            requestsToComplete++;
        }
        categotyAndPlacementName.putAll(getPlacementNamesWithCounter(categories, referringCategoryItemCount));
        // Recounted from the final map, so duplicate categories, which collapse into one key,
        // don't leave the counter waiting for a response that never comes; in the example above it
        // is 3.
        requestsToComplete = categotyAndPlacementName.size();

        for (final Map.Entry<String, List<String>> categoryPlacementsEntry : categotyAndPlacementName.entrySet()) {
            String categoryName = categoryPlacementsEntry.getKey();
            getContentFromTrc(tbNotificationAnalyticsManager, categoryPlacementsEntry.getValue(), imageHeight, imageWidth, new TBRecommendationRequestCallback() {
                @Override
                public void onRecommendationsFetched(TBRecommendationsResponse tbRecommendationsResponse) {
                    List<TBPlacement> recommendationFetched = new ArrayList<>();
                    Map<String, TBPlacement> placementsMap = tbRecommendationsResponse.getPlacementsMap();
                    for (final Map.Entry<String, TBPlacement> placemenetEntry : placementsMap.entrySet()) {
                        TBPlacement placement = placemenetEntry.getValue();
                        // A category whose placements all fail validation still counts as
                        // completed, with an empty list.
                        if (PlacementValidationUtil.isPlacementValid(placement, tbNotificationAnalyticsManager)) {
                            recommendationFetched.add(placemenetEntry.getValue());
                        } else {
                            Log.w(TAG, "onNotificationContentFetched: invalid placement");
                        }
                    }

                    // Callbacks may arrive on other threads. This lock makes the put, the
                    // increment and the completion check one step, and the outer callback runs
                    // while the lock is held.
                    synchronized (resultLock) {
                        requestsResult.put(categoryName, recommendationFetched); // thread safe
                        completedRequests++;

                        if(completedRequests == requestsToComplete && !hasFailed){
                            callback.onContentFetched(requestsResult);
                        }
                    }
                }

                @Override
                public void onRecommendationsFailed(Throwable throwable) {
                    // Only the first failure is reported, but every failure is logged below.
                    synchronized (resultLock) {
                        if(!hasFailed) {
                            hasFailed = true;
                            callback.onContentFailed(throwable);
                        }

                        Log.e(TAG, "onContentFailed: ", throwable);
                    }
                }
            });
        }
    }

    @NonNull
    private static Map<String, List<String>> getPlacementNamesWithCounter(Collection<String> categoryNames, int itemCount) {
        Map<String, List<String>> categoryAndPlacementNames = new HashMap<>();

        for (String categoryName : categoryNames) {
            List<String> placementNames = new ArrayList<>(itemCount);
            for (int j = itemCount - 1; j >= 0; j--) {
                String placementName = categoryName + " " + j;
                placementNames.add(placementName);
            }
            categoryAndPlacementNames.put(categoryName, placementNames);
        }

        return categoryAndPlacementNames;
    }

    /**
     * Puts every name into one request, each placement asking for 1 item at the given thumbnail
     * size, so each map entry costs one fetchRecommendations call. When TaboolaApi is not
     * initialised, the failure callback runs at once on the calling thread, and an analytics event
     * is sent for each such request.
     */
    private static void getContentFromTrc(TBNotificationAnalyticsManager tbNotificationAnalyticsManager, List<String> placementNames, int imageHeight, int imageWidth, TBRecommendationRequestCallback tbRecommendationRequestCallback) {
        TBRecommendationsRequest tbRecommendationsRequest = new TBRecommendationsRequest("http://example.com", "text");

        for (String placementName : placementNames) {
            TBPlacementRequest tbPlacementRequest = new TBPlacementRequest(placementName, 1);
            // setThumbnailSize takes width first and then height, the reverse of this method's
            // parameter order.
            tbRecommendationsRequest.addPlacementRequest(tbPlacementRequest.setThumbnailSize(imageWidth, imageHeight).setAvailable(false));
        }

        if (TaboolaApi.getInstance().isInitialized()) {
            TaboolaApi.getInstance().fetchRecommendations(tbRecommendationsRequest, tbRecommendationRequestCallback);
        } else {
            Log.e(TAG, "getContentFromTrc: TaboolaApi is not initialized");
            tbRecommendationRequestCallback.onRecommendationsFailed(new Throwable("TaboolaApi is not initialized"));
            tbNotificationAnalyticsManager.sendTaboolaApiNotInitializedEvent("GetNewNotificationContentInteractor: getContentFromTrc: before fetchRecommendations()");
        }
    }
}
