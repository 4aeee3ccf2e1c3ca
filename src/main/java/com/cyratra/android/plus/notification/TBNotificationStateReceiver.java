/*
 * Turns taps, dismissals, auto-advance alarms and image-load failures from a notification's
 * pending intents into actions on the notification manager, its local counters and analytics.
 * onReceive makes sure the manager, its stores and the recommendation API are ready, restoring the
 * manager and fetching configs first if needed, then calls handleRequest. handleRequest picks a
 * branch from the intent's request code. Arrow and click branches are throttled with static
 * timestamps that all instances of this receiver share. reportVisibility marks the first item of
 * each placement as available and visible, and initialises the API first when it is not yet ready.
 */
package com.cyratra.android.plus.notification;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.ConfigManager;
import com.cyratra.android.plus.SdkPlusConfig;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.TBNotificationExecutors;
import com.cyratra.android.plus.shared.UrlOpenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TBNotificationStateReceiver extends BroadcastReceiver {

    /**
     * Arrow and auto-switch actions closer together than these delays are dropped; item and
     * attribution clicks use the longer 3000 ms window. The delays are in milliseconds, compared
     * against System.currentTimeMillis().
     */
    private static final String TAG = TBNotificationStateReceiver.class.getSimpleName();
    private static final long PREVIOUS_CLICK_DELAY = 500L;
    private static final long NEXT_CLICK_DELAY = 500L;
    private static final long NOTIFICATION_CLICK_DELAY = 3000L;
    /**
     * Each placement's recommendation list is read only at this position. The position is used
     * both for the click target and for visibility reporting.
     */
    private static final int NOTIFICATION_ITEM_INDEX = 0;

    /**
     * These are static so the throttle windows are shared by every instance of this receiver in
     * the process. Example: a previous tap at t=1000 sets this to 1000, a tap at t=1400 is ignored
     * (1400 < 1500), and a tap at t=1500 is handled.
     */
    private static long lastPreviousClickTime = 0;
    private static long lastNextClickTime = 0;
    private static long lastNotificationClickTime = 0;

    public static final String NOTIFICATION_TYPE = "notification_type";

    public static final String ACTION_ATTRIBUTION_SCREEN_UNLOCK = "action.attribution.screen.unlock";
    public static final String CLICK_INTENT = "ClickIntent";

    /**
     * These four fields start out null and are filled together from the restored manager.
     * handleRequest dereferences them, so it must run only after they are set.
     */
    private TBNotificationLocalStore localStorage;
    private TBNotificationAnalyticsManager analyticsManager;
    private final Executor mainThreadExecutor = new TBNotificationExecutors.MainThreadExecutor();
    private TBNotificationManager notificationManager;
    private SharedLocalStorage sharedLocalStorage;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every branch reads values from the extras, so a broadcast without extras is ignored
        // before any restore or config work begins.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "onReceive : Android version is less than LOLLIPOP. No events were supposed to be sent.");
            return;
        }

        // When this instance has no manager, handling is deferred to the restore callback, and
        // nothing happens if the restore fails. When a manager is already present, the request is
        // handled at once on the calling thread.
        if (notificationManager == null) {
            BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
                @Override
                public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                    // The fields must be assigned before handleRequest runs, since every branch
                    // uses the manager, the local store or analytics.
                    notificationManager = taboolaPlus.getNotificationManager();
                    localStorage = notificationManager.getLocalStore();
                    analyticsManager = notificationManager.getAnalyticsManager();
                    sharedLocalStorage = notificationManager.getSharedLocalStorage();
                    if (TaboolaApi.getInstance().isInitialized()) {
                        handleRequest(context, intent);
                    } else {
                        analyticsManager.sendTaboolaApiNotInitializedEvent("TBNotificationStateReceiver: onReceive(): onTaboolaPlusRetrieved()");
                        // The extra properties are read now, before the asynchronous config fetch,
                        // and captured for use in the initialisation call.
                        final HashMap<String, String> extraProperties = sharedLocalStorage.getTaboolaPlusExtraProperties();
                        ConfigManager.getCurrentConfigs(sharedLocalStorage, context,
                                sharedLocalStorage.getPublisher(), sharedLocalStorage.getConfigId(), new ConfigManager.OnGetAllConfigsCallback() {
                                    @Override
                                    public void onConfigsFetched(SdkPlusConfig config, LanguagesConfig languagesConfig) {

                                        // Initialisation and request handling are posted to the
                                        // main-thread executor, so they run in that order on the
                                        // main thread, whichever thread delivered the configs. If
                                        // the config fetch fails, the request is logged and
                                        // dropped.
                                        mainThreadExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                BridgeInternal.initTaboolaApi(sharedLocalStorage, context, config.getContentConfig(), languagesConfig, extraProperties);
                                                handleRequest(context, intent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onConfigsFailed(Throwable t) {
                                        Log.e(TAG, "onReceive: failed to handle request : onConfigsFailed: fail to get configs");
                                    }
                                });
                    }

                }
            }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
                @Override
                public void onTaboolaPlusRetrieveFailed(Throwable e) {
                    Log.e(TAG, "onReceive: failed to handle request : Taboola Plus restore failed : " + e.getMessage());

                }
            });
        } else {
            handleRequest(context, intent);
        }
    }

    private void handleRequest(Context context, Intent intent) {
        // A missing request code yields -1, which matches no case and falls to the default branch,
        // where it is logged as illegal.
        int requestCode = intent.getIntExtra("intent_key_request_code", -1);
        switch (requestCode) {

            // previous button
            case TBNotificationRenderer.REQUEST_CODE_COLLAPSED_PREV:
            // Both the collapsed and the expanded previous buttons take this path. The engagement
            // counters are updated on every tap, even one the throttle then drops.
            case TBNotificationRenderer.REQUEST_CODE_EXPANDED_PREV: {
                handleEngagedNotificationAction();
                Log.v(TAG, "onReceive: prev");
                // Only a tap that passes the throttle reports visibility for the shown placements,
                // sends the analytics event, records the arrow click and renders the previous
                // page. The timestamp is refreshed after rendering, so the window starts at the
                // end of handling.
                if (System.currentTimeMillis() >= lastPreviousClickTime + PREVIOUS_CLICK_DELAY) {
                    ArrayList<TBPlacement> placements = intent.getParcelableArrayListExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST");
                    reportVisibility(context, notificationManager, placements);
                    boolean isTBMediaPlayerNotification = intent.getBooleanExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING", false);
                    String collapsedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT ");
                    String expandedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT ");
                    analyticsManager.sendPrevItemEvent(placements, collapsedNotificationLayoutName, expandedNotificationLayoutName, isTBMediaPlayerNotification);
                    localStorage.setDidClickArrow(true);
                    notificationManager.renderPrevPage(true);
                    lastPreviousClickTime = System.currentTimeMillis();
                }
                break;
            }

            // next button
            case TBNotificationRenderer.REQUEST_CODE_COLLAPSED_NEXT:
            case TBNotificationRenderer.REQUEST_CODE_EXPANDED_NEXT: {
                handleEngagedNotificationAction();
                Log.v(TAG, "onReceive: next");
                // This throttle shares lastNextClickTime with the auto-switch branch, so a manual
                // next tap and an automatic advance within 500 ms of each other suppress one
                // another.
                if (System.currentTimeMillis() >= lastNextClickTime + NEXT_CLICK_DELAY) {
                    ArrayList<TBPlacement> placements = intent.getParcelableArrayListExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST");
                    reportVisibility(context, notificationManager, placements);
                    boolean isTBMediaPlayerNotification = intent.getBooleanExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING", false);
                    String collapsedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT ");
                    String expandedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT ");
                    analyticsManager.sendNextItemEvent(placements, collapsedNotificationLayoutName, expandedNotificationLayoutName, isTBMediaPlayerNotification);
                    localStorage.setDidClickArrow(true);
                    notificationManager.renderNextPage(true);
                    lastNextClickTime = System.currentTimeMillis();
                }
                break;
            }

            // content clicks
            case TBNotificationRenderer.REQUEST_CODE_COLLAPSED_ITEM_CLICK:
            // These codes all share the item-click handling with the collapsed and expanded
            // item-click constants. They open the clicked item with the device-locked check
            // enabled.
            case 5101:
            case 5102:
            case TBNotificationRenderer.REQUEST_CODE_EXPANDED_ITEM_CLICK:
            case 5201:
            case 5202:
            case 5203:
            case 5204:
            case 5205:
                handleEngagedNotificationAction();
                handleItemClick(context, intent, true);
                break;
            // attribution click
            case TBNotificationRenderer.REQUEST_CODE_COLLAPSED_ATTRIBUTION_CLICK:
            case TBNotificationRenderer.REQUEST_CODE_EXPANDED_ATTRIBUTION_CLICK:
                // With no network, a localised toast is shown and the method returns. In that case
                // the engagement counters are not changed, unlike the other click branches.
                if (!ConditionCheckUtil.isNetworkAvailable(context)) {
                    Toast.makeText(context, notificationManager.getLocalizationStrings().getNoNetworkConnection(), Toast.LENGTH_LONG).show();
                    return;
                }
                handleEngagedNotificationAction();
                Log.v(TAG, "onReceive: attribution click");
                // Attribution clicks use the 3000 ms notification click window. When the device is
                // locked, the unlock activity's attribution launch is used instead of opening the
                // attribution directly.
                if (System.currentTimeMillis() >= lastNotificationClickTime + NOTIFICATION_CLICK_DELAY) {
                    ArrayList<TBPlacement> placements = intent.getParcelableArrayListExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST");
                    reportVisibility(context, notificationManager, placements);
                    collapseStatusBar(context);
                    if (TBDeviceInfoUtil.isDeviceLocked(context)) {
                        Log.d(TAG, "handleRequest: attribution click");
                        TaboolaUnlockActivity.attributionLaunch(context);
                    } else {
                        UrlOpenUtil.handleAttributionClick(context);
                    }
                }
                break;
            // A tap on the default notification body opens the item the same way as an item click,
            // but never routes through the unlock activity, even when the device is locked.
            case TBNotificationRenderer.REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK:
                handleEngagedNotificationAction();
                handleItemClick(context, intent, false);
                break;

            // notification dismissed
            case TBNotificationRenderer.REQUEST_CODE_DISMISSED:
                // A dismissal increments the dismissed counter and resets the engaged counter.
                // This is the mirror of the click and arrow branches.
                handleUnengagedNotificationAction();
                Log.v(TAG, "onReceive: notification dismissed");
                ArrayList<TBPlacement> placements = intent.getParcelableArrayListExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST");
                reportVisibility(context, notificationManager, placements);
                boolean isTBMediaPlayerNotification = intent.getBooleanExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING", false);
                String randomThumbnailNumber = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_THUMBNAIL_NUMBER");
                String collapsedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT ");
                String expandedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT ");
                // The manager receives the layout names, the trending flag and the thumbnail
                // number taken from the intent, together with the placements whose visibility was
                // just reported.
                notificationManager.onDismissed(placements, collapsedNotificationLayoutName, expandedNotificationLayoutName, isTBMediaPlayerNotification, randomThumbnailNumber);
                break;
            // auto slide update
            case TBNotificationRenderer.REQUEST_CODE_AUTO_SWITCH:
                // Unlike the arrow branches, this path neither reports visibility nor touches the
                // engagement counters. It passes false to renderNextPage.
                Log.v(TAG, "onReceive: auto_switch");
                if (System.currentTimeMillis() >= lastNextClickTime + NEXT_CLICK_DELAY) {
                    notificationManager.renderNextPage(false);
                    analyticsManager.sendAutoNextEvent();
                    lastNextClickTime = System.currentTimeMillis();
                }
                break;

            // image fetching failed
            case TBNotificationRenderer.REQUEST_CODE_IMAGE_LOAD_FAILED:
                Log.w(TAG, "onReceive: ImageLoadFailed: removing current item");
                String imageUri = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IMAGE_URI");
                boolean isReadToMoreNotificationType = intent.getBooleanExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_READ_MORE", false);
                Throwable exception = (Throwable) intent.getSerializableExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXCEPTION");

                // The placement is removed by URI only when the URI is non-empty, is not the
                // literal text "null", and the notification is not the read-more type. A failure
                // event is sent in every case, and the read-more type adds a label to it.
                if (!TextUtils.isEmpty(imageUri) && !imageUri.equals("null") && !isReadToMoreNotificationType) {
                    notificationManager.removePlacement(imageUri);
                }
                if (isReadToMoreNotificationType) {
                    analyticsManager.sendFailedToLoadImage(imageUri, exception, "Read more notification type");
                } else {
                    analyticsManager.sendFailedToLoadImage(imageUri, exception, null);
                }
                break;

            default:
                Log.e(TAG, "onReceive: Illegal request code: " + requestCode);
                break;
        }
    }

    /**
     * Example: with 2 engaged and 3 dismissed, this leaves 3 engaged and 0 dismissed. Each counter
     * therefore holds a run of consecutive actions of one kind.
     */
    private void handleEngagedNotificationAction() {
        int count = localStorage.getCountOfEngagedNotifications() + 1;
        localStorage.setCountOfEngagedNotifications(count);
        localStorage.setCountOfDismissedNotifications(0);
    }

    private void handleUnengagedNotificationAction() {
        int count = localStorage.getCountOfDismissedNotifications() + 1;
        localStorage.setCountOfDismissedNotifications(count);
        localStorage.setCountOfEngagedNotifications(0);
    }

    /**
     * When shouldHandleDeviceLocked is true and the device is locked, the click intent goes
     * through the unlock activity. Otherwise the activity is started directly, and an
     * ActivityNotFoundException is only logged. Analytics, placement removal and the timestamp
     * update still follow after the launch attempt.
     */
    private void handleItemClick(final Context context, Intent intent, boolean shouldHandleDeviceLocked) {
        Log.v(TAG, "onReceive: item clicked");
        // The throttle check comes before the network check. A tap inside the 3000 ms window is
        // dropped silently, with no toast.
        if (System.currentTimeMillis() < lastNotificationClickTime + NOTIFICATION_CLICK_DELAY) {
            return;
        }
        if (!ConditionCheckUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, notificationManager.getLocalizationStrings().getNoNetworkConnection(), Toast.LENGTH_LONG).show();
            return;
        }
        // The system dialogs broadcast is sent before the activity starts, so the notification
        // shade is closed first.
        collapseStatusBar(context);

        ArrayList<TBPlacement> placements = intent.getParcelableArrayListExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT_LIST");
        reportVisibility(context, notificationManager, placements);
        // The action is restricted to this app's package by setPackage. Single-top plus clear-top
        // flags make an existing instance of the target activity receive the intent rather than a
        // new copy being stacked.
        Intent clickIntent = new Intent("com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT");
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TBPlacement placement = intent.getParcelableExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PLACEMENT");
        clickIntent.putExtra("com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT_PLACEMENT", placement);
        clickIntent.putExtra("com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT_ITEM_INDEX", NOTIFICATION_ITEM_INDEX);
        clickIntent.putExtra(NOTIFICATION_TYPE, "trending");
        clickIntent.setPackage(context.getPackageName());
        TBRecommendationItem item = placement.getItems().get(NOTIFICATION_ITEM_INDEX);
        // The first item's extra data supplies the URL, which is checked against the stored
        // non-clickable marker after the launch attempt.
        String url = (String) item.getExtraDataMap().get("url");
        String nonClickableUrlMarker = sharedLocalStorage.getNonClickableUrlMarker();
        boolean isTrending = intent.getBooleanExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING", false);
        String randomThumbnailNumber = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_THUMBNAIL_NUMBER");
        try {
            if (shouldHandleDeviceLocked && TBDeviceInfoUtil.isDeviceLocked(context)) {
                TaboolaUnlockActivity.launch(context, clickIntent);
            } else {
                context.startActivity(clickIntent);
            }

        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, String.valueOf(ex.getMessage()));
        }

        // The isEmpty check matters because every string contains the empty string. An empty
        // marker therefore marks nothing as non-clickable. Example: a URL containing marker "xyz"
        // gives true, while marker "" gives false.
        boolean isNonClickable = url.contains(nonClickableUrlMarker) && !nonClickableUrlMarker.isEmpty();
        String collapsedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_COLLAPSED_NOTIFICATION_LAYOUT ");
        String expandedNotificationLayoutName = intent.getStringExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_EXPANDED_NOTIFICATION_LAYOUT ");
        analyticsManager.sendTapNotificationEvent(placement, isNonClickable, collapsedNotificationLayoutName, expandedNotificationLayoutName, isTrending, randomThumbnailNumber);
        // With no random thumbnail number, only the clicked placement is removed. With one
        // present, the whole notification is dismissed instead.
        if (randomThumbnailNumber == null) {
            notificationManager.removePlacement(placement);
        } else {
            notificationManager.dismissNotification();
        }
        lastNotificationClickTime = System.currentTimeMillis();
    }

    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast to close open system dialogs such as the
     * notification shade, so the launched activity is visible.
     */
    private void collapseStatusBar(Context context) {
        Log.d(TAG, "collapseStatusBar: ");
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    /**
     * For each placement, the first item is notified as available and then as visible. If the API
     * is not initialised, an analytics event is sent, configs are fetched, the API is initialised
     * on the main thread, and the same loop runs afterwards. If the config fetch fails, nothing is
     * reported beyond a log line.
     */
    @UiThread
    static void reportVisibility(@NonNull final Context appContext,
                                 @NonNull final TBNotificationManager manager,
                                 @NonNull final List<TBPlacement> placementsToReportVisibility) {
        if (TaboolaApi.getInstance().isInitialized()) {
            for (TBPlacement placement : placementsToReportVisibility) {
                TBRecommendationItem item = placement.getItems().get(TBNotificationStateReceiver.NOTIFICATION_ITEM_INDEX);
                item.notifyAvailable();
                item.notifyVisible();
            }
        } else {
            manager.getAnalyticsManager().sendTaboolaApiNotInitializedEvent("TBNotificationStateReceiver: reportVisibility()");
            final SharedLocalStorage sharedLocalStorage = manager.getSharedLocalStorage();
            final HashMap<String, String> extraProperties = sharedLocalStorage.getTaboolaPlusExtraProperties();
            ConfigManager.getCurrentConfigs(sharedLocalStorage, appContext,
                    sharedLocalStorage.getPublisher(), sharedLocalStorage.getConfigId(), new ConfigManager.OnGetAllConfigsCallback() {
                        @Override
                        public void onConfigsFetched(final SdkPlusConfig config, final LanguagesConfig languagesConfig) {

                            // A new main-thread executor is created here because this method is
                            // static and cannot use the instance's executor. The initialisation
                            // still completes before the loop that reports the items.
                            new TBNotificationExecutors.MainThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    BridgeInternal.initTaboolaApi(sharedLocalStorage, appContext, config.getContentConfig(), languagesConfig, extraProperties);
                                    for (TBPlacement placement : placementsToReportVisibility) {
                                        TBRecommendationItem item = placement.getItems().get(TBNotificationStateReceiver.NOTIFICATION_ITEM_INDEX);
                                        item.notifyAvailable();
                                        item.notifyVisible();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onConfigsFailed(Throwable t) {
                            Log.e(TAG, "onReceive: failed to handle request : onConfigsFailed: fail to get configs");
                        }
                    });
        }
    }
}
