/*
 * Persists notification state in a dedicated shared-preferences file through AbstractLocalStorage.
 * This covers event timestamps that TBNotificationAnalyticsManager compares to suppress repeats,
 * the previous enabled state, UI mode, one-time flags, engagement counters, the group name, and
 * the content and content state as JSON. After the first read or any write, content and content
 * state are also kept in memory, so later reads skip parsing. Some accessors go through the base
 * class's typed helpers, whose defaults are defined there. Others use sharedPreferences directly,
 * with explicit defaults of 0, "Normal" or true.
 */
package com.cyratra.android.plus.notification;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBPlacementTypeAdapter;
import com.cyratra.android.plus.shared.AbstractLocalStorage;
import com.cyratra.android.utils.Logger;

public class TBNotificationLocalStore extends AbstractLocalStorage {


    private static final String TAG = "TBNotificationLocalStor";
    /**
     * Every key below lives in this file. Renaming the file or a key string makes previously
     * stored values unreachable, so they read back as defaults.
     */
    private static final String SHARED_PREFS_FILE_NAME = "tb_notification_manager";
    private static final String SHARED_PREFS_KEY_TB_CONTENT = "tb_notification_content";
    private static final String SHARED_PREFS_KEY_TB_REFRESHED_TIMESTAMP = "tb_notification_refreshed_timestamp";
    private static final String SHARED_PREFS_KEY_LAST_RENDER_EVENT_TIME = "last_render_event_time";
    private static final String SHARED_PREFS_KEY_LAST_FAILED_TO_RENDER_EVENT_TIME = "last_failed_to_render_event_time";
    private static final String SHARED_PREFS_KEY_PREVIOUS_STATE = "previous_state";
    private static final String SHARED_PREFS_KEY_UI_MODE = "ui_mode";
    private static final String SHARED_PREFS_KEY_DID_CLICK_ARROW = "did_click_arrow";
    private static final String LAST_DISMISS_EVENT_TIMESTAMP = "lastDismissEventTimestamp";
    private static final String SHARED_PREFS_KEY_NOTIFICATION_BLOCKED_BY_CONFIG_EVENT = "notification_blocked_by_config_event";
    private static final String SHARED_PREFS_KEY_NOTIFICATION_CONTENT_STATE = "notification_content_state";
    private static final String SHARED_PREFS_KEY_LAST_CONTENT_REFRESH_EVENT_TIME = "last_content_refresh_event_time";
    private static final String SHARED_PREFS_KEY_LAST_AUTO_NEXT_ITEM_EVENT_TIME = "last_auto_next_item_event_time";
    private static final String LAST_RUNNING_NOTIFICATION_TIME = "last_running_notification_time";
    /**
     * Stored under a key string that differs from the constant name; existing data is found by the
     * string, not by the name.
     */
    private static final String COUNT_OF_RENDERED_NOTIFICATIONS_TODAY = "max_notification_trigger_count_per_day";

    // keys for notification engagement groups
    private static final String ENGAGED_NOTIFICATIONS_COUNT = "engaged_notifications_count";
    private static final String DISMISSED_NOTIFICATIONS_COUNT = "dismissed_notifications_count";
    private static final String CURRENT_ENGAGED_GROUP_NAME = "current_engaged_group_type";
    private static final String SHOULD_SEND_EVENT_USER_ASSIGNED_TO_NOTIFICATION_ENGAGEMENT_GROUP =
        "should_send_event_user_assigned_to_notification_engagement_group";

    /**
     * Returned by getCurrentEngagedGroupName when no group name has been stored.
     */
    private static final String NORMAL_ENGAGED_GROUP = "Normal";

    /**
     * Values stored under the previous-state key and compared by the enabled and disabled senders
     * in the analytics manager.
     */
    public static final int SHARED_PREFS_KEY_ENABLED_STATE = 1;
    public static final int SHARED_PREFS_KEY_DISABLED_STATE = 0;

    /**
     * In-memory copies, set by the setters and by the first successful getter read. Once non-null,
     * they are returned instead of re-reading the stored JSON.
     */
    private TBContent cachedContent;
    private NotificationContentState notificationContentState;

    public TBNotificationLocalStore(Context context) {
        super(context, SHARED_PREFS_FILE_NAME);
    }

