/*
 * Forwards both FCM callbacks to the component returned by BeltaraHoood.notification(). A received
 * message is logged, along with whether BeltaraUtils.isBeltaraMessage recognises it, and is passed
 * on either way. A new token is logged, pushed to that component first, and then announced through
 * BeltaraUtils.sendEventTokenRefresh.
 */
package com.beltara.hoood.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

/**
 * Entry point for FCM. Every incoming message and every token refresh is handed to the BeltaraHoood
 * notification component.
 */
public class BeltaraFcmReceiver extends FirebaseMessagingService {

    public static final String TAG = "BeltaraFcmReceiver";

    /**
     * Android instantiates the service through this public no-argument constructor.
     */
    public BeltaraFcmReceiver() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BeltaraLogUtils.d(TAG, "Remote message: ["
                + BeltaraUtils.isBeltaraMessage(remoteMessage) + "], "
                + remoteMessage.getData().toString());
        BeltaraHoood.notification().onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        BeltaraLogUtils.d(TAG, "Refreshed token: " + token);
        BeltaraHoood.notification().pushToken(token);
        BeltaraUtils.sendEventTokenRefresh(token);
    }
}
