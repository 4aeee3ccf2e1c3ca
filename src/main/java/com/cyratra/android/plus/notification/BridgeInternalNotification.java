/*
 * Offers notification manager operations as static calls. It builds a TBNotificationManager from
 * its six collaborators and forwards config, enable, disable and analytics calls to that instance.
 * A wake push instead goes through TBNotificationUtil with the manager as argument. Every method
 * needs API 21 or higher, per the class-level @RequiresApi.
 */
package com.cyratra.android.plus.notification;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.cyratra.android.plus.content.ContentConfig;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.plus.shared.SharedLocalStorage;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BridgeInternalNotification {

    public static TBNotificationManager newTBNotificationManager(@NonNull Context appContext, @NonNull TBNotificationLocalStore notificationLocalStore, @NonNull SharedLocalStorage sharedLocalStorage, @NonNull SharedAnalyticsManager sharedAnalyticsManager, @NonNull NotificationRemoteRepository notificationRemoteRepository, @NonNull TBNotificationAnalyticsManager tbNotificationAnalyticsManager) {
        return new TBNotificationManager(appContext, notificationLocalStore, sharedLocalStorage, sharedAnalyticsManager, notificationRemoteRepository, tbNotificationAnalyticsManager);
    }

    public static void applyConfig(TBNotificationManager tbNotificationManager, NotificationConfig notificationConfig, ContentConfig contentConfig, LocalizationStrings localizationStrings) {
        tbNotificationManager.applyConfig(notificationConfig, contentConfig, localizationStrings);
    }

    public static void enableInternal(@NonNull TBNotificationManager tbNotificationManager) {
        tbNotificationManager.enableInternal();
    }

    public static void disableInternal(@NonNull TBNotificationManager tbNotificationManager) {
        tbNotificationManager.disableInternal();
    }

    public static TBNotificationAnalyticsManager getAnalyticsManager(@NonNull TBNotificationManager tbNotificationManager) {
        return tbNotificationManager.getAnalyticsManager();
    }

    /**
     * Passes the manager to TBNotificationUtil.onWakePushReceived rather than calling a method on
     * the manager itself.
     */
    public static void onWakePushReceivedInternal(@NonNull TBNotificationManager tbNotificationManager) {
        TBNotificationUtil.onWakePushReceived(tbNotificationManager);
    }
}