    /**
     * Uses the base class getLong, so the value returned before any write is that helper's
     * default. The counters further down use sharedPreferences with an explicit 0 instead.
     */
    long getLastAutoNextItemEventTime() {
        return getLong(SHARED_PREFS_KEY_LAST_AUTO_NEXT_ITEM_EVENT_TIME);
    }

    void setLastAutoNextItemEventTime(long lastAutoNextItemEvent) {
        putLong(SHARED_PREFS_KEY_LAST_AUTO_NEXT_ITEM_EVENT_TIME, lastAutoNextItemEvent);
    }

    /**
     * Read directly, with a default of 0 when no time has been stored.
     */
    long getLastShownNotificationTimestamp() {
        return sharedPreferences.getLong(LAST_RUNNING_NOTIFICATION_TIME, 0);
    }

    void setLastShownNotificationTime(long time) {
        sharedPreferences.edit().putLong(LAST_RUNNING_NOTIFICATION_TIME, time).apply();
    }

    int getCountOfRenderedNotificationsToday() {
        return sharedPreferences.getInt(COUNT_OF_RENDERED_NOTIFICATIONS_TODAY, 0);
    }

    void setCountOfRenderedNotificationsToday(int countOfNotifications) {
        sharedPreferences.edit().putInt(COUNT_OF_RENDERED_NOTIFICATIONS_TODAY, countOfNotifications).apply();
    }

    void setLastContentRefreshEventTime(long time) {
        putLong(SHARED_PREFS_KEY_LAST_CONTENT_REFRESH_EVENT_TIME, time);
    }

    long getLastContentRefreshEventTime() {
        return getLong(SHARED_PREFS_KEY_LAST_CONTENT_REFRESH_EVENT_TIME);
    }

    void setLastRenderEventTimestamp(long time) {
        putLong(SHARED_PREFS_KEY_LAST_RENDER_EVENT_TIME, time);
    }

    long getLastRenderEventTimestamp() {
        return getLong(SHARED_PREFS_KEY_LAST_RENDER_EVENT_TIME);
    }

    void setLastDismissEventTimestamp(long time) {
        putLong(LAST_DISMISS_EVENT_TIMESTAMP, time);
    }

    long getLastDismissEventTimestamp() {
        return getLong(LAST_DISMISS_EVENT_TIMESTAMP);
    }

    void setLastFailedToRenderEventTime(long time) {
        putLong(SHARED_PREFS_KEY_LAST_FAILED_TO_RENDER_EVENT_TIME, time);
    }

    long getLastFailedToRenderEventTime() {
        return getLong(SHARED_PREFS_KEY_LAST_FAILED_TO_RENDER_EVENT_TIME);
    }

    long getRefreshedTimestamp() {
        return getLong(SHARED_PREFS_KEY_TB_REFRESHED_TIMESTAMP);
    }

    void setRefreshedTimestamp(long timestamp) {
        putLong(SHARED_PREFS_KEY_TB_REFRESHED_TIMESTAMP, timestamp);
    }

    boolean getDidClickArrow() {
        return getBoolean(SHARED_PREFS_KEY_DID_CLICK_ARROW);
    }

    void setDidClickArrow(boolean didClickArrow) {
        putBoolean(SHARED_PREFS_KEY_DID_CLICK_ARROW, didClickArrow);
    }

    /**
     * Holds SHARED_PREFS_KEY_ENABLED_STATE or SHARED_PREFS_KEY_DISABLED_STATE once either sender
     * in the analytics manager has sent.
     */
    void setPreviousState(int state) {
        putInt(SHARED_PREFS_KEY_PREVIOUS_STATE, state);
    }

    int getPreviousState() {
        return getInt(SHARED_PREFS_KEY_PREVIOUS_STATE);
    }

    void setUiMode(String uiMode) {
        putString(SHARED_PREFS_KEY_UI_MODE, uiMode);
    }

    String getUiMode() {
        return getString(SHARED_PREFS_KEY_UI_MODE);
    }

    /**
     * Only ever stores true; no method here resets the one-time blocked-by-config flag.
     */
    void setSendNotificationBlockedByConfigEvent() {
        putBoolean(SHARED_PREFS_KEY_NOTIFICATION_BLOCKED_BY_CONFIG_EVENT, true);
    }

