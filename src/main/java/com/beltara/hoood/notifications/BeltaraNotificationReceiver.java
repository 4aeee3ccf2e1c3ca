package com.beltara.hoood.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

/**
 * Base receiver that dispatches BELTARA notification broadcasts to the abstract callbacks below.
 */
public abstract class BeltaraNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "BeltaraNotificationReceiver";


    /**
     * Resolves the BELTARA action of the received intent and calls the matching callback with the
     * data carried by the intent. Unknown actions are logged and ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action ends handling with an error log, and no callback runs.
        String action = BeltaraUtils.notification(context, intent);

        if (action == null) {
            BeltaraLogUtils.e(TAG, "Intent action not defined");
            return;
        }

        BeltaraLogUtils.d(TAG, String.format("Received intent with action %s", action));

        switch (action) {

            // Each case body is braced so local names such as notificationObject can be reused
            // across cases.
            case ".BELTARA_NOTIFICATION_RECEIVED": {
                // If the extra is absent, the callback receives null.
                BeltaraNotificationObject notificationObject = intent.getParcelableExtra("beltara_object");
                beltaraNotificationReceived(notificationObject, context);
            }
            break;

            case ".BELTARA_NOTIFICATION_TOKEN": {
                // Token, action button and custom data strings are passed on unchecked and may be
                // null.
                String newToken = intent.getStringExtra("token");
                beltaraNewToken(newToken, context);
            }
            break;

            case ".BELTARA_NOTIFICATION_CLICK": {
                BeltaraNotificationObject notificationObject = intent.getParcelableExtra("beltara_object");
                beltaraNotificationClick(notificationObject, context);
            }
            break;

            case ".BELTARA_NOTIFICATION_DISMISSED": {
                // Dismissals carry no data.
                beltaraNotificationDismissed(context);
            }
            break;

            case ".BELTARA_NOTIFICATION_ACTION_BUTTONS": {
                String actions = intent.getStringExtra("beltara_action_buttons");
                beltaraNotificationActionButtons(actions, context);
            }
            break;

            case ".BELTARA_NOTIFICATION_CUSTOM_ACTION": {
                String customData = intent.getStringExtra("beltara_custom_action");
                beltaraNotificationCustomAction(customData, context);
            }
            break;

            case ".BELTARA_NOTIFICATION_USER": {
                // Only a RemoteMessage parcel is expected under this key. Any other type fails the
                // cast, and nothing here catches it.
                RemoteMessage remoteUserMessage = intent.getParcelableExtra(
                        "beltara_user_notification_object");
                beltaraNotificationUser(remoteUserMessage, context);
            }
            break;

            case ".BELTARA_NOTIFICATION_MULTI_MESSAGE_RECEIVED":
                // This callback gets neither the context nor any intent data.
                beltaraNotificationMultiMessageReceived();
                break;

            default:
                BeltaraLogUtils.w(TAG,
                        String.format("Ignoring intent with unsupported action %s", action));
                break;
        }
    }

    /**
     * This method is called when notification is received. Provides {@link
     * BeltaraNotificationObject} data that was used to compose the notification.
     *
     * @param beltaraData - {@link BeltaraNotificationObject}
     * @param context    - {@link Context}
     */
    public abstract void beltaraNotificationReceived(BeltaraNotificationObject beltaraData,
            Context context);


    /**
     * This method is called when a non BELTARA (user) message is forwarded to this receiver.
     *
     * @param remoteMessage - {@link RemoteMessage}
     * @param context       - {@link Context}
     */
    public abstract void beltaraNotificationUser(RemoteMessage remoteMessage, Context context);

    /**
     * This method is called when the FCM token is refreshed. It will provide new FCM token.
     *
     * @param newToken - newly refreshed token
     * @param context  - {@link Context}
     */
    public abstract void beltaraNewToken(String newToken, Context context);

    /**
     * This method is called when notification is clicked. Provides {@link
     * BeltaraNotificationObject} data that was used to compose the notification.
     *
     * @param beltaraData - {@link BeltaraNotificationObject}
     * @param context    - {@link Context}
     */
    public abstract void beltaraNotificationClick(BeltaraNotificationObject beltaraData,
            Context context);


    /**
     * This method is called when notification has been dismissed. There is no provided data.
     *
     * @param context - {@link Context}
     */
    public abstract void beltaraNotificationDismissed(Context context);

    /**
     * This method is called when a multi message notification has been received.
     */
    public abstract void beltaraNotificationMultiMessageReceived();

    /**
     * This method is called when notification has action buttons.
     * <p>
     * Action object is provided as JSONString
     *
     * @param actionData - actions in JSONObject (String)
     * @param context    - {@link Context}
     */
    public abstract void beltaraNotificationActionButtons(String actionData, Context context);


    /**
     * This method is called when notification has custom action.
     * <p>
     * Custom action object is provided as JSONString
     *
     * @param customData - custom action in JSONObject (String)
     * @param context    - {@link Context}
     */
    public abstract void beltaraNotificationCustomAction(String customData, Context context);
}
