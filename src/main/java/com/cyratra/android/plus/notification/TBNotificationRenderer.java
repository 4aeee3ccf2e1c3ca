/*
 * Builds and posts a single app notification from recommendation placements, using custom
 * RemoteViews for a collapsed and an expanded layout chosen by a layout config, plus a separate
 * read-more variant. renderNotification and renderReadMoreNotification first check that
 * notifications are not blocked and that the needed resources exist. They then build both views,
 * wrap them with delete and content PendingIntents, and post the result under the fixed
 * NOTIFICATION_ID; any exception becomes a failed RenderResult. Every tap target is a broadcast
 * PendingIntent to TBNotificationStateReceiver whose extras carry a request code, the placements
 * and the layout names. Thumbnails are collected as ThumbnailLoadingInfo while the views are
 * built, then loaded through one of two lazily built Picasso instances that update the posted
 * notification when an image arrives and broadcast when a load fails.
 */
package com.cyratra.android.plus.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.plus.R;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.LocalizationStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is restricted to API 21 and up; the resource check below also calls the two-argument
 * Resources.getDrawable, which exists only from that level.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class TBNotificationRenderer {
    /**
     * Serves as both the channel id and the user-visible channel name in
     * createNotificationChannelIfNeeded, and the builder in buildNotification posts into this
     * channel, so changing it creates a new channel next to the old one.
     */
    static final String CHANNEL_ID = "Taboola Content";
    /**
     * One fixed id for everything: each successful render replaces the notification already shown,
     * dismissNotification cancels it, and Picasso re-posts under it when a thumbnail finishes
     * loading.
     */
    static final int NOTIFICATION_ID = 64879717;
    /**
     * Extra that carries the same number used as the PendingIntent request code, so the receiving
     * side can tell which button or item produced the broadcast.
     */
    static final String INTENT_KEY_REQUEST_CODE = "intent_key_request_code";
    /**
     * The string values of these extra keys are the contract with whoever reads the broadcasts, so
     * renaming a value here requires the same change on the reading side.
     */
    static final String NOTIFICATION_INTENT_EXTRA_KEY_IMAGE_URI = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IMAGE_URI";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING";
    /**
     * Carries the randomNumber string that the read-more builders receive and also show in the
     * random_number_tv view.
     */
    static final String NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_COUNTER = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_THUMBNAIL_NUMBER";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_IS_READ_MORE = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_READ_MORE";
    /**
     * Holds the Picasso load exception, stored with putSerializable by the failure listeners.
     */
    static final String NOTIFICATION_INTENT_EXTRA_KEY_EXCEPTION = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXCEPTION";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT ";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT ";

    // Use unique request code per type of interaction with the notification - collapse / expand button click,
    //image click, etc. Then we add an offset to that number, with position of the relevant item within the
    //notification. e.g. in case of clicking an image within a collapsed notification with 3 images, the request code
    //would be 5100 for the leftmost image, 5101 for the middle image, and 5102 for the rightmost image.

    static final int REQUEST_CODE_DISMISSED = 4000;

    /**
     * Click codes get the item index added in getPendingIntentForClick, so each item keeps its own
     * PendingIntent; the read-more collapsed button also uses this base with index zero.
     */
    static final int REQUEST_CODE_COLLAPSED_ITEM_CLICK = 5100;
    static final int REQUEST_CODE_EXPANDED_ITEM_CLICK = 5200;
    /**
     * Sent without a PendingIntent, directly by the Picasso failure listeners through
     * sendBroadcast.
     */
    static final int REQUEST_CODE_IMAGE_LOAD_FAILED = 3600;

    /**
     * Prev and next buttons get fixed codes with no index offset, one per button; collapsed and
     * expanded variants differ so the two views do not overwrite each other's PendingIntent.
     */
    static final int REQUEST_CODE_COLLAPSED_PREV = 2100;
    static final int REQUEST_CODE_EXPANDED_PREV = 2200;
    static final int REQUEST_CODE_COLLAPSED_NEXT = 3100;
    static final int REQUEST_CODE_EXPANDED_NEXT = 3200;

    static final int REQUEST_CODE_AUTO_SWITCH = 3500;

    /**
     * Every sponsored label within one view shares this code; the intents are built from the same
     * placements and flags, so sharing one PendingIntent loses nothing.
     */
    static final int REQUEST_CODE_COLLAPSED_ATTRIBUTION_CLICK = 6100;
    static final int REQUEST_CODE_EXPANDED_ATTRIBUTION_CLICK = 6200;

    /**
     * Code for tapping the notification body; getPendingIntentForClick adds index zero, so the
     * resulting request code stays 5000.
     */
    static final int REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK = 5000;
    private final Context appContext;
    private final TBNotificationManager tbNotificationManager;
    private final TBNotificationUtil utils;
    /**
     * Built lazily by getPicasso and released by onNotificationsDisabled; a later getPicasso call
     * builds a fresh instance.
     */
    @Nullable
    private Picasso picasso;
    /**
     * Separate instance for the read-more notification, so its load-failure broadcast can carry
     * the read-more flag.
     */
    @Nullable
    private Picasso picassoReadMore;
    /**
     * Used as the small icon, as the application_icon image in every layout, and in the resource
     * check; setNotificationIcon changes it for later renders.
     */
    private int iconId;
    private static final String TAG = "TBNotificationRenderer";
    private final NotificationManager androidNotificationManager;
    /**
     * Receives the collapsed layout name on each render attempt through setUiMode.
     */
    private final TBNotificationLocalStore localStore;
    /**
     * Placed before the localized sponsored text in the expanded and multiple-thumbnail views;
     * collapsed single-item views append the literal " |" instead.
     */
    private static final String LEFT_DIVIDER = "| ";
    private static final String RIGHT_DIVIDER = " |";
    /**
     * Refreshed from the manager at the start of each build; the view builders read it, so they
     * must only run after buildContentNotification or buildReadMoreNotification has assigned it.
     */
    private LocalizationStrings localizationStrings;

    /**
     * Creates the notification channel during construction, so it exists before the first notify
     * call.
     */
    TBNotificationRenderer(Context context, TBNotificationManager tbNotificationManager,
                           TBNotificationLocalStore localStore, TBNotificationUtil utils, int notificationIcon) {
        appContext = context;
        this.tbNotificationManager = tbNotificationManager;
        this.utils = utils;
        iconId = notificationIcon;
        androidNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.localStore = localStore;
        createNotificationChannelIfNeeded();
    }

    /**
     * Checks blocking, verifies resources, records the collapsed layout as the UI mode, sends the
     * before-render analytics event, builds, and posts; returns success only when notify was
     * called, otherwise a RenderResult with a message.
     */
    RenderResult renderNotification(@NonNull final TBNotificationAnalyticsManager notificationAnalyticsManager,
                                    @NonNull NotificationContent notificationContent,
                                    @NonNull NotificationLayoutConfig notificationLayoutConfig) {
        // When the helper reports that notifications are blocked, nothing is built or recorded,
        // and no analytics event is sent from this method.
        if (NotificationRenderRestrictionUtil
                .handleNotificationBlockByUser(tbNotificationManager.getSharedAnalyticsManager(),
                        tbNotificationManager.getSharedLocalStorage(), appContext)) {
            return new RenderResult(false, "User has blocked notifications for app or channel");
        }
        RenderResult result;

        try {
            // A missing layout or icon is turned into an exception so the catch below reports it
            // through the same failure path as any other build error.
            if (!doAllResourcesExist(appContext, iconId)) {
                throw new IllegalStateException("Not all resource files exist (is the app being updated?)");
            }
            // The UI mode is stored before building, so it is recorded even when the build later
            // fails or returns null.
            localStore.setUiMode(notificationLayoutConfig.getCollapsedLayout().toString());

            notificationAnalyticsManager.sendBeforeRenderEvent(notificationContent, notificationLayoutConfig);

            // Unknown layout variants, missing placements or items, and casting errors all surface
            // as exceptions here and end in the catch block.
            final Notification notification = buildContentNotification(notificationContent, notificationLayoutConfig);

            // A null result means the main item has neither a title nor any thumbnail URL; see
            // buildNotification.
            if (notification == null) {
                result = new RenderResult(false,
                        "Failed to build Notification with error: missing data for creating notification");
            } else {
                // Posting under the shared id replaces any notification this class posted before.
                androidNotificationManager.notify(NOTIFICATION_ID, notification);
                result = new RenderResult(true, null);
            }

        } catch (Exception e) {
            // Every failure message starts with the same prefix followed by the exception's
            // localized message, which may be null and then appears as the text "null".
            result = new RenderResult(false,
                    "Failed to build Notification with error: " + e.getLocalizedMessage());
        }
        return result;
    }


    /**
     * Same flow as renderNotification but builds the read-more layouts and sends no before-render
     * event; the content must hold at least two placements, because the builders read index one.
     */
    RenderResult renderReadMoreNotification(@NonNull NotificationContent notificationContent, NotificationReadMoreConfig notificationLayoutConfig, String randomNumber) {
        if (NotificationRenderRestrictionUtil
                .handleNotificationBlockByUser(tbNotificationManager.getSharedAnalyticsManager(),
                        tbNotificationManager.getSharedLocalStorage(), appContext)) {
            return new RenderResult(false, "User has blocked notifications for app or channel");
        }
        RenderResult result;

        try {
            if (!doAllResourcesExist(appContext, iconId)) {
                throw new IllegalStateException("Not all resource files exist (is the app being updated?)");
            }
            localStore.setUiMode(notificationLayoutConfig.getCollapsedLayout().toString());

            final Notification notification = buildReadMoreNotification(notificationContent, notificationLayoutConfig, randomNumber);

            if (notification == null) {
                result = new RenderResult(false,
                        "Failed to build Read More Notification with error: missing data for creating notification");
            } else {
                androidNotificationManager.notify(NOTIFICATION_ID, notification);
                result = new RenderResult(true, null);
            }

        } catch (Exception e) {
            result = new RenderResult(false,
                    "Failed to build Notification with error: " + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Removes whatever notification is currently posted under NOTIFICATION_ID.
     */
    void dismissNotification() {
        androidNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Shuts down the default Picasso instance and clears the field so the next load creates a new
     * one; picassoReadMore is not touched here.
     */
    void onNotificationsDisabled() {
        if (picasso != null) {
            picasso.shutdown();
            picasso = null;
        }
    }

    /**
     * Takes effect from the next render; a notification already posted keeps its icon.
     */
    void setNotificationIcon(int notificationIcon) {
        this.iconId = notificationIcon;
    }

    /**
     * Picks the collapsed builder, then the expanded builder, from the config, collecting their
     * thumbnail requests in that order; any other variant throws IllegalArgumentException, which
     * renderNotification reports as a failure.
     */
    @Nullable
    private Notification buildContentNotification(@NonNull NotificationContent notificationContent,
                                                  @NonNull NotificationLayoutConfig layoutConfig) {

        Notification result = null;

        final List<ThumbnailLoadingInfo> thumbnailLoadingInfos = new ArrayList<>();
        RemoteViews collapsedView;
        RemoteViews expandedView;

        // The read-more builders read localizationStrings too, so buildReadMoreNotification
        // assigns it as well.
        localizationStrings = tbNotificationManager.getLocalizationStrings();
        switch (layoutConfig.getCollapsedLayout()) {
            case SingleItemV1:
                final Pair<RemoteViews, List<ThumbnailLoadingInfo>> collapsedViewV1 =
                        buildSingleItemV1CollapsedView(notificationContent, layoutConfig);
                collapsedView = collapsedViewV1.first;
                thumbnailLoadingInfos.addAll(collapsedViewV1.second);
                break;
            case SingleItemV2:
                final Pair<RemoteViews, ThumbnailLoadingInfo> collapsedViewV2 =
                        buildSingleItemV2CollapsedView(notificationContent, layoutConfig);
                collapsedView = collapsedViewV2.first;
                thumbnailLoadingInfos.add(collapsedViewV2.second);
                break;
            case MultipleThumbnails:
                final Pair<RemoteViews, List<ThumbnailLoadingInfo>> collapsedViewV3 =
                        buildMultipleThumbnailsCollapsedView(notificationContent, layoutConfig);
                collapsedView = collapsedViewV3.first;
                thumbnailLoadingInfos.addAll(collapsedViewV3.second);
                break;
            case SingleDefault:
                final Pair<RemoteViews, ThumbnailLoadingInfo> collapsedViewV4 =
                        buildDefaultCollapsedView(notificationContent, layoutConfig);
                collapsedView = collapsedViewV4.first;
                thumbnailLoadingInfos.add(collapsedViewV4.second);
                break;
            case SingleTestInvalid:
                final Pair<RemoteViews, ThumbnailLoadingInfo> collapsedViewV5 =
                        buildBrokenNtofication(notificationContent, layoutConfig);
                collapsedView = collapsedViewV5.first;
                thumbnailLoadingInfos.add(collapsedViewV5.second);
                break;
            default:
                throw new IllegalArgumentException("Invalid collapsed layout variant");
        }

        switch (layoutConfig.getExpandedLayout()) {
            case MultipleThumbnails:
                final Pair<RemoteViews, List<ThumbnailLoadingInfo>> expandedViewV1 =
                        buildMultipleThumbnailsExpandedView(notificationContent, layoutConfig);
                expandedView = expandedViewV1.first;
                thumbnailLoadingInfos.addAll(expandedViewV1.second);
                break;
            case SingleDefault:
                final Pair<RemoteViews, ThumbnailLoadingInfo> expandedViewV2 =
                        buildDefaultExpandedView(notificationContent, layoutConfig);
                expandedView = expandedViewV2.first;
                thumbnailLoadingInfos.add(expandedViewV2.second);
                break;
            default:

                throw new IllegalArgumentException("Invalid expanded layout variant");
        }
        // The delete intent has code 4000 and carries every placement, so dismissing the
        // notification reports the full set shown.
        PendingIntent deleteIntent = getPendingIntentForAction(appContext, REQUEST_CODE_DISMISSED,
                notificationContent.getPlacements(), layoutConfig, notificationContent.isTrendingItem());

        // The body tap reports the first placement as the clicked one, with index zero.
        PendingIntent contentIntent = getPendingIntentForClick(appContext, REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK,
                notificationContent.getPlacements().get(0), 0,
                notificationContent.getPlacements(), layoutConfig, notificationContent.isTrendingItem()
        );

        // The false flag routes thumbnail loading through the default Picasso instance.
        result = buildNotification(thumbnailLoadingInfos, collapsedView, expandedView,
                notificationContent,
                deleteIntent, contentIntent, false);

        return result;
    }

    /**
     * Accepts only the ReadMore variant for both views; anything else throws. Placement one
     * supplies the intent data while placement zero still supplies the title and image.
     */
    @Nullable
    private Notification buildReadMoreNotification(@NonNull NotificationContent notificationContent,
                                                  @NonNull NotificationReadMoreConfig layoutConfig, String randomNumber) {

        Notification result = null;

        final List<ThumbnailLoadingInfo> thumbnailLoadingInfos = new ArrayList<>();
        RemoteViews collapsedView;
        RemoteViews expandedView;

        localizationStrings = tbNotificationManager.getLocalizationStrings();
        switch (layoutConfig.getCollapsedLayout()) {
            case ReadMore:
                final Pair<RemoteViews, ThumbnailLoadingInfo> collapsedViewV5 =
                        buildReadMoreCollapsedView(notificationContent, layoutConfig, randomNumber);
                collapsedView = collapsedViewV5.first;
                thumbnailLoadingInfos.add(collapsedViewV5.second);
                break;
            default:
                throw new IllegalArgumentException("Invalid collapsed layout variant");
        }

        switch (layoutConfig.getExpandedLayout()) {
            case ReadMore:
                final Pair<RemoteViews, ThumbnailLoadingInfo> expandedView1 =
                        buildReadMoreExpandedView(notificationContent, layoutConfig, randomNumber);
                expandedView = expandedView1.first;
                thumbnailLoadingInfos.add(expandedView1.second);
                break;
            default:

                throw new IllegalArgumentException("Invalid expanded layout variant");
        }
        // The delete and content intents carry a one-element list holding only the second
        // placement.
        ArrayList<TBPlacement> placements = new ArrayList<>();
        placements.add(notificationContent.getPlacements().get(1));
        PendingIntent deleteIntent = getPendingIntentForAction(appContext, REQUEST_CODE_DISMISSED,
                placements, layoutConfig, randomNumber);

        PendingIntent contentIntent = getPendingIntentForClick(appContext, REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK,
                notificationContent.getPlacements().get(1), 0,
                placements, layoutConfig, randomNumber
        );

        // The true flag routes thumbnail loading through picassoReadMore, whose failure broadcast
        // adds the read-more flag.
        result = buildNotification(thumbnailLoadingInfos, collapsedView, expandedView,
                notificationContent,
                deleteIntent, contentIntent, true);

        return result;
    }

    /**
     * Builds the final Notification with both custom views, then starts every thumbnail load
     * against it; returns null when the first item of the first placement has no title and no
     * thumbnail URL is present.
     */
    private Notification buildNotification(@NonNull List<ThumbnailLoadingInfo> thumbnailLoadingInfos,
                                           @NonNull RemoteViews collapsedView,
                                           @NonNull RemoteViews expandedView,
                                           @NonNull NotificationContent notificationContent,
                                           @NonNull PendingIntent deleteIntent,
                                           @NonNull PendingIntent contentIntent,
                                           boolean isReadMore) {
        Notification result;
        // Title and text always come from the first item of the first placement, including in the
        // read-more case.
        TBRecommendationItem main = (TBRecommendationItem) notificationContent.getPlacements().get(0).getItems().get(0);
        String contentTitle = utils.getItemTitle(main);
        String contentDescription = utils.getItemDescription(main);

        // Any non-empty URL counts, including the action icon URL of the V1 collapsed layout.
        boolean hasImage = false;
        for (ThumbnailLoadingInfo thumbnailLoadingInfo : thumbnailLoadingInfos) {
            if (!TextUtils.isEmpty(thumbnailLoadingInfo.getThumbnailUrl())) {
                hasImage = true;
                break;
            }
        }
        // Example: an empty title and two requests with empty URLs returns null; the same empty
        // title with one non-empty URL still builds.
        if (TextUtils.isEmpty(contentTitle) && !hasImage) {
            return null;
        }
        // Sound, vibration and only-alert-once keep the notification silent, and they also keep it
        // quiet when Picasso re-posts it after each image load; auto-cancel is off, so a tap does
        // not remove it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setAutoCancel(false)
                .setSound(null)
                .setContentIntent(contentIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentDescription)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setVibrate(new long[]{0L})
                .setDeleteIntent(deleteIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        result = builder.build();

        // Loads start only after build, because Picasso needs the finished Notification to re-post
        // it once it sets an image into the RemoteViews.
        for (ThumbnailLoadingInfo loadingInfo : thumbnailLoadingInfos) {
            requestThumbnailLoading(loadingInfo, result, !isReadMore);
        }
        return result;
    }

    /**
     * Builds only the layout shell and a single thumbnail request for the first item; no text,
     * click intent or visibility is set on this view.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildBrokenNtofication(@NonNull final NotificationContent content,
                                                                           final NotificationLayoutConfig layoutConfig) {
        final RemoteViews result = new RemoteViews(appContext.getPackageName(), R.layout.broken_notification_layout);
        final TBRecommendationItem mainItem = (TBRecommendationItem)
                content.getPlacements().get(0).getItems().get(0);

        // A fixed 64 by 64 size is passed to the URL helper, unlike the other builders, which read
        // their sizes from dimension resources.
        int imageWidth = 64;
        int imageHeight = 64;

        String imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, imageWidth, imageHeight);
        final ThumbnailLoadingInfo loadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img_right,
                imageUrl, Picasso.Priority.HIGH);

        return new Pair<>(result, loadingInfo);
    }

    /**
     * Default single-item collapsed view: title, brand, app name and icon, an optional trending
     * icon and sponsored label, and one thumbnail on either the left or the right depending on the
     * layout config.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildDefaultCollapsedView(@NonNull final NotificationContent content,
                                                                              final NotificationLayoutConfig layoutConfig) {
        final NotificationConfig.LayoutSpecificConfigs.CollapsedSingleItemDefault layoutConfigs =
                layoutConfig.getLayoutSpecificConfigs().getCollapsedSingleItemDefault();
        final TBRecommendationItem mainItem = (TBRecommendationItem)
                content.getPlacements().get(0).getItems().get(0);

        ThumbnailLoadingInfo thumbnailLoadingInfo;
        final RemoteViews result = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification_hint_collapsed);
        result.setTextViewText(R.id.title, utils.getItemTitle(mainItem));
        result.setTextViewText(R.id.brand,utils.getItemBrand(mainItem));
        result.setTextViewText(R.id.application_name, content.getApplicationName());
        result.setImageViewResource(R.id.application_icon, iconId);

        // The trending icon is set explicitly in both branches, so the view never relies on the
        // visibility declared in the layout.
        if (content.isTrendingItem()) {
            result.setViewVisibility(R.id.fire_icon, View.VISIBLE);
        } else {
            result.setViewVisibility(R.id.fire_icon, View.GONE);
        }
        // Sponsored items get a clickable attribution container that sends the collapsed
        // attribution code with all placements; otherwise the whole container is hidden.
        if (utils.hasItemSponsoredContent(mainItem)) {
            result.setTextViewText(R.id.sponsored, localizationStrings.getSponsored() + " |");
            result.setViewVisibility(R.id.ll_container_attribution, View.VISIBLE);
            PendingIntent attributionIntent = getPendingIntentForAction(appContext, REQUEST_CODE_COLLAPSED_ATTRIBUTION_CLICK,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());
            result.setOnClickPendingIntent(R.id.ll_container_attribution, attributionIntent);
        } else {
            result.setViewVisibility(R.id.ll_container_attribution, View.GONE);
        }

        // getDimension returns pixels as a float and the cast truncates, for example 63.75 becomes
        // 63; prefetchThumbnails computes the same values, so its URLs match the ones requested
        // here.
        int imageWidth = (int) appContext.getResources()
                .getDimension(R.dimen.tbn_collapsed_stream_image_width);
        int imageHeight = (int) appContext.getResources()
                .getDimension(R.dimen.tbn_collapsed_stream_image_height);

        String imageUrl;
        // Each side has its own image container and hint view; exactly one of each is shown, and
        // the hint also depends on content.shouldShowHint.
        if (layoutConfigs.shouldImagePlacedRight()) {
            result.setViewVisibility(R.id.content_image_container, View.GONE);
            result.setViewVisibility(R.id.content_image_container_right, View.VISIBLE);
            result.setViewVisibility(R.id.hint, View.GONE);
            result.setViewVisibility(R.id.hint_right, content.shouldShowHint() ? View.VISIBLE : View.GONE);

            imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, imageWidth, imageHeight);
            thumbnailLoadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img_right,
                    imageUrl, Picasso.Priority.HIGH);
        } else {
            result.setViewVisibility(R.id.content_image_container, View.VISIBLE);
            result.setViewVisibility(R.id.content_image_container_right, View.GONE);
            result.setViewVisibility(R.id.hint_right, View.GONE);
            result.setViewVisibility(R.id.hint, content.shouldShowHint() ? View.VISIBLE : View.GONE);

            imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, imageWidth, imageHeight);
            thumbnailLoadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img,
                    imageUrl, Picasso.Priority.HIGH);

        }

        return new Pair<>(result, thumbnailLoadingInfo);
    }

    /**
     * Default expanded view: title, brand, app info, optional time and description, sponsored
     * label, trending icon, prev/next buttons and one wide image.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildDefaultExpandedView(@NonNull NotificationContent content,
                                                                             @NonNull NotificationLayoutConfig layoutConfig) {

        final TBRecommendationItem mainItem = (TBRecommendationItem)
                content.getPlacements().get(0).getItems().get(0);

        final RemoteViews result = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification_expanded);
        result.setTextViewText(R.id.title, utils.getItemTitle(mainItem));
        result.setTextViewText(R.id.brand,utils.getItemBrand(mainItem));
        result.setTextViewText(R.id.application_name, content.getApplicationName());
        result.setImageViewResource(R.id.application_icon, iconId);

        // When the time is shown, the label comes from utils.getItemDate with the localized now
        // label as its fallback text.
        if (layoutConfig.shouldHideTime()) {
            result.setViewVisibility(R.id.time_divider, View.GONE);
            result.setViewVisibility(R.id.time_img, View.GONE);
            result.setViewVisibility(R.id.time_txt, View.GONE);
        } else {
            result.setTextViewText(R.id.time_txt, utils.getItemDate(mainItem, localizationStrings.getNowLabel()));
            result.setViewVisibility(R.id.time_divider, View.VISIBLE);
            result.setViewVisibility(R.id.time_img, View.VISIBLE);
            result.setViewVisibility(R.id.time_txt, View.VISIBLE);
        }
        if (layoutConfig.shouldHideDescription()) {
            result.setViewVisibility(R.id.description, View.GONE);
        } else {
            result.setTextViewText(R.id.description, utils.getItemDescription(mainItem));
        }
        // This runs after the time block, so a sponsored item hides the time views even when the
        // config asked to show them.
        if (utils.hasItemSponsoredContent(mainItem)) {
            result.setTextViewText(R.id.sponsored, LEFT_DIVIDER + localizationStrings.getSponsored());
            result.setViewVisibility(R.id.sponsored, View.VISIBLE);
            // The sponsored label sets a top padding of one pixel on the brand view; the other
            // sides are zero.
            result.setViewPadding(R.id.brand, 0,1,0,0);

            PendingIntent attributionIntent = getPendingIntentForAction(appContext, REQUEST_CODE_EXPANDED_ATTRIBUTION_CLICK,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());
            result.setOnClickPendingIntent(R.id.sponsored, attributionIntent);
            result.setViewVisibility(R.id.time_divider, View.GONE);
            result.setViewVisibility(R.id.time_img, View.GONE);
            result.setViewVisibility(R.id.time_txt, View.GONE);
        } else {
            result.setViewVisibility(R.id.sponsored, View.GONE);
        }

        if (content.isTrendingItem()) {
            result.setViewVisibility(R.id.fire_icon, View.VISIBLE);
        } else {
            result.setViewVisibility(R.id.fire_icon, View.GONE);
        }

        // Prev and next get distinct fixed codes and carry all placements; the receiver decides
        // what paging means.
        if(content.hasMultiplePages()) {

            PendingIntent prevIntent = getPendingIntentForAction(appContext, REQUEST_CODE_EXPANDED_PREV,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());

            PendingIntent nextIntent = getPendingIntentForAction(appContext, REQUEST_CODE_EXPANDED_NEXT,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());

            result.setOnClickPendingIntent(R.id.prev_layout, prevIntent);
            result.setOnClickPendingIntent(R.id.next_layout, nextIntent);
        } else {

            // INVISIBLE rather than GONE keeps the space the buttons occupy, so the rest of the
            // row stays in place.
            result.setViewVisibility(R.id.prev_layout, View.INVISIBLE);
            result.setViewVisibility(R.id.next_layout, View.INVISIBLE);
        }

        int imageHeight = (int) appContext.getResources()
                .getDimension(R.dimen.tbn_expanded_img_height);

        String imageUrl;
        // The image is requested at full screen width and the expanded image height, matching the
        // SingleDefault case in prefetchThumbnails.
        imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, utils.getScreenWidth(), imageHeight);
        ThumbnailLoadingInfo thumbnailLoadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img,
                imageUrl);

        return new Pair<>(result, thumbnailLoadingInfo);
    }

    /**
     * Read-more collapsed view: text comes from the second placement's first item, the thumbnail
     * from the first placement's first item, and the action button sends the collapsed item-click
     * code for the second placement.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildReadMoreCollapsedView(@NonNull NotificationContent content,
                                                                             @NonNull NotificationReadMoreConfig layoutConfig, String randomNumber) {

        final NotificationConfig.LayoutSpecificConfigs.CollapsedReadMore layoutConfigs =
                layoutConfig.getLayoutSpecificConfigs().getCollapsedReadMore();
        // Index one must exist; with a single placement this throws, and
        // renderReadMoreNotification turns that into a failed result.
        final TBRecommendationItem firstItem = (TBRecommendationItem)
                content.getPlacements().get(1).getItems().get(0);
        final TBRecommendationItem mainItem = (TBRecommendationItem)
                content.getPlacements().get(0).getItems().get(0);

        final RemoteViews result = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification_read_more_collapsed);
        result.setTextViewText(R.id.application_name, content.getApplicationName());
        result.setImageViewResource(R.id.application_icon, iconId);

        result.setTextViewText(R.id.content_title, utils.getItemTitle(firstItem));
        result.setTextViewText(R.id.content_description, utils.getItemDescription(firstItem));
        result.setTextViewText(R.id.random_number_tv, randomNumber);

        // The button label is looked up by the string id from the config; a missing entry falls
        // back to the default read-more text.
        String actionText = localizationStrings.getLocalizationStringsMap().get(layoutConfigs.getActionReadMoreTextStringId());

        if (actionText == null){
            actionText = localizationStrings.getDefaultNotificationActionReadMoreText();
        }
        result.setTextViewText(R.id.action_next_button, actionText);

        // The same dimension is used for width and height, so the thumbnail is requested as a
        // square.
        int imageWidth = (int) appContext.getResources()
                .getDimension(R.dimen.img_single_collapsed_read_more);
        int imageHeight = (int) appContext.getResources()
                .getDimension(R.dimen.img_single_collapsed_read_more);

        String imageUrl;
        imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, imageWidth, imageHeight);
        // The read-more default drawable replaces the generic placeholder, both when the load
        // fails and when the URL is empty.
        ThumbnailLoadingInfo thumbnailLoadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img,
                imageUrl, Picasso.Priority.HIGH, R.drawable.thumbnail_read_more_collapsed_default);

        ArrayList<TBPlacement> placements = new ArrayList<>();
        placements.add(content.getPlacements().get(1));

        // Request code 5100 plus index zero; the extras list all placements and the randomNumber
        // string.
        PendingIntent onClickIntent = getPendingIntentForClick(appContext, REQUEST_CODE_COLLAPSED_ITEM_CLICK,
                content.getPlacements().get(1), 0,
                content.getPlacements(), layoutConfig, randomNumber);
        result.setOnClickPendingIntent(R.id.action_next_button, onClickIntent);

        return new Pair<>(result,thumbnailLoadingInfo);
    }

    /**
     * Read-more expanded view: the same text and thumbnail sources as the collapsed view, at full
     * screen width, with the action button wired to the default click code.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildReadMoreExpandedView(@NonNull NotificationContent content,
                                                                             @NonNull NotificationReadMoreConfig layoutConfig, String randomNumber) {
        final NotificationConfig.LayoutSpecificConfigs.ExpandedReadMore layoutConfigs =
                layoutConfig.getLayoutSpecificConfigs().getExpandedReadMore();
        final TBRecommendationItem firstItem = (TBRecommendationItem)
                content.getPlacements().get(1).getItems().get(0);
        final TBRecommendationItem mainItem = (TBRecommendationItem)
                content.getPlacements().get(0).getItems().get(0);

        final RemoteViews result = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification_read_more_expanded);
        result.setTextViewText(R.id.title, utils.getItemTitle(firstItem));
        result.setTextViewText(R.id.application_name, content.getApplicationName());
        result.setTextViewText(R.id.description, utils.getItemDescription(firstItem));
        result.setImageViewResource(R.id.application_icon, iconId);
        result.setTextViewText(R.id.random_number_tv, randomNumber);

        // Uses the expanded config's own string id, falling back to the same default text as the
        // collapsed view.
        String actionText = localizationStrings.getLocalizationStringsMap().get(layoutConfigs.getActionReadMoreTextStringId());

        if (actionText == null){
            actionText = localizationStrings.getDefaultNotificationActionReadMoreText();
        }
        result.setTextViewText(R.id.action_next_button, actionText);

        ArrayList<TBPlacement> placements = new ArrayList<>();
        placements.add(content.getPlacements().get(1));


        // The button reports the first placement as clicked, while the placement list carries only
        // the second placement.
        PendingIntent onClickIntentFirstItem = getPendingIntentForClick(appContext, REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK,
                content.getPlacements().get(0), 0,
                placements, layoutConfig, randomNumber);

        result.setOnClickPendingIntent(R.id.action_next_button, onClickIntentFirstItem);

        int imageHeight = (int) appContext.getResources()
                .getDimension(R.dimen.tbn_expanded_img_height);

        String imageUrl;
        // Width is the screen width and height the expanded image height, with the expanded
        // read-more drawable as the fallback image.
        imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, utils.getScreenWidth(), imageHeight);
        ThumbnailLoadingInfo thumbnailLoadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img,
                imageUrl, Picasso.Priority.HIGH, R.drawable.thumbnail_read_more_expanded_default);

        return new Pair<>(result, thumbnailLoadingInfo);
    }

    /**
     * V1 collapsed view: title, optional description, time or brand and sponsored label, trending
     * icon, a "next" action when there are several pages, and two thumbnail requests: one for the
     * content image and one for the action icon.
     */
    @NonNull
    private Pair<RemoteViews, List<ThumbnailLoadingInfo>> buildSingleItemV1CollapsedView(NotificationContent content,
                                                                       NotificationLayoutConfig layoutConfig) {

        final NotificationConfig.LayoutSpecificConfigs.CollapsedSingleItemV1 layoutConfigs =
                layoutConfig.getLayoutSpecificConfigs().getCollapsedSingleItemV1();

        final TBRecommendationItem mainItem = (TBRecommendationItem) content.getPlacements().get(0).getItems().get(0);
        final RemoteViews result = new RemoteViews(appContext.getPackageName(),
                R.layout.layout_notification_collapsed_v1);

        result.setTextViewText(R.id.application_name, content.getApplicationName());
        result.setImageViewResource(R.id.application_icon, iconId);

        // The action label comes from the localized map by the config's string id, or the default
        // next text when that id has no entry.
        final String actionNextText = localizationStrings.getLocalizationStringsMap().get(layoutConfigs.getActionNextTextStringId());

        result.setTextViewText(R.id.action_next_text,
                (actionNextText != null) ? actionNextText : localizationStrings.getDefaultNotificationActionNextText());

        // The time is handled first; the sponsored block below may hide it again.
        if (layoutConfig.shouldHideTime()) {
            result.setViewVisibility(R.id.time_divider, View.GONE);
            result.setViewVisibility(R.id.time, View.GONE);
        } else {
            result.setTextViewText(R.id.time, utils.getItemDate(mainItem, localizationStrings.getNowLabel()));
            result.setViewVisibility(R.id.time_divider, View.VISIBLE);
            result.setViewVisibility(R.id.time, View.VISIBLE);
        }

        if (content.isTrendingItem()) {
            result.setViewVisibility(R.id.fire_icon, View.VISIBLE);
        } else {
            result.setViewVisibility(R.id.fire_icon, View.GONE);
        }

        // For sponsored items the time is hidden but the divider is shown, so the divider
        // separates brand and sponsored label instead of time.
        if (utils.hasItemSponsoredContent(mainItem)) {
            result.setViewVisibility(R.id.time, View.GONE);

            result.setViewVisibility(R.id.brand, View.VISIBLE);
            result.setTextViewText(R.id.brand,utils.getItemBrand(mainItem));
            result.setViewVisibility(R.id.time_divider, View.VISIBLE);

            result.setTextViewText(R.id.sponsored, localizationStrings.getSponsored() + " |");
            result.setViewVisibility(R.id.sponsored, View.VISIBLE);
            PendingIntent attributionIntent = getPendingIntentForAction(appContext, REQUEST_CODE_COLLAPSED_ATTRIBUTION_CLICK,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());
            result.setOnClickPendingIntent(R.id.sponsored, attributionIntent);
        } else {
            result.setViewVisibility(R.id.sponsored, View.GONE);
            result.setViewVisibility(R.id.brand, View.GONE);
        }

        // Without a description the title moves to the two-line view so it can use the freed
        // space; with one, the single-line title and the description are both shown.
        if (layoutConfig.shouldHideDescription()) {
            result.setViewVisibility(R.id.description, View.GONE);
            result.setViewVisibility(R.id.title_single_line, View.GONE);
            result.setViewVisibility(R.id.title_two_lines, View.VISIBLE);
            result.setTextViewText(R.id.title_two_lines, utils.getItemTitle(mainItem));
        } else {
            result.setViewVisibility(R.id.description, View.VISIBLE);
            result.setTextViewText(R.id.description, utils.getItemDescription(mainItem));

            result.setViewVisibility(R.id.title_single_line, View.VISIBLE);
            result.setViewVisibility(R.id.title_two_lines, View.GONE);
            result.setTextViewText(R.id.title_single_line, utils.getItemTitle(mainItem));
        }

        // The next action sends the collapsed next code with all placements; with a single page
        // the whole action container is removed from the layout.
        if(content.hasMultiplePages()) {
            PendingIntent nextIntent = getPendingIntentForAction(appContext, REQUEST_CODE_COLLAPSED_NEXT,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());
            result.setOnClickPendingIntent(R.id.action_next_container, nextIntent);
        } else {
            result.setViewVisibility(R.id.action_next_container, View.GONE);
        }
        // Width and height come from one dimension, so the content thumbnail is square.
        final int imageWidth = (int) appContext.getResources().getDimension(R.dimen.single_collapsed_v1_thumbnail_size);
        final int imageHeight = (int) appContext.getResources().getDimension(R.dimen.single_collapsed_v1_thumbnail_size);

        final String imageUrl = TBNotificationUtil.getItemThumbnailUrl(mainItem, imageWidth, imageHeight);
        final List<ThumbnailLoadingInfo> thumbnailLoadingInfos =  new ArrayList<>(2);

        thumbnailLoadingInfos.add(new ThumbnailLoadingInfo(result, R.id.content_img, imageUrl, Picasso.Priority.HIGH));
        // The action icon is loaded from a config URL; when that URL is empty,
        // requestThumbnailLoading loads the bundled mipmap instead.
        thumbnailLoadingInfos.add(new ThumbnailLoadingInfo(result, R.id.
                action_next_icon, layoutConfigs.getActionNextIconUrl(), Picasso.Priority.HIGH,
                R.mipmap.ic_notification_action_change));

        return new Pair<RemoteViews, List<ThumbnailLoadingInfo>>(result, thumbnailLoadingInfos);
    }

    /**
     * V2 collapsed view: brand, app info, optional time, title and description, sponsored label,
     * trending icon, and an "open" button whose background depends on the config, above a
     * full-width image.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildSingleItemV2CollapsedView(NotificationContent content,
                                                                                   NotificationLayoutConfig layoutConfig) {

        final NotificationConfig.LayoutSpecificConfigs.CollapsedSingleItemV2 layoutConfigs =
                layoutConfig.getLayoutSpecificConfigs().getCollapsedSingleItemV2();

        final TBRecommendationItem mainItem = (TBRecommendationItem) content.getPlacements().get(0).getItems().get(0);
        final RemoteViews result = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification_collapserd_v2);
        result.setTextViewText(R.id.branding, utils.getItemBrand(mainItem));
        result.setTextViewText(R.id.application_name, content.getApplicationName());
        result.setImageViewResource(R.id.application_icon, iconId);

        if (layoutConfig.shouldHideTime()) {
            result.setViewVisibility(R.id.time, View.GONE);
            result.setViewVisibility(R.id.time_divider, View.GONE);
        } else {
            result.setTextViewText(R.id.time, utils.getItemDate(mainItem, localizationStrings.getNowLabel()));
            result.setViewVisibility(R.id.time_divider, View.VISIBLE);
            result.setViewVisibility(R.id.time, View.VISIBLE);
        }

        if (layoutConfig.shouldHideDescription()) {
            result.setViewVisibility(R.id.description, View.GONE);
            result.setViewVisibility(R.id.title_single_line, View.GONE);
            result.setViewVisibility(R.id.title_multi_line, View.VISIBLE);
            result.setTextViewText(R.id.title_multi_line, utils.getItemTitle(mainItem));
        } else {
            result.setViewVisibility(R.id.description, View.VISIBLE);
            result.setViewVisibility(R.id.title_single_line, View.VISIBLE);
            result.setViewVisibility(R.id.title_multi_line, View.GONE);
            result.setTextViewText(R.id.description, utils.getItemDescription(mainItem));
            result.setTextViewText(R.id.title_single_line, utils.getItemTitle(mainItem));
        }

        // Sponsored items lose the time and its divider regardless of shouldHideTime, because this
        // block runs after the time block.
        if (utils.hasItemSponsoredContent(mainItem)) {
            result.setViewVisibility(R.id.time, View.GONE);
            result.setViewVisibility(R.id.time_divider, View.GONE);
            result.setTextViewText(R.id.sponsored, localizationStrings.getSponsored() + " |");
            result.setViewVisibility(R.id.sponsored, View.VISIBLE);
            PendingIntent attributionIntent = getPendingIntentForAction(appContext, REQUEST_CODE_COLLAPSED_ATTRIBUTION_CLICK,
                    content.getPlacements(), layoutConfig, content.isTrendingItem());
            result.setOnClickPendingIntent(R.id.sponsored, attributionIntent);
        } else {
            result.setViewVisibility(R.id.sponsored, View.GONE);
        }

        if (content.isTrendingItem()) {
            result.setViewVisibility(R.id.fire_icon, View.VISIBLE);
        } else {
            result.setViewVisibility(R.id.fire_icon, View.GONE);
        }

        // The open-button text falls back to the default open text when the configured string id
        // has no entry in the localized map.
        String actionText = localizationStrings.getLocalizationStringsMap().get(layoutConfigs.getOpenButtonTextStringId());

        if (actionText == null){
            actionText = localizationStrings.getDefaultNotificationActionOpenText();
        }
        result.setTextViewText(R.id.action_tv, actionText);

        // The button background is an image view resource, so switching it only swaps the
        // drawable.
        if (layoutConfigs.shouldActionButtonBeTransparent()) {
            result.setImageViewResource(R.id.action_iv, R.drawable.round_corners_transparent);
        } else {
            result.setImageViewResource(R.id.action_iv, R.drawable.round_corners_blue);
        }

        // The image is requested at screen width with the V2 thumbnail height, the same values
        // prefetchThumbnails uses for SingleItemV2.
        int imageHeight = (int) appContext.getResources().getDimension(R.dimen.single_collapsed_v2_thumbnail_size);
        String url = TBNotificationUtil.getItemThumbnailUrl(mainItem, utils.getScreenWidth(), imageHeight);
        final ThumbnailLoadingInfo thumbnailLoadingInfo = new ThumbnailLoadingInfo(result, R.id.content_img,
                url, Picasso.Priority.HIGH);

        return new Pair<RemoteViews, ThumbnailLoadingInfo>(result, thumbnailLoadingInfo);
    }

    /**
     * Builds one item cell per placement, up to the collapsed layout's maximum, and adds the cells
     * to items_container in order.
     */
    @NonNull
    private Pair<RemoteViews, List<ThumbnailLoadingInfo>> buildMultipleThumbnailsCollapsedView(NotificationContent content,
                                                                                 NotificationLayoutConfig layoutConfig) {
        final List<TBPlacement> filteredPlacements = content.getPlacements();

        // Example: seven placements with a maximum of three gives three items; two placements
        // gives two.
        final int numberOfItems = Math.min(filteredPlacements.size(), NotificationLayoutConfig.CollapsedLayout.MultipleThumbnails.getMaxNumberOfItems());

        final RemoteViews result = new RemoteViews(appContext.getPackageName(),
                R.layout.layout_multiple_notification_collapsed);
        // Clears any children the inflated container already holds, so it contains only the cells
        // added below.
        result.removeAllViews(R.id.items_container);
        result.setImageViewResource(R.id.application_icon, iconId);

        final List<ThumbnailLoadingInfo> infos = new ArrayList<>(numberOfItems);
        // A copy of just the shown placements; the copy is an ArrayList because the intent helpers
        // store the list with putParcelableArrayList.
        ArrayList<TBPlacement> splittedPlacements = new ArrayList<>(content.getPlacements().subList(0, numberOfItems));

        int imageHeight = (int) appContext.getResources()
                .getDimension(R.dimen.tbn_collapsed_stream_image_height);

        // Each cell's width is the screen width divided by numberOfItems, since all cells share
        // one row.
        for (int i = 0; i < numberOfItems; i++) {
            final TBPlacement placement = content.getPlacements().get(i);

            final Pair<RemoteViews, ThumbnailLoadingInfo> infoPair = buildMultipleThumbnailsItem(placement, splittedPlacements, i, numberOfItems,
                    imageHeight, false, layoutConfig);

            result.addView(R.id.items_container, infoPair.first);
            infos.add(infoPair.second);
        }

        return new Pair<>(result, infos);
    }

    /**
     * Splits up to the expanded maximum of items into a top and a bottom row using
     * getItemCountInRows, and builds one cell per item into the matching container.
     */
    @NonNull
    private Pair<RemoteViews, List<ThumbnailLoadingInfo>> buildMultipleThumbnailsExpandedView(NotificationContent content,
                                                                                 NotificationLayoutConfig layoutConfig) {
        final ArrayList<TBPlacement> filteredPlacements = content.getPlacements();
        final int numberOfItems = Math.min(filteredPlacements.size(), NotificationLayoutConfig.ExpandedLayout.MultipleThumbnails.getMaxNumberOfItems());
        // Example: five items give two on top and three below; a count outside two to six gives
        // zero and zero, which leaves both rows empty.
        final Pair<Integer, Integer> layoutRows = getItemCountInRows(numberOfItems);
        final RemoteViews result = new RemoteViews(appContext.getPackageName(),
                R.layout.layout_multiple_notification_expanded);
        result.setImageViewResource(R.id.application_icon, iconId);

        // Both containers are emptied first so they hold only the generated cells.
        result.removeAllViews(R.id.top_notification_container);
        result.removeAllViews(R.id.bottom_notification_container);
        final List<ThumbnailLoadingInfo> infos = new ArrayList<>();

        int imageHeight = (int) appContext.getResources()
                .getDimension(R.dimen.row_height_expanded_multiple_thumbnails);


        // Top-row items take indices zero up to the first row size; their width is divided by the
        // top row count.
        for (int i = 0; i < layoutRows.first; i++) {

            final TBPlacement placement = filteredPlacements.get(i);
            // The intents here carry the full placement list, not one trimmed to the shown items
            // as in the collapsed view.
            final Pair<RemoteViews, ThumbnailLoadingInfo> infoPair = buildMultipleThumbnailsItem(placement, filteredPlacements, i, layoutRows.first,
                    imageHeight, true, layoutConfig);

            result.addView(R.id.top_notification_container, infoPair.first);
            infos.add(infoPair.second);
        }
        // A zero-size bottom row is hidden entirely, which happens for two items and for
        // unsupported counts.
        if (layoutRows.second == 0) {
            result.setViewVisibility(R.id.bottom_notification_container, View.GONE);
        } else {
            // Bottom-row items continue the indexing after the top row, so index-based request
            // codes stay unique across both rows.
            for (int i = layoutRows.first; i < numberOfItems; i++) {
                final TBPlacement placement = filteredPlacements.get(i);
                final Pair<RemoteViews, ThumbnailLoadingInfo> infoPair = buildMultipleThumbnailsItem(placement, filteredPlacements, i, layoutRows.second,
                        imageHeight, true, layoutConfig);

                result.addView(R.id.bottom_notification_container, infoPair.first);
                infos.add(infoPair.second);
            }
        }
        return new Pair<>(result, infos);
    }

    /**
     * Builds one cell for the first item of a placement: title, brand, a one-based index label, an
     * optional sponsored label, a click intent and a thumbnail request sized for the row.
     */
    @NonNull
    private Pair<RemoteViews, ThumbnailLoadingInfo> buildMultipleThumbnailsItem(final TBPlacement placement,
                                                                                final ArrayList<TBPlacement> placements,
                                                                                final int itemIndex,
                                                                                final int totalItemsInRow,
                                                                                final int thumbnailHeightPx,
                                                                                final boolean isExpandedLayout,
                                                                                final NotificationLayoutConfig layoutConfig) {
        final List<TBRecommendationItem> items = placement.getItems();
        final TBRecommendationItem item = items.get(0);
        final RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.layout_notification_item);
        contentView.setTextViewText(R.id.content_title, utils.getItemTitle(item));
        contentView.setTextViewText(R.id.branding,utils.getItemBrand(item));
        // The label is one-based, while itemIndex is zero-based and also offsets the click request
        // code.
        contentView.setTextViewText(R.id.notification_index, String.valueOf(itemIndex + 1));
        int clickRequestCode;
        int attributionRequestCode;
        // Expanded and collapsed cells use different code bases, so cells with the same index in
        // the two views keep separate PendingIntents.
        if (isExpandedLayout) {
            clickRequestCode = REQUEST_CODE_EXPANDED_ITEM_CLICK;
            attributionRequestCode = REQUEST_CODE_EXPANDED_ATTRIBUTION_CLICK;
        } else {
            clickRequestCode = REQUEST_CODE_COLLAPSED_ITEM_CLICK;
            attributionRequestCode = REQUEST_CODE_COLLAPSED_ATTRIBUTION_CLICK;
        }

        if (utils.hasItemSponsoredContent(item)) {
            contentView.setViewVisibility(R.id.sponsored, View.VISIBLE);
            contentView.setTextViewText(R.id.sponsored, LEFT_DIVIDER
                    + localizationStrings.getSponsored());

            // The attribution intent always sends false for trending, whatever the content's flag.
            PendingIntent contentIntent = getPendingIntentForAction(appContext, attributionRequestCode,
                    placements, layoutConfig, false);

            contentView.setOnClickPendingIntent(R.id.sponsored, contentIntent);
        } else {
            contentView.setViewVisibility(R.id.sponsored,View.GONE);
        }

        // The request code is the base plus itemIndex; for example, the third expanded cell gets
        // 5200 + 2 = 5202.
        PendingIntent onClickIntent = getPendingIntentForClick(appContext, clickRequestCode,
                placement, itemIndex, placements, layoutConfig, false);
        contentView.setOnClickPendingIntent(R.id.item_root, onClickIntent);
        String imageUrl;
        // Integer division: a 1080 pixel screen with three cells in the row requests 360 pixel
        // wide images; totalItemsInRow is never zero here because the loops do not run for an
        // empty row.
        int imageWidth = utils.getScreenWidth() / totalItemsInRow;

        imageUrl = TBNotificationUtil.getItemThumbnailUrl(item, imageWidth, thumbnailHeightPx);
        final ThumbnailLoadingInfo thumbnailLoadingInfo = new ThumbnailLoadingInfo(contentView, R.id.content_image,
                imageUrl, Picasso.Priority.HIGH);
        return new Pair<>(contentView, thumbnailLoadingInfo);
    }


    /**
     * Fetches thumbnails into the default Picasso cache for every placement, using the same sizes
     * the builders later request, so the images are ready when the notification is rendered.
     */
    void prefetchThumbnails(TBContent placementsContent, final NotificationLayoutConfig.CollapsedLayout collapsedLayout,
                            final NotificationLayoutConfig.ExpandedLayout expandedLayout) {
        final ArrayList<TBPlacement> placements = placementsContent.getPlacements();
        // The check is on the placement count of the content passed in, not on anything rendered
        // before.
        if (placements.size() <= 1) {
            return; // nothing is prefetched for a single placement
        }

        int thumbnailHeight;
        int thumbnailWidth;

        for (TBPlacement placement : placements) {

            // Only the first item of each placement is prefetched, matching what the builders
            // display.
            final TBRecommendationItem item = (TBRecommendationItem) placement.getItems().get(0);

            final String collapsedThumbnailUrl;
            final String expandedThumbnailUrl;

            // Each case repeats the size calculation of its builder so the prefetched URL matches
            // the one requested later.
            switch (collapsedLayout) {
                case SingleDefault:
                    thumbnailWidth = (int) appContext.getResources()
                            .getDimension(R.dimen.tbn_collapsed_stream_image_width);
                    thumbnailHeight = (int) appContext.getResources()
                            .getDimension(R.dimen.tbn_collapsed_stream_image_height);
                    collapsedThumbnailUrl = TBNotificationUtil.getItemThumbnailUrl(item, thumbnailWidth, thumbnailHeight);
                    break;
                case SingleItemV1:
                    thumbnailWidth = (int) appContext.getResources().getDimension(R.dimen.single_collapsed_v1_thumbnail_size);
                    thumbnailHeight = (int) appContext.getResources().getDimension(R.dimen.single_collapsed_v1_thumbnail_size);
                    collapsedThumbnailUrl = TBNotificationUtil.getItemThumbnailUrl(item, thumbnailWidth, thumbnailHeight);
                    break;
                case SingleItemV2:
                    thumbnailWidth = utils.getScreenWidth();
                    thumbnailHeight = (int) appContext.getResources().getDimension(R.dimen.single_collapsed_v2_thumbnail_size);
                    collapsedThumbnailUrl = TBNotificationUtil.getItemThumbnailUrl(item, thumbnailWidth, thumbnailHeight);
                    break;
                // Any other collapsed layout, such as MultipleThumbnails, leaves the whole method
                // without prefetching anything.
                default:
                    return;
            }
            prefetchThumbnail(collapsedThumbnailUrl);

            // Only the SingleDefault expanded image is prefetched; any other expanded layout
            // returns after the first placement's collapsed thumbnail has been fetched.
            switch (expandedLayout) {
                case SingleDefault:
                    thumbnailWidth = utils.getScreenWidth();
                    thumbnailHeight = (int) appContext.getResources()
                            .getDimension(R.dimen.tbn_expanded_img_height);
                    expandedThumbnailUrl = TBNotificationUtil.getItemThumbnailUrl(item, thumbnailWidth, thumbnailHeight);
                    prefetchThumbnail(expandedThumbnailUrl);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Empty or null URLs are skipped, since there is nothing to fetch for them.
     */
    private void prefetchThumbnail(final String url) {
        if (!TextUtils.isEmpty(url)) {
            getPicasso().load(url).fetch();
        }
    }

    /**
     * Starts one image load into the given RemoteViews; when it completes, Picasso sets the bitmap
     * and re-posts the notification under NOTIFICATION_ID.
     */
    private void requestThumbnailLoading(final ThumbnailLoadingInfo loadingInfo, final Notification notification, final boolean isDefaultPicasso) {
        Picasso picasso;
        if (isDefaultPicasso) {
             picasso = getPicasso();
        } else {
             picasso = getPicassoForReadMore();
        }
        RequestCreator requestCreator;

        final String url = loadingInfo.getThumbnailUrl();
        // With no URL, the request loads the placeholder drawable itself, so the image view still
        // gets an image and no network request is made.
        if (TextUtils.isEmpty(url)) {
            requestCreator = picasso.load(loadingInfo.getErrorPlaceholder()).priority(loadingInfo.getPriority());
        } else {
            requestCreator = picasso.load(url).priority(loadingInfo.getPriority()).error(loadingInfo.getErrorPlaceholder());
        }
        // Each call re-posts the same Notification object, so a notification with several
        // thumbnails is updated once per finished image.
        requestCreator.into(loadingInfo.getRemoteViews(), loadingInfo.getImageViewId(), NOTIFICATION_ID, notification);
    }


    /**
     * Builds a broadcast for tapping a specific placement: the request code is the base plus the
     * placement index, and the extras hold that code, the trending flag, the tapped placement, all
     * placements and both layout names.
     */
    private PendingIntent getPendingIntentForClick(@NonNull Context context, final int requestCode,
                                                   @NonNull TBPlacement placement,
                                                   final int placementNumber,
                                                   @NonNull final ArrayList<TBPlacement> allPlacements,
                                                   @NonNull final NotificationLayoutConfig layoutConfig,
                                                   @NonNull final Boolean isTrending) {
        // Example: base 5100 and index 2 give 5102, which is both the extra value and the
        // PendingIntent request code.
        final int randomCode = requestCode + placementNumber;
        final Intent intent = new Intent(context, TBNotificationStateReceiver.class);
        Bundle myExtras = new Bundle();
        myExtras.putInt(INTENT_KEY_REQUEST_CODE, randomCode);
        myExtras.putBoolean(NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING, isTrending);
        myExtras.putParcelable(NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT, placement);
        myExtras.putParcelableArrayList(NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST, allPlacements);
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT,
                layoutConfig.getCollapsedLayout().toString());
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT,
                layoutConfig.getExpandedLayout().toString());
        intent.putExtras(myExtras);

        // PendingIntents with the same request code and an equal intent are one PendingIntent;
        // FLAG_UPDATE_CURRENT replaces its extras with those of the latest call.
        return PendingIntent.getBroadcast(context, randomCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Read-more overload: the same extras without the trending flag, plus the randomNumber string
     * under the random-counter key.
     */
    private PendingIntent getPendingIntentForClick(@NonNull Context context, final int requestCode,
                                                   @NonNull TBPlacement placement,
                                                   final int placementNumber,
                                                   @NonNull final ArrayList<TBPlacement> allPlacements,
                                                   @NonNull final NotificationReadMoreConfig layoutConfig,
                                                   String randomNumber) {
        final int randomCode = requestCode + placementNumber;
        final Intent intent = new Intent(context, TBNotificationStateReceiver.class);
        Bundle myExtras = new Bundle();
        myExtras.putInt(INTENT_KEY_REQUEST_CODE, randomCode);
        myExtras.putParcelable(NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT, placement);
        myExtras.putParcelableArrayList(NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST, allPlacements);
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT,
                layoutConfig.getCollapsedLayout().toString());
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT,
                layoutConfig.getExpandedLayout().toString());
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_COUNTER,
                randomNumber);
        intent.putExtras(myExtras);

        return PendingIntent.getBroadcast(context, randomCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds a broadcast for actions that are not tied to one item (dismiss, prev, next,
     * attribution); the request code is used unchanged.
     */
    private PendingIntent getPendingIntentForAction(@NonNull Context context, final int requestCode,
                                                    @NonNull final ArrayList<TBPlacement> allPlacements,
                                                    @NonNull final NotificationLayoutConfig layoutConfig,
                                                    @NonNull final Boolean isTrending) {
        final Intent intent = new Intent(context, TBNotificationStateReceiver.class);
        Bundle myExtras = new Bundle();
        myExtras.putInt(INTENT_KEY_REQUEST_CODE, requestCode);
        myExtras.putBoolean(NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING, isTrending);
        myExtras.putParcelableArrayList(NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST, allPlacements);
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT,
                layoutConfig.getCollapsedLayout().toString());
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT,
                layoutConfig.getExpandedLayout().toString());
        intent.putExtras(myExtras);

        // All action intents target the same receiver class and differ only in extras, so the
        // distinct request codes are what keep them apart.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Read-more overload of the action intent: no trending flag, but it carries the randomNumber
     * string.
     */
    private PendingIntent getPendingIntentForAction(@NonNull Context context, final int requestCode,
                                                    @NonNull final ArrayList<TBPlacement> allPlacements,
                                                    @NonNull final NotificationReadMoreConfig layoutConfig,
                                                    String randomNumber) {
        final Intent intent = new Intent(context, TBNotificationStateReceiver.class);
        Bundle myExtras = new Bundle();
        myExtras.putInt(INTENT_KEY_REQUEST_CODE, requestCode);
        myExtras.putParcelableArrayList(NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST, allPlacements);
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT,
                layoutConfig.getCollapsedLayout().toString());
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT,
                layoutConfig.getExpandedLayout().toString());
        myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_COUNTER,
                randomNumber);
        intent.putExtras(myExtras);

        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Lazily builds the default Picasso instance with a listener that logs each failed load and
     * broadcasts it to TBNotificationStateReceiver with the image-load-failed code.
     */
    @NonNull
    private Picasso getPicasso() {
        if (picasso == null) {
            Picasso.Builder builder = new Picasso.Builder(appContext);
            // The listener runs for every failed load of this instance, including prefetches.
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    Log.d(TAG, "onImageLoadFailed() called with: uri = [" + uri + "], exception = [" + exception.getMessage() + "]");
                    exception.printStackTrace();
                    final Intent intent = new Intent(appContext, TBNotificationStateReceiver.class);
                    Bundle myExtras = new Bundle();
                    myExtras.putInt(TBNotificationRenderer.INTENT_KEY_REQUEST_CODE, REQUEST_CODE_IMAGE_LOAD_FAILED);
                    // A null URI is sent as the literal text "null" so the extra is always
                    // present.
                    myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_IMAGE_URI, uri != null ? uri.toString() : "null");
                    myExtras.putSerializable(NOTIFICATION_INTENT_EXTRA_KEY_EXCEPTION, exception);
                    intent.putExtras(myExtras);
                    appContext.sendBroadcast(intent);
                }
            });

            picasso = builder.build();
        }
        return picasso;
    }

    /**
     * Same as getPicasso but for read-more loads; its failure broadcast also sets the read-more
     * flag to true.
     */
    @NonNull
    private Picasso getPicassoForReadMore() {
        if (picassoReadMore == null) {
            Picasso.Builder builder = new Picasso.Builder(appContext);
            builder.listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    Log.d(TAG, "onImageLoadFailed() called with: uri = [" + uri + "], exception = [" + exception.getMessage() + "]");
                    exception.printStackTrace();
                    final Intent intent = new Intent(appContext, TBNotificationStateReceiver.class);
                    Bundle myExtras = new Bundle();
                    myExtras.putInt(TBNotificationRenderer.INTENT_KEY_REQUEST_CODE, REQUEST_CODE_IMAGE_LOAD_FAILED);
                    myExtras.putBoolean(NOTIFICATION_INTENT_EXTRA_KEY_IS_READ_MORE, true);
                    myExtras.putString(NOTIFICATION_INTENT_EXTRA_KEY_IMAGE_URI, uri != null ? uri.toString() : "null");
                    myExtras.putSerializable(NOTIFICATION_INTENT_EXTRA_KEY_EXCEPTION, exception);
                    intent.putExtras(myExtras);
                    appContext.sendBroadcast(intent);
                }
            });

            picassoReadMore = builder.build();
        }
        return picassoReadMore;
    }

    /**
     * Creates a silent channel with default importance and public lockscreen visibility; calling
     * it again with the same id does not reset settings the user has changed.
     */
    private void createNotificationChannelIfNeeded() {
        if (ConditionCheckUtil.areNotificationChannelsSupported()) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.enableLights(false);
            androidNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns false if any listed layout or the icon drawable cannot be loaded; the lookup stops
     * at the first missing resource and logs its message.
     */
    private boolean doAllResourcesExist(@NonNull Context context, int iconId) {
        int[] layouts = {
                R.layout.layout_multiple_notification_collapsed,
                R.layout.layout_multiple_notification_expanded,
                R.layout.layout_notification_collapsed_v1,
                R.layout.layout_notification_expanded,
                R.layout.layout_notification_hint_collapsed,
                R.layout.layout_notification_item,
                R.layout.placeholder_notification_arrow,
                R.layout.layout_notification_read_more_collapsed,
                R.layout.layout_notification_read_more_expanded,
        };
        boolean resourcesFound = true;
        try {
            for (int layout : layouts) {
                context.getResources().getLayout(layout);
            }
            // The icon is checked with the same id the builder later sets as the small icon.
            context.getResources().getDrawable(iconId, null);
        } catch (Resources.NotFoundException e) {
            resourcesFound = false;
            Log.d(TAG, "doAllResourcesExist: " + e.getMessage());
        }
        return resourcesFound;
    }

    /**
     * Maps an item count to top and bottom row sizes for the expanded multiple-thumbnail layout,
     * putting the extra item in the bottom row for odd counts: for example, 3 gives 1 and 2, and 6
     * gives 3 and 3.
     */
    private Pair<Integer, Integer> getItemCountInRows(@IntRange(from = 2, to = 6) final int itemsCount) {
        final int firstRowSize;
        final int secondRowSize;

        switch (itemsCount) {
            case 2:
                firstRowSize = 2;
                secondRowSize = 0;
                break;
            case 3:
                firstRowSize = 1;
                secondRowSize = 2;
                break;
            case 4:
                firstRowSize = 2;
                secondRowSize = 2;
                break;
            case 5:
                firstRowSize = 2;
                secondRowSize = 3;
                break;
            case 6:
                firstRowSize = 3;
                secondRowSize = 3;
                break;
            // Counts outside two to six are logged and mapped to empty rows instead of throwing.
            default:
                firstRowSize = 0;
                secondRowSize = 0;
                Log.e(TAG, "getItemCountInRows: totalItemCount is invalid :" + itemsCount);
                break;
        }
        return new Pair<>(firstRowSize, secondRowSize);
    }

    /**
     * Describes one pending image load: the target RemoteViews and image view id, the URL, a
     * Picasso priority, and a drawable used when the URL is empty or the load fails.
     */
    private static class ThumbnailLoadingInfo {
        private final RemoteViews remoteViews;
        private final int imageViewId;
        private String thumbnailUrl;
        private Picasso.Priority priority;
        /**
         * Defaults to the generic placeholder; only the five-argument constructor replaces it.
         */
        private int errorPlaceholder = R.drawable.placeholder;

        /**
         * This constructor uses NORMAL priority; the default expanded view is its only caller
         * here.
         */
        private ThumbnailLoadingInfo(RemoteViews remoteViews, int imageViewId, String thumbnailUrl) {
            this.remoteViews = remoteViews;
            this.imageViewId = imageViewId;
            this.thumbnailUrl = thumbnailUrl;
            this.priority = Picasso.Priority.NORMAL;
        }

        public ThumbnailLoadingInfo(RemoteViews remoteViews, int imageViewId, String thumbnailUrl,
                                    Picasso.Priority priority) {
            this.remoteViews = remoteViews;
            this.imageViewId = imageViewId;
            this.thumbnailUrl = thumbnailUrl;
            this.priority = priority;
        }
        /**
         * Delegates to the four-argument constructor, then overrides the fallback drawable.
         */
        public ThumbnailLoadingInfo(RemoteViews remoteViews, int imageViewId, String thumbnailUrl,
                                    Picasso.Priority priority, int errorImg) {

            this(remoteViews, imageViewId, thumbnailUrl, priority);
            this.errorPlaceholder = errorImg;
        }

        private RemoteViews getRemoteViews() {
            return remoteViews;
        }

        private int getImageViewId() {
            return imageViewId;
        }

        private String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public Picasso.Priority getPriority() {
            return priority;
        }

        public int getErrorPlaceholder() {
            return errorPlaceholder;
        }
    }

    /**
     * Outcome of a render call: a success flag and a message, which the render methods set to null
     * on success.
     */
    static final class RenderResult {
        private final boolean isSuccessful;
        private final String errorMessage;

        RenderResult(boolean isSuccessful, String errorMessage) {
            this.isSuccessful = isSuccessful;
            this.errorMessage = errorMessage;
        }

        /**
         * This constructor stores an empty message instead of null.
         */
        public RenderResult(boolean isSuccessful) {
            this.isSuccessful = isSuccessful;
            this.errorMessage = "";
        }

        boolean isSuccessful() {
            return isSuccessful;
        }

        String getErrorMessage() {
            return errorMessage;
        }
    }
}
