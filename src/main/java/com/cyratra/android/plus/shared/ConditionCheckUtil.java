/*
 * Gathers stateless checks used before acting: whether a network or Wi-Fi link is up, whether the
 * current time falls outside every allowed window, and which localized strings best fit a locale.
 * It also tests whether the user has blocked notifications, and applies simple thresholds to
 * intervals, daily counters and scores. Each method reads only its arguments or Android system
 * services, so calls can come in any order.
 */
package com.cyratra.android.plus.shared;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.Size;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConditionCheckUtil {

    private static final String TAG = ConditionCheckUtil.class.getSimpleName();

    public static final String DEFAULT = "default";

  /*
   * region Network Checks
   */
    public static boolean isNetworkAvailable(Context context) {
        // A missing ConnectivityManager and a missing active network both give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isWifiConnectionAvailable(Context context) {
        // API 23 and newer ask NetworkCapabilities for a Wi-Fi transport; older versions compare
        // the legacy NetworkInfo type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isWifiConnectionAvailableAfterOreo(context);
        } else {
            return isWifiConnectionAvailableBeforeOreo(context);
        }
    }
    //endregion

  /*
   * region Time Window Checks
   */
    public static boolean isBlockedByAllowedTimeWindows(@NonNull List<AllowedTimeWindows> allowedTimeWindowsIntervalList) {
        return isBlockedByAllowedTimeWindows(allowedTimeWindowsIntervalList, System.currentTimeMillis());
    }

    /**
     * Returns true only when the time lies outside every window in the list. An empty list, a
     * window with equal start and end, or a time inside any window returns false at once. For a
     * 09:00 to 17:00 window, 12:30 is inside and gives false, while 18:00 is outside and gives
     * true. A field that is not a number makes Integer.parseInt throw NumberFormatException.
     */
    public static boolean isBlockedByAllowedTimeWindows(@NonNull @Size(min = 0) List<AllowedTimeWindows> allowedTimeWindowsIntervalList,
                                                        long systemTimeInMillis) {
        boolean isScheduled = false;
        if (allowedTimeWindowsIntervalList.isEmpty()) {
            Log.i(TAG, "isBlockedByAllowedTimeWindows: allowed intervals list is empty");
            return isScheduled;
        }
        for (AllowedTimeWindows interval : allowedTimeWindowsIntervalList) {
            // Start and end are compared as strings, so "0" against "0" matches, but "0" against
            // "00" does not and falls through to the time comparison.
            if (interval.getStartHour().equals(interval.getEndHour()) && interval.getStartMin().equals(interval.getEndMin())) {
                isScheduled = false;
                break;
            } else {
                // Both calendars start from the current moment in the default time zone and only
                // hour and minute are replaced, so seconds and milliseconds keep their current
                // values.
                Calendar startTime = Calendar.getInstance();
                Calendar endTime = Calendar.getInstance();
                startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(interval.getStartHour()));
                startTime.set(Calendar.MINUTE, Integer.parseInt(interval.getStartMin()));
                endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(interval.getEndHour()));
                endTime.set(Calendar.MINUTE, Integer.parseInt(interval.getEndMin()));
                // A time equal to either bound counts as outside the window.
                if (systemTimeInMillis <= startTime.getTimeInMillis() || systemTimeInMillis >= endTime.getTimeInMillis()) {
                    isScheduled = true;
                } else {
                    isScheduled = false;
                    break;
                }
            }
        }
        return isScheduled;
    }
    //endregion

  /*
   * Returns corresponding localized strings for the given language and country codes, if exist in the given list.
   * Otherwise, returns the default strings.
   * Possible patterns to be checked and iterated:
   * - fr_FR > would validate that strings exist for the language and country
   * - fr* > would iterate all combinations with this language, and find any presets for a specific country
   * - *FR > would iterate all combinations with this country
   */
    public static LocalizationStrings getLocalizeStrings(@NonNull @Size(min = 0) ArrayList<LocalizationStrings> localizeStringsArrayList, @NonNull String countryCode, String langCode) {
        // Tries keys from most to least specific. With langCode "fr" and countryCode "FR" it looks
        // for "fr_FR", then "fr*", then "*FR", then "default", and finally returns a newly built
        // LocalizationStrings. A null langCode is concatenated as the text "null".
        LocalizationStrings localizeStrings;

        // Check full 'ISO' lang
        String isoLanguage = langCode + "_" + countryCode;
        localizeStrings = getStringsByLocale(localizeStringsArrayList, isoLanguage);
        if (localizeStrings != null) return localizeStrings;

        // Language wild-card
        String languageWildcard = langCode + "*";
        localizeStrings = getStringsByLocale(localizeStringsArrayList, languageWildcard);
        if (localizeStrings != null) return localizeStrings;

        // Country wild-card
        String countryWildcard = "*" + countryCode;
        localizeStrings = getStringsByLocale(localizeStringsArrayList, countryWildcard);
        if (localizeStrings != null) return localizeStrings;

        // Check the default
        localizeStrings = getStringsByLocale(localizeStringsArrayList, "default");
        if (localizeStrings != null) return localizeStrings;

        // Fall back to constructing default locale strings.
        return new LocalizationStrings();
    }

    /**
     * Compares ignoring case and returns the first match in list order, so later duplicates are
     * never reached; null means no entry matched.
     */
    private static LocalizationStrings getStringsByLocale(@NonNull @Size(min = 0) ArrayList<LocalizationStrings> arrayList, @NonNull String isoLanguage) {
        for (LocalizationStrings ls : arrayList) {
            if (ls.getIsoLanguage().equalsIgnoreCase(isoLanguage)) return ls;
        }
        return null;
    }

  /*
   * region Notification Checks
   */
    public static boolean areNotificationChannelsSupported() {
        // Notification channels exist from API 26 (Android O).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * On devices with notification channels, a notification is also blocked when the importance of the given
     * channel is IMPORTANCE_NONE.
     * @return True if {@link NotificationManagerCompat#areNotificationsEnabled()} is false, or if the given
     * channel's importance is IMPORTANCE_NONE
     */
    public static boolean areNotificationsBlockedByUser(@NonNull Context context, @NonNull String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return true;
        }
        // Reached only when notifications are enabled for the app as a whole; a channel then
        // blocks only if its importance is IMPORTANCE_NONE.
        if (areNotificationChannelsSupported()) {
            boolean blocked = false;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager
                        .getNotificationChannel(channelId);
                // A channel id that is not found is treated as default importance, so it does not
                // block.
                int importance = notificationChannel != null ? notificationChannel.getImportance() : NotificationManager.IMPORTANCE_DEFAULT;
                if (importance == NotificationManager.IMPORTANCE_NONE) {
                    blocked = true;
                }
            } else {
                // Without the service, the method logs and reports not blocked.
                Log.e(TAG, "areNotificationsBlockedByUser: notification service is null");
            }
            return blocked;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static boolean isWifiConnectionAvailableAfterOreo(@NonNull Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                Log.i(TAG, "isWifiConnectionAvailableAfterOreo: " + networkCapabilities);
                // A null active network or null capabilities leaves the result false.
                isConnected = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
        return isConnected;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static boolean isWifiConnectionAvailableBeforeOreo(@NonNull Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Needs an active network that is connected and of TYPE_WIFI; any other type, such as
            // mobile data, gives false.
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected() && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return isConnected;
    }

    public static boolean didMinTriggerIntervalPass(long lastTriggerTime, long triggerMinInterval, long newTriggerTime) {
        // Strictly greater. With lastTriggerTime 1000, triggerMinInterval 500 and newTriggerTime
        // 1500 the gap equals 500 and the result is false, while 1501 gives true. All three values
        // must share one unit.
        return (newTriggerTime - lastTriggerTime) > triggerMinInterval;
    }

    public static boolean isTriggerPerDayMaxCountReached(int configuredTriggerPerDayMaxCount, long triggerPerDayCounter) {
        // -1 means no daily limit; otherwise a counter of 3 against a limit of 3 already counts as
        // reached.
        if (configuredTriggerPerDayMaxCount == -1) return false;
        return triggerPerDayCounter >= configuredTriggerPerDayMaxCount;
    }

    public static boolean shouldChangeUserGroup(int userGroupScore, int userGroupTtl) {
        // -1 disables group changes; otherwise a score equal to the TTL, such as 5 and 5, already
        // triggers a change.
        if (userGroupTtl == -1) return false;
        return userGroupScore >= userGroupTtl;
    }
}
