/*
 * Builds analytics events for the notification SDK and sends each one to up to three sinks: a
 * Kusto handler over HTTP, a per-item report on the first TBRecommendationItem of the event's
 * placement, and a broadcast Intent limited to the host app's package. sendEvent is the main entry
 * point. It runs the Kusto send on a cached thread pool when Kusto is enabled, and runs the item
 * report and the broadcast together on mainThreadExecutor. Exception reports use a dedicated
 * HandlerThread and release a caller's CountDownLatch when they finish. When Kusto is off they are
 * cached in SharedLocalStorage instead, and that cache is drained before the next Kusto event.
 * SharedLocalStorage also holds the state the three payload builders share: the session start
 * time, publisher, config variant and the 24-hour throttle time.
 */
package com.cyratra.android.plus.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.notification.TBDeviceInfoUtil;
import com.cyratra.android.plus.shared.network.SdkPlusNetworkManager;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.network.KibanaUtils;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;
import com.cyratra.lightnetwork.protocols.http.HttpResponse;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Each instance creates and keeps its own cached thread pool, HandlerThread and main-thread
 * executor in the constructor, so building several instances multiplies those threads.
 */
public class SharedAnalyticsManager {

    /**
     * Intent action and extra keys used by broadcastEvent. Receivers get the event name, the event
     * properties and user properties as JSON strings, and the response item count as an int only
     * when it is not -1.
     */
    public static final String TB_ANALYTICS_ACTION_NAME = "tb.analytics.action.name";
    public static final String TB_ANALYTICS_KEY_EVENT_NAME = "key_event_name";
    public static final String TB_ANALYTICS_KEY_EVENT_PROPERTIES = "key_event_properties";
    public static final String TB_ANALYTICS_KEY_RESPONSE_ITEM_COUNT = "response_item_count";
    public static final String TB_ANALYTICS_KEY_USER_PROPERTIES = "key_user_properties";

    private static final String TAG = "SharedAnalyticsManager";
    private static final String GUEH_TAG = "SdkPlusExceptionHandler";
    private static final String SDK_PLUS_TAG = "SDKPlus";
    private static final String EXPANDED_NOTIFICATION_LAYOUT_PROPERTY_KEY = "expandedNotificationLayout";
    private static final String COLLAPSED_NOTIFICATION_LAYOUT_PROPERTY_KEY = "collapsedNotificationLayout";

    /**
     * SimpleDateFormat pattern for the Kusto "time" field: date, time with milliseconds, and a
     * numeric zone offset from 'Z'. It is always formatted with Locale.US, so digits do not follow
     * the device locale.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Fixed strings written into every Kusto payload, TRC map and broadcast under the two version
     * keys; they are not read from build metadata.
     */
    private static final String SDK_PLUS_VER = "1.4.0";
    private static final String SDK_API_VER = "2.3.7";
    // A new session starts after 5 minutes without implicit events
    private static final long SESSION_TIMEOUT_IN_MILLISECONDS = 300000L;
    /**
     * Throttle window for sendCheckNotificationDisabledStatusEvent: 24 × 60 × 60 × 1000 = 86400000
     * ms.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 86400000L;

    //Kusto events
    private static final String CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_V3 = "ChkNotifDsbldStatus";
    /**
     * Event names passed to EventProperties.Builder by the status methods at the end of the class;
     * they are sent as they stand in event_type or as the broadcast event name.
     */
    private static final String NOTIFICATION_ENABLED_BY_SYSTEM_EVENT = "NotifEnbldBySys";
    private static final String NOTIFICATION_DISABLED_BY_SYSTEM_EVENT = "NotifDsbldBySys";
    private static final String NOTIFICATION_CONFIG_REFRESHED_EVENT = "NotifCfgRefresh";
    private static final String TABOOLA_API_NOT_INITIALIZED_EVENT = "TBApiNotInit";
    private static final String NOTIFICATION_BLOCKED_BY_FREQUENT_CRASHES_EVENT = "FrqntCrshBlkdNotif";

    /**
     * Holds all persisted state read or written here: Kusto switch, session start time, publisher,
     * config variant, configs, throttle time and the cached crash events.
     */
    @NonNull
    private final SharedLocalStorage sharedLocalStorage;
    @NonNull
    private Context appContext;
    /**
     * Static, so every instance shares one lock. It guards the read-then-clear of the cached crash
     * set in sendCrashEventsToKustoIfNeed, so two concurrent drains cannot both take the same
     * entries.
     */
    private static final Object kustoCrashesDataLock = new Object();

    /**
     * Cached pool: threads are created on demand and reused, so Kusto sends from successive
     * sendEvent calls run concurrently with no ordering between them.
     */
    private final Executor networkExecutor;
    private final Executor mainThreadExecutor;
    /**
     * Source of the Kusto and Kibana handlers for the instance methods; the static not-initialized
     * path uses BridgeInternal.getNetworkManager() instead.
     */
    private SdkPlusNetworkManager mNetworkManager;
    /**
     * Handler built on its own Looper (running on a separate thread).
     * It is used for posting exception reports to Kusto and Kibana.
     */
    private Handler mReportingHandler;

    /**
     * The order matters: the report looper is created before mReportingHandler, which needs a
     * ready Looper. Nothing here touches the network; sends start only when events arrive.
     */
    public SharedAnalyticsManager(@NonNull SdkPlusNetworkManager networkManager, @NonNull Context appContext,
                                  @NonNull SharedLocalStorage sharedLocalStorage) {
        this.appContext = appContext;
        this.sharedLocalStorage = sharedLocalStorage;
        mNetworkManager = networkManager;
        networkExecutor = Executors.newCachedThreadPool();
        // The HandlerThread is started and never stopped in this class, so it lives as long as the
        // process keeps it.
        Looper reportLooper = createReportLooper();
        mReportingHandler = new Handler(reportLooper);
        mainThreadExecutor = new TBNotificationExecutors.MainThreadExecutor();
    }

    /**
     * Creates a {@link Looper} on a different thread, used for reporting exceptions.
     *
     * @return Report looper
     */
    private Looper createReportLooper() {
        // The thread name matches GUEH_TAG, which makes exception-report work easy to spot in
        // thread dumps and logs.
        HandlerThread handlerThread = new HandlerThread("SdkPlusExceptionHandler");
        handlerThread.start();
        // HandlerThread.getLooper() blocks until the started thread has prepared its Looper, so
        // the value returned here is never null once start() has succeeded.
        return handlerThread.getLooper();
    }

