/*
 * Moves notification content between a remote source and a local store. loadNewContent fetches a
 * batch, stamps the refresh time, flags the trending items, saves the content and reports the
 * outcome. The two deletePlacement methods and fetchCurrentData read the stored content and state
 * on the disk IO executor and deliver results on the main thread executor. The delete methods
 * remove the first item that matches by thumbnail URL or by item id. All writes to the store are
 * queued on the disk IO executor, so callers get control back before the data is persisted.
 */
package com.cyratra.android.plus.notification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.plus.content.ContentConfig;
import com.cyratra.android.plus.shared.TBNotificationExecutors;
import com.cyratra.android.utils.UrlUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class TBNotificationRepository {

    private static final String TAG = TBNotificationRepository.class.getSimpleName();

    private final NotificationRemoteRepository contentManager;
    private final TBNotificationLocalStore store;
    private final TBNotificationAnalyticsManager analyticsManager;
    private final TBNotificationExecutors executors;

    TBNotificationRepository(NotificationRemoteRepository contentManager,
                             TBNotificationLocalStore store,
                             TBNotificationAnalyticsManager analyticsManager,
                             TBNotificationExecutors executors) {
        this.contentManager = contentManager;
        this.store = store;
        this.analyticsManager = analyticsManager;
        this.executors = executors;
    }

    void loadNewContent(@NonNull ContentConfig contentConfig,
                        @NonNull NotificationConfig notificationConfig,
                        @NonNull final List<String> categories,
                        int thumbnailWidth,
                        int thumbnailHeight,
                        @NonNull final TBNotificationContentCallback callback) {
        // The configured batch size is the upper bound on items requested from the remote source.
        final int maxItemsToFetch = notificationConfig.getItemsBatchSize();
        // A read-more placement name is passed only when read-more is enabled, and null otherwise.
        String readMorePlacementName = notificationConfig.getReadMoreConfig().shouldShowReadMore() ? notificationConfig.getReadMoreConfig().getPlacementName() : null;
        contentManager.getNotificationContent(contentConfig,
                notificationConfig.getPlacementName(),
                categories, maxItemsToFetch,
                readMorePlacementName,
                thumbnailWidth,
                thumbnailHeight,
                analyticsManager,
                new NotificationRemoteRepository.OnNotificationContentFetchedCallback() {
                    @Override
                    public void onNotificationContentFetched(@NonNull TBContent content) {
                        // The refresh time is recorded only after a successful fetch, so a failed
                        // fetch leaves the previous timestamp in place.
                        store.setRefreshedTimestamp(System.currentTimeMillis());
                        // A missing TaboolaApi initialisation is only reported and does not stop
                        // the content from being saved and delivered.
                        if (!TaboolaApi.getInstance().isInitialized()) {
                            TBNotificationAnalyticsManager.sendTaboolaApiNotInitializedEventWithoutContext("TBNotificationRepository: loadNewContent: getNotificationContent(): onNotificationContentFetched()");
                        }
                        // Each generated index is used directly into the items list, so every
                        // index must be below getContentSize().
                        final List<Integer> trendingItemsList = TBNotificationUtil.generateTrendingItemIdsList(content.getContentSize(), notificationConfig.getTrendingItemsCount());
                        for (Integer i : trendingItemsList) {
                            final NotificationItem trendingItem = content.getItems().get(i);
                            trendingItem.setPlacementTrending(true);
                        }
                        // The save is queued on the disk executor, so the callback below can run
                        // before the content is written.
                        setNotificationContent(content);
                        analyticsManager.sendContentRefreshSuccessfulEvent(content.getContentSize());
                        callback.onLoadedContent(content);
                    }

                    @Override
                    public void onNotificationContentFailed(Throwable t) {
                        analyticsManager.sendContentRefreshFailedEvent();
                        callback.onFailedToLoadContent(t);
                    }
                });
    }

    /**
     * Runs on the disk IO executor and removes the stored item whose first recommendation
     * thumbnail matches the given image URI.
     */
    void deletePlacement(final String imageUriToDelete, final OnDeletePlacementCallback callback) {
        executors.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {

                final TBContent tbContent = store.getContent();
                final NotificationContentState contentState = store.getNotificationContentState();
                // Remove the item from the list of valid items
                final String deletedItemImageUrl = UrlUtils.replaceImageSizeInUrl(imageUriToDelete, 0, 0);

                if (tbContent != null) {

                    //iterate over all items until we find the relevant item
                    final List<NotificationItem> items = tbContent.getItems();
                    final Iterator<NotificationItem> iterator = items.iterator();

                    while (iterator.hasNext()) {
                        final NotificationItem item = iterator.next();
                        TBPlacement placement = item.getPlacement();
                        // Only the first recommendation item of each placement is compared, so
                        // every placement must have at least one item.
                        final String itemImageUrl = TBNotificationUtil.getItemThumbnailUrl(placement.getItems().get(0), 0, 0);

                        if (deletedItemImageUrl.equals(itemImageUrl)) {
                            // Only the first match is removed, and the method returns right after
                            // it.
                            iterator.remove();
                            // Because this task already runs on the disk executor, the save it
                            // queues runs after this task ends.
                            setNotificationContent(tbContent);
                            Log.d(TAG, "deletePlacement by imageUri: found and deleted invalid item");
                            executors.getMainThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // When no content state is stored, the item is still removed
                                    // and saved but the callback is not called.
                                    if (contentState != null) {
                                        callback.onDeleted(tbContent, contentState);
                                    }
                                }
                            });
                            return;
                        }
                    }
                    // When nothing matches, or no content is stored, the miss is only logged and
                    // the callback is never called.
                    Log.d(TAG, "deletePlacement by imageUri: deletion failed: didn't find an item (it's possible that item was already deleted by a different thumbnail fail)");
                }
            }
        });
    }

    /**
     * Works like the URI variant, but matches items by the "id" extra of their first
     * recommendation item.
     */
    void deletePlacement(final TBPlacement placementToDelete, final OnDeletePlacementCallback callback) {

        this.executors.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final TBContent tbContent = store.getContent();
                final NotificationContentState contentState = store.getNotificationContentState();

                // Null or empty stored content is treated as a miss.
                if (tbContent != null && tbContent.getItems() != null && !tbContent.getItems().isEmpty()) {
                    //iterate over all items until we find the relevant
                    final Iterator<NotificationItem> iterator = tbContent.getItems().iterator();

                    while (iterator.hasNext()) {
                        final NotificationItem item = iterator.next();
                        TBPlacement placement = item.getPlacement();

                        if (arePlacementsEqual(placementToDelete, placement)) {
                            iterator.remove();
                            setNotificationContent(tbContent);
                            executors.getMainThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentState != null) {
                                        callback.onDeleted(tbContent, contentState);
                                    }
                                }
                            });
                            return;
                        }
                    }

                    Log.w(TAG, "deletePlacement by item id : deletion failed: didn't find an item");
                } else {
                    Log.w(TAG, "deletePlacement by item id : deletion failed: didn't find an item");
                }
            }
        });
    }

    /**
     * Compares the "id" extra data of each placement's first recommendation item. Both placements
     * need at least one item, and the placement to delete must carry an id.
     */
    private boolean arePlacementsEqual(TBPlacement placementToDelete, TBPlacement placement) {
        TBRecommendationItem firstFromDelete = placementToDelete.getItems().get(0);
        TBRecommendationItem first = placement.getItems().get(0);
        String idFromDelete = firstFromDelete.getExtraDataMap().get("id");
        String id = first.getExtraDataMap().get("id");
        return idFromDelete.equals(id);
    }

    /**
     * Parses the "thumbnail" extra of the first item as a JSON array and returns the first entry's
     * "url". Malformed JSON gives an empty string.
     */
    private String getImageUri(TBPlacement placement) {
        final String thumbnails = placement.getItems().get(0).getExtraDataMap().get("thumbnail");
        try {
            return new JSONArray(thumbnails).getJSONObject(0).getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Called on the main thread with the content after removal and the state read before it.
     */
    public interface OnDeletePlacementCallback {
        void onDeleted(@NonNull TBContent tbContent, @NonNull NotificationContentState contentState);
    }

    /**
     * Both values are read on the disk IO executor and handed to the callback on the main thread,
     * and either may be null.
     */
    void fetchCurrentData(final FetchCurrentDataCallback callback) {
        executors.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final TBContent content = store.getContent();
                final NotificationContentState contentState = store.getNotificationContentState();

                executors.getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFetched(content, contentState);
                    }
                });
            }
        });
    }

    public interface FetchCurrentDataCallback {
        void onFetched(@Nullable TBContent content, @Nullable NotificationContentState contentState);
    }

    /**
     * Queues the state write on the disk executor, and a null state is passed to the store as is.
     */
    void setNotificationState(@Nullable final NotificationContentState notificationContentState) {
        executors.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                store.setNotificationContentState(notificationContentState);
            }
        });
    }

    /**
     * Queues the content write on the disk executor. Callers do not wait for it, so a read issued
     * straight afterwards from another thread may still see the old content.
     */
    private void setNotificationContent(@Nullable final TBContent content) {
        executors.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                store.setContent(content);
            }
        });
    }
}
