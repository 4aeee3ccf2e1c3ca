/*
 * Decides whether an incoming breaking or wake push is fit to use, and reports each rejection
 * through PushNotificationsAnalyticsManager. Checks run in a fixed order and stop at the first
 * failure, so a call sends at most one invalid-item event. Text fields are judged after double
 * quotes and backslashes are stripped, and the reported details replace empty values with a
 * readable placeholder. When the custom data map or the action is missing, a pretty-printed JSON
 * dump of the notification object is appended to the report.
 */
package com.cyratra.android.plus.push_notifications;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.push_notifications.models.WakeUpContent;

import java.util.HashMap;

import org.json.JSONObject;

class PushValidationUtil {

    private static final String TAG = PushValidationUtil.class.getSimpleName();

    /**
     * Keys used both as field names in the JSON dump and as placeholder prefixes for empty values.
     */
    private static final String IMAGE = "image";
    private static final String TITLE = "title";
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String BRAND = "brand";

    static boolean isBreakingPushValid(@NonNull BreakingNotificationContent breaking, PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager) {
        // Computed once up front so every failure reports the same id, for example "id is empty"
        // when the item has none. The id itself is only checked later, so earlier failures still
        // carry this placeholder.
        String messageId = replaceEmptyItem(breaking.getId(), ID);

        String title = breaking.getTitle();
        // unescape removes every double quote and backslash first, so a title made only of those
        // characters, such as two quote marks, counts as empty.
        if (TextUtils.isEmpty(unescape(title))) {
            Log.d(TAG, "isBreakingPushValid: item title is invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item title", replaceEmptyItem(title, TITLE), messageId);
            return false;
        }

        String description = breaking.getDescription();
        if (TextUtils.isEmpty(unescape(description))) {
            Log.d(TAG, "isBreakingPushValid: item description is invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item description", replaceEmptyItem(description, "description"), messageId);
            return false;
        }

        String image = breaking.getImage();
        if (TextUtils.isEmpty(unescape(image))) {
            Log.d(TAG, "isBreakingPushValid: item image uri is invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item image", replaceEmptyItem(image, IMAGE), messageId);
            return false;
        }

        // The image string must contain "cyratra.com" somewhere in it.
        if (!image.contains("cyratra.com")) {
            // Tested on the raw image string, not the unescaped one. The image cannot be null
            // here, because a null image makes unescape return null and fails the emptiness check
            // above.
            Log.d(TAG, "isBreakingPushValid: item image uri is invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item image", replaceEmptyItem(image, IMAGE), messageId);
            return false;
        }

        // Valid only when the unescaped URL is non-empty and the whole string matches
        // Patterns.WEB_URL.
        if (!isClickUrlValid(breaking.getUrl())) {
            Log.d(TAG, "isBreakingPushValid: item url is invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item url", replaceEmptyItem(breaking.getUrl(), URL), messageId);
            return false;
        }

        // The id is checked after the content fields, so a missing id is reported only when
        // everything before it passed.
        if (TextUtils.isEmpty(unescape(breaking.getId()))) {
            Log.d(TAG, "isBreakingPushValid: item id is invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item id", replaceEmptyItem(breaking.getId(), ID), messageId);
            return false;
        }

        if (TextUtils.isEmpty(unescape(breaking.getBrand()))) {
            Log.d(TAG, "isBreakingPushValid: item brand invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item brand", replaceEmptyItem(breaking.getBrand(), BRAND), messageId);
            return false;
        }


        return true;
    }

    /**
     * A wake push needs only a message id that is non-empty after unescaping.
     */
    static boolean isWakePushValid(@NonNull WakeUpContent wakeUp, PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager){
        String messageId = replaceEmptyItem(wakeUp.getMessageId(), ID);

        if (TextUtils.isEmpty(unescape(wakeUp.getMessageId()))) {
            Log.d(TAG, "isWakePushValid: item id invalid");
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid item id", replaceEmptyItem(wakeUp.getMessageId(),ID),messageId);
            return false;
        }

        return true;
    }

    static boolean isBeltaraPushActionValid(@NonNull BeltaraNotificationObject beltaraNotificationObject, @Nullable HashMap<String,String> customDataDict,
                                           @Nullable String action, @Nullable String messageId,
                                           @NonNull PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager){
        // Only null is rejected here, and an empty map passes. The report carries an empty message
        // id because no custom data exists to read one from.
        if(customDataDict == null){
            Log.i(TAG,"isNotificationObjectValid: customDataContent is invalid");
            String pushObjString = getPushObjString(beltaraNotificationObject);
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Push object custom data is invalid", "Custom data from Beltara notification object is null" + pushObjString,"");
            return false;
        }

        // Both null and "" are rejected. The report embeds the action as given, so a null action
        // prints as "null".
        if(TextUtils.isEmpty(action)){
            Log.i(TAG ,"isNotificationObjectValid: invalid action");
            String pushObjString = getPushObjString(beltaraNotificationObject);
            pushNotificationsAnalyticsManager.sendInvalidPushItemEvent("Invalid action", "Action: = " + action + pushObjString,messageId);
            return false;
        }

        return true;

    }

    /**
     * Custom data is parsed into a nested JSON object when non-empty. If parsing or reading it
     * throws, an empty string is stored instead. Any other failure returns "", so the report is
     * still sent, just without the dump.
     */
    private static String getPushObjString(@NonNull BeltaraNotificationObject beltaraNotificationObject) {
        try {
            JSONObject pushObj = new JSONObject();
            pushObj.put(TITLE, beltaraNotificationObject.getTitle());
            pushObj.put(IMAGE, beltaraNotificationObject.getImage());
            pushObj.put("description", beltaraNotificationObject.getDescription());
            pushObj.put("url", beltaraNotificationObject.getUrl());
            String customData;
            try {
                customData = beltaraNotificationObject.getCustomData();
                if(!TextUtils.isEmpty(customData)) {
                    pushObj.put("customData", new JSONObject(customData));
                } else {
                    pushObj.put("customData","");
                }
            } catch (Exception e){
                pushObj.put("customData", "");
            }

            // Indented by 2 spaces; the leading newline separates the dump from the detail text it
            // is appended to.
            return "\nPushObj = " + pushObj.toString(2);
        } catch (Exception e) {
            Log.e(TAG, "getPushObjString: error " + e.getMessage(), e);
        }

        return "";
    }


    private static boolean isClickUrlValid(String clickUrl) {
        return isUrlValid(unescape(clickUrl));
    }

    private static boolean isUrlValid(String url) {
        if (!TextUtils.isEmpty(url)) {
            return Patterns.WEB_URL.matcher(url).matches();
        }
        return false;
    }

    /**
     * Returns null for null, which TextUtils.isEmpty still treats as empty. Example: the
     * characters a"b\c become abc.
     */
    private static String unescape(String string) {
        if (string == null)
            return null;

        string = string.replace("\"", "");
        string = string.replace("\\", "");

        return string;
    }

    /**
     * Example: replaceEmptyItem(null, "title") gives "title is empty", and a non-empty src is
     * returned unchanged.
     */
    private static String replaceEmptyItem(@Nullable String src, String field){
        if(TextUtils.isEmpty(src)){
            return field + " is empty";
        } else
            return src;
    }
}
