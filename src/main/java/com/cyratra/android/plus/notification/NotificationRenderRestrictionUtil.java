package com.cyratra.android.plus.notification;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.format.DateUtils;
import android.util.Log;

import com.cyratra.android.plus.ConfigManager;
import com.cyratra.android.plus.notification.killSwitch.KillSwitchUtil;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.plus.shared.SharedLocalStorage;

/**
 * A class for handling notifications restrictions to make sure notifications will be shown
 * without an error in the system
 */
class NotificationRenderRestrictionUtil {

    private static final String TAG = NotificationRenderRestrictionUtil.class.getSimpleName();

    /**
     * Checking if notifications will be blocked according to the user network type runtime flag
     * or commands from Taboola Dashboard
     *
     * @param localStore Local storage in order to read persisted data
     * @param configuration Current notification configuration
     * @return true if notification is blocked and shouldn't be shown to the user
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static boolean isNotificationBlocked(@NonNull Context context, @NonNull TBNotificationLocalStore localStore, @NonNull SharedLocalStorage sharedLocalStorage, @NonNull TBNotificationAnalyticsManager tbNotificationAnalyticsManager, @NonNull SharedAnalyticsManager sharedAnalyticsManager, @NonNull NotificationConfig configuration, @NonNull NotificationConfig.SmartNotificationFrequency.EngagementGroup engagementGroup) {
        //check user network type.
        if (!areNetworkRestrictionsMet(configuration, sharedLocalStorage, context)) {
            Log.i(TAG, "No wifi connection");
            return true;
        }

        if (handleNotificationBlockByUser(sharedAnalyticsManager, sharedLocalStorage, context)) {
            Log.i(TAG, "Not refreshing notification: Notifications are blocked by user");
            return true;
        }

        if (!TBDeviceInfoUtil.isDeviceSupported(configuration)) {
            Log.i(TAG, "Notifications is blocked by config on the device");
            tbNotificationAnalyticsManager.sendNotificationBlockedByConfig();
            return true;
        }

        // The daily cap counts notifications rendered today, as stored locally; a count from an
        // earlier day is none today.
        int renderedToday = DateUtils.isToday(localStore.getLastShownNotificationTimestamp()) ? localStore.getCountOfRenderedNotificationsToday() : 0;
        if (ConditionCheckUtil.isTriggerPerDayMaxCountReached(engagementGroup.getMaxNotificationTriggerCountPerDay(), renderedToday)) {
            Log.i(TAG, "Notification is not shown because of max trigger times per day set in the config");
            return true;
        }

        long minTriggerIntervalMs = engagementGroup.getMinTriggerIntervalMs();
        long lastNotificationTimestamp = localStore.getLastShownNotificationTimestamp();
        // Wall-clock time, so a change to the device clock shifts the interval check.
        long currentTimestamp = System.currentTimeMillis();
        if (!ConditionCheckUtil.didMinTriggerIntervalPass(lastNotificationTimestamp, minTriggerIntervalMs, currentTimestamp)) {
            Log.i(TAG, "Notification is not shown because of min trigger interval set in the config");
            return true;
        }

        // Checked last; the engagement group's allowed intervals decide whether the current time
        // is permitted.
        if(ConditionCheckUtil.isBlockedByAllowedTimeWindows(engagementGroup.getAllowedIntervals())){
            Log.i(TAG, "Notification is not shown because of allow time windows set in the config");
            return true;
        }

        return false;
    }

    /**
     * checks if refresh interval will pass with the current local storage data.
     *
     * @return true if refresh interval is met, false otherwise.
     */
    static boolean didRefreshIntervalPass(TBNotificationLocalStore localStore, NotificationConfig configuration) {
        // If the device clock goes behind the stored timestamp, the difference is negative and the
        // interval counts as not passed.
        long refreshIntervalTimePassed = System.currentTimeMillis() - localStore.getRefreshedTimestamp();
        Log.d("render", "refresh: " + configuration.getRefreshIntervalMs() + "" + (refreshIntervalTimePassed >= configuration.getRefreshIntervalMs()));
        return refreshIntervalTimePassed >= configuration.getRefreshIntervalMs();
    }