    boolean isNotificationBlockedByConfigEventAlreadySend() {
        return getBoolean(SHARED_PREFS_KEY_NOTIFICATION_BLOCKED_BY_CONFIG_EVENT);
    }

    void setContent(TBContent tbContent) {
        // save cached content
        cachedContent = tbContent;
        // Memory is updated before serializing. If Gson throws, this object still returns the new
        // content while the stored JSON keeps the previous value.
        try {
            putString(SHARED_PREFS_KEY_TB_CONTENT, gson.toJson(tbContent));
        } catch (Exception e) {
            Logger.e(TAG, "setContent error" + e, e);
        }
    }

    @Nullable
    TBContent getContent() {
        // The memory copy comes first; the stored JSON is parsed only when nothing is cached.
        if (cachedContent != null) {
            return cachedContent;
        }
        String contentJson = getString(SHARED_PREFS_KEY_TB_CONTENT);
        // A missing or empty string skips parsing, and null is returned.
        if (!TextUtils.isEmpty(contentJson)) {
            try {
                // TBPlacementTypeAdapter is registered so that TBPlacement values inside the
                // content are read through it. On a parse failure the error is logged and null is
                // returned, because the cache is still null.
                cachedContent = new GsonBuilder()
                        .registerTypeAdapter(TBPlacement.class, new TBPlacementTypeAdapter())
                        .create().fromJson(contentJson, TBContent.class);
            } catch (Exception e) {
                Logger.e(TAG, "getContent error" + e, e);
            }

        }
        return cachedContent;
    }

    @Nullable
    NotificationContentState getNotificationContentState() {
        if (notificationContentState != null) {
            return notificationContentState;
        }
        String stateJson = getString(SHARED_PREFS_KEY_NOTIFICATION_CONTENT_STATE);
        // Checks only for null. Once parsed, the state is cached and returned on later calls
        // without touching storage.
        if (stateJson != null) {
            notificationContentState = gson.fromJson(stateJson, NotificationContentState.class);
            return notificationContentState;
        }
        return null;
    }

    /**
     * Updates memory and storage together, so the next getNotificationContentState returns this
     * object directly.
     */
    void setNotificationContentState(NotificationContentState contentState) {
        notificationContentState = contentState;
        putString(SHARED_PREFS_KEY_NOTIFICATION_CONTENT_STATE, gson.toJson(contentState));
    }

    /**
     * The dismissed and engaged counters both default to 0 and are written with apply, so the disk
     * write completes asynchronously.
     */
    void setCountOfDismissedNotifications(int count) {
        sharedPreferences.edit().putInt(DISMISSED_NOTIFICATIONS_COUNT, count).apply();
    }

    int getCountOfDismissedNotifications() {
        return sharedPreferences.getInt(DISMISSED_NOTIFICATIONS_COUNT, 0);
    }

    void setCountOfEngagedNotifications(int count) {
        sharedPreferences.edit().putInt(ENGAGED_NOTIFICATIONS_COUNT, count).apply();
    }

    int getCountOfEngagedNotifications() {
        return sharedPreferences.getInt(ENGAGED_NOTIFICATIONS_COUNT, 0);
    }

    void setCurrentEngagedGroupName(String groupName) {
        sharedPreferences.edit().putString(CURRENT_ENGAGED_GROUP_NAME, groupName).apply();
    }

    String getCurrentEngagedGroupName() {
        // Falls back to "Normal" until a group has been stored.
        return sharedPreferences.getString(CURRENT_ENGAGED_GROUP_NAME, NORMAL_ENGAGED_GROUP);
    }

    void setShouldSendUserAssignedToNotificationEngagmentGroupEvent(boolean shouldSendEvent) {
        sharedPreferences.edit()
                .putBoolean(SHOULD_SEND_EVENT_USER_ASSIGNED_TO_NOTIFICATION_ENGAGEMENT_GROUP, shouldSendEvent).apply();
    }

    boolean shouldSendUserAssignedToNotificationEngagmentGroupEvent() {
        // Defaults to true, so the assigned-to-group event counts as due until something stores
        // false.
        return sharedPreferences
                .getBoolean(SHOULD_SEND_EVENT_USER_ASSIGNED_TO_NOTIFICATION_ENGAGEMENT_GROUP, true);
    }
}