    /**
     * Fans one event out to all sinks. The Kusto send is asynchronous on networkExecutor, and the
     * TRC report plus broadcast are asynchronous on mainThreadExecutor, so this method returns
     * before any of them runs.
     */
    public void sendEvent(@NonNull final EventProperties eventProperties) {
        // Only the Kusto sink is gated by the storage switch; the TRC report and the broadcast
        // below happen whether Kusto is enabled or not.
        if (sharedLocalStorage.isKustoEnabled()) {
            networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sendEventToKusto(appContext, eventProperties);
                }
            });
        }
        // The two calls share one runnable and run in order. The broadcast still fires when
        // sendEventToTrc returns early for a missing placement, because that is a plain return,
        // not an exception.
        mainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendEventToTrc(eventProperties);
                broadcastEvent(eventProperties);
            }
        });
    }

    /**
     * Reports an exception event and counts down countDownLatch once: from the response or error
     * callback after a send, or right away after caching the event when Kusto is disabled.
     */
    public void sendGUEHExceptionToKusto(@NonNull final EventProperties eventProperties, final CountDownLatch countDownLatch) {
        try {
            // The overload taking a boolean decides between sending now and caching for a later
            // session; the branch below covers the cached case.
            if (sharedLocalStorage.isKustoEnabled(true)) {
                Logger.e(GUEH_TAG, "sendGUEHExceptionToKusto. Message: " + eventProperties.getExceptionMessage());
                final HttpManager.NetworkResponse networkResponse = new HttpManager.NetworkResponse() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        Logger.d(GUEH_TAG, "sendCrashEventsToKustoIfNeed Exception reported, response: " + response);
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(HttpError error) {
                        Logger.e(GUEH_TAG, "sendCrashEventsToKustoIfNeed Exception not reported, error: " + error);
                        countDownLatch.countDown();
                    }
                };

                // The send runs on the reporting thread, not the caller's, so the caller can block
                // on countDownLatch while the request proceeds; one of the two callbacks above
                // releases it.
                mReportingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendEventToKusto(appContext, eventProperties, networkResponse);
                    }
                });
            } else {
                Logger.e(GUEH_TAG, "sendGUEHExceptionToKusto. cache crash for next session, Message: " + eventProperties.getExceptionMessage());
                // The payload is built now, so "time" and device fields reflect the moment of the
                // exception. sendCrashEventsToKustoIfNeed later parses this string and sends it
                // before the next Kusto event.
                JsonObject eventToKusto = getJsonObjectForKusto(appContext, eventProperties, sharedLocalStorage);
                sharedLocalStorage.addCrashEventThatNeedSendToKusto(String.valueOf(eventToKusto));
                // Nothing is waiting on a network result in this branch, so the latch is released
                // as soon as the string is stored.
                countDownLatch.countDown();
            }
        } catch (Exception e) {
            Logger.e(TAG, "sendGUEHExceptionToKusto fail [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Sends the same exception payload to Kibana instead of Kusto. The JSON is built on the
     * caller's thread and only the network call is posted to the reporting thread, which releases
     * countDownLatch from its callbacks.
     */
    public void sendGUEHExceptionToKibana(final Context context, final EventProperties eventProperties, final CountDownLatch countDownLatch) {
        try {
            Logger.e(GUEH_TAG, "Sending exception to Kibana. Message: " + eventProperties.getExceptionMessage());

            // Reuses the Kusto builder so both sinks carry the same fields; the only change is
            // that the "time" string is swapped for an ISO 8601 "timestamp" from KibanaUtils.
            JsonObject eventToKusto = getJsonObjectForKusto(context, eventProperties, sharedLocalStorage);
            eventToKusto.remove("time");
            eventToKusto.addProperty("timestamp", KibanaUtils.getISO8601currentTime());
            // The Gson object goes through its string form to become an org.json JSONObject, the
            // type the Kibana handler's sendGUEHExceptionToKibana takes. A JSONException here
            // lands in the catch below, and no countdown happens.
            final JSONObject exceptionReportJsonObject = new JSONObject(eventToKusto.toString());

            final HttpManager.NetworkResponse networkResponse = new HttpManager.NetworkResponse() {
                @Override
                public void onResponse(HttpResponse response) {
                    Logger.d(GUEH_TAG, "sendGUEHExceptionToKibana Exception reported, response: " + response);
                    countDownLatch.countDown();
                }

                @Override
                public void onError(HttpError error) {
                    Logger.e(GUEH_TAG, "sendGUEHExceptionToKibana Exception not reported, error: " + error);
                    countDownLatch.countDown();
                }
            };

            mReportingHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNetworkManager.getKibanaHandler().sendGUEHExceptionToKibana(exceptionReportJsonObject, networkResponse);
                }
            });
        } catch (Exception e) {
            Logger.e(TAG, "sendGUEHExceptionToKibana fail [" + e.getMessage() + "]", e);
        }
    }

    /**
     * A static variant for when no instance or Context is available. It fills fields that need a
     * Context or storage with empty strings, and sends through BridgeInternal's network manager
     * without checking the Kusto switch.
     */
    @WorkerThread
    private static void sendTaboolaApiNotInitializedEventToKusto(@NonNull EventProperties eventProperties) {
        try {
            // device_id, app_version, carrier, adid and simCountry are blank here, because the
            // values filled in by getJsonObjectForKusto need a Context, advertising info or
            // storage.
            JsonObject eventToKusto = new JsonObject();
            eventToKusto.addProperty("device_id", "");
            eventToKusto.addProperty("event_type", eventProperties.getEventName());
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
            eventToKusto.addProperty("time", sdf.format(new Date(System.currentTimeMillis())));
            eventToKusto.addProperty("os_name", "Android");
            eventToKusto.addProperty("platform", "Android");
            eventToKusto.addProperty("os_version", Build.VERSION.RELEASE);
            eventToKusto.addProperty("device_model", TBDeviceInfoUtil.getDeviceName());
            eventToKusto.addProperty("app_version", "");
            eventToKusto.addProperty("device_manufacturer", Build.MANUFACTURER);
            eventToKusto.addProperty("device_brand", Build.MANUFACTURER);
            eventToKusto.addProperty("carrier", "");
            eventToKusto.addProperty("language", Locale.getDefault().getDisplayLanguage(Locale.US));
            eventToKusto.addProperty("ip", TBDeviceInfoUtil.getLocalIpAddress());
            eventToKusto.addProperty("adid", "");
            // Implicit events still get the session_id key so the schema matches, but its value is
            // empty, since no session time can be read without storage.
            if (eventProperties.isImplicitEvent()) {
                eventToKusto.addProperty("session_id", "");
            }
            eventToKusto.addProperty("sdk+(TaboolaPlus)version", SDK_PLUS_VER);
            eventToKusto.addProperty("sdk(TaboolaApi)version", SDK_API_VER);
            eventToKusto.addProperty("simCountry", "");
            // -1 is the "not set" value of responseItemCount, so a real count of 0 is still sent.
            if (eventProperties.getResponseItemCount() != -1) {
                eventToKusto.addProperty("responseItemCount", eventProperties.getResponseItemCount());
            }

            // A non-empty UI mode wins over the first item's "name" extra. For example, mode
            // "dark" gives itemTitle "dark" even when a placement is present.
            if (!TextUtils.isEmpty(eventProperties.getUiMode())) {
                eventToKusto.addProperty("itemTitle", eventProperties.getUiMode());
            } else if (eventProperties.getPlacement() != null && !eventProperties.getPlacement().getItems().isEmpty()) {
                eventToKusto.addProperty("itemTitle", eventProperties.getPlacement().getItems().get(0).getExtraDataMap().get("name"));
            }

            if (!TextUtils.isEmpty(eventProperties.getUrl())) {
                eventToKusto.addProperty("image_url", eventProperties.getUrl());
            }

            if (!TextUtils.isEmpty(eventProperties.getError())) {
                eventToKusto.addProperty("error_details", eventProperties.getError());
            }

            if (!TextUtils.isEmpty(eventProperties.getRecommendationItemId())) {
                eventToKusto.addProperty("recommendationItemId", eventProperties.getRecommendationItemId());
            }
            if (!TextUtils.isEmpty(eventProperties.getErrorMessage())) {
                eventToKusto.addProperty("errorMessage", eventProperties.getErrorMessage());

            }
            if (eventProperties.isBlocked() != null) {
                eventToKusto.addProperty("isBlocked", eventProperties.isBlocked());
            }

            if (eventProperties.isDeviceLocked() != null) {
                eventToKusto.addProperty("isDeviceLocked", eventProperties.isDeviceLocked());
            }
            if (eventProperties.isTrendingItem() != null) {
                eventToKusto.addProperty("isTrendingItem", eventProperties.isTrendingItem());
            }


            // clickIgnored is written only when true; a false value leaves the key out instead of
            // sending false.
            if (eventProperties.isclickIgnored()) {
                eventToKusto.addProperty("clickIgnored", true);
            }

            // The empty publisher string and null response mean no publisher is attached and no
            // callback runs. Success or failure of this send is not observed.
            BridgeInternal.getNetworkManager().getKustoHandler().sendEvent(SDK_PLUS_TAG, String.valueOf(eventToKusto), "", null);
            Log.v(TAG, "sent event to kusto " + eventProperties.getEventName());
        } catch (Exception e) {
            Logger.e(TAG, "sendEventToKusto fail [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Fire-and-forget form used by sendEvent and sendTaboolaApiNotInitializedEvent; the null
     * response means no callback runs.
     */
    @WorkerThread
    private void sendEventToKusto(@NonNull Context context, @NonNull EventProperties eventProperties) {
        sendEventToKusto(context, eventProperties, null);
    }

    /**
     * Updates the session time if needed, builds the payload, drains any cached crash events, then
     * submits this event. Every failure is logged and swallowed, so callers never see an
     * exception.
     */
    @WorkerThread
    private void sendEventToKusto(@NonNull Context context, @NonNull EventProperties eventProperties,
                                  @Nullable HttpManager.NetworkResponse eventResponse) {
        try {
            // A new session starts for implicit events when no time is stored (-1) or the stored
            // time is more than 300000 ms old. For example, stored 1000000 and now 1400000 gives a
            // gap of 400000, so the stored time becomes 1400000. Here and in getEventMap the
            // stored time changes only when a new session starts, so the gap is measured from the
            // session start.
            long lastEventTime = sharedLocalStorage.getLastEventTime();
            if (((System.currentTimeMillis() - lastEventTime) > SESSION_TIMEOUT_IN_MILLISECONDS || lastEventTime == -1)
                    && eventProperties.isImplicitEvent()) {
                sharedLocalStorage.setLastEventTime(System.currentTimeMillis());
            }

            // The payload is built after the session update, so session_id already carries a newly
            // started session's time.
            JsonObject eventToKusto = getJsonObjectForKusto(context, eventProperties, sharedLocalStorage);

            // Cached crash events are submitted before the current event. A cached string that
            // fails to parse throws out of the drain into the catch below, and then the current
            // event is not sent.
            sendCrashEventsToKustoIfNeed();
            // Publisher and customData go to the Kusto handler as separate arguments; customData
            // is not part of the JSON built above.
            String publisherName = sharedLocalStorage.getPublisher();
            String customData = eventProperties.getCustomData();
            mNetworkManager.getKustoHandler().
                    sendEvent(SDK_PLUS_TAG, String.valueOf(eventToKusto), publisherName, customData, eventResponse);
            Log.v(TAG, "sent event to kusto " + eventProperties.getEventName());
        } catch (Exception e) {
            Logger.e(TAG, "sendEventToKusto fail [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Builds the full Kusto payload: fixed device and app fields first, then optional fields only
     * when the EventProperties value is set. Strings must be non-empty, counts not -1, and
     * Booleans non-null.
     */
    private JsonObject getJsonObjectForKusto(@NonNull Context context, @NonNull EventProperties eventProperties, SharedLocalStorage sharedLocalStorage) {
        JsonObject eventToKusto = new JsonObject();
        // device_id and adid both carry the advertising ID, read twice from BridgeInternal.
        eventToKusto.addProperty("device_id", BridgeInternal.getAdvertisingIdInfo().getAdvertisingId());
        eventToKusto.addProperty("event_type", eventProperties.getEventName());
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        eventToKusto.addProperty("time", sdf.format(new Date(System.currentTimeMillis())));
        // Sent next to "time": Date.toString() uses the default zone and a different, locale-free
        // layout from TIME_FORMAT.
        eventToKusto.addProperty("date_formatted", new Date().toString());
        eventToKusto.addProperty("os_name", "Android");
        eventToKusto.addProperty("platform", "Android");
        eventToKusto.addProperty("os_version", Build.VERSION.RELEASE);
        eventToKusto.addProperty("device_model", TBDeviceInfoUtil.getDeviceName());
        eventToKusto.addProperty("app_version", TBDeviceInfoUtil.getAppVersion(context));
        eventToKusto.addProperty("appId", context.getPackageName());
        eventToKusto.addProperty("device_manufacturer", Build.MANUFACTURER);
        eventToKusto.addProperty("device_brand", Build.MANUFACTURER);
        eventToKusto.addProperty("carrier", TBDeviceInfoUtil.getCarrier(context));
        eventToKusto.addProperty("language", Locale.getDefault().getDisplayLanguage(Locale.US));
        eventToKusto.addProperty("ip", TBDeviceInfoUtil.getLocalIpAddress());
        eventToKusto.addProperty("adid", BridgeInternal.getAdvertisingIdInfo().getAdvertisingId());
        // TBDeviceInfoUtil writes its location fields directly into this same object.
        TBDeviceInfoUtil.setLocationData(context, eventToKusto);
        if (eventProperties.isImplicitEvent()) {
            // session_id is the stored session start time in milliseconds, so every implicit event
            // in one session shares the same value; explicit events carry no session_id.
            eventToKusto.addProperty("session_id", sharedLocalStorage.getLastEventTime());
        }
        eventToKusto.addProperty("sdk+(TaboolaPlus)version", SDK_PLUS_VER);
        eventToKusto.addProperty("sdk(TaboolaApi)version", SDK_API_VER);
        eventToKusto.addProperty("simCountry", TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, context));

        // -1 marks an unset count, so a response with zero items still reports responseItemCount
        // 0.
        if (eventProperties.getResponseItemCount() != -1) {
            eventToKusto.addProperty("responseItemCount", eventProperties.getResponseItemCount());
        }

        // UI mode takes precedence; otherwise the first item's "name" extra is used when the
        // placement has at least one item. With neither, itemTitle is left out.
        if (!TextUtils.isEmpty(eventProperties.getUiMode())) {
            eventToKusto.addProperty("itemTitle", eventProperties.getUiMode());
        } else if (eventProperties.getPlacement() != null && !eventProperties.getPlacement().getItems().isEmpty()) {
            eventToKusto.addProperty("itemTitle", eventProperties.getPlacement().getItems().get(0).getExtraDataMap().get("name"));
        }

        if (!TextUtils.isEmpty(eventProperties.getUrl())) {
            eventToKusto.addProperty("image_url", eventProperties.getUrl());
        }

        if (!TextUtils.isEmpty(eventProperties.getError())) {
            eventToKusto.addProperty("error_details", eventProperties.getError());
        }
        // Boolean fields are tri-state: null leaves the key out, while true and false are both
        // written.
        if (eventProperties.isBlocked() != null) {
            eventToKusto.addProperty("isBlocked", eventProperties.isBlocked());
        }
        if (eventProperties.isDeviceLocked() != null) {
            eventToKusto.addProperty("isDeviceLocked", eventProperties.isDeviceLocked());
        }
        if (eventProperties.isTrendingItem() != null) {
            eventToKusto.addProperty("isTrendingItem", eventProperties.isTrendingItem());
        }

        if (!TextUtils.isEmpty(eventProperties.getNotificationType())) {
            eventToKusto.addProperty("notificationType", eventProperties.getNotificationType());
        }

        if (!TextUtils.isEmpty(eventProperties.getExceptionMessage())) {
            eventToKusto.addProperty("exceptionMessage", eventProperties.getExceptionMessage());
        }
        // Both exception counters use -1 (and -1L) as "not set", so 0 is a valid reported value.
        if (eventProperties.getExceptionCount() != -1) {
            eventToKusto.addProperty("exceptionCount", eventProperties.getExceptionCount());
        }
        if (eventProperties.getExceptionCountPeriodMs() != -1L) {
            eventToKusto.addProperty("exceptionCountPeriodMs", eventProperties.getExceptionCountPeriodMs());
        }
        if (!TextUtils.isEmpty(eventProperties.getExceptionStackTrace())) {
            eventToKusto.addProperty("exceptionStackTrace", eventProperties.getExceptionStackTrace());
        }
        if (!TextUtils.isEmpty(eventProperties.getRandomCounter())) {
            eventToKusto.addProperty("randomCounter", eventProperties.getRandomCounter());
        }
        if (!TextUtils.isEmpty(eventProperties.getNotificationTitle())) {
            eventToKusto.addProperty("notificationTitle", eventProperties.getNotificationTitle());
        }
        if (!TextUtils.isEmpty(eventProperties.getNotificationDescription())) {
            eventToKusto.addProperty("notificationDescription", eventProperties.getNotificationDescription());
        }
        if (!TextUtils.isEmpty(eventProperties.getNotificationImage())) {
            eventToKusto.addProperty("notificationImage", eventProperties.getNotificationImage());
        }
        if (!TextUtils.isEmpty(eventProperties.getNotificationUrl())) {
            eventToKusto.addProperty("notificationUrl", eventProperties.getNotificationUrl());
        }
        if (!TextUtils.isEmpty(eventProperties.getNotificationBrand())) {
            eventToKusto.addProperty("notificationBrand", eventProperties.getNotificationBrand());
        }
        if (!TextUtils.isEmpty(eventProperties.getMessageId())) {
            eventToKusto.addProperty("messageId", eventProperties.getMessageId());
        }
        if (!TextUtils.isEmpty(eventProperties.getPushType())) {
            eventToKusto.addProperty("pushType", eventProperties.getPushType());
        }

        // publisher is added only when non-empty, whereas configVariant below is always added,
        // whatever storage returns.
        String publisherName = sharedLocalStorage.getPublisher();
        if (!TextUtils.isEmpty(publisherName)) {
            eventToKusto.addProperty("publisher", publisherName);

        }
        eventToKusto.addProperty("configVariant", sharedLocalStorage.getConfigVariant());

        // clickIgnored is written only when true, the same as in the static variant.
        if (eventProperties.isclickIgnored()) {
            eventToKusto.addProperty("clickIgnored", true);
        }


        if (!TextUtils.isEmpty(eventProperties.getCollapsedNotificationLayout())) {
            eventToKusto.addProperty(COLLAPSED_NOTIFICATION_LAYOUT_PROPERTY_KEY, eventProperties.getCollapsedNotificationLayout());
        }

        if (!TextUtils.isEmpty(eventProperties.getExpandedNotificationLayout())) {
            eventToKusto.addProperty(EXPANDED_NOTIFICATION_LAYOUT_PROPERTY_KEY, eventProperties.getExpandedNotificationLayout());
        }

        if (!TextUtils.isEmpty(eventProperties.getNewNotificationEngagementGroupName())) {
            eventToKusto.addProperty("newNotificationEngagementGroupName", eventProperties.getNewNotificationEngagementGroupName());
        }

        if (!TextUtils.isEmpty(eventProperties.getPreviousNotificationEngagementGroupName())) {
            eventToKusto.addProperty("previousNotificationEngagementGroupName", eventProperties.getPreviousNotificationEngagementGroupName());
        }

        if (!TextUtils.isEmpty(eventProperties.getErrorMessage())) {
            eventToKusto.addProperty("errorMessage", eventProperties.getErrorMessage());
        }

        if (!TextUtils.isEmpty(eventProperties.getRecommendationItemId())) {
            eventToKusto.addProperty("recommendationItemId", eventProperties.getRecommendationItemId());
        }

        // Handled in its own try so a failure here drops only the nested item data and the rest of
        // the payload is still returned.
        try {
            final TBPlacement placement = eventProperties.getPlacement();
            TBRecommendationItem item = null;
            if (placement != null) {
                // Unlike the itemTitle check above, there is no isEmpty guard here. An empty item
                // list throws from get(0) and is logged by the catch below.
                item = placement.getItems().get(0);
            }
            if (item != null) {
                final Map<String, String> extraDataMap = item.getExtraDataMap();
                Gson gson = new Gson();
                final JsonElement jsonData = gson.toJsonTree(extraDataMap);
                // The item's whole extra-data map is added as a nested JSON object under
                // "TBRecommendationItem", on top of the single "name" value already used for
                // itemTitle.
                eventToKusto.add("TBRecommendationItem", jsonData);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error while parse TBRecommendationItem ", e);
        }

        if (!TextUtils.isEmpty(eventProperties.getNotificationLayoutConfig())) {
            eventToKusto.addProperty("NotificationLayoutConfig", eventProperties.getNotificationLayoutConfig());
        }

        return eventToKusto;
    }

    /**
     * Reports the event on the first recommendation item of the placement, with an event map built
     * by getEventMap and the source string "youmaylike".
     */
    @UiThread
    private void sendEventToTrc(@NonNull EventProperties eventProperties) {
        // The initialization check comes first. An uninitialized API produces a not-initialized
        // report even for events that have no placement.
        if (TaboolaApi.getInstance().isInitialized()) {
            TBPlacement placement = eventProperties.getPlacement();
            // Events without items cannot be reported on an item, so they are skipped quietly;
            // null, missing and empty item lists are all treated alike.
            if (placement == null || placement.getItems() == null || placement.getItems().isEmpty()) {
                return;
            }
            TBRecommendationItem item = placement.getItems().get(0);
            // getEventMap may start a new session in storage as a side effect, in the same way
            // sendEventToKusto does. Whichever of the two runs first starts the session, and the
            // other then sees a gap near 0.
            Map<String, String> eventMap = getEventMap(appContext, eventProperties);
            item.reportEvent(eventProperties.getEventName(), eventMap, "youmaylike");
        } else {
            // The string records where the failure came from and which event was lost, and it is
            // sent as the error field of the not-initialized event.
            sendTaboolaApiNotInitializedEvent("TBNotificationAnalyticsManager: sendEventToTrc(): " + eventProperties.getEventName());
        }
    }

    /**
     * Sends every crash event cached while Kusto was disabled, each through the Kusto handler with
     * only logging callbacks.
     */
    @WorkerThread
    private void sendCrashEventsToKustoIfNeed() {
        Set<String> crashEventsThatNeedSendToKusto;

        synchronized (kustoCrashesDataLock) {
            // The copy and the clear sit under one lock. The loop then works on its own HashSet,
            // so the clear, and any entries cached after it, do not change what this drain sends.
            crashEventsThatNeedSendToKusto = new HashSet<>(sharedLocalStorage.getCrashEventsThatNeedSendToKusto());
            sharedLocalStorage.clearCrashEventsThatNeedSendToKusto();
        }

        if (!crashEventsThatNeedSendToKusto.isEmpty()) {
            for (String eventString : crashEventsThatNeedSendToKusto) {
                // Each cached string is parsed and written back out before sending. A malformed
                // entry throws out of this method, and the entries after it in this drain are not
                // sent.
                JsonElement jsonElement = new JsonParser().parse(eventString);
                JsonObject gsonAsJsonObject = jsonElement.getAsJsonObject();
                String eventStringAsJsonObject = String.valueOf(gsonAsJsonObject);
                // Publisher is read at send time, not at cache time, so it reflects the current
                // storage value.
                mNetworkManager.getKustoHandler().sendEvent(SDK_PLUS_TAG, eventStringAsJsonObject, sharedLocalStorage.getPublisher(), new HttpManager.NetworkResponse() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        Logger.d(GUEH_TAG, "sendCrashEventsToKustoIfNeed Exception reported, response: " + response);
                    }

                    @Override
                    public void onError(HttpError error) {
                        Logger.e(GUEH_TAG, "sendCrashEventsToKustoIfNeed Exception not reported, error: " + error);
                    }
                });
                Log.v(TAG, "sent event to kusto " + eventString);
            }
        }
    }

    /**
     * Builds the string map attached to the TRC item report. It mirrors the Kusto payload, but
     * every value is a String and it has fewer optional fields.
     */
    private Map<String, String> getEventMap(@NonNull Context context, @NonNull EventProperties eventProperties) {
        long lastEventTime = sharedLocalStorage.getLastEventTime();
        // The same session rule as sendEventToKusto: implicit events start a new session when no
        // time is stored or the stored one is older than 300000 ms.
        if (((System.currentTimeMillis() - lastEventTime) > SESSION_TIMEOUT_IN_MILLISECONDS || lastEventTime == -1)
                && eventProperties.isImplicitEvent()) {
            sharedLocalStorage.setLastEventTime(System.currentTimeMillis());
        }
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("device_id", BridgeInternal.getAdvertisingIdInfo().getAdvertisingId());
        eventMap.put("event_type", eventProperties.getEventName());
        // Timestamp.toString() gives the JDBC layout with no zone offset, so this "time" differs
        // in format from the Kusto one.
        eventMap.put("time", new Timestamp(System.currentTimeMillis()).toString());
        eventMap.put("os_name", "Android");
        eventMap.put("platform", "Android");
        eventMap.put("os_version", Build.VERSION.RELEASE);
        eventMap.put("device_model", TBDeviceInfoUtil.getDeviceName());
        eventMap.put("app_version", TBDeviceInfoUtil.getAppVersion(context));
        eventMap.put("appId", context.getPackageName());
        eventMap.put("device_manufacturer", Build.MANUFACTURER);
        eventMap.put("device_brand", Build.MANUFACTURER);
        eventMap.put("carrier", TBDeviceInfoUtil.getCarrier(context));
        eventMap.put("language", Locale.getDefault().getDisplayLanguage(Locale.US));
        eventMap.put("ip", TBDeviceInfoUtil.getLocalIpAddress());
        eventMap.put("adid", BridgeInternal.getAdvertisingIdInfo().getAdvertisingId());
        TBDeviceInfoUtil.setLocationData(context, eventMap);

        if (eventProperties.isImplicitEvent()) {
            // The stored session start time becomes session_id as a decimal string, so a TRC
            // report and a Kusto event from the same session carry the same id.
            long globalCounter = sharedLocalStorage.getLastEventTime();
            eventMap.put("session_id", String.valueOf(globalCounter));
        }

        eventMap.put("sdk+(TaboolaPlus)version", SDK_PLUS_VER);
        eventMap.put("sdk(TaboolaApi)version", SDK_API_VER);
        eventMap.put("simCountry", TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, context));

        if (eventProperties.getResponseItemCount() != -1) {
            eventMap.put("responseItemCount", String.valueOf(eventProperties.getResponseItemCount()));
        }

        if (eventProperties.getUiMode() != null && !eventProperties.getUiMode().isEmpty()) {
            eventMap.put("itemTitle", eventProperties.getUiMode());
        } else if (eventProperties.getPlacement() != null && !eventProperties.getPlacement().getItems().isEmpty()) {
            eventMap.put("itemTitle", eventProperties.getPlacement().getItems().get(0).getExtraDataMap().get("name"));
        }

        if (eventProperties.getUrl() != null && !eventProperties.getUrl().isEmpty()) {
            eventMap.put("image_url", eventProperties.getUrl());
        }

        // These fields are checked only for null, not emptiness, so an empty error string is sent
        // here as error_details "" while the Kusto payload leaves it out.
        if (eventProperties.getError() != null) {
            eventMap.put("error_details", eventProperties.getError());
        }

        if (eventProperties.isBlocked() != null) {
            eventMap.put("isBlocked", String.valueOf(eventProperties.isBlocked()));
        }

        if (eventProperties.isTrendingItem() != null) {
            eventMap.put("isTrendingItem", String.valueOf(eventProperties.isTrendingItem()));
        }

        if (eventProperties.isDeviceLocked() != null) {
            eventMap.put("isDeviceLocked", String.valueOf(eventProperties.isDeviceLocked()));
        }
        if (eventProperties.getExceptionMessage() != null) {
            eventMap.put("exceptionMessage", eventProperties.getExceptionMessage());
        }
        if (eventProperties.getExceptionCount() != -1) {
            eventMap.put("exceptionCount", String.valueOf(eventProperties.getExceptionCount()));
        }
        if (eventProperties.getExceptionCountPeriodMs() != -1L) {
            eventMap.put("exceptionCountPeriodMs", String.valueOf(eventProperties.getExceptionCountPeriodMs()));
        }
        if (eventProperties.getExceptionStackTrace() != null) {
            eventMap.put("exceptionStackTrace", eventProperties.getExceptionStackTrace());
        }
        if (eventProperties.getRandomCounter() != null) {
            eventMap.put("randomCounter", eventProperties.getRandomCounter());
        }

        if (eventProperties.getPushType() != null) {
            eventMap.put("pushType", eventProperties.getPushType());
        }


        String publisherName = sharedLocalStorage.getPublisher();
        if (publisherName != null && !publisherName.isEmpty()) {
            eventMap.put("publisher", publisherName);
        }
        // String.valueOf is not used here, so a null config variant is stored as a null map value
        // instead of the text "null".
        eventMap.put("configVariant", sharedLocalStorage.getConfigVariant());

        if (eventProperties.isclickIgnored()) {
            eventMap.put("clickIgnored", String.valueOf(true));
        }

        return eventMap;
    }

    /**
     * Builds the event-properties JSON for the broadcast from explicit arguments. Optional values
     * follow the same set-or-skip rules as the Kusto payload, except for a few renamed keys.
     */
    private JSONObject getEventProperties(@NonNull Context context, @Nullable TBPlacement placement,
                                          int responseItemCount, @Nullable String error, @Nullable String url,
                                          boolean clickIgnored, String collapsedNotificationLayout,
                                          String expandedNotificationLayout, Boolean isBlocked,
                                          Boolean isDeviceLocked, Boolean isTrendingItem, String mode, String exceptionMessage,
                                          int exceptionCount, long exceptionCountPeriodMs, String exceptionStackTrace,
                                          String newNotificationEngagementGroupName, String previousNotificationEngagementGroupName,
                                          String recommendationItemId, String errorMessage, String randomCounter,
                                          String notificationTitle, String notificationDescription,
                                          String notificationImage, String notificationUrl, String notificationBrand, String customData,
                                          String messageId, String pushType, String notificationType) {
        JSONObject propertiesObject = new JSONObject();

        try {
            propertiesObject.put("sdk+(TaboolaPlus)version", SDK_PLUS_VER);
            propertiesObject.put("sdk(TaboolaApi)version", SDK_API_VER);
            propertiesObject.put("simCountry", TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, context));

            if (responseItemCount != -1) {
                propertiesObject.put("responseItemCount", responseItemCount);
            }

            // The key here is "placement", not "itemTitle" as in the Kusto and TRC payloads,
            // though the value follows the same choice between UI mode and the first item's name.
            if (!TextUtils.isEmpty(mode)) {
                propertiesObject.put("placement", mode);
            } else if (placement != null && !placement.getItems().isEmpty()) {
                propertiesObject.put("placement", placement.getItems().get(0).getExtraDataMap().get("name"));
            }

            if (!TextUtils.isEmpty(url)) {
                propertiesObject.put("image_url", url);
            }

            if (!TextUtils.isEmpty(newNotificationEngagementGroupName)) {
                propertiesObject.put("newNotificationEngagementGroupName", newNotificationEngagementGroupName);
            }

            if (!TextUtils.isEmpty(previousNotificationEngagementGroupName)) {
                propertiesObject.put("previousNotificationEngagementGroupName", previousNotificationEngagementGroupName);
            }

            if (!TextUtils.isEmpty(error)) {
                propertiesObject.put("error_details", error);
            }

            // The recommendation item ID is broadcast as "invalidRecommendationItemId", while
            // Kusto gets it as "recommendationItemId".
            if (!TextUtils.isEmpty(recommendationItemId)) {
                propertiesObject.put("invalidRecommendationItemId", recommendationItemId);
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                propertiesObject.put("errorMessage", errorMessage);
            }
            if (isBlocked != null) {
                propertiesObject.put("isBlocked", isBlocked);
            }
            if (isDeviceLocked != null) {
                propertiesObject.put("isDeviceLocked", isDeviceLocked);
            }
            if (isTrendingItem != null) {
                propertiesObject.put("isTrendingItem", isTrendingItem);
            }

            if (clickIgnored) {
                propertiesObject.put("clickIgnored", true);
            }

            if (!TextUtils.isEmpty(collapsedNotificationLayout)) {
                propertiesObject.put(COLLAPSED_NOTIFICATION_LAYOUT_PROPERTY_KEY, collapsedNotificationLayout);
            }

            if (!TextUtils.isEmpty(expandedNotificationLayout)) {
                propertiesObject.put(EXPANDED_NOTIFICATION_LAYOUT_PROPERTY_KEY, expandedNotificationLayout);
            }
            if (!TextUtils.isEmpty(exceptionMessage)) {
                propertiesObject.put("exceptionMessage", exceptionMessage);
            }
            if (exceptionCount != -1) {
                propertiesObject.put("exceptionCount", exceptionCount);
            }
            if (exceptionCountPeriodMs != -1L) {
                propertiesObject.put("exceptionCountPeriodMs", exceptionCountPeriodMs);
            }
            if (!TextUtils.isEmpty(exceptionStackTrace)) {
                propertiesObject.put("exceptionStackTrace", exceptionStackTrace);
            }
            if (!TextUtils.isEmpty(randomCounter)) {
                propertiesObject.put("randomCounter", randomCounter);
            }
            if (!TextUtils.isEmpty(notificationTitle)) {
                propertiesObject.put("notificationTitle", notificationTitle);
            }
            if (!TextUtils.isEmpty(notificationDescription)) {
                propertiesObject.put("notificationDescription", notificationDescription);
            }
            if (!TextUtils.isEmpty(notificationImage)) {
                propertiesObject.put("notificationImage", notificationImage);
            }
            if (!TextUtils.isEmpty(notificationUrl)) {
                propertiesObject.put("notificationUrl", notificationUrl);
            }
            if (!TextUtils.isEmpty(notificationBrand)) {
                propertiesObject.put("notificationBrand", notificationBrand);
            }
            // customData is inside the JSON only here; the Kusto path passes it to the handler as
            // a separate argument.
            if (!TextUtils.isEmpty(customData)) {
                propertiesObject.put("customData", customData);
            }
            if (!TextUtils.isEmpty(messageId)) {
                propertiesObject.put("messageId", messageId);
            }
            if (!TextUtils.isEmpty(pushType)) {
                propertiesObject.put("pushType", pushType);
            }

            if (!TextUtils.isEmpty(notificationType)) {
                propertiesObject.put("notificationType", notificationType);
            }

            String publisherName = sharedLocalStorage.getPublisher();
            if (!TextUtils.isEmpty(publisherName)) {
                propertiesObject.put("publisher", publisherName);
            }
        } catch (Exception e) {
            // JSONObject.put can throw JSONException, for example on non-finite numbers. The
            // properties added before the failure are still returned.
            Logger.e(TAG, "getEventProperties: parsing issue [" + e.getMessage() + "]", e);
        }

        return propertiesObject;
    }

    /**
     * User-level properties sent with every broadcast. They are independent of the event, apart
     * from publisher and config variant, which are read from storage on each call.
     */
    private JSONObject getUserProperties(@NonNull Context context) {
        JSONObject propertiesObject = new JSONObject();

        try {
            propertiesObject.put("appId", context.getPackageName());
            propertiesObject.put("appVersion", TBDeviceInfoUtil.getAppVersion(context));
            propertiesObject.put("sdk+(TaboolaPlus)version", SDK_PLUS_VER);
            propertiesObject.put("sdk(TaboolaApi)version", SDK_API_VER);
            propertiesObject.put("simCountry", TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, context));
            String publisherName = sharedLocalStorage.getPublisher();
            if (!TextUtils.isEmpty(publisherName)) {
                propertiesObject.put("publisher", publisherName);
            }
            propertiesObject.put("configVariant", sharedLocalStorage.getConfigVariant());

        } catch (Exception e) {
            Logger.e(TAG, "getUserProperties: parsing issue [" + e.getMessage() + "]", e);
        }

        return propertiesObject;
    }

    /**
     * Sends the event to in-app listeners as a broadcast Intent, with the event and user
     * properties serialized to JSON strings. Any failure is logged and the broadcast is skipped.
     */
    private void broadcastEvent(EventProperties eventProperties) {
        try {
            Intent actionIntent = new Intent();
            actionIntent.setAction(TB_ANALYTICS_ACTION_NAME);
            // setPackage limits delivery to receivers in the app's own package, so other apps do
            // not get the Intent.
            actionIntent.setPackage(appContext.getPackageName());
            actionIntent.putExtra(TB_ANALYTICS_KEY_EVENT_NAME, eventProperties.getEventName());
            actionIntent.putExtra(TB_ANALYTICS_KEY_EVENT_PROPERTIES,
                    getEventProperties(appContext, eventProperties.getPlacement(), eventProperties.getResponseItemCount(),
                            eventProperties.getError(), eventProperties.getUrl(), eventProperties.isclickIgnored(),
                            eventProperties.getCollapsedNotificationLayout(), eventProperties.getExpandedNotificationLayout(),
                            eventProperties.isBlocked(), eventProperties.isDeviceLocked(), eventProperties.isTrendingItem(),
                            eventProperties.getUiMode(), eventProperties.getExceptionMessage(),
                            eventProperties.getExceptionCount(), eventProperties.getExceptionCountPeriodMs(),
                            eventProperties.getExceptionStackTrace(), eventProperties.getNewNotificationEngagementGroupName()
                            , eventProperties.getPreviousNotificationEngagementGroupName(),
                            eventProperties.getRecommendationItemId(), eventProperties.getErrorMessage(), eventProperties.getRandomCounter(),
                            eventProperties.getNotificationTitle(), eventProperties.getNotificationDescription(),
                            eventProperties.getNotificationImage(), eventProperties.getNotificationUrl(),
                            eventProperties.getNotificationBrand(), eventProperties.getCustomData(),
                            eventProperties.getMessageId(), eventProperties.getPushType(),
                            eventProperties.getNotificationType()).
                            toString());
            // The count extra is set only when it is not -1, so receivers can tell a missing count
            // from zero by checking whether the extra exists.
            if (eventProperties.getResponseItemCount() != -1) {
                actionIntent.putExtra(TB_ANALYTICS_KEY_RESPONSE_ITEM_COUNT, eventProperties.getResponseItemCount());
            }
            actionIntent.putExtra(TB_ANALYTICS_KEY_USER_PROPERTIES, getUserProperties(appContext).toString());
            appContext.sendBroadcast(actionIntent);
        } catch (Exception e) {
            Logger.e(TAG, "broadcastEvent fail [" + e.getMessage() + "]", e);
        }
    }

    //region TaboolaApiNotInitialized Event

    public void sendTaboolaApiNotInitializedEvent(@Nullable String error) {
        // Sends through the instance's Kusto path without checking isKustoEnabled and without the
        // TRC report or the broadcast. The session rule and the crash drain in sendEventToKusto
        // still apply.
        Log.e(TAG, "TaboolaApiNotInitializedEvent: " + error);
        final EventProperties eventProperties = new EventProperties.Builder(TABOOLA_API_NOT_INITIALIZED_EVENT, true)
                .setError(error).build();
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendEventToKusto(appContext, eventProperties);
            }
        });
    }

    /**
     * Static form for callers without an instance. It builds the same event but sends it through
     * sendTaboolaApiNotInitializedEventToKusto, so context-derived fields are blank.
     */
    public static void sendTaboolaApiNotInitializedEventWithoutContext(@Nullable final String error) {
        Log.e(TAG, "TaboolaApiNotInitializedEvent: " + error);
        final EventProperties eventProperties = new EventProperties.Builder(TABOOLA_API_NOT_INITIALIZED_EVENT, true)
                .setError(error).build();
        // A new cached thread pool is created for each call; it is not kept or shut down here.
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                sendTaboolaApiNotInitializedEventToKusto(eventProperties);
            }
        });
    }
    //endregion

    //region Notification status events

    public void sendCheckNotificationDisabledStatusEvent(boolean isNotificationDisabled) {
        // Reports a disabled notification state at most once per 24-hour window. Calls made while
        // notifications are enabled neither send nor reset the throttle.
        long lastEventTime = sharedLocalStorage.getLastCheckNotificationDisabledStatusEventTime();
        // If we didn't send the event in the last 24H
        if (System.currentTimeMillis() - lastEventTime > TWENTY_FOUR_HOURS_IN_MILLISECONDS && isNotificationDisabled) {
            // The comparison is strict. Sent at time T, a call at T + 86400000 is skipped, while
            // one at T + 86400001 sends again.
            sendEvent(new EventProperties.Builder(CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_V3, false)
                    .setIsBlocked(true).setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build());
            // The throttle time is saved when the event is queued, not when it is delivered, so a
            // failed Kusto send still suppresses the event for 24 hours.
            sharedLocalStorage.setLastCheckNotificationDisabledStatusEventTime(System.currentTimeMillis());
        }
    }

    public void sendNotificationEnabledBySystemEvent() {
        // The device-lock state is read on the calling thread when the event is built, not when it
        // is later sent.
        sendEvent(new EventProperties.Builder(NOTIFICATION_ENABLED_BY_SYSTEM_EVENT, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build());
    }

    public void sendNotificationDisabledBySystemEvent() {
        sendEvent(new EventProperties.Builder(NOTIFICATION_DISABLED_BY_SYSTEM_EVENT, false)
                .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build());
    }

    /**
     * Sends a refresh event only when the config changed. If either side is null the event is
     * sent, and two equal non-null configs send nothing.
     */
    public void sendNotificationConfigRefreshedEvent() {
        String previousConfig = sharedLocalStorage.getPreviousConfig();
        String newConfig = sharedLocalStorage.getCurrentConfig();
        if (previousConfig == null || newConfig == null || (!newConfig.equals(previousConfig))) {
            sendEvent(new EventProperties.Builder(NOTIFICATION_CONFIG_REFRESHED_EVENT, false)
                    .setIsDeviceLocked(TBDeviceInfoUtil.isDeviceLocked(appContext)).build());
        }
    }
    //endregion
}
