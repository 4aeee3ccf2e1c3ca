/*
 * Static helpers for the push code: feature gates read from PushNotificationsConfig, builders that
 * turn an incoming notification object and its custom data map into BreakingNotificationContent,
 * TBPushRawData or WakeUpContent, and single-key lookups in that custom data. The lookups never
 * return null, so callers can test their results with emptiness checks alone.
 */
package com.cyratra.android.plus.push_notifications;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.cyratra.android.plus.notification.BridgeInternalNotification;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.push_notifications.models.TBPushRawData;
import com.cyratra.android.plus.push_notifications.models.WakeUpContent;

import java.util.HashMap;

/**
 * Static helpers for feature checks and for mapping Beltara notification objects into the SDK's
 * push models.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PushNotificationsUtil {

    private static final String TAG = PushNotificationsUtil.class.getSimpleName();

    /**
     * Keys looked up in the notification's custom data map; a missing key reads as an empty
     * string.
     */
    private static final String ACTION = "action";
    private static final String MESSAGE_ID = "messageId";
    private static final String BRAND_NAME = "brandName";
    private static final String TIMESTAMP = "timestamp";

    /**
     * The feature counts as usable only when it is enabled in remote config and the Beltara API key
     * is non-empty. An enabled config without a key is logged as an error and treated as off.
     */
    public static boolean shouldUsePushNotificationsFeature(@NonNull PushNotificationsConfig pushNotificationsConfig) {
        // Make sure the feature is enabled
        if (!pushNotificationsConfig.isPushNotificationsFeatureEnabled()) {
            Log.v(TAG, "Push notifications are disabled in remote config");
            return false;
        }

        // Validate that the feature config includes the the necessary data
        if (TextUtils.isEmpty(pushNotificationsConfig.getBeltaraApiKey())) {
            Log.e(TAG, "Push notifications are enabled in remote config but ApiKey is missing");
            return false;
        }
        Log.v(TAG, "Push notifications are enabled in remote config");
        return true;
    }

    /**
     * A null config means manual rendering is not allowed, the same as the reporting check below;
     * the flag is read only from a non-null config.
     */
    public static boolean shouldAllowManualRendering(PushNotificationsConfig pushNotificationsConfig) {
        return pushNotificationsConfig != null && pushNotificationsConfig.isManualRenderingEnabled();
    }

    public static boolean shouldAllowManualReporting(PushNotificationsConfig pushNotificationsConfig) {
        return pushNotificationsConfig != null && pushNotificationsConfig.isManualReportingEnabled();
    }

    /**
     * Pure delegation to the notification bridge; nothing is checked or filtered here.
     */
    static void onWakePushReceived(TBNotificationManager tbNotificationManager) {
        BridgeInternalNotification.onWakePushReceivedInternal(tbNotificationManager);
    }

    /**
     * Title, description, image and URL are copied from the notification object unchecked, so
     * empty values survive here; isBreakingPushValid in PushValidationUtil is where they get
     * rejected. Brand comes from the custom data, and the message id is passed in separately.
     */
    static BreakingNotificationContent parseBeltaraObjectIntoBreaking(BeltaraNotificationObject beltaraNotificationObject, HashMap<String, String> data,String messageId){
        String title = beltaraNotificationObject.getTitle();
        String description = beltaraNotificationObject.getDescription();
        String imgPath = beltaraNotificationObject.getImage();
        String clickUrl = beltaraNotificationObject.getUrl();
        String brandName = PushNotificationsUtil.geBrandNameFromCustomData(data);
        return new BreakingNotificationContent(title, description, imgPath, clickUrl, brandName, messageId);
    }

    /**
     * Unlike the breaking builder, this keeps the whole custom data map rather than picking single
     * keys out of it.
     */
    static TBPushRawData parseBeltaraObjectIntoTBPushRawData(@NonNull BeltaraNotificationObject beltaraNotificationObject, @NonNull HashMap<String, String> customData){
        return new TBPushRawData(
                beltaraNotificationObject.getTitle(),
                beltaraNotificationObject.getDescription(),
                beltaraNotificationObject.getImage(),
                beltaraNotificationObject.getUrl(),
                customData
        );
    }

    /**
     * Only the message id is carried; a wake push has no display fields.
     */
    static WakeUpContent parseBeltaraObjectIntoWake(String messageId){
        return new WakeUpContent(messageId);
    }

    /**
     * Returns "" when the map is null or empty, lacks the key, or maps it to null. Example: with
     * data {"messageId":"m1"}, key "action" gives "" and key "messageId" gives "m1".
     */
    private static String getStringFromMap(@Nullable HashMap<String, String> data, String key) {
        String str = null;
        if (data != null && !data.isEmpty()) {
            str = data.get(key);
        }
        if(str == null) {
            str = "";
        }
        return str;
    }

    static String getActionFromCustomData(@Nullable HashMap<String, String> data) {
        return getStringFromMap(data, ACTION);
    }

    static String getMessageIdFromCustomData(@Nullable HashMap<String, String> data){
        return getStringFromMap(data, MESSAGE_ID);
    }

    static String geBrandNameFromCustomData(@Nullable HashMap<String, String> data){
        return getStringFromMap(data, BRAND_NAME);
    }

    static String geTimestampFromCustomData(@Nullable HashMap<String, String> data){
        return getStringFromMap(data, TIMESTAMP);
    }
}
