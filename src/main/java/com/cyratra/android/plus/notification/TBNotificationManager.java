/*
 * Builds, pages and dismisses a recommendation notification, and routes taps on it. The public
 * setters and enable/disable save flags and categories in shared storage. When notifications are
 * enabled, the device is supported and categories exist, initialNotificationRefresh loads content
 * through the repository, renders the first page and schedules periodic background refresh. The
 * paging methods fetch the repository's current content and state, step the placement index with
 * wrap-around, store the new state and render it. viewedItemsMap records which placements were
 * shown, so a read-more page can appear once all have been seen. applyConfig must run before
 * setCategories or any refresh or render path, since they dereference the config it stores; the
 * static handleClick methods work from intent extras alone.
 */
package com.cyratra.android.plus.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.Size;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.api.TaboolaOnClickListener;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.ConfigManager;
import com.cyratra.android.plus.PublicApi;
import com.cyratra.android.plus.R;
import com.cyratra.android.plus.SdkPlusConfig;
import com.cyratra.android.plus.content.ContentConfig;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.push_notifications.PushNotificationsAnalyticsManager;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.ResourcesUtil;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.TBNotificationExecutors;
import com.cyratra.android.plus.shared.UrlOpenUtil;
import com.cyratra.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every public entry point below also checks the SDK level at runtime, so calls on older devices
 * return early instead of relying on this annotation alone.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@Keep
public class TBNotificationManager implements PublicApi.PublicTBNotificationManager {

    /**
     * Compared against the "notification_type" intent extra in handleClick to choose the
     * recommendation-item click path.
     */
    public static final String NOTIFICATION_TYPE_TRENDING = "trending";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_THUMBNAIL_NUMBER = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_RANDOM_THUMBNAIL_NUMBER";
    static final String NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_IS_TRENDING";

    /**
     * Name given to the fallback engagement group. updateCurrentEngagementGroup compares against
     * it case-sensitively to skip promotion and demotion, while getCurrentEngagementGroup matches
     * configured groups case-insensitively.
     */
    static final String EMPTY_GROUP_NAME = "Default";
    /**
     * The two-argument handleClick acts only on intents whose action equals this value; intents
     * with any other action, or without extras, are ignored without a log.
     */
    public static final String NOTIFICATION_CLICK_INTENT_ACTION = "com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT";
    public static final String NOTIFICATION_CLICK_UNLOCK = "com.cyratra.android.plus.notification.UNLOCK_SCREEN_CLICK_EVENT";
    /**
     * Extra carrying the parcelable TBPlacement; the item-index extra then selects which of its
     * items was tapped.
     */
    public static final String NOTIFICATION_CLICK_INTENT_EXTRA_PLACEMENT = "com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT_PLACEMENT";
    public static final String NOTIFICATION_CLICK_INTENT_EXTRA_ITEM_INDEX = "com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT_ITEM_INDEX";
    /**
     * Key into an item's extra data map whose value is the click URL tested against the
     * non-clickable marker.
     */
    public static final String PLACEMENT_CLICK_URL_KEY = "url";

    private static final String TAG = TBNotificationManager.class.getSimpleName();
    /**
     * Only the application context is kept, so an Activity passed to the constructor is not
     * retained by this long-lived manager.
     */
    private final Context appContext;
    private final TBNotificationLocalStore localStore;
    private final SharedLocalStorage sharedLocalStorage;
    private final SharedAnalyticsManager sharedAnalyticsManager;
    private final TBNotificationAnalyticsManager analyticsManager;
    private final NotificationBackgroundManager backgroundManager;
    private final TBNotificationRepository contentRepository;
    private final TBNotificationRenderer renderer;
    private final TBNotificationUtil notificationUtil;
    /**
     * Thumbnail size comes from the tbn_expanded_img_height dimension and the screen width, and is
     * passed to the repository on every content load.
     */
    private final int thumbnailHeight;
    private final int thumbnailWidth;
    @NonNull
    private List<String> categories = new ArrayList<>();
    /**
     * Set by applyConfig and null until then; every later read assumes it has been set.
     */
    private NotificationConfig config;
    private ContentConfig contentConfig;
    private LocalizationStrings localizationStrings;
    /**
     * Maps each placement of the current content to whether it has been shown while paging. It is
     * reset to all false on each new render and on each read-more page, and shouldShowReadMore
     * needs every value true. Lookups rely on TBPlacement's equals and hashCode.
     */
    private HashMap<TBPlacement, Boolean> viewedItemsMap = new HashMap<>();


    /**
     * Field order matters: getNotificationIcon reads sharedLocalStorage and appContext, and the
     * renderer and thumbnailWidth use notificationUtil, so these are all assigned before the lines
     * that need them.
     */
    TBNotificationManager(@NonNull Context context,
                          @NonNull TBNotificationLocalStore localStore,
                          @NonNull SharedLocalStorage sharedLocalStorage,
                          @NonNull SharedAnalyticsManager sharedAnalyticsManager,
                          @NonNull NotificationRemoteRepository repository,
                          @NonNull TBNotificationAnalyticsManager analyticsManager) {
        this.appContext = context.getApplicationContext();
        this.localStore = localStore;
        this.sharedLocalStorage = sharedLocalStorage;
        this.sharedAnalyticsManager = sharedAnalyticsManager;
        this.analyticsManager = analyticsManager;
        this.notificationUtil = new TBNotificationUtil(appContext, localStore, sharedLocalStorage);
        // The renderer gets a reference to this manager, plus the icon resolved from storage or
        // the application's own icon.
        this.renderer = new TBNotificationRenderer(appContext, this, localStore, notificationUtil, getNotificationIcon());
        this.contentRepository = new TBNotificationRepository(repository, localStore, this.analyticsManager, new TBNotificationExecutors());
        this.backgroundManager = new NotificationBackgroundManager(appContext);
        this.thumbnailHeight = (int) appContext.getResources().getDimension(R.dimen.tbn_expanded_img_height);
        this.thumbnailWidth = notificationUtil.getScreenWidth();
    }

