/*
 * Turns push-notification lifecycle moments into analytics events and hands them to the shared
 * analytics manager. These moments are receipt, render, render failure, tap, successful open,
 * dismissal, init failure, invalid item, and tracking-data update or removal. Most send methods
 * start an EventProperties.Builder with a fixed event-name constant and a boolean flag, copy
 * fields from the given model, build, and call sendEvent once. Breaking-notification events come
 * in pairs of overloads. The BreakingNotificationContent form sends brand and message id. The
 * TBPushRawData form instead sends its custom-data map, flattened to a JSON string by
 * getCustomDataJson. The last four methods only forward to the shared manager. The class keeps
 * just the two references set at construction, so no call order is needed beyond that.
 */
package com.cyratra.android.plus.push_notifications;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.cyratra.android.plus.notification.TBDeviceInfoUtil;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.push_notifications.models.TBPushRawData;
import com.cyratra.android.plus.shared.EventProperties;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;

import java.util.Arrays;
import java.util.Map;

public class PushNotificationsAnalyticsManager {

    /**
     * Event names passed as the first Builder argument, one per event kind; the render and
     * render-failure names are shared by both model overloads.
     */
    private static final String PUSH_BREAKING_RENDER_EVENT = "PushBrkngRender";
    private static final String PUSH_BREAKING_FAILED_TO_RENDER_EVENT = "PushBrkngRenderFail";
    private static final String FAILED_TO_INIT_PUSH = "PushInitFail";
    private static final String TAP_PUSH_BREAKING_EVENT = "TapPushBrkngNotif";
    private static final String PUSH_BREAKING_OPENED_SUCCESSFULLY_EVENT = "PushBrkngOpenScss";
    private static final String PUSH_BREAKING_DISMISSED_EVENT = "PushBrkngDismiss";
    private static final String PUSH_ANY_RECEIVED_EVENT = "PushReceived";
    private static final String INVALID_ANY_PUSH_NOTIFICATION_ITEM = "InvalidPushItem";
    private static final String PUSH_TRACKING_DATA_UPDATE = "PushTrkDataUpdte";
    private static final String PUSH_TRACKING_DATA_REMOVED = "PushTrkDataDel";

    /**
     * Used only to ask TBDeviceInfoUtil whether the device is locked at the moment each event is
     * built.
     */
    @NonNull
    private Context appContext;
    /**
     * Receives every built event and is the target of the plain delegating methods at the end.
     */
    @NonNull
    private SharedAnalyticsManager sharedAnalyticsManager;


    public PushNotificationsAnalyticsManager(@NonNull Context appContext, @NonNull SharedAnalyticsManager sharedAnalyticsManager) {
        this.appContext = appContext;
        this.sharedAnalyticsManager = sharedAnalyticsManager;
    }

