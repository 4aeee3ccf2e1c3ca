/*
 * Builds notification analytics events and passes each one to SharedAnalyticsManager.sendEvent,
 * mostly tagged with the device-locked flag from TBDeviceInfoUtil. Timestamps in
 * TBNotificationLocalStore suppress repeats. Either content refresh event stores a refresh time,
 * and the render, failed-to-render and auto-next events fire only when their own stored time is
 * older than it, then store the current time. Dismiss events are gated against the render time
 * instead. The enabled/disabled and blocked-by-config events use persisted state, so they fire on
 * a change or once. Where a placement list is passed or read, only the first placement is
 * reported, and the stored UI mode is added only when the list holds more than one entry.
 */
package com.cyratra.android.plus.notification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.plus.shared.EventProperties;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TBNotificationAnalyticsManager {

    private static final String TAG = TBNotificationAnalyticsManager.class.getSimpleName();
    public static final String NOTIFICATION_TYPE_READ_MORE = "Read more notification type";

    /**
     * Event names are the identifiers handed to SharedAnalyticsManager, so changing a string
     * changes the event name that is reported, not just the constant.
     */
    private static final String ENABLED_EVENT = "EnabledEvent";
    private static final String DISABLED_EVENT = "DisabledEvent";
    private static final String HOME_SCREEN_DISPLAYED_EVENT = "HSNDisplayed";
    private static final String HOME_SCREEN_TRIGGERED_EVENT = "HSNTriggered";
    private static final String RENDER_EVENT_V2 = "RenderEvent_v2";
    private static final String PREV_ITEM_EVENT = "PrevItemEvent";
    private static final String NEXT_ITEM_EVENT = "NextItemEvent";
    private static final String DISMISSED_EVENT = "DismissedEvent";
    private static final String AUTO_NEXT_ITEM_EVENT_V2 = "AutoNextItem";
    private static final String FAILED_TO_RENDER_EVENT_V2 = "RenderFailed";
    private static final String USER_ASSIGNED_TO_NOTIFICATION_ENGAGEMENT_GROUP =
        "usrNotifEgmtGrpSet";
    private static final String FAILED_TO_LOAD_IMAGE_EVENT = "ImageLoadFail";
    private static final String NOTIFICATION_BLOCKED_BY_CONFIG_EVENT = "CfgBllkdNotif";
    private static final String CONTENT_REFRESH_SUCCESSFUL_EVENT = "ContentRefreshScss";
    private static final String CONTENT_REFRESH_FAILED_EVENT = "ContentRefreshFail";
    private static final String PRE_RENDER_EVENT = "BeforeRender";
    private static final String USER_NOTIFICATION_ENGAGEMENT_GROUP_PROMOTED =
        "UserNotifEgmtPromot";
    private static final String USER_NOTIFICATION_ENGAGEMENT_GROUP_DEMOTED =
        "UserNotifEgmtDemot";
    private static final String TAP_NOTIFICATION_EVENT = "TapNotif";
    private static final String INVALID_ITEM_IN_SERVER_RESPONSE = "InvalidItemSvrRes";
    private static final String UNCAUGHT_EXCEPTION_EVENT = "UncaughtException";
    private static final String NOTIFICATION_BLOCKED_BY_FREQUENT_CRASHES_EVENT =
        "FrqntCrshBlkdNotif";

    /**
     * Source of the persisted timestamps, previous enabled state, UI mode and one-time flags that
     * decide whether several of the events below are sent.
     */
    @NonNull
    private final TBNotificationLocalStore localStore;

    /**
     * Used only to ask TBDeviceInfoUtil whether the device is locked when an event is built.
     */
    @NonNull
    private Context appContext;

    @NonNull
    private SharedAnalyticsManager sharedAnalyticsManager;

    /**
     * Serializes the layout config attached to the before-render event.
     */
    private Gson gson = new Gson();

    /**
     * Stores the three collaborators as given; nothing is sent at construction.
     */
    public TBNotificationAnalyticsManager(@NonNull Context appContext,
                                          @NonNull TBNotificationLocalStore localStore, @NonNull SharedAnalyticsManager sharedAnalyticsManager) {
        this.appContext = appContext;
        this.localStore = localStore;
        this.sharedAnalyticsManager = sharedAnalyticsManager;
    }

    /**
     * Send an event regarding page item that doest pass validation and will not be used
     *
     * @param errorMessage error message.
     * @param err exception error name.
     * @param itemId itemId that failed.
     */
    public void sendInvalidItemInServerResponseEvent(String errorMessage,
                                                      String err, String itemId) {
        // No device-locked flag is attached here; the event carries only the validation error
        // details and the rejected item's id.
        EventProperties eventProperties = new EventProperties.Builder(INVALID_ITEM_IN_SERVER_RESPONSE,
                false).setErrorMessage(errorMessage).setError(err).setRecommendationItemId(itemId).build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Sends only on a transition into enabled. When the stored previous state is disabled or -1,
     * it sends and stores enabled, so a repeat call while already enabled does nothing. Example:
     * stored 0 → event sent and 1 stored; the next call sees 1 and is skipped.
     */
    void sendEnabledEvent() {
        if (localStore.getPreviousState() == TBNotificationLocalStore.SHARED_PREFS_KEY_DISABLED_STATE ||
                localStore.getPreviousState() == -1) {
            EventProperties eventProperties = new EventProperties.Builder(ENABLED_EVENT, true).build();
            sharedAnalyticsManager.sendEvent(eventProperties);
            localStore.setPreviousState(TBNotificationLocalStore.SHARED_PREFS_KEY_ENABLED_STATE);
        }
    }

    /**
     * Mirror of sendEnabledEvent: it sends only when the stored state is enabled or -1, then
     * stores disabled, so consecutive calls produce one event.
     */
    void sendDisabledEvent() {
        if (localStore.getPreviousState() == TBNotificationLocalStore.SHARED_PREFS_KEY_ENABLED_STATE
                || localStore.getPreviousState() == -1) {
            EventProperties eventProperties =  new EventProperties.Builder(DISABLED_EVENT, true).build();
            sharedAnalyticsManager.sendEvent(eventProperties);
            localStore.setPreviousState(TBNotificationLocalStore.SHARED_PREFS_KEY_DISABLED_STATE);
        }
    }

    public void sendHomeScreenDisplayedEvent() {
        EventProperties eventProperties = new EventProperties.Builder(HOME_SCREEN_DISPLAYED_EVENT,
                false).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    public void sendHomeScreenTriggeredEvent() {
        EventProperties eventProperties = new EventProperties.Builder(HOME_SCREEN_TRIGGERED_EVENT,
                false).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Stamping the refresh time here re-arms the once-per-refresh gates in sendRenderEvent,
     * sendFailedToRenderEvent and sendAutoNextEvent, which compare their own stored times with it.
     */
    public void sendContentRefreshSuccessfulEvent(int responseItemCount) {
        EventProperties eventProperties = new EventProperties.Builder(CONTENT_REFRESH_SUCCESSFUL_EVENT,
                false).setResponseItemCount(responseItemCount)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
        localStore.setLastContentRefreshEventTime(System.currentTimeMillis());
    }

    /**
     * A failed refresh stamps the same refresh time as a successful one, so it also re-arms the
     * render, failed-to-render and auto-next gates.
     */
    void sendContentRefreshFailedEvent() {
        EventProperties eventProperties = new EventProperties.Builder(CONTENT_REFRESH_FAILED_EVENT,
                false).setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
        localStore.setLastContentRefreshEventTime(System.currentTimeMillis());
    }

    void sendBeforeRenderEvent(@NonNull NotificationContent notificationContent,
                               @NonNull NotificationLayoutConfig notificationLayoutConfig) {
        ArrayList<TBPlacement> placements = notificationContent.getPlacements();
        // Only the first placement is reported; a null or empty list yields a null placement.
        TBPlacement placement = (placements == null || placements.isEmpty()) ? null : placements.get(0);
        EventProperties.Builder beforeRenderEventBuilder = new EventProperties.Builder(
                PRE_RENDER_EVENT, false).setPlacement(placement)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setIsTrendingItem(notificationContent.isTrendingItem());

        // If Gson cannot serialize the config, the event is still sent, carrying a marker string
        // plus the exception message and stack trace instead of the JSON.
        try {
            String notificationLayoutConfigJson = gson.toJson(notificationLayoutConfig);
            beforeRenderEventBuilder.setNotificationLayoutConfig(notificationLayoutConfigJson);
        } catch (Exception e) {
            Logger.e(TAG, "sendBeforeRenderEvent fail parse NotificationLayoutConfig ", e);
            beforeRenderEventBuilder.setNotificationLayoutConfig("bad NotificationLayoutConfig")
                    .setExceptionMessage(e.getMessage()).setExceptionStackTrace(Arrays.toString(e.getStackTrace()));
        }

        // UI mode is set only when the content has two or more placements; with zero or one, it is
        // not set.
        if (placements != null && placements.size() > 1) {
            beforeRenderEventBuilder.setUiMode(localStore.getUiMode());
        }
        EventProperties eventProperties = beforeRenderEventBuilder.build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Sends at most one render event per content refresh, because it fires only when the stored
     * refresh time is newer than the stored render time. Example: refresh 1000, last render 500 →
     * sent, and the render time is set to now, say 1200. A later call compares 1000 > 1200 and
     * skips until the next refresh stamps a newer time.
     */
    void sendRenderEvent(List<TBPlacement> placement, boolean isTrendingItem) {
        // send event if new content was refreshed
        if (localStore.getLastContentRefreshEventTime() > localStore
                .getLastRenderEventTimestamp()) {
            EventProperties eventProperties;
            // With two or more placements, the event adds the stored UI mode and reports the first
            // placement. Otherwise it reports the first placement, or null, without UI mode.
            if (placement != null && placement.size() > 1) {
                eventProperties = new EventProperties.Builder(
                        RENDER_EVENT_V2, false).setUiMode(localStore.getUiMode())
                        .setPlacement(placement.get(0))
                        .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                        .setIsTrendingItem(isTrendingItem).build();
            } else {
                TBPlacement placement1 = (placement == null || placement.isEmpty()) ? null : placement.get(0);
                eventProperties =
                    new EventProperties.Builder(RENDER_EVENT_V2, false)
                        .setPlacement(placement1)
                        .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                        .setIsTrendingItem(isTrendingItem).build();
            }
            sharedAnalyticsManager.sendEvent(eventProperties);
            // Stamped only after sending, which closes the gate until another refresh.
            // sendDismissedEvent also reads this time to decide whether something was rendered
            // since the last dismiss.
            localStore.setLastRenderEventTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * send failed to render event - will send once per content refresh
     */
    void sendFailedToRenderEvent(String error) {
        long lastContentRefresh = localStore.getLastContentRefreshEventTime();
        long lastFailedToRenderEvent = localStore.getLastFailedToRenderEventTime();
        // Once per refresh, using the same scheme as sendRenderEvent but its own timestamp, so a
        // render event and a failure event can both be sent for one refresh. Example: refresh
        // 2000, last failure 1500 → sent. A second failure before the next refresh finds the
        // stored failure time newer than 2000 and is dropped.
        if (lastFailedToRenderEvent < lastContentRefresh) {
            EventProperties eventProperties = new EventProperties.Builder(FAILED_TO_RENDER_EVENT_V2, false)
                    .setError(error)
                    .setIsDeviceLocked(TBDeviceInfoUtil
                            .isDeviceLocked(appContext)).build();
            sharedAnalyticsManager.sendEvent(eventProperties);
            localStore.setLastFailedToRenderEventTime(System.currentTimeMillis());
        }
    }

    /**
     * Reports only the new group name; the promoted and demoted senders below also report the
     * group being left.
     */
    void sendUserAssignedToNotificationEngagementGroupEvent(@NonNull String newGroupName) {
        EventProperties eventProperties = new EventProperties.Builder(
                USER_ASSIGNED_TO_NOTIFICATION_ENGAGEMENT_GROUP, false)
                .setNewNotificationEngagementGroupName(newGroupName)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    void sendUserNotificationEngagementGroupPromotedEvent(@NonNull String currentGroupName, @NonNull String newGroupName) {
        EventProperties eventProperties = new EventProperties.Builder(
                USER_NOTIFICATION_ENGAGEMENT_GROUP_PROMOTED, false)
                .setPreviousNotificationEngagementGroupName(currentGroupName)
                .setNewNotificationEngagementGroupName(newGroupName)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Reports the group left and the group joined, under the demoted event name.
     */
    void sendUserNotificationEngagementGroupDemotedEvent(@NonNull String currentGroupName, @NonNull String newGroupName) {
        EventProperties eventProperties = new EventProperties.Builder(
                USER_NOTIFICATION_ENGAGEMENT_GROUP_DEMOTED, false)
                .setPreviousNotificationEngagementGroupName(currentGroupName)
                .setNewNotificationEngagementGroupName(newGroupName).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * error must be non-null, since its message and stack trace are read. The message fills both
     * the error and the exception-message fields.
     */
    void sendFailedToLoadImage(@Nullable String url, @NonNull Throwable error, @Nullable String notificationType) {
        EventProperties.Builder builder = new EventProperties.Builder(FAILED_TO_LOAD_IMAGE_EVENT, false)
                .setUrl(url).setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setError(error.getMessage())
                .setExceptionMessage(error.getMessage())
                .setExceptionStackTrace(Arrays.toString(error.getStackTrace()));
        // A null notificationType leaves the notification type unset on the builder.
        if (notificationType != null) {
            builder.setNotificationType(notificationType);
        }
        EventProperties eventProperties = builder.build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * No repeat suppression, so every call sends. Layout names are attached as given. With two or
     * more placements, the stored UI mode is added and the first placement reported; otherwise the
     * first placement, or null, is reported.
     */
    void sendNextItemEvent(List<TBPlacement> placement, String collapsedLayout,
                           String expandedLayout, boolean isTrendingItem) {
        EventProperties eventProperties;
        if (placement != null && placement.size() > 1) {
            eventProperties = new EventProperties.Builder(NEXT_ITEM_EVENT, true)
                    .setUiMode(localStore.getUiMode())
                    .setCollapsedNotificationLayout(collapsedLayout)
                    .setExpandedNotificationLayout(expandedLayout)
                    .setPlacement(placement.get(0))
                    .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                    .setIsTrendingItem(isTrendingItem).build();
        } else {
            TBPlacement placement1 = (placement == null || placement.isEmpty()) ? null : placement.get(0);
            eventProperties = new EventProperties.Builder(NEXT_ITEM_EVENT, true)
                    .setCollapsedNotificationLayout(collapsedLayout)
                    .setExpandedNotificationLayout(expandedLayout)
                    .setPlacement(placement1)
                    .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                    .setIsTrendingItem(isTrendingItem).build();
        }
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Uses the same once-per-refresh gate as sendFailedToRenderEvent, with its own auto-next
     * timestamp, so repeated automatic advances after one refresh produce a single event.
     */
    void sendAutoNextEvent() {
        long lastContentRefresh = localStore.getLastContentRefreshEventTime();
        long lastAutoNextItemEventTime = localStore.getLastAutoNextItemEventTime();
        if (lastAutoNextItemEventTime < lastContentRefresh) {
            EventProperties eventProperties =
                    new EventProperties.Builder(AUTO_NEXT_ITEM_EVENT_V2, false)
                            .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build();
            sharedAnalyticsManager.sendEvent(eventProperties);
            localStore.setLastAutoNextItemEventTime(System.currentTimeMillis());
        }
    }

    /**
     * Same shape as sendNextItemEvent under the previous-item name: sent on every call, with UI
     * mode only for two or more placements.
     */
    void sendPrevItemEvent(List<TBPlacement> placement, String collapsedLayout,
                           String expandedLayout, boolean isTrendingItem) {
        EventProperties eventProperties;
        if (placement != null && placement.size() > 1) {
            eventProperties =
                new EventProperties.Builder(PREV_ITEM_EVENT, true)
                    .setUiMode(localStore.getUiMode())
                    .setCollapsedNotificationLayout(collapsedLayout)
                    .setExpandedNotificationLayout(expandedLayout)
                    .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                    .setPlacement(placement.get(0)).setIsTrendingItem(isTrendingItem).build();
        } else {
            TBPlacement placement1 = (placement == null || placement.isEmpty()) ? null : placement.get(0);
            eventProperties =
                    new EventProperties.Builder(PREV_ITEM_EVENT, true)
                            .setCollapsedNotificationLayout(collapsedLayout)
                            .setExpandedNotificationLayout(expandedLayout)
                            .setPlacement(placement1)
                            .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                            .setIsTrendingItem(isTrendingItem).build();
        }
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Takes a single non-null placement, so no UI mode is added. It is sent on every call, along
     * with the click-ignored flag and randomCounter as passed.
     */
    void sendTapNotificationEvent(@NonNull TBPlacement placement, boolean clickIgnored,
                                  String collapsedLayout, String expandedLayout, boolean isTrendingItem, String randomCounter) {
        EventProperties eventProperties =
                new EventProperties.Builder(TAP_NOTIFICATION_EVENT, true)
                        .setCollapsedNotificationLayout(collapsedLayout)
                        .setExpandedNotificationLayout(expandedLayout)
                        .setPlacement(placement)
                        .setIsClickIgnored(clickIgnored)
                        .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                        .setIsTrendingItem(isTrendingItem)
                        .setRandomCounter(randomCounter).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /***
     * sendDismissedEvent send dimiss event if shouldCheckIsRendered=false or if some notification was rendered after last dismiss event
     * @param placement
     * @param collapsedLayout
     * @param expandedLayout
     * @param shouldCheckIsRendered - if need to check if need to send event
     * @param isTrendingItem
     */
    void sendDismissedEvent(List<TBPlacement> placement, String collapsedLayout,
                            String expandedLayout, boolean shouldCheckIsRendered, boolean isTrendingItem,
                            String randomCounter) {
        boolean sendEvent = true;
        // With shouldCheckIsRendered false, the event is always sent; otherwise it needs a render
        // newer than the last dismiss. Example: render 3000, dismiss 2500 → sent, and the dismiss
        // time is set to now. A second dismiss before another render sees render 3000 <= that
        // dismiss time and is suppressed.
        if (shouldCheckIsRendered && localStore.getLastRenderEventTimestamp() <= localStore
                .getLastDismissEventTimestamp()) { // if not rendered, don't send event
            sendEvent = false;
        }
        Log.d(TAG, "sendDismissedEvent: should send dismiss event " + sendEvent);
        if (sendEvent) {
            EventProperties eventProperties;
            // Placement handling matches the navigation events: UI mode plus the first placement
            // for two or more placements, else the first placement or null.
            if (placement != null && placement.size() > 1) {
                eventProperties = new EventProperties.Builder(DISMISSED_EVENT,
                        true)
                        .setUiMode(localStore.getUiMode())
                        .setCollapsedNotificationLayout(collapsedLayout)
                        .setExpandedNotificationLayout(expandedLayout)
                        .setPlacement(placement.get(0))
                        .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                        .setIsTrendingItem(isTrendingItem)
                        .setRandomCounter(randomCounter).build();
            } else {
                TBPlacement placement1 = (placement == null || placement.isEmpty()) ? null : placement.get(0);
                eventProperties =
                        new EventProperties.Builder(DISMISSED_EVENT, true)
                                .setCollapsedNotificationLayout(collapsedLayout)
                                .setExpandedNotificationLayout(expandedLayout)
                                .setPlacement(placement1)
                                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                                .setIsTrendingItem(isTrendingItem)
                                .setRandomCounter(randomCounter).build();
            }
            sharedAnalyticsManager.sendEvent(eventProperties);
            // Stamped on every sent dismiss, including unchecked ones, so an unchecked dismiss
            // also blocks a later checked one until the next render.
            localStore.setLastDismissEventTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Sent once: the persisted flag stored after sending makes every later call a no-op for as
     * long as that preference is kept.
     */
    void sendNotificationBlockedByConfig() {
        if (!localStore.isNotificationBlockedByConfigEventAlreadySend()) {
            EventProperties eventProperties = new EventProperties.Builder(NOTIFICATION_BLOCKED_BY_CONFIG_EVENT,
                    false).build();
            sharedAnalyticsManager.sendEvent(eventProperties);
            localStore.setSendNotificationBlockedByConfigEvent();
        }
    }

    /**
     * Unlike the config-block event, this one has no stored flag and is sent on every call with
     * the given count.
     */
    public void sendNotificationBlockedByFrequentCrashes(int exceptionCount) {
        EventProperties eventProperties =
                new EventProperties.Builder(NOTIFICATION_BLOCKED_BY_FREQUENT_CRASHES_EVENT, false)
                        .setExceptionCount(exceptionCount).build();
        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Delegates to the shared manager instance; the static variant below needs no instance.
     */
    public void sendTaboolaApiNotInitializedEvent(String errorMessage) {
        sharedAnalyticsManager.sendTaboolaApiNotInitializedEvent(errorMessage);
    }

    /**
     * We will use this method in case the appContext is not initialized yet.
     * @param errorMessage the message of the error
     */
    public static void sendTaboolaApiNotInitializedEventWithoutContext(String errorMessage) {
        // Static path for callers that have no analytics manager instance or context yet.
        SharedAnalyticsManager.sendTaboolaApiNotInitializedEventWithoutContext(errorMessage);
    }
}