    /**
     * Fetches the current configs asynchronously and merges caller extras, then server extras,
     * then the forced raw-data flag. It sets these and the click listener on the API singleton,
     * then delegates to the two-argument handleClick. If the config fetch fails, the tap is only
     * logged and never handled.
     */
    @UiThread
    public static void handleClick(@NonNull final Intent intent, @NonNull final Context activityContext, @Nullable final Map<String, String> taboolaExtraProperties, @Nullable final TaboolaOnClickListener onClickListener){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "handleClick : Android version is less than LOLLIPOP. No clicks were supposed to happen.");
            return;
        }

        SharedLocalStorage storage = BridgeInternal.getSharedLocalStorage();
        ConfigManager.getCurrentConfigs(storage, activityContext.getApplicationContext(), storage.getPublisher(), storage.getConfigId(), new ConfigManager.OnGetAllConfigsCallback() {
            @Override
            public void onConfigsFetched(SdkPlusConfig config, LanguagesConfig languagesConfig) {
                Map<String, String> extraPropertiesMap = new HashMap<>();
                if(taboolaExtraProperties != null){
                    extraPropertiesMap.putAll(taboolaExtraProperties);
                }
                // Server properties go in after the caller's, so the server wins on a duplicate
                // key: caller {a=1} plus server {a=2} gives a=2.
                HashMap<String, String> extraPropertiesFromServer = config.getContentConfig().getTaboolaApiConfig().getTaboolaApiExtraProperties();
                if (extraPropertiesFromServer != null) {
                    extraPropertiesMap.putAll(extraPropertiesFromServer);
                }
                //always send this flag
                extraPropertiesMap.put("enableFullRawDataResponse", "true");
                // The extras and listener are set on the singleton before delegating, so
                // item.handleClick runs with them in place.
                TaboolaApi.getInstance().setExtraProperties(extraPropertiesMap).setOnClickListener(onClickListener);
                // Because delegation happens inside the callback, the tap is handled only after
                // the configs arrive, not when this method returns.
                handleClick(intent, activityContext);
            }

            @Override
            public void onConfigsFailed(Throwable t) {
                Log.e(TAG, "handleClick: failed to get configs: " + t.getMessage());
            }
        });
    }


    /**
     * Dispatches on the "notification_type" extra. Trending taps open the stored placement item
     * through the API, breaking taps open the pushed URL, and any other or missing type is logged
     * as unknown.
     */
    @UiThread
    public static void handleClick(@NonNull Intent intent, @NonNull Context context) {
        final Bundle extras = intent.getExtras();
         if (intent.getAction() != null
                && intent.getAction().equals(NOTIFICATION_CLICK_INTENT_ACTION)
                && extras != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.e(TAG, "handleClick : Android version is less than LOLLIPOP. No clicks were supposed to happen.");
                return;
            }

            Log.d(TAG, "handling notification click with: intent = [" + intent + "]");


            // Both flags come from the same extra, so at most one is true; a missing extra makes
            // both false.
            boolean isTrending = NOTIFICATION_TYPE_TRENDING.equals(extras.getString("notification_type"));
            boolean isBreaking = "breaking".equals(extras.getString("notification_type"));
            TBNotificationAnalyticsManager analyticsManager = BridgeInternal.getTBNotificationAnalyticsManager();
            PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager = BridgeInternal.getPushNotificationsAnalyticsManager();

            if (isTrending) {
                final TBPlacement placement = extras.getParcelable(NOTIFICATION_CLICK_INTENT_EXTRA_PLACEMENT);
                // Bundle.getInt returns 0 when the key is absent, so a missing index selects the
                // first item of the placement.
                final int adapterPosition = extras.getInt(NOTIFICATION_CLICK_INTENT_EXTRA_ITEM_INDEX);
                final TBRecommendationItem item = placement.getItems().get(adapterPosition);


                final SharedLocalStorage sharedLocalStorage = BridgeInternal.getSharedLocalStorage();
                String url = (String) item.getExtraDataMap().get(PLACEMENT_CLICK_URL_KEY);
                String marker = sharedLocalStorage.getNonClickableUrlMarker();
                // The tap is ignored only when a marker is configured and the URL contains it. An
                // empty marker turns the check off: marker "x" with a URL containing "x" is
                // ignored, while marker "" never ignores.
                boolean clickIgnored = !TextUtils.isEmpty(marker) && url.contains(marker);

                if (clickIgnored) {
                    Log.i(TAG, "handleClick: item clickIgnored");

                } else if (TaboolaApi.getInstance().isInitialized()) {
                    item.handleClick(context);
                } else {
                    analyticsManager.sendTaboolaApiNotInitializedEvent("TBNotificationManager: handleClick()");
                }
            }else if(isBreaking){
                // The payload may be absent, in which case url is null below and the tap ends in
                // the error log.
                BreakingNotificationContent breakingNotificationContent = extras.getParcelable("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT");

                @Nullable
                String url = breakingNotificationContent != null ? breakingNotificationContent.getUrl() : null;
                // TextUtils.isEmpty treats null and "" alike, so a missing payload and a blank URL
                // take the same branch.
                if(!TextUtils.isEmpty(url)){
                    UrlOpenUtil.openBreakingUrl(pushNotificationsAnalyticsManager, breakingNotificationContent, context, url);
                }else{
                    Log.e(TAG, "handleClick: Click url is empty");
                }

            }else{
                Log.e(TAG, "unknown taboola notification type");
            }
        }
    }

    /**
     * Only stores the three objects and triggers no refresh; a new config takes effect on the next
     * refresh, page or enable call.
     */
    void applyConfig(NotificationConfig notificationConfig,
                     ContentConfig contentConfig,
                     LocalizationStrings localizationStrings) {
        this.config = notificationConfig;
        this.contentConfig = contentConfig;
        this.localizationStrings = localizationStrings;
    }

    @Override
    public TBNotificationManager setNotificationIcon(int icon) {
        // Invalid resource IDs are dropped without a log: nothing is stored and the renderer keeps
        // its previous icon.
        if (ResourcesUtil.isResourceValid(appContext, icon)) {
            sharedLocalStorage.setNotificationIcon(icon);
            renderer.setNotificationIcon(icon);
        }
        return this;
    }

    /**
     * The flag is saved and the enabled event sent only on a supported device. A refresh starts
     * only if no periodic job is running and categories are non-empty; otherwise the first content
     * waits for setCategories or the running job.
     */
    @Override
    public TBNotificationManager enable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "enable: Android version is less than LOLLIPOP. Ignoring call.");
            return this;
        }

        Log.i(TAG, "Notification enabled");
        if (TBDeviceInfoUtil.isDeviceSupported(this.config)) {
            sharedLocalStorage.setEnabled(true);
            analyticsManager.sendEnabledEvent();
            if (backgroundManager.isPeriodicRefreshRunning()) {
                Log.i(TAG, "enable() call ignored: notification refresh job is already running");
            } else if (!categories.isEmpty()) {
                initialNotificationRefresh();
            }
        } else {
            analyticsManager.sendNotificationBlockedByConfig();
            Log.i(TAG, "Notifications is blocked by config on the device");
        }
        return this;
    }

    /**
     * Clears the flag, stops background work, then dismisses the visible notification and resets
     * the renderer, ending with the disabled analytics event that disableInternal does not send.
     */
    @Override
    public TBNotificationManager disable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "disable: Android version is less than LOLLIPOP. Ignoring call.");
            return this;
        }

        Log.i(TAG, "Notification disabled");
        sharedLocalStorage.setEnabled(false);
        backgroundManager.stopAllBackgroundTasks();
        dismissNotification();
        renderer.onNotificationsDisabled();
        analyticsManager.sendDisabledEvent();
        return this;
    }

    /**
     * Same flow as enable but without the SDK check and the enabled event; the blocked-by-config
     * event is still sent on unsupported devices.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    TBNotificationManager enableInternal() {
        Log.i(TAG, "Notification enabledInternal");
        if (TBDeviceInfoUtil.isDeviceSupported(this.config)) {
            sharedLocalStorage.setEnabled(true);
            if (backgroundManager.isPeriodicRefreshRunning()) {
                Log.i(TAG, "enableInternal() call ignored: notification refresh job is already running");
            } else if (!categories.isEmpty()) {
                initialNotificationRefresh();
            }
        } else {
            analyticsManager.sendNotificationBlockedByConfig();
            Log.i(TAG, "Notifications is blocked by config on the device");
        }
        return this;
    }

    /**
     * Same steps as disable, in the same order, but with no SDK check and no analytics event.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    TBNotificationManager disableInternal() {
        Log.i(TAG, " disableInternal Notification disabled");
        sharedLocalStorage.setEnabled(false);
        backgroundManager.stopAllBackgroundTasks();
        dismissNotification();
        renderer.onNotificationsDisabled();
        return this;
    }

    /**
     * Reads the saved flag, so the value survives process restarts; below LOLLIPOP it is always
     * false.
     */
    @Override
    public boolean isEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "isEnabled: Android version is less than LOLLIPOP. Ignoring call.");
            return false;
        }

        return sharedLocalStorage.isNotificationEnabled();
    }

    @Override
    public TBNotificationManager setIsWifiOnlyMode(boolean wifiOnlyMode) {
        sharedLocalStorage.setWifiOnlyModeRuntimeFlag(wifiOnlyMode);
        return this;
    }

    @Override
    public TBNotificationManager setApplicationName(String applicationName) {
        sharedLocalStorage.setApplicationName(applicationName);
        return this;
    }

    /**
     * Keeps the requested categories that the config allows, in request order and with duplicates:
     * allowed [news, sports] with [sports, tech, news] gives [sports, news], and tech is logged.
     * The result is saved even when empty. Unlike enable, this does not check for a running
     * periodic job, so a valid call while one runs refreshes at once and schedules periodic
     * refresh again.
     */
    @Override
    public TBNotificationManager setCategories(@NonNull List<String> newCategories) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "setCategories : Android version is less than LOLLIPOP. Ignoring call.");
            return this;
        }

        Log.d(TAG, "setCategories() called with: newCategories = [" + newCategories + "]");
        // config must already be set by applyConfig here; this line dereferences it directly.
        List<String> allowed = config.getAllowedCategories();
        List<String> set = new ArrayList<>();
        for (String category : newCategories) {
            if (allowed.contains(category)) {
                set.add(category);
            } else {
                Log.w(TAG, "setCategories: ignored category [" + category + "]. (not specified in config)");
            }
        }
        this.categories = set;
        sharedLocalStorage.setNotificationCategories(this.categories);
        // isEnabled reads the saved flag, so categories set before enable are kept but not loaded
        // until enable runs.
        if (isEnabled() && !this.categories.isEmpty()) {
            if (TBDeviceInfoUtil.isDeviceSupported(config)) {
                initialNotificationRefresh();
            } else {
                analyticsManager.sendNotificationBlockedByConfig();
                Log.i(TAG, "Notifications is blocked by config on the device");
            }
        }
        return this;
    }

    /**
     * Updates the engagement group first, so the block check and its limits use the promoted or
     * demoted group. A kill switch returns without scheduling anything. A block schedules only the
     * periodic job, and otherwise the content loads now and the job is scheduled whatever the
     * outcome.
     */
    private void initialNotificationRefresh() {
        Log.d(TAG, "initialNotificationRefresh() called");

        TBNotificationManager.updateCurrentEngagementGroup(config, this.localStore, this.analyticsManager);

        NotificationConfig.SmartNotificationFrequency.EngagementGroup currentEngagementGroup = TBNotificationManager.getCurrentEngagementGroup(config, localStore.getCurrentEngagedGroupName());
        // isNotificationBlocked receives the analytics managers and runs before the kill-switch
        // check, so any effects it has happen even when the method then returns.
        boolean b = NotificationRenderRestrictionUtil.isNotificationBlocked(appContext, localStore, sharedLocalStorage, analyticsManager, sharedAnalyticsManager, config, currentEngagementGroup);

        if (NotificationRenderRestrictionUtil.isBlockedByKillSwitch(appContext)) {
            return;
        }
        if (b) {
            // Blocked: nothing is rendered now, and the periodic job alone will try again at the
            // configured interval.
            backgroundManager.schedulePeriodicRefresh(this.categories, config.getRefreshIntervalMs());
        } else {
            refreshNotification(this.categories,
                    new NotificationRefreshCallback() {
                        @Override
                        public void onNotificationRefreshSuccessful() {
                            Log.d(TAG, "onNotificationRefreshSuccessful() called");
                            // Success and failure schedule the same periodic refresh, so a failed
                            // first load still leaves the job running.
                            backgroundManager.schedulePeriodicRefresh(categories, config.getRefreshIntervalMs());
                        }

                        @Override
                        public void onNotificationRefreshFailed(Throwable cause) {
                            Log.i(TAG, "onNotificationRefreshFailed() called with: error = [" + cause.getMessage() + "]");
                            backgroundManager.schedulePeriodicRefresh(categories, config.getRefreshIntervalMs());
                        }
                    });
        }
    }

    /**
     * Returns the first configured group whose name matches the stored name ignoring case, so
     * "gold" finds a group named "Gold". With no match or no groups, it builds a new Default group
     * from the top-level intervals, daily limit and minimum interval on every call.
     */
    static NotificationConfig.SmartNotificationFrequency.EngagementGroup getCurrentEngagementGroup(@NonNull NotificationConfig config, @NonNull String groupName){
        List<NotificationConfig.SmartNotificationFrequency.EngagementGroup> config_groups = config.getSmartNotificationFrequency().getEngagementGroups();

        if(!config_groups.isEmpty()){
            for (NotificationConfig.SmartNotificationFrequency.EngagementGroup group : config_groups) {
                if(group.getGroupName().equalsIgnoreCase(groupName)){
                    Log.d(TAG, "getCurrentEngagementGroup: current group name is: "+ group.getGroupName());
                    return  group;
                }
            }

        }
        Log.d(TAG, "getCurrentEngagementGroup: create Default group");
        //default group
        return new NotificationConfig.SmartNotificationFrequency.EngagementGroup()
                .setGroupName(EMPTY_GROUP_NAME)
                .setAllowedIntervals(config.getAllowedIntervals())
                .setMaxTriggerCountPerDay(config.getMaxNotificationTriggerCountPerDay())
                .setMinTriggerIntervalMs(config.getMinTriggerIntervalMs());
    }

    /**
     * Sends the assignment event at most once, using the group before any change, then clears its
     * flag. The Default group is never moved. Otherwise the user is promoted when engaged
     * notifications reach the limit, or else demoted on dismissals, so each call makes at most one
     * move. The counts are not reset here.
     */
    static void updateCurrentEngagementGroup(@NonNull NotificationConfig config, @NonNull TBNotificationLocalStore localStore, @NonNull TBNotificationAnalyticsManager analyticsManager){

        NotificationConfig.SmartNotificationFrequency.EngagementGroup currentEngagementGroup = TBNotificationManager.getCurrentEngagementGroup(config, localStore.getCurrentEngagedGroupName());


        //send user assigned to engagement group event if needed
        if(localStore.shouldSendUserAssignedToNotificationEngagmentGroupEvent()){
            analyticsManager.sendUserAssignedToNotificationEngagementGroupEvent(currentEngagementGroup.getGroupName());
            localStore.setShouldSendUserAssignedToNotificationEngagmentGroupEvent(false);
        }


        // Default has no upgrade or downgrade targets, so the call stops here after the assignment
        // event.
        if(currentEngagementGroup.getGroupName().equals(EMPTY_GROUP_NAME)){
            Log.v(TAG, "updateCurrentEngagementGroup: no actions needed, current group name is Default");
            return;
        }


        // An empty target falls back to the current name. A group "Mid" with no upgradeTo is
        // therefore rewritten as "Mid" and still sends a Mid to Mid promoted event.
        String upgrade_group_name = TextUtils.isEmpty(currentEngagementGroup.getUpgradeTo())? currentEngagementGroup.getGroupName() : currentEngagementGroup.getUpgradeTo();
        String downgrade_group_name = TextUtils.isEmpty(currentEngagementGroup.getDowngradeTo())? currentEngagementGroup.getGroupName() : currentEngagementGroup.getDowngradeTo();


        //user was engaged with notification enough to change group to upper group
        if(ConditionCheckUtil.shouldChangeUserGroup(localStore.getCountOfEngagedNotifications(), currentEngagementGroup.getEngagedNotificationLimit())){
            Log.d(TAG, "updateCurrentEngagementGroup: update group to: "+ upgrade_group_name);
            localStore.setCurrentEngagedGroupName(upgrade_group_name);
            analyticsManager.sendUserNotificationEngagementGroupPromotedEvent(currentEngagementGroup.getGroupName(), upgrade_group_name);
        }
        //user was dismiss notification enough to change group to lower group
        else if(ConditionCheckUtil.shouldChangeUserGroup(localStore.getCountOfDismissedNotifications(), currentEngagementGroup.getDismissedNotificationLimit())){
            Log.d(TAG, "updateCurrentEngagementGroup: downgrade group to: "+ downgrade_group_name);
            localStore.setCurrentEngagedGroupName(downgrade_group_name);
            analyticsManager.sendUserNotificationEngagementGroupDemotedEvent(currentEngagementGroup.getGroupName(), downgrade_group_name);
        }

    }

    /**
     * Calls back exactly once per call. An empty category list fails at once without a load. Empty
     * loaded content dismisses the current notification and still counts as success. An exception
     * while rendering reports failure instead of success. A render that returns an unsuccessful
     * result throws nothing, so it still reports success.
     */
    void refreshNotification(@NonNull List<String> categoryList, @NonNull final NotificationRefreshCallback callback) {
        Log.v(TAG, "refreshNotification() called");
        if (categoryList.isEmpty()) {
            callback.onNotificationRefreshFailed(new Throwable("Categories list is empty"));
            return;
        }
        this.contentRepository.loadNewContent(contentConfig, this.config, categoryList, thumbnailWidth, thumbnailHeight, new TBNotificationContentCallback() {
            @Override
            public void onLoadedContent(@NonNull TBContent content) {
                boolean success = true;
                if (content.isEmpty()) {
                    dismissNotification();
                    Log.d(TAG, "onLoadedContent: notification content is empty");
                } else {
                    try {
                        // A new load always starts paging at placement 0.
                        renderNewNotification(content, 0);
                    } catch (Exception e) {
                        success = false;
                        callback.onNotificationRefreshFailed(new Throwable(e));
                    }
                }
                if (success) {
                    callback.onNotificationRefreshSuccessful();
                }
            }

            @Override
            public void onFailedToLoadContent(@NonNull Throwable cause) {
                callback.onNotificationRefreshFailed(cause);
            }
        });
    }

    /**
     * Picks the layout from the placement count and prefetches thumbnails for both layouts before
     * rendering. It shows min(max items, content size) items, so a maximum of 3 with 5 items shows
     * 3. It resets viewedItemsMap to the new placements, all unviewed, and stores the state in the
     * repository before rendering so the paging methods read it.
     */
    private void renderNewNotification(@NonNull @Size(min = 1) TBContent content, int firstPlacementIndex) {
        NotificationConfig notificationConfig = this.config;
        NotificationConfig.LayoutConfig layoutConfig = notificationConfig.getLayoutConfig();
        NotificationLayoutConfig config = NotificationLayoutConfig.determineNotificationLayout(layoutConfig, content.getPlacements().size());
        renderer.prefetchThumbnails(content, config.getCollapsedLayout(), config.getExpandedLayout());
        int itemCountToDisplay = Math.min(config.getMaxNumberOfItems(), content.getContentSize());

        viewedItemsMap.clear();
        for (TBPlacement placement : content.getPlacements()) {
            viewedItemsMap.put(placement, false);
        }

        NotificationContentState state = new NotificationContentState(firstPlacementIndex, itemCountToDisplay);
        NotificationContent notificationContent = determineNotificationContent(content, state, config);
        contentRepository.setNotificationState(state);
        renderNotification(notificationContent, config, true);
    }

    /**
     * Slices the window [start, end) and clamps it to the list. With 5 placements, first index 4
     * and count 3: start = min(4, 4) = 4 and end = min(7, 5) = 5, giving one placement. An index
     * past the end still yields the last placement.
     */
    private NotificationContent determineNotificationContent(@NonNull @Size(min = 1) TBContent content,
                                                             @NonNull NotificationContentState state,
                                                             @NonNull NotificationLayoutConfig config) {
        ArrayList<TBPlacement> allPlacements = content.getPlacements();
        int firstPlacementIndex = state.getFirstPlacementIndex();
        int itemCountToDisplay = state.getItemCountToDisplay();
        int placementsSize = allPlacements.size();
        int safeStartIndex = Math.min(firstPlacementIndex, placementsSize - 1);
        int safeEndIndex = Math.min(firstPlacementIndex + itemCountToDisplay, placementsSize);
        // subList is a view of the content's list; it is copied below so the notification content
        // does not change with later edits to that list.
        List<TBPlacement> visiblePlacements = allPlacements.subList(safeStartIndex, safeEndIndex);

        NotificationContent notificationContent = new NotificationContent(new ArrayList<>(visiblePlacements));

        notificationContent.setApplicationName(notificationUtil.getApplicationName(this.config));
        notificationContent.setShouldShowHint(!localStore.getDidClickArrow());
        // Reads the item list at the same index as the placement list, so the trending flag comes
        // from the first visible entry.
        notificationContent.setIsTrendingItem(content.getItems().get(safeStartIndex).getPlacementTrending());
        if (config.getCollapsedLayout() == NotificationLayoutConfig.CollapsedLayout.MultipleThumbnails ||
                config.getExpandedLayout() == NotificationLayoutConfig.ExpandedLayout.MultipleThumbnails) {
            notificationContent.setHasMultiplePages(false);
        } else {
            // Paging by timer is turned off for multi-thumbnail layouts. Otherwise there are pages
            // when twice the shown count fits in the content: 1 shown of 2 is true, 3 shown of 5
            // (6 > 5) is false. True makes onContentRenderSuccess start the switch timer.
            notificationContent.setHasMultiplePages(itemCountToDisplay * 2 <= content.getContentSize());
        }

        return notificationContent;
    }

    /**
     * Callers reach this only after checking that getReadMoreNotificationItem is non-null. The
     * list holds the photo placement, then the content placement, and is always marked multi-page
     * so the switch timer keeps running on this page.
     */
    private NotificationContent determineReadMoreNotificationContent(@NonNull @Size(min = 1) TBContent content) {
        ArrayList<TBPlacement> visiblePlacements = new ArrayList<>();
        if (content.getReadMoreNotificationItem() != null) {
            visiblePlacements.add(content.getReadMoreNotificationItem().getPhotoPlacement());
        } else {
            visiblePlacements.add(null);
        }
        visiblePlacements.add(content.getReadMoreNotificationItem().getContentPlacement());
        NotificationContent notificationContent = new NotificationContent(visiblePlacements);
        notificationContent.setHasMultiplePages(true);
        notificationContent.setApplicationName(notificationUtil.getApplicationName(config));
        return notificationContent;
    }

    /**
     * The switch timer is cancelled before the asynchronous delete, so no timed page change fires
     * while the content is being changed; the delete callback renders again.
     */
    void removePlacement(String placementId) {
        Log.v(TAG, "removePlacement() called");
        backgroundManager.cancelContentSwitchTimer();
        contentRepository.deletePlacement(placementId, getOnDeletePlacementCallback());
    }


    void removePlacement(TBPlacement placement) {
        Log.v(TAG, "removePlacement() called");
        backgroundManager.cancelContentSwitchTimer();
        contentRepository.deletePlacement(placement, getOnDeletePlacementCallback());
    }

    /**
     * Empty content after a delete dismisses the notification. Otherwise the stored index is
     * stepped down into range (index 4 with 4 items left becomes 3) and rendered as a new
     * notification. That rebuilds viewedItemsMap and counts toward today's render total, and
     * render exceptions are only logged.
     */
    @NonNull
    private TBNotificationRepository.OnDeletePlacementCallback getOnDeletePlacementCallback() {
        return new TBNotificationRepository.OnDeletePlacementCallback() {
            @Override
            public void onDeleted(@NonNull TBContent content, @NonNull NotificationContentState contentState) {
                if (content.isEmpty()) {
                    dismissNotification();
                } else {
                    int firstPlacementIndex = contentState.getFirstPlacementIndex();
                    while (firstPlacementIndex >= content.getContentSize()) {
                        firstPlacementIndex--;
                    }
                    try {
                        renderNewNotification(content, firstPlacementIndex);
                    } catch (Exception e) {
                        Logger.e(TAG, "it's impossible to render the notification because of " + e);
                    }
                }
            }
        };
    }

    /**
     * Shows the read-more page instead of the previous page once every placement has been viewed,
     * read-more is configured and the content has a read-more item. reportWhenReady applies only
     * to the normal page and is not passed to the read-more path.
     */
    void renderPrevPage(final boolean reportWhenReady) {
        contentRepository.fetchCurrentData(new TBNotificationRepository.FetchCurrentDataCallback() {
            @Override
            public void onFetched(@Nullable TBContent content, @Nullable NotificationContentState contentState) {
                if (content != null && !content.isEmpty() && contentState != null) {
                    if (shouldShowReadMore() && content.getReadMoreNotificationItem() != null) {
                        renderReadMoreNotificationPage(content, contentState, false);
                    } else {
                        try {
                            renderPrevNotificationPage(content, contentState, reportWhenReady);
                        } catch (Exception e) {
                            Logger.e(TAG, "it's impossible to render prev notification page because of " + e);
                        }
                    }
                } else {
                    Log.w(TAG, "renderPrevPage: trying to render prev page while content or contentState is null");
                }
            }
        });
    }

    /**
     * Mirror of renderPrevPage in the forward direction, with the same read-more priority and the
     * same warning when no current data exists.
     */
    void renderNextPage(final boolean reportWhenReady) {
        contentRepository.fetchCurrentData(new TBNotificationRepository.FetchCurrentDataCallback() {
            @Override
            public void onFetched(@Nullable TBContent content, @Nullable NotificationContentState contentState) {
                if (content != null && !content.isEmpty() && contentState != null) {
                    if (shouldShowReadMore() && content.getReadMoreNotificationItem() != null) {
                        renderReadMoreNotificationPage(content, contentState, true);
                    } else {
                        try {
                            renderNextNotificationPage(content, contentState, reportWhenReady);
                        } catch (Exception e) {
                            Logger.e(TAG, "it's impossible to render next notification page because of " + e);
                        }
                    }
                } else {
                    Log.w(TAG, "renderNextPage: trying to render next page while content or contentState is null");
                }
            }
        });
    }

    /**
     * True only when read-more is configured and no placement is unviewed. For example {A=true,
     * B=false} gives false. An empty map has no false values and counts as all viewed.
     */
    private boolean shouldShowReadMore() {
        ArrayList<Boolean> viewedItemsList = new ArrayList<>(viewedItemsMap.values());
        int unviewedItemsCount = Collections.frequency(viewedItemsList, false);
        boolean isLastPlacementsVisible = false;
        if (unviewedItemsCount == 0) {
            isLastPlacementsVisible = true;
        }
        boolean hasReadMoreOption = config.getReadMoreConfig().shouldShowReadMore();
        return hasReadMoreOption && isLastPlacementsVisible;
    }

    /**
     * Uses the layout for a single placement. It steps back with wrap-around (index 0 of 4 becomes
     * 3) and stores a state holding only that index. It renders as a non-new notification, so the
     * daily counter and last-shown time are untouched.
     */
    private void renderPrevNotificationPage(@NonNull @Size(min = 1) TBContent content,
                                            @NonNull NotificationContentState state,
                                            boolean reportWhenReady) {
        NotificationConfig notificationConfig = this.config;
        NotificationConfig.LayoutConfig layoutConfig = notificationConfig.getLayoutConfig();
        NotificationLayoutConfig defaultConfig = NotificationLayoutConfig.determineNotificationLayout(layoutConfig, 1);

        NotificationContentState prevState = new NotificationContentState(getPrevPlacementIndex(content.getContentSize(), state.getFirstPlacementIndex()));
        NotificationContent prevContent = determineNotificationContent(content, prevState, defaultConfig);

        if (reportWhenReady) {
            // Marks both the page being left and the page being shown as viewed, then reports the
            // new page's placements as visible.
            viewedItemsMap.put((content.getPlacements().get(getPrevPlacementIndex(content.getPlacements().size(), state.getFirstPlacementIndex()))), true);
            // The stored index is clamped first, so a stale index 5 with 4 placements marks
            // placement 3.
            viewedItemsMap.put((content.getPlacements().get(getProperCurrentPlacementIndex(content.getPlacements().size(), state.getFirstPlacementIndex()))), true);
            TBNotificationStateReceiver.reportVisibility(appContext, this, prevContent.getPlacements());
        }
        contentRepository.setNotificationState(prevState);
        renderNotification(prevContent, defaultConfig, false);
    }

    /**
     * Forward counterpart of renderPrevNotificationPage. The last index wraps to the first (index
     * 3 of 4 becomes 0), and the page being left and the new page are marked viewed when
     * reportWhenReady is set.
     */
    private void renderNextNotificationPage(@NonNull @Size(min = 1) TBContent content,
                                            @NonNull NotificationContentState state,
                                            boolean reportWhenReady) {
        NotificationConfig notificationConfig = this.config;
        NotificationConfig.LayoutConfig layoutConfig = notificationConfig.getLayoutConfig();
        NotificationLayoutConfig defaultConfig = NotificationLayoutConfig.determineNotificationLayout(layoutConfig, 1);

        NotificationContentState nextState = new NotificationContentState(getNextPlacementIndex(content.getContentSize(), state.getFirstPlacementIndex()));
        NotificationContent nextContent = determineNotificationContent(content, nextState, defaultConfig);

        if (reportWhenReady) {
            viewedItemsMap.put((content.getPlacements().get(getProperCurrentPlacementIndex(content.getPlacements().size(), state.getFirstPlacementIndex()))), true);
            viewedItemsMap.put((content.getPlacements().get(getNextPlacementIndex(content.getPlacements().size(), state.getFirstPlacementIndex()))), true);
            TBNotificationStateReceiver.reportVisibility(appContext, this, nextContent.getPlacements());
        }
        contentRepository.setNotificationState(nextState);
        renderNotification(nextContent, defaultConfig, false);
    }

    /**
     * Shows the read-more page. It stores the neighbouring index, forward or back, so the next
     * paging call moves on from here, and it resets every placement to unviewed so read-more is
     * not picked again until all have been seen again. It renders with a random count label, and
     * success reports it as not new.
     */
    private void renderReadMoreNotificationPage(@NonNull @Size(min = 1) TBContent content,
                                                @NonNull NotificationContentState state, boolean renderNext) {
        NotificationConfig notificationConfig = this.config;
        NotificationConfig.ReadMoreConfig readMoreConfig = notificationConfig.getReadMoreConfig();
        NotificationReadMoreConfig defaultConfig = NotificationReadMoreConfig.determineNotificationLayout(readMoreConfig, 1);

        int firstPlacementIndex = state.getFirstPlacementIndex();
        int nextPlacementIndex;
        if (renderNext) {
            nextPlacementIndex = getNextPlacementIndex(content.getContentSize(), firstPlacementIndex);
        } else {
            nextPlacementIndex = getPrevPlacementIndex(content.getContentSize(), firstPlacementIndex);
        }
        NotificationContentState nextState = new NotificationContentState(nextPlacementIndex);

        NotificationContent nextContent = determineReadMoreNotificationContent(content);

        // This reset must happen here: without it shouldShowReadMore would stay true and every
        // later page turn would show read-more again.
        refreshContentList(content, state);
        contentRepository.setNotificationState(nextState);
        // Cancelled before rendering, as in renderNotification; onContentRenderSuccess then
        // schedules it again because this content is multi-page.
        backgroundManager.cancelContentSwitchTimer();
        TBNotificationRenderer.RenderResult renderResult = renderer.renderReadMoreNotification(nextContent, defaultConfig, renderRandomNumber());
        if (renderResult.isSuccessful()) {
            onContentRenderSuccess(nextContent, false);
        } else {
            Log.e(TAG, "Failed to renderContent with error: " + renderResult.getErrorMessage());
            analyticsManager.sendFailedToRenderEvent(renderResult.getErrorMessage());
        }
    }

    /**
     * nextInt(5) gives 0 to 4, so adding 5 gives 5 to 9, and 9 is shown as "9+". A new Random is
     * created on each call.
     */
    String renderRandomNumber() {
        Random random = new Random();
        Integer randomInt = random.nextInt(5) + 5;
        if (randomInt == 9) {
            return randomInt + "+";
        } else {
            return randomInt.toString();
        }
    }

    /**
     * Sets every placement of the given content to unviewed, and adds entries for placements not
     * yet in the map.
     */
    void refreshContentList(TBContent content, @NonNull NotificationContentState state) {
        for (TBPlacement placement : content.getPlacements()) {
            viewedItemsMap.put(placement, false);
        }
    }

    /**
     * Cancels any switch timer before rendering, so a timer from the previous page is not left
     * running next to the one that onContentRenderSuccess may schedule. A failed render is logged
     * and sent as an analytics event, with no counters or timer.
     */
    private void renderNotification(@NonNull NotificationContent content,
                                    @NonNull NotificationLayoutConfig config,
                                    boolean isNewNotification) {
        backgroundManager.cancelContentSwitchTimer();
        TBNotificationRenderer.RenderResult renderResult = renderer.renderNotification(analyticsManager, content, config);
        if (renderResult.isSuccessful()) {
            onContentRenderSuccess(content, isNewNotification);
        } else {
            Log.e(TAG, "Failed to renderContent with error: " + renderResult.getErrorMessage());
            analyticsManager.sendFailedToRenderEvent(renderResult.getErrorMessage());
        }
    }

    /**
     * Cancels the timer first, so no timed page change can re-render after the notification is
     * removed.
     */
    void dismissNotification() {
        Log.v(TAG, "dismissNotification");
        backgroundManager.cancelContentSwitchTimer();
        renderer.dismissNotification();
    }


    /**
     * Forwards the dismissal to analytics with the config's throttle setting, so config must be
     * set; the switch timer is stopped first.
     */
    void onDismissed(@NonNull ArrayList<TBPlacement> placements, String types,
                     String buttonGroup, boolean dismissViaExpandedLayout, String state) {
        backgroundManager.cancelContentSwitchTimer();
        analyticsManager.sendDismissedEvent(placements, types, buttonGroup, config.shouldThrottleDismissEvent(), dismissViaExpandedLayout, state);
    }

    /**
     * Only new notifications update the daily counter and last-shown time. The counter reads the
     * previous timestamp before it is overwritten, so these two lines must stay in this order.
     * Every successful render sends a render event, and multi-page content starts the switch
     * timer.
     */
    private void onContentRenderSuccess(@NonNull NotificationContent content, boolean isNewNotification) {
        if (isNewNotification) {
            updateSuccessfulRenderCounter(localStore.getLastShownNotificationTimestamp());
            localStore.setLastShownNotificationTime(System.currentTimeMillis());
        }

        if (content.hasMultiplePages()) {
            backgroundManager.scheduleContentSwitchTimer(config.getSwitchContentIntervalMs());
        }
        analyticsManager.sendRenderEvent(content.getPlacements(), content.isTrendingItem());
    }

    /**
     * Resets to 0 when the last show was not today in the device time zone, then adds one. Shown
     * yesterday with 4 gives 1; shown today with 2 gives 3. A timestamp of 0 also resets.
     */
    private void updateSuccessfulRenderCounter(long timestamp) {
        if (!DateUtils.isToday(timestamp)) {
            localStore.setCountOfRenderedNotificationsToday(0);
        }
        int currentCount = localStore.getCountOfRenderedNotificationsToday();
        int newCount = currentCount + 1;
        localStore.setCountOfRenderedNotificationsToday(newCount);
    }

    /**
     * Package-level accessors. Config and localization strings return whatever applyConfig last
     * stored, or null before it runs.
     */
    NotificationConfig getNotificationConfig() {
        return config;
    }

    LocalizationStrings getLocalizationStrings() {
        return localizationStrings;
    }

    NotificationBackgroundManager getBackgroundManager() {
        return backgroundManager;
    }

    TBNotificationLocalStore getLocalStore() {
        return localStore;
    }

    SharedLocalStorage getSharedLocalStorage() {
        return sharedLocalStorage;
    }

    Context getAppContext() {
        return appContext;
    }

    TBNotificationAnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    SharedAnalyticsManager getSharedAnalyticsManager() {
        return sharedAnalyticsManager;
    }

    /**
     * Uses the saved icon when it is still a valid resource, and otherwise the application's own
     * icon from ApplicationInfo, so a stale ID never reaches the renderer.
     */
    private int getNotificationIcon() {
        int icon = sharedLocalStorage.getNotificationIcon();

        if (ResourcesUtil.isResourceValid(appContext, icon)) {
            return icon;
        } else {
            icon = appContext.getApplicationInfo().icon;
            return icon;
        }
    }

    /**
     * Wraps forward: index 2 of 3 gives 0, and index 0 of 3 gives 1.
     */
    private int getNextPlacementIndex(int placementSize, int firstPlacementIndex) {
        int nextIndex = firstPlacementIndex + 1;
        return nextIndex < placementSize ? nextIndex : 0;
    }

    /**
     * Wraps backward: index 0 of 3 gives 2, and index 2 of 3 gives 1.
     */
    private int getPrevPlacementIndex(int placementSize, int firstPlacementIndex) {
        int nextIndex = firstPlacementIndex - 1;
        return nextIndex >= 0 ? nextIndex : placementSize - 1;
    }

    /**
     * Clamps a stale index to the last placement: 5 with size 4 gives 3, while in-range indexes
     * are returned unchanged.
     */
    private int getProperCurrentPlacementIndex(int placementSize, int firstPlacementIndex) {
        return firstPlacementIndex >= placementSize ? placementSize - 1 : firstPlacementIndex;
    }
}