    /**
     * Handling the check is notification blocked by user or not and update values of other flags accordingly
     * for sending the right analytic event
     *
     * @param sharedAnalyticsManager Analytic manager for sending analytic events
     * @param sharedLocalStorage Local storage in order to read persisted data
     * @return true if notifications is blocked by user
     */
    static boolean handleNotificationBlockByUser(@NonNull SharedAnalyticsManager sharedAnalyticsManager, @NonNull SharedLocalStorage sharedLocalStorage, @NonNull Context context) {

        boolean isNotificationBlockedByUser = ConditionCheckUtil.areNotificationsBlockedByUser(context, "Taboola Content");

        // The status event is sent on every call, whether or not the state changed.
        sharedAnalyticsManager.sendCheckNotificationDisabledStatusEvent(isNotificationBlockedByUser);

        if (isNotificationBlockedByUser) {
            //IF NOTIFICATIONS ARE DISABLED BY THE CHANNEL

            if (!sharedLocalStorage.isNotificationBlockBySystem()) {
                sharedAnalyticsManager.sendNotificationDisabledBySystemEvent();
                sharedLocalStorage.setIsNotificationBlockBySystem(true);
            }
            return true;

        } else {
            //IF THE USER HAS ENABLED THE NOTIFICATION IN THE SYSTEM than notification is enabled by system

            if (sharedLocalStorage.isNotificationBlockBySystem()) {
                sharedAnalyticsManager.sendNotificationEnabledBySystemEvent();
                sharedLocalStorage.setIsNotificationBlockBySystem(false);
            }
            return false;
        }

    }

    static boolean isBlockedByKillSwitch(@NonNull Context context)
    {
        NotificationConfig notificationConfig = ConfigManager.CachedSdkConfigContainer.getNotificationConfig(ConfigManager.getCurrentSdkConfig(context));
        // Without a cached notification config, the kill switch never blocks.
        if(notificationConfig != null){
            if (KillSwitchUtil.isNotificationBlockedByFrequentCrashes(context, notificationConfig.getKillSwitchConfig().getFrequentCrashBlockConfig())) {
                Log.i(TAG, "Notification is blocked by frequent unhandled exceptions");
                return true;
            }
        }

        return false;
    }

    /**
     * A method for deciding if the user set network restrictions
     * met. Restriction means- does the notification supposed to be delivered only via
     * WIFI or any network and the current network state of the user. The config from Taboola Dashboard will
     * override the runtime flag
     *
     * @param configuration         The current notification configuration
     * @param sharedLocalStorage    To get runtime flag value
     * @param context               Context instance to retrieve the network type
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean areNetworkRestrictionsMet(NotificationConfig configuration, SharedLocalStorage sharedLocalStorage, Context context) {
        // A null value means the configuration leaves wifi-only unset. Any non-null value
        // overrides the runtime flag.
        Boolean isWifiOnly = configuration.isWifiOnlyMode();

        // True when the configuration value is null, so the runtime flag from local storage
        // decides.
        boolean didUserSetRuntimeFlag = isWifiOnly == null;

        //If user didn't override the wifi flag so lets check what is defined in the runtime flag.
        if (didUserSetRuntimeFlag) {
            isWifiOnly = sharedLocalStorage.isWifiOnlyModeRuntimeFlag();
        }

        // When wifi-only is off, any network state passes.
        if (isWifiOnly) {
            // Only update when connection to network available
            // also checking that condition is satisfied only for lollipop and above
            return ConditionCheckUtil.isWifiConnectionAvailable(context);
        }

        //there was no blocks by the network type
        return true;
    }

}
