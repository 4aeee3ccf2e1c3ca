/*
 * Decides from the frequent-crash config and stored state whether notifications are blocked. It
 * also recognizes the exception thrown for a bad notification and extracts the notification id
 * from its message.
 */
package com.cyratra.android.plus.notification.killSwitch;

import android.content.Context;
import android.support.annotation.NonNull;

public class KillSwitchUtil {

    public static final String ID_STRING = "id=";
    private static final String NOTIFICATION_ERROR_MESSAGE_STRING = "Bad notification posted from package";

    /**
     * Blocked while now is before the last trigger plus killTimeMs; with the three-day default, a
     * trigger at time T blocks until T + 259,200,000 ms. A disabled config returns false without
     * touching storage.
     */
    public static boolean isNotificationBlockedByFrequentCrashes(@NonNull Context context, @NonNull FrequentCrashBlockConfig killSwitchConfig) {
        if (!killSwitchConfig.isFrequentCrashBlockEnabled()) {
            return false;
        }
        KillSwitchStorage killSwitchStorage = new KillSwitchStorage(context);
        long killTimeMs = killSwitchConfig.getKillTimeMs();
        long lastKillTimestamp = killSwitchStorage.getLastNotificationBlockTriggeredTimestamp();
        return (lastKillTimestamp + killTimeMs > System.currentTimeMillis());
    }

    static boolean isNotificationException(Throwable throwable) {
        String message = throwable.getMessage();
        return message != null && message.contains(NOTIFICATION_ERROR_MESSAGE_STRING);
    }

    /**
     * Needs a non-null message. Scans the whitespace-separated tokens for the "id=" prefix; the
     * last match wins, so "... id=42 tag=x" gives 42, and a message without such a token gives -1.
     */
    static int getNotificationId(Throwable throwable) {
        String[] split = throwable.getMessage().split("\\s+");
        String idAsString = "";
        for (String s : split) {
            if (s.startsWith(ID_STRING)) {
                idAsString = s.substring(ID_STRING.length());
            }
        }
        if (!idAsString.isEmpty()) {
            // A non-numeric value after "id=" makes parseInt throw NumberFormatException.
            return Integer.parseInt(idAsString);
        }
        return -1;
    }
}
