/*
 * Bridges Firebase Cloud Messaging into the BeltaraHoood push library and manages the local side
 * of breaking-news notifications. The static entry points handleTaboolaPush and onNewFirebaseToken
 * first restore the SDK instance asynchronously. They forward a message or token only when push
 * init has succeeded and the config enables the feature; a token that arrives earlier is held in a
 * static field. applyConfig must run before initPushNotifications, because init reads the API key
 * from the stored config; its response callback sets pushIsInit, sends device tracking data and
 * flushes any held token. Publisher tracking data passes through a reserved-key filter, so this
 * class's methods cannot overwrite or remove the device fields sent at init.
 */
package com.cyratra.android.plus.push_notifications;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.notification.TBDeviceInfoUtil;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.TBNotificationExecutors;
import com.cyratra.android.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The whole class is limited to Lollipop (API 21) and later, so lint requires callers to guard
 * their use of it by platform level.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TBPushNotificationsManager {

    private static final String TAG = "TBPushNotificationsManager";

    static final String NOTIFICATION_RENDER_INTENT_ACTION = "com.cyratra.android.plus.push_notification.PUSH_NOTIFICATION_MANUAL_RENDER";
    static final String NOTIFICATION_RENDER_INTENT_EXTRA = "com.cyratra.android.plus.push_notification.PUSH_NOTIFICATION_MANUAL_RENDER_RAW_DATA";

    public static final String NOTIFICATION_TYPE_BREAKING = "breaking";
    public static final String NOTIFICATION_TYPE_WAKE = "wake";

    private final Context appContext;
    private final PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager;
    private final SharedLocalStorage sharedLocalStorage;
    private final TBPushNotificationRenderer renderer;

    private PushNotificationsConfig pushNotificationsConfig;
    private LocalizationStrings localizationStrings;
    /**
     * Init results go through this executor rather than being invoked directly from the library's
     * response callback.
     */
    private Executor mainThreadExecutor = new TBNotificationExecutors.MainThreadExecutor();
    /**
     * Filled by createReservedTrackDataKeys in the constructor, and read by filterOutReservedKeys
     * and removeUserTrackingDataKey.
     */
    private HashSet<String> reservedTrackDataKeys = new HashSet<>();
    /**
     * Static, so a token that arrives before any manager exists, or before init succeeds, is kept
     * until initPushNotifications or a successful init response sends it. It holds only the most
     * recent token, because each cacheFirebaseToken call overwrites it.
     */
    private static String savedFirebaseToken;

    /**
     * Has three states: null until an init response arrives, false after onFailure and true after
     * onResponse. Every reader here treats null the same as false.
     */
    private Boolean pushIsInit;

    TBPushNotificationsManager(@NonNull Context context, @NonNull PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager, @NonNull SharedLocalStorage sharedLocalStorage) {
        // Keeps the application context rather than the context passed in, so the manager does not
        // hold on to a shorter-lived context such as an Activity.
        this.appContext = context.getApplicationContext();
        this.pushNotificationsAnalyticsManager = pushNotificationsAnalyticsManager;
        this.sharedLocalStorage = sharedLocalStorage;
        // getNotificationIcon reads both sharedLocalStorage and appContext, so the renderer must
        // be built after both fields are assigned above.
        this.renderer = new TBPushNotificationRenderer(context, this, getNotificationIcon());
        createReservedTrackDataKeys();
    }

    /**
     * Returns true once the message is recognized, before the asynchronous restore runs, so true
     * does not mean the message was shown: it is still dropped if push is not initialized or the
     * feature is disabled. Returns false only when isTaboolaMessage rejects the message, which
     * leaves the host app to handle it.
     */
    @AnyThread
    public static boolean handleTaboolaPush(RemoteMessage remoteMessage) {
        if (!isTaboolaMessage(remoteMessage)) {
            Log.v(TAG, "handleTaboolaPush: Push notification ignored because it was not sent by Taboola server");
            return false;
        }

        Log.d(TAG, "handleTaboolaPush: handling Push notification");
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                TBPushNotificationsManager pushNotificationsManager = taboolaPlus.getPushNotificationsManager();
                // While init is still pending, pushIsInit is null, so a message that arrives then
                // is logged and dropped, not queued.
                if (pushNotificationsManager == null || pushNotificationsManager.pushIsInit == null || !pushNotificationsManager.pushIsInit) {
                    Logger.e(TAG, "handleTaboolaPush: Taboola Plus restore failed : push init failed");
                    return;
                }
                if (PushNotificationsUtil.shouldUsePushNotificationsFeature(pushNotificationsManager.getPushNotificationsConfig())) {
                    BeltaraHoood.notification().onMessageReceived(remoteMessage);
                } else {
                    Log.v(TAG, "handleTaboolaPush: Push notification ignored because Push Notifications feature is disabled");
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable t) {
                Log.e(TAG, "handleTaboolaPush: Taboola Plus restore failed : " + t.getMessage(), t);
            }
        });
        return true;
    }

    public static boolean isTaboolaMessage(RemoteMessage remoteMessage) {
        // Null messages and messages with an empty data map are rejected before the library is
        // asked. This means isBeltaraMessage never sees them.
        return (remoteMessage != null) && !remoteMessage.getData().isEmpty() && BeltaraHoood.notification().isBeltaraMessage(remoteMessage);
    }

    /**
     * A token goes straight to the library only when push init has succeeded and the config
     * enables the feature. In every other case, including a failed restore, it is cached so
     * initPushNotifications or the init response can send it later.
     */
    @AnyThread
    public static void onNewFirebaseToken(final String token) {
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                TBPushNotificationsManager pushNotificationsManager = taboolaPlus.getPushNotificationsManager();
                boolean isPushInitialized = pushNotificationsManager != null && pushNotificationsManager.pushIsInit != null && pushNotificationsManager.pushIsInit;
                if (isPushInitialized && PushNotificationsUtil.shouldUsePushNotificationsFeature(pushNotificationsManager.getPushNotificationsConfig())) {
                    sendFirebaseToken(token);
                } else {
                    cacheFirebaseToken(token);
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable t) {
                cacheFirebaseToken(token);
            }
        });
    }

    private static void sendFirebaseToken(String token) {
        try {
            // Class.forName throws ClassNotFoundException if the library class is missing at
            // runtime. The catch turns that, or any failure inside pushToken, into a debug log, so
            // token delivery never throws to its caller.
            Class.forName("com.beltara.hoood.BeltaraHoood");
            Logger.d(TAG, "Refreshed token: " + token);
            BeltaraHoood.notification().pushToken(token);
        } catch (Exception e) {
            Logger.d(TAG, "onNewFirebaseToken error " + e);
        }
    }

    private static void cacheFirebaseToken(String token) {
        savedFirebaseToken = token;
    }

    public boolean isPushInitialized() {
        boolean isPushInitialized = pushIsInit != null && pushIsInit;
        Logger.d(TAG, "isPushInitialized: " + isPushInitialized);
        return isPushInitialized;
    }

    /*package*/
    @NonNull
    static String getNotificationAction(Map<String, String> data) {
        // Parses the JSON string stored under key "c" with Gson as a string-to-string map and lets
        // PushNotificationsUtil pick the action from it. Any exception from parsing or extraction
        // is logged, and the method then returns this empty string instead of throwing.
        String notificationAction = "";
        try {
            Gson gson = new Gson();
            HashMap customData = gson.fromJson(data.get("c"), new TypeToken<HashMap<String, String>>() {
            }.getType());

            notificationAction = PushNotificationsUtil.getActionFromCustomData(customData);
        } catch (Exception e) {
            Log.e(TAG, "getNotificationAction: parse error " + e.getMessage());
        }
        return notificationAction;
    }

    /**
     * Must run before initPushNotifications, which dereferences pushNotificationsConfig. Calling
     * it again replaces the config used by later renders and feature checks.
     */
    void applyConfig(@NonNull PushNotificationsConfig pushNotificationsConfig, @NonNull LocalizationStrings localizationStrings) {
        this.pushNotificationsConfig = pushNotificationsConfig;
        this.localizationStrings = localizationStrings;
    }

    /**
     * Registers the response callback on BeltaraHoood.push(), then starts init with the config's
     * API key. Analytics and storage come from the tbPushNotificationsManager argument, while
     * pushIsInit, appContext and mainThreadExecutor are this instance's own fields. For each
     * library response, the optional initCallback receives either onSuccess or onFailure.
     */
    void initPushNotifications(@NonNull final TBPushNotificationsManager tbPushNotificationsManager,
                               @NonNull final String nonLocalizedPubId,
                               @NonNull final String localizedPubId,
                               @NonNull final String configVariant,
                               @Nullable final BeltaraInitCallback initCallback) {

        // A token cached before this call is sent right away and cleared, ahead of the init
        // request.
        if (!TextUtils.isEmpty(savedFirebaseToken)) {
            sendFirebaseToken(savedFirebaseToken);
            savedFirebaseToken = null;
        }

        BeltaraHoood.push().setPushResponse(new BeltaraResponseCallback() {
            @Override
            public void onFailure(Exception e) {
                Logger.e(TAG, "initPushNotifications error while init push " + e.getLocalizedMessage(), e);
                tbPushNotificationsManager.getAnalyticsManager().sendInitFailedEvent(e);
                pushIsInit = false;
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (initCallback != null) {
                            initCallback.onFailure();
                        }
                    }
                });
            }

            @Override
            public void onResponse(int code, String res) {
                Logger.d(TAG, "initPushNotifications.onResponse() called with: code = [" + code + "], response = [" + res + "]");
                BeltaraHoood.notification().customLayout();
                // Device tracking data is sent before pushIsInit becomes true, so it goes out
                // ahead of any token or message handled through the initialized path.
                sendBeltaraTrackingData(tbPushNotificationsManager.getSharedLocalStorage(), appContext, nonLocalizedPubId, localizedPubId, configVariant);
                pushIsInit = true;
                // Picks up a token that was cached while init was in flight, for example when
                // onNewFirebaseToken ran while pushIsInit was still null. The field is read into a
                // local and cleared before sending, so the send is tied to that one value.
                String pendingToken = savedFirebaseToken;
                if (!TextUtils.isEmpty(pendingToken)) {
                    savedFirebaseToken = null;
                    sendFirebaseToken(pendingToken);
                }
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (initCallback != null) {
                            initCallback.onSuccess();
                        }
                    }
                });
            }
        }).init(pushNotificationsConfig.getBeltaraApiKey());
    }

    /**
     * Builds the fixed device profile, hands it to BeltaraHoood.track and flushes it with
     * sendTrack. Its keys are the same as those in reservedTrackDataKeys. device_id and adid carry
     * the same advertising id, and device_manufacturer and device_brand carry the same
     * Build.MANUFACTURER value.
     */
    private static void sendBeltaraTrackingData(SharedLocalStorage sharedLocalStorage, @NonNull Context appContext, @NonNull String nonLocalizedPubId, @NonNull String localizedPubId, @NonNull String configVariant) {
        final HashMap<String, Object> map = new HashMap<>();

        map.put("device_id", BridgeInternal.getAdvertisingIdInfo().getAdvertisingId());
        map.put("os_name", "Android");
        map.put("platform", "Android");
        map.put("os_version", android.os.Build.VERSION.RELEASE);
        map.put("device_model", TBDeviceInfoUtil.getDeviceName());
        map.put("app_version", TBDeviceInfoUtil.getAppVersion(appContext));
        map.put("appId", appContext.getPackageName());
        map.put("device_manufacturer", android.os.Build.MANUFACTURER);
        map.put("device_brand", android.os.Build.MANUFACTURER);
        map.put("carrier", TBDeviceInfoUtil.getCarrier(appContext));
        // Only the language code is sent, upper-cased, so a default locale of en_US gives "EN".
        map.put("language", Locale.getDefault().getLanguage().toUpperCase());
        map.put("adid", BridgeInternal.getAdvertisingIdInfo().getAdvertisingId());
        map.put("sdk+(TaboolaPlus)version", "1.4.0");
        map.put("sdk(TaboolaApi)version", "2.3.7");
        // Relies on getSimCountry returning a non-null string, because its result is upper-cased
        // directly.
        map.put("simCountry", TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, appContext).toUpperCase());
        map.put("publisher", nonLocalizedPubId);
        map.put("localizedPublisher", localizedPubId);
        map.put("configVariant", configVariant);


        BeltaraHoood.track(map);
        BeltaraHoood.sendTrack();

        Logger.d(TAG, "sendPushTrackingData() called with: = [" + map.toString() + "]");

    }

    /**
     * These keys mirror the ones written by sendBeltaraTrackingData. Publisher code cannot
     * overwrite or remove them through sendUserTrackingData or removeUserTrackingDataKey.
     */
    private void createReservedTrackDataKeys() {
        // Builds a fresh set on each call. Any key added to sendBeltaraTrackingData needs a
        // matching entry here, or publisher calls to sendUserTrackingData could overwrite it.
        reservedTrackDataKeys = new HashSet<>();

        reservedTrackDataKeys.add("device_id");
        reservedTrackDataKeys.add("os_name");
        reservedTrackDataKeys.add("platform");
        reservedTrackDataKeys.add("os_version");
        reservedTrackDataKeys.add("device_model");
        reservedTrackDataKeys.add("app_version");
        reservedTrackDataKeys.add("appId");
        reservedTrackDataKeys.add("device_manufacturer");
        reservedTrackDataKeys.add("device_brand");
        reservedTrackDataKeys.add("carrier");
        reservedTrackDataKeys.add("language");
        reservedTrackDataKeys.add("adid");
        reservedTrackDataKeys.add("sdk+(TaboolaPlus)version");
        reservedTrackDataKeys.add("sdk(TaboolaApi)version");
        reservedTrackDataKeys.add("simCountry");
        reservedTrackDataKeys.add("publisher");
        reservedTrackDataKeys.add("localizedPublisher");
        reservedTrackDataKeys.add("configVariant");
    }

    @CheckResult
    private HashMap<String, Object> filterOutReservedKeys(Map<String, Object> trackingData) {
        // Always returns a new map and leaves the input untouched. Entries with reserved keys or
        // null values are dropped, so {"topic":"sports","publisher":"x","age":null} becomes
        // {"topic":"sports"}. A null or empty input gives an empty map, which is still tracked and
        // flushed.
        HashMap<String, Object> filteredMap = new HashMap<>();
        if (trackingData != null && !trackingData.isEmpty()) {
            for (String key : trackingData.keySet()) {
                if (!reservedTrackDataKeys.contains(key)) {
                    Object value = trackingData.get(key);
                    if (value != null) {
                        filteredMap.put(key, value);
                    }
                }
            }
        }
        return filteredMap;
    }

    /**
     * The analytics event carries the filtered map's toString form. Exceptions from filtering, the
     * library or analytics are logged and swallowed, so if analytics fails after sendTrack, the
     * data has already been sent.
     */
    public void sendUserTrackingData(Map<String, Object> trackingData) {
        try {
            HashMap<String, Object> filteredMap = filterOutReservedKeys(trackingData);

            BeltaraHoood.track(filteredMap);
            BeltaraHoood.sendTrack();
            String trackingDataStr = filteredMap.toString();
            Logger.d(TAG, "sendUserTrackingData() called with: = [ " + trackingDataStr + "]");
            pushNotificationsAnalyticsManager.sendTrackingDataUpdateEvent(trackingDataStr);
        } catch (Exception e) {
            Logger.e(TAG, "sendUserTrackingData error " + e.toString(), e);
        }
    }


    /**
     * Reserved keys are refused with only a debug log and no analytics event. Any other key is
     * removed from the library's tracked data, flushed, and then reported to analytics; exceptions
     * are logged, not thrown.
     */
    public void removeUserTrackingDataKey(String key) {
        try {
            if (reservedTrackDataKeys.contains(key)) {
                Logger.d(TAG, "removeUserTrackingDataKey can't remove key");
                return;
            }

            BeltaraHoood.removeTrack(key);
            BeltaraHoood.sendTrack();
            Logger.d(TAG, "removeUserTrackingDataKey() called with: = [ " + key + "]");
            pushNotificationsAnalyticsManager.sendTrackingDataRemoveEvent(key);
        } catch (Exception e) {
            Logger.e(TAG, "removeUserTrackingDataKey error " + e.toString(), e);
        }
    }

    /**
     * Renders with the current pushNotificationsConfig, so applyConfig should have run first. The
     * result decides which analytics event is sent, and a failure attaches the renderer's error
     * message.
     */
    void renderBreakingNotification(final BreakingNotificationContent notificationContent) {
        final TBPushNotificationRenderer.RenderResult result = renderer.renderNotification(notificationContent, pushNotificationsConfig);

        if (result.isSuccessful()) {
            pushNotificationsAnalyticsManager.sendPushBreakingRenderEvent(notificationContent);
        } else {
            Log.e(TAG, "Failed to renderContent with error: " + result.getErrorMessage());
            pushNotificationsAnalyticsManager.sendPushBreakingFailedToRenderEvent(notificationContent, result.getErrorMessage());
        }
    }

    void dismissNotification() {
        Log.v(TAG, "dismissPushNotification");
        renderer.dismissNotification();
    }

    /**
     * Returns null until applyConfig has run; the same holds for getLocalizationStrings.
     */
    PushNotificationsConfig getPushNotificationsConfig() {
        return pushNotificationsConfig;
    }

    /**
     * Sends the current block state as an analytics event on every call. The disabled or enabled
     * transition event is sent only when that state differs from the flag stored in
     * sharedLocalStorage, and the new state is then saved. For example, if the stored flag is
     * false and notifications are now blocked, the disabled event is sent and true is stored; a
     * second blocked check sends only the status event.
     */
    boolean handleNotificationBlockByUser() {
        boolean isNotificationBlockByUser = ConditionCheckUtil.areNotificationsBlockedByUser(appContext, "Breaking news");
        pushNotificationsAnalyticsManager.sendCheckNotificationDisabledStatusEvent(isNotificationBlockByUser);

        if (isNotificationBlockByUser) {
            if (!sharedLocalStorage.isNotificationBlockBySystem()) {
                pushNotificationsAnalyticsManager.sendNotificationDisabledBySystemEvent();
                sharedLocalStorage.setIsNotificationBlockBySystem(true);
            }
        } else {
            if (sharedLocalStorage.isNotificationBlockBySystem()) {
                pushNotificationsAnalyticsManager.sendNotificationEnabledBySystemEvent();
                sharedLocalStorage.setIsNotificationBlockBySystem(false);
            }
        }

        return isNotificationBlockByUser;
    }

    private int getNotificationIcon() {
        // A stored value of -1 means no icon was configured, so the application's own icon from
        // its ApplicationInfo is used instead.
        if (sharedLocalStorage.getNotificationIcon() != -1) {
            return sharedLocalStorage.getNotificationIcon();
        } else {
            return appContext.getApplicationInfo().icon;
        }
    }

    LocalizationStrings getLocalizationStrings() {
        return localizationStrings;
    }

    @NonNull
    SharedLocalStorage getSharedLocalStorage() {
        return sharedLocalStorage;
    }

    PushNotificationsAnalyticsManager getAnalyticsManager() {
        return pushNotificationsAnalyticsManager;
    }
}
