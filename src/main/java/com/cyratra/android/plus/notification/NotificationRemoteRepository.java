package com.cyratra.android.plus.notification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.plus.content.ContentConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class for fetching notifications remotely.
 */
public class NotificationRemoteRepository {
    private static final String TAG = NotificationRemoteRepository.class.getSimpleName();
    /**
     * Map key that holds read-more placements. That entry is taken out before the regular
     * placements are flattened, so it is never shown as a plain item.
     */
    static final String READ_MORE_PLACEMENT_KEY = "read_more";

    private Context applicationContext;

    /**
     * @param applicationContext context
     */
    public NotificationRemoteRepository(@NonNull Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Fetch Taboola content according to the server response,
     * If server config has read more flow - we add an extra array item with its content.
     *
     * @param contentConfig Config used for the requests
     * @param notificationType Notification type to be used in the request
     * @param categories A list of category names to be requested
     * @param itemCount Number of desired items per category
     * @param readMorePlacementName Placement of the read-more item, or null for none
     * @param thumbnailWidth Width of the requested thumbnails
     * @param thumbnailHeight Height of the requested thumbnails
     * @param contentFetchCallback a callback with the newly created content
     */
    void getNotificationContent(ContentConfig contentConfig, String notificationType, List<String> categories,
                                int itemCount, @Nullable String readMorePlacementName,
                                int thumbnailWidth, int thumbnailHeight,
                                TBNotificationAnalyticsManager notificationAnalyticsManager, final OnNotificationContentFetchedCallback contentFetchCallback) {

        List<String> validCategories = new ArrayList<>();
        String categoryOfTargetType;
        // Each category is turned into a placement name for this notification type. An empty name
        // means no placement exists, and the category is dropped.
        for(String category : categories) {
            categoryOfTargetType = contentConfig.getCategorizedPlacementName(notificationType, category);

            if (!categoryOfTargetType.isEmpty()) {
                validCategories.add(categoryOfTargetType);
            }
        }

        // With no usable category, the failure is reported through the callback and no request is
        // sent.
        if(validCategories.isEmpty()){
            contentFetchCallback.onNotificationContentFailed(new Throwable("No categories selected"));
            Log.w(TAG, "getNewContent: no valid categories were selected");
            return;
        }

        // Both outcomes reach contentFetchCallback; success first passes through onContentFetched
        // to split out read-more content.
        new GetMultipleCategoriesInteractor(applicationContext)
                .execute(validCategories, itemCount, readMorePlacementName,
                        thumbnailHeight, thumbnailWidth, notificationAnalyticsManager,
                        new GetMultipleCategoriesInteractor.GetNewNotificationContentCallback() {
                            @Override
                            public void onContentFetched(Map<String, List<TBPlacement>> triggeredCategoriesToPlacementsMap) {
                                NotificationRemoteRepository.this.onContentFetched(triggeredCategoriesToPlacementsMap, contentFetchCallback);
                            }

                            @Override
                            public void onContentFailed(Throwable throwable) {
                                contentFetchCallback.onNotificationContentFailed(throwable);
                            }
                        });
    }

    /**
     * Implementation for get new content request
     *
     * @param triggeredCategoriesToPlacementsMap returned triggered categories mapped with their placements
     * @param contentFetchCallback a callback with the newly created content if successfully fetched
     */
    private void onContentFetched(@NonNull Map<String, List<TBPlacement>> triggeredCategoriesToPlacementsMap, final OnNotificationContentFetchedCallback contentFetchCallback) {
        // This changes the map it receives: the read-more entry is removed, and one placement may
        // be taken from the first category's list. It stays null when no read-more content
        // arrives.
        ReadMoreNotificationItem readMoreItem = null;
        // Grabbing a single read more item if exists, then removing the item from the list
        List<TBPlacement> readMoreList = triggeredCategoriesToPlacementsMap.get(READ_MORE_PLACEMENT_KEY);
        if (readMoreList != null) {
            triggeredCategoriesToPlacementsMap.remove(READ_MORE_PLACEMENT_KEY);

            // taking first placement array from the placements list
            List<TBPlacement> firstCategoryPlacements = triggeredCategoriesToPlacementsMap.isEmpty() ? null
                    : triggeredCategoriesToPlacementsMap.entrySet().iterator().next().getValue();
            // Both lists must be non-empty to pair. Otherwise the read-more entry is still dropped
            // and no read-more item is built.
            if (readMoreList.size() > 0 && firstCategoryPlacements != null && firstCategoryPlacements.size() > 0) {
                TBPlacement readMorePlacement = readMoreList.get(0);
                if (readMorePlacement != null) {
                    // The last placement of that list is paired with the read-more placement and
                    // removed, so it is not also shown as a regular item. For example, [a, b, c]
                    // pairs c and leaves [a, b].
                    TBPlacement firstRegularPlacement = firstCategoryPlacements.get(firstCategoryPlacements.size() - 1);
                    firstCategoryPlacements.remove(firstRegularPlacement);

                    readMoreItem = new ReadMoreNotificationItem(firstRegularPlacement, readMorePlacement);
                }
            }
        }

        //get placements object of received categories
        List<TBPlacement> triggeredCategoriesPlacements = new ArrayList<>(); //all placements
        // Regular placements are flattened in map iteration order, one notification item each.
        for (Map.Entry<String, List<TBPlacement>> entry : triggeredCategoriesToPlacementsMap.entrySet()) {
            triggeredCategoriesPlacements.addAll(entry.getValue());
        }

        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
        //Creating the Notification Content Item List
        for (TBPlacement placement : triggeredCategoriesPlacements) {
            notificationItems.add(new NotificationItem(placement));
        }

        // final triggered content object - return to subscriber
        TBContent tbContent = new TBContent(notificationItems, readMoreItem);
        contentFetchCallback.onNotificationContentFetched(tbContent);
    }

    /**
     * A callback used in order to get the notification content fetching status
     */
    public interface OnNotificationContentFetchedCallback {

        /**
         * New notification content fetched successfully
         * @param newContent the newly fetch content
         */
        void onNotificationContentFetched(@NonNull TBContent newContent);

        /**
         * New notification content fetching failed
         * @param throwable the error
         */
        void onNotificationContentFailed(Throwable throwable);
    }
}