    /**
     * All three arguments may be null and are passed to the builder unchanged; this event carries
     * no description, image or url.
     */
    public void sendPushReceivedEvent(@Nullable String title, @Nullable String messageId, @Nullable String pushType) {

        EventProperties eventProperties = new EventProperties.Builder(PUSH_ANY_RECEIVED_EVENT, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(title)
                .setMessageId(messageId)
                .setPushType(pushType)
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Every getter is called directly, so a null content object throws NullPointerException before
     * anything is sent.
     */
    public void sendPushBreakingRenderEvent(BreakingNotificationContent breakingNotificationContent) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_RENDER_EVENT, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(breakingNotificationContent.getTitle())
                .setNotificationDescription(breakingNotificationContent.getDescription())
                .setNotificationImage(breakingNotificationContent.getImage())
                .setNotificationUrl(breakingNotificationContent.getUrl())
                .setNotificationBrand(breakingNotificationContent.getBrand())
                .setMessageId(breakingNotificationContent.getId())
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Unlike the content overload, sets no brand or message id and adds custom data, which is an
     * empty string when the raw data has no custom entries.
     */
    public void sendPushBreakingRenderEvent(TBPushRawData tbPushRawData) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_RENDER_EVENT, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(tbPushRawData.getTitle())
                .setNotificationDescription(tbPushRawData.getDescription())
                .setNotificationImage(tbPushRawData.getImageUrl())
                .setNotificationUrl(tbPushRawData.getUrl())
                .setCustomData(getCustomDataJson(tbPushRawData))
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * The errorMessage goes into the error field, and the notification fields match the content
     * render event so the two can be compared.
     */
    public void sendPushBreakingFailedToRenderEvent(BreakingNotificationContent breakingNotificationContent, String errorMessage) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_FAILED_TO_RENDER_EVENT, false)
                .setError(errorMessage)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(breakingNotificationContent.getTitle())
                .setNotificationDescription(breakingNotificationContent.getDescription())
                .setNotificationImage(breakingNotificationContent.getImage())
                .setNotificationUrl(breakingNotificationContent.getUrl())
                .setNotificationBrand(breakingNotificationContent.getBrand())
                .setMessageId(breakingNotificationContent.getId())
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Same shape as the raw-data render event plus the error string.
     */
    public void sendPushBreakingFailedToRenderEvent(TBPushRawData tbPushRawData, String errorMessage) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_FAILED_TO_RENDER_EVENT, false)
                .setError(errorMessage)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(tbPushRawData.getTitle())
                .setNotificationDescription(tbPushRawData.getDescription())
                .setNotificationImage(tbPushRawData.getImageUrl())
                .setNotificationUrl(tbPushRawData.getUrl())
                .setCustomData(getCustomDataJson(tbPushRawData))
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * No notification fields here; e.getMessage() may be null and fills both the error and
     * exception-message fields, and the stack trace becomes one string such as "[A.run(A.java:5),
     * B.go(B.java:9)]" via Arrays.toString.
     */
    void sendInitFailedEvent(Exception e) {
        EventProperties eventProperties = new EventProperties.Builder(FAILED_TO_INIT_PUSH, false)
                .setError(e.getMessage())
                .setExceptionMessage(e.getMessage())
                .setExceptionStackTrace(Arrays.toString(e.getStackTrace()))
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Passes true as the Builder flag, as do the open and dismiss events, while receipt, render,
     * failure, init and tracking events pass false.
     */
    void sendTapPushBreakingEvent(BreakingNotificationContent breakingNotificationContent) {
        EventProperties eventProperties = new EventProperties.Builder(TAP_PUSH_BREAKING_EVENT, true)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(breakingNotificationContent.getTitle())
                .setNotificationDescription(breakingNotificationContent.getDescription())
                .setNotificationImage(breakingNotificationContent.getImage())
                .setNotificationUrl(breakingNotificationContent.getUrl())
                .setNotificationBrand(breakingNotificationContent.getBrand())
                .setMessageId(breakingNotificationContent.getId())
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    void sendTapPushBreakingEvent(TBPushRawData tbPushRawData) {
        EventProperties eventProperties = new EventProperties.Builder(TAP_PUSH_BREAKING_EVENT, true)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(tbPushRawData.getTitle())
                .setNotificationDescription(tbPushRawData.getDescription())
                .setNotificationImage(tbPushRawData.getImageUrl())
                .setNotificationUrl(tbPushRawData.getUrl())
                .setCustomData(getCustomDataJson(tbPushRawData))
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Sent after a breaking notification has been opened, with the same field set as the tap event
     * for this model.
     */
    public void sendPushBreakingOpenedSuccessfullyEvent(BreakingNotificationContent breakingNotificationContent) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_OPENED_SUCCESSFULLY_EVENT, true)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(breakingNotificationContent.getTitle())
                .setNotificationDescription(breakingNotificationContent.getDescription())
                .setNotificationImage(breakingNotificationContent.getImage())
                .setNotificationUrl(breakingNotificationContent.getUrl())
                .setNotificationBrand(breakingNotificationContent.getBrand())
                .setMessageId(breakingNotificationContent.getId())
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    public void sendPushBreakingOpenedSuccessfullyEvent(TBPushRawData tbPushRawData) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_OPENED_SUCCESSFULLY_EVENT, true)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(tbPushRawData.getTitle())
                .setNotificationDescription(tbPushRawData.getDescription())
                .setNotificationImage(tbPushRawData.getImageUrl())
                .setNotificationUrl(tbPushRawData.getUrl())
                .setCustomData(getCustomDataJson(tbPushRawData))
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Content form of the dismissal event; the raw-data form below differs only in sending custom
     * data instead of brand and id.
     */
    void sendPushBreakingDismissedEvent(BreakingNotificationContent breakingNotificationContent) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_DISMISSED_EVENT, true)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(breakingNotificationContent.getTitle())
                .setNotificationDescription(breakingNotificationContent.getDescription())
                .setNotificationImage(breakingNotificationContent.getImage())
                .setNotificationUrl(breakingNotificationContent.getUrl())
                .setNotificationBrand(breakingNotificationContent.getBrand())
                .setMessageId(breakingNotificationContent.getId())
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    void sendPushBreakingDismissedEvent(TBPushRawData tbPushRawData) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_BREAKING_DISMISSED_EVENT, true)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setNotificationTitle(tbPushRawData.getTitle())
                .setNotificationDescription(tbPushRawData.getDescription())
                .setNotificationImage(tbPushRawData.getImageUrl())
                .setNotificationUrl(tbPushRawData.getUrl())
                .setCustomData(getCustomDataJson(tbPushRawData))
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Flattens the raw data's custom map into a compact JSON object string, e.g. {a=1, b=2}
     * becomes {"a":"1","b":"2"}, with key order following the map's own iteration order.
     */
    private String getCustomDataJson(TBPushRawData tbPushRawData) {
        Map<String, String> customDataMap = tbPushRawData.getCustomData();
        String jsonString = "";
        // A null or empty map skips JSON building entirely, so the result is an empty string
        // rather than "{}".
        if (customDataMap != null && !customDataMap.isEmpty()) {
            JsonObject json = new JsonObject();
            for (String key : customDataMap.keySet()) {
                // Values are added as JSON strings; a null value becomes a JSON null, e.g.
                // "k":null.
                json.addProperty(key, customDataMap.get(key));
            }
            // String.valueOf calls JsonObject.toString, which gives Gson's compact serialization.
            jsonString = String.valueOf(json);
        }
        return jsonString;
    }

    /**
     * Carries two separate error strings and a message id; unlike most events it sets no
     * device-locked state.
     */
    void sendInvalidPushItemEvent(String errorMessage, String error, String messageId) {
        EventProperties eventProperties = new EventProperties.Builder(INVALID_ANY_PUSH_NOTIFICATION_ITEM, false)
                .setErrorMessage(errorMessage)
                .setError(error)
                .setMessageId(messageId)
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * The customData string is sent verbatim and is not passed through getCustomDataJson.
     */
    public void sendTrackingDataUpdateEvent(@NonNull String customData) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_TRACKING_DATA_UPDATE, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setCustomData(customData)
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * Mirrors the update event with a different event name.
     */
    public void sendTrackingDataRemoveEvent(@NonNull String customData) {
        EventProperties eventProperties = new EventProperties.Builder(PUSH_TRACKING_DATA_REMOVED, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext))
                .setCustomData(customData)
                .build();

        sharedAnalyticsManager.sendEvent(eventProperties);
    }

    /**
     * This and the following methods add nothing of their own and pass their argument, if any,
     * straight to the shared manager.
     */
    void sendCheckNotificationDisabledStatusEvent(boolean status) {
        sharedAnalyticsManager.sendCheckNotificationDisabledStatusEvent(status);
    }

    void sendNotificationDisabledBySystemEvent() {
        sharedAnalyticsManager.sendNotificationDisabledBySystemEvent();
    }

    void sendNotificationEnabledBySystemEvent() {
        sharedAnalyticsManager.sendNotificationEnabledBySystemEvent();
    }

    void sendTaboolaApiNotInitializedEvent(String tag) {
        sharedAnalyticsManager.sendTaboolaApiNotInitializedEvent(tag);
    }

}
