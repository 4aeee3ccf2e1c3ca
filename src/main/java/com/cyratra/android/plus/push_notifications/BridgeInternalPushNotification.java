/*
 * Static helpers that either construct a TBPushNotificationsManager or forward each call unchanged
 * to the one passed in, adding no checks or state of their own.
 */
package com.cyratra.android.plus.push_notifications;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.SharedLocalStorage;

/**
 * Callers targeting API levels below 21 get a lint error; nothing is checked at run time.
 */
@RequiresApi(api = 21)
public class BridgeInternalPushNotification {

    public static TBPushNotificationsManager createPushNotificationsManager(@NonNull Context publisherAppContext,
                                                                            @NonNull PushNotificationsAnalyticsManager analyticsManager,
                                                                            @NonNull SharedLocalStorage sharedStorage) {
        return new TBPushNotificationsManager(publisherAppContext, analyticsManager, sharedStorage);
    }

    public static void applyConfig(@NonNull TBPushNotificationsManager pushNotificationsManager, @NonNull PushNotificationsConfig pushNotificationsConfig, @NonNull LocalizationStrings pushNotificationsStrings) {
        pushNotificationsManager.applyConfig(pushNotificationsConfig, pushNotificationsStrings);
    }

    public static void initPushNotifications(@NonNull TBPushNotificationsManager pushNotificationsManager, @NonNull String appID, @NonNull String secretKey, @NonNull String deviceId, @Nullable BeltaraInitCallback callback) {
        // The manager is passed both as the call target and as the first argument, so its
        // initPushNotifications receives a reference to itself; callback may be null.
        pushNotificationsManager.initPushNotifications(pushNotificationsManager, appID, secretKey, deviceId, callback);
    }

    public static void dismissNotification(@NonNull TBPushNotificationsManager pushNotificationsManager) {
        pushNotificationsManager.dismissNotification();
    }

    public static PushNotificationsAnalyticsManager getAnalyticsManager(@NonNull TBPushNotificationsManager pushNotificationsManager) {
        // BeltaraPushReceiver uses this to obtain the analytics manager it hands to push
        // validation and to the received event.
        return pushNotificationsManager.getAnalyticsManager();
    }
}
