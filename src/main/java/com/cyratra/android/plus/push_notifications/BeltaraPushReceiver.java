/*
 * Handles push callbacks and turns a received push into a breaking notification or a wake action.
 * The received callback first restores the SDK instance through BridgeInternal.restore and does
 * all of its work in the success callback; a failed restore is only logged. The push's custom data
 * is parsed from JSON into a string map that yields the action type and message id. The push is
 * then validated, reported as received and dispatched on its type. A breaking push is either
 * handed to the host app for manual rendering or rendered by the push notifications manager after
 * its own validation.
 */
package com.cyratra.android.plus.push_notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationReceiver;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.push_notifications.models.TBPushRawData;
import com.cyratra.android.utils.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Push callback receiver. Only beltaraNotificationReceived does any work; every other callback just
 * logs.
 */
@RequiresApi(api = 21)
public class BeltaraPushReceiver extends BeltaraNotificationReceiver {

    private static final String TAG = "BeltaraPushReceiver";

    @Override
    public void beltaraNewToken(String token, Context context) {
        Logger.d(TAG, "beltaraNewToken() called");
    }

    @Override
    public void beltaraNotificationUser(RemoteMessage message, Context context) {
        Logger.d(TAG, "beltaraNotificationUser() called");
    }


    // region notification received
    @Override
    public void beltaraNotificationReceived(final BeltaraNotificationObject beltaraNotificationObject, Context context) {
        Logger.d(TAG, "beltaraNotificationReceived() called");
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
                                   @Override
                                   @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                   public void onTaboolaPlusRetrieved(TaboolaPlus tb) {
                                       // The outer-class qualifier is required: the anonymous
                                       // class declares its own onTaboolaPlusRetrieved, which
                                       // hides the outer three-argument method from an unqualified
                                       // call.
                                       BeltaraPushReceiver.this.onTaboolaPlusRetrieved(tb.getNotificationManager(), tb.getPushNotificationsManager(), beltaraNotificationObject);
                                   }
                               },
                new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
                    @Override
                    public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                        Log.e(TAG, "handleTaboolaPush: Taboola Plus restore failed : " + throwable.getMessage(), throwable);
                    }
                });
    }

    private void onTaboolaPlusRetrieved(TBNotificationManager tbNotificationManager, TBPushNotificationsManager tbPushNotificationsManager, BeltaraNotificationObject beltaraNotificationObject) {
        // Empty defaults mean that when custom data is empty, or its parsing throws before these
        // are set, the push reaches validation and the switch with an empty type and id.
        String type = "";
        String messageId = "";

        // Stays null unless parsing and both lookups succeed, since it is assigned last; if the
        // message-id lookup throws, type keeps the value already set while the map stays null.
        HashMap<String, String> customDataMap = null;
        String customData = beltaraNotificationObject.getCustomData();
        if (!TextUtils.isEmpty(customData)) {
            try {
                // The anonymous TypeToken subclass keeps the generic type HashMap<String, String>
                // at run time, which a plain class literal would lose to erasure.
                Type customDataBaseType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                HashMap<String, String> parsedCustomDataMap = new Gson().fromJson(customData, customDataBaseType);
                // For the JSON literal null, Gson returns null, so this toString throws and the
                // catch leaves the defaults in place.
                Logger.d(TAG, "beltaraNotificationReceived, customDataMap = [" + parsedCustomDataMap.toString() + "]");
                type = PushNotificationsUtil.getActionFromCustomData(parsedCustomDataMap);
                messageId = PushNotificationsUtil.getMessageIdFromCustomData(parsedCustomDataMap);
                customDataMap = parsedCustomDataMap;
            } catch (Exception e) {
                Logger.e(TAG, "fail to parse push custom data " + e.getMessage(), e);
            }
        }
        PushNotificationsAnalyticsManager analyticsManager = BridgeInternalPushNotification.getAnalyticsManager(tbPushNotificationsManager);
        // Invalid pushes return here, before the received event is sent.
        if (!PushValidationUtil.isBeltaraPushActionValid(beltaraNotificationObject, customDataMap, type, messageId, analyticsManager)) {
            Log.e(TAG, "onTaboolaPlusRetrieved: Invalid action, push notification will be ignored");
            return;
        }
        analyticsManager.sendPushReceivedEvent(beltaraNotificationObject.getTitle(), messageId, type);

        switch (type) {
            case "breaking":
                // Manual rendering needs the parsed map, so a push whose custom data failed to
                // parse always takes the built-in rendering path.
                if (customDataMap != null && allowManualRendering(tbPushNotificationsManager.getPushNotificationsConfig())) {
                    handleManualRendering(beltaraNotificationObject, customDataMap);
                } else {
                    BreakingNotificationContent breakingNotificationContent = PushNotificationsUtil.parseBeltaraObjectIntoBreaking(beltaraNotificationObject, customDataMap, messageId);
                    if (PushValidationUtil.isBreakingPushValid(breakingNotificationContent, analyticsManager)) {
                        tbPushNotificationsManager.renderBreakingNotification(breakingNotificationContent);
                    } else {
                        Log.e(TAG, "onTaboolaPlusRetrieved: Breaking push validation failed, push notification won't be shown");
                    }
                }
                break;
            case "wake":
                if (PushValidationUtil.isWakePushValid(PushNotificationsUtil.parseBeltaraObjectIntoWake(messageId), analyticsManager)) {
                    PushNotificationsUtil.onWakePushReceived(tbNotificationManager);
                } else {
                    Log.e(TAG, "onTaboolaPlusRetrieved: Wake push validation failed, wake push will be ignored");
                }
                break;
            default:
                Log.d(TAG, "Unknown type of push notification");
        }
    }

    private void handleManualRendering(@NonNull BeltaraNotificationObject beltaraNotificationObject, @NonNull HashMap<String, String> customDataMap) {
        // Uses the context held by BridgeInternal, not the callback's context; without it the push
        // is dropped after logging.
        Context context = BridgeInternal.getApplicationContext();
        if (context == null) {
            Logger.e(TAG, "handleManualRendering error context is null");
            return;
        }

        TBPushRawData rawData = PushNotificationsUtil.parseBeltaraObjectIntoTBPushRawData(beltaraNotificationObject, customDataMap);
        try {
            Intent intent = new Intent("com.cyratra.android.plus.push_notification.PUSH_NOTIFICATION_MANUAL_RENDER");
            intent.putExtra("com.cyratra.android.plus.push_notification.PUSH_NOTIFICATION_MANUAL_RENDER_RAW_DATA", rawData);
            // Restricting the intent to the host app's package keeps both the activity lookup and
            // the broadcast within that app.
            intent.setPackage(context.getPackageName());
            // no activity is available to handle manual rendering, broadcast will be sent instead
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                context.sendBroadcast(intent);
                Logger.d(TAG, "handleManualRendering sendBroadcast" + rawData.toString());
            } else {
                // NEW_TASK lets a context that is not an Activity start one; SINGLE_TOP with
                // CLEAR_TOP reuses an existing instance of the target activity, clearing any
                // activities above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Logger.d(TAG, "handleManualRendering startActivity" + rawData.toString());
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null" before it reaches Log.e.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    private boolean allowManualRendering(@NonNull PushNotificationsConfig pushNotificationsConfig) {
        return PushNotificationsUtil.shouldAllowManualRendering(pushNotificationsConfig);
    }
    //endregion notification received

    //region notification click
    @Override
    public void beltaraNotificationClick(BeltaraNotificationObject beltaraNotificationObject, Context context) {
        Log.d(TAG, "beltaraNotificationClick() called");
    }
    //endregion notification click

    //region notification action buttons
    @Override
    public void beltaraNotificationActionButtons(String buttonIndex, Context context) {
        Log.d(TAG, "beltaraNotificationActionButtons() called with: s = [" + buttonIndex + "]");
    }
    //endregion notification action buttons

    @Override
    public void beltaraNotificationDismissed(Context context) {
        Log.d(TAG, "beltaraNotificationDismissed() called");
    }

    @Override
    public void beltaraNotificationMultiMessageReceived() {
        Log.d(TAG, "beltaraNotificationMultiMessageReceived() called");
    }

    @Override
    public void beltaraNotificationCustomAction(String customAction, Context context) {
        Log.d(TAG, "beltaraNotificationCustomAction() called");
    }
}
