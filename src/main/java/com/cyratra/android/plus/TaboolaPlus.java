/*
 * Holds one process-wide TaboolaPlus instance that wires local storage, analytics, and the
 * notification and push-notification managers, then drives their setup from remote configs. The
 * static context, SdkCore and network manager must be set before the first instance is created,
 * because the constructor and later calls read them. init writes publisher, configId and extras to
 * SharedLocalStorage and fetches new configs. On success, applyConfigs initializes TaboolaApi,
 * applies the configs to both managers, optionally starts the push flow, and then marks the
 * instance initialized and calls back. reInit and restore replay this path from stored values, and
 * SDK monitor features kept in a static SparseArray can override the init parameters.
 */
package com.cyratra.android.plus;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.cyratra.android.SdkCore;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.global_components.advertisingid.AdvertisingIdInfo;
import com.cyratra.android.monitor.TBPlusFeaturesParams;
import com.cyratra.android.monitor.TBSdkFeature;
import com.cyratra.android.monitor.TBSuspendMonitorPlus;
import com.cyratra.android.plus.content.ContentConfig;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.notification.BridgeInternalNotification;
import com.cyratra.android.plus.notification.NotificationConfig;
import com.cyratra.android.plus.notification.NotificationRemoteRepository;
import com.cyratra.android.plus.notification.TBDeviceInfoUtil;
import com.cyratra.android.plus.notification.TBNotificationAnalyticsManager;
import com.cyratra.android.plus.notification.TBNotificationLocalStore;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.cyratra.android.plus.notification.killSwitch.FrequentCrashBlockConfig;
import com.cyratra.android.plus.notification.killSwitch.SdkPlusExceptionHandler;
import com.cyratra.android.plus.push_notifications.BridgeInternalPushNotification;
import com.cyratra.android.plus.push_notifications.BeltaraInitCallback;
import com.cyratra.android.plus.push_notifications.PushNotificationsAnalyticsManager;
import com.cyratra.android.plus.push_notifications.PushNotificationsConfig;
import com.cyratra.android.plus.push_notifications.PushNotificationsUtil;
import com.cyratra.android.plus.push_notifications.TBPushNotificationsManager;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.MigrationManager;
import com.cyratra.android.plus.shared.ResourcesUtil;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.TBNotificationExecutors;
import com.cyratra.android.plus.shared.network.SdkPlusNetworkManager;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MonitorUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The statics are shared by the whole process; the instance's managers and stores are built once
 * in the private constructor.
 */
@Keep
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressWarnings("WeakerAccess")
public class TaboolaPlus implements PublicApi.PublicTaboolaPlus {

    private static final String TAG = TaboolaPlus.class.getSimpleName();
    /**
     * Created lazily by getInstanceInternal and never reset, so the context and network manager
     * present at first creation are the ones every manager keeps.
     */
    private static TaboolaPlus singleton;
    /**
     * init, reInit and restore check this for null and then only log, invoking neither callback,
     * when it is missing.
     */
    private static Context applicationContext;
    /**
     * Used for the advertising id and to register the crash handler, so it must be set before
     * either of those runs.
     */
    private static SdkCore sdkCore;
    /**
     * Read by the constructor for SharedAnalyticsManager and by init to enable monitor mode on its
     * config handler.
     */
    private static SdkPlusNetworkManager sdkPlusNetworkManager;
    /**
     * Monitor features keyed by feature id; null or empty disables every monitor override, as
     * isMissingSdkFeatures reports.
     */
    private static SparseArray<TBSdkFeature> sSdkFeatures;
    /**
     * Set true only in applyConfigs right before the success callback, including after a failed
     * push init; restore uses it to skip refetching configs.
     */
    private boolean isInitialized = false;
    /**
     * Posts the exception handler registration back to the main thread from the pool thread that
     * the constructor starts.
     */
    private final Executor mainThreadExecutor = new TBNotificationExecutors.MainThreadExecutor();
    // SDK Plus - Notifications
    private TBNotificationLocalStore notificationLocalStorage;
    private final SharedAnalyticsManager sharedAnalyticsManager;
    private final TBNotificationAnalyticsManager tbNotificationAnalyticsManager;
    private TBNotificationManager notificationManager;
    /**
     * Stays null unless the frequent crash block is enabled; the null check where it is assigned
     * keeps a second handler from being created.
     */
    private SdkPlusExceptionHandler sdkPlusExceptionHandler;
    // SDK Plus - Push Notifications
    private final PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager;
    private TBPushNotificationsManager pushNotificationsManager;
    private SharedLocalStorage sharedLocalStorage;

    @NonNull
    private static TaboolaPlus getInstanceInternal() {
        // singleton pattern with double-check locking
        if (singleton == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance, which would duplicate the managers and background work.
            synchronized (TaboolaPlus.class){
                if (singleton == null) {
                    singleton = new TaboolaPlus();
                }
            }
        }
        return singleton;
    }

    /**
     * Provides the application context to Plus
     * Must be done before the instance is created
     *
     * @param context The Application Context (context.getApplicationContext())
     */
    static void setApplicationContext(@NonNull final Context context) {
        //init members requires valid application context
        applicationContext = context;
        // A null value is only logged and is still stored; later public calls then treat the class
        // as not ready.
        if (applicationContext == null) {
            Log.e(TAG, "setApplicationContext: context is null");
        } else {
            Log.d(TAG, "setApplicationContext: context is not null");
        }
    }

    static void setSdkCore(SdkCore sdkCore) {
        TaboolaPlus.sdkCore = sdkCore;
    }

    static void setNetworkManager(SdkPlusNetworkManager networkManager) {
        sdkPlusNetworkManager = networkManager;
    }

    static SdkPlusNetworkManager getNetworkManager() {
        return sdkPlusNetworkManager;
    }

    @SuppressWarnings("unused")
    static AdvertisingIdInfo getAdvertisingIdInfo() {
        // Requires setSdkCore to have been called first, since sdkCore is used without a check.
        return sdkCore.getAdvertisingIdInfo();
    }

    @Nullable
    static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Forces creation of the singleton, so the context and network manager statics must already be
     * set when this is first called.
     */
    static TBNotificationAnalyticsManager getTBNotificationAnalyticsManager() {
        return getInstanceInternal().tbNotificationAnalyticsManager;
    }

    static PushNotificationsAnalyticsManager getPushNotificationsAnalyticsManager() {
        return getInstanceInternal().pushNotificationsAnalyticsManager;
    }

    /**
     * Order matters: both stores come first, the saved notification icon is verified, and then the
     * shared analytics manager is built, because the notification analytics, push analytics and
     * notification manager all take it.
     */
    private TaboolaPlus() {
        notificationLocalStorage = new TBNotificationLocalStore(applicationContext);
        sharedLocalStorage = new SharedLocalStorage(applicationContext);
        verifySharedLocalStorage(applicationContext, sharedLocalStorage);
        sharedAnalyticsManager = new SharedAnalyticsManager(sdkPlusNetworkManager, applicationContext, sharedLocalStorage);
        tbNotificationAnalyticsManager = new TBNotificationAnalyticsManager(applicationContext, notificationLocalStorage, sharedAnalyticsManager);
        notificationManager = BridgeInternalNotification.newTBNotificationManager(applicationContext,
                notificationLocalStorage, sharedLocalStorage,
                sharedAnalyticsManager,
                new NotificationRemoteRepository(applicationContext),
                tbNotificationAnalyticsManager);
        pushNotificationsAnalyticsManager = new PushNotificationsAnalyticsManager(applicationContext, sharedAnalyticsManager);
        pushNotificationsManager = BridgeInternalPushNotification.createPushNotificationsManager(applicationContext,
                pushNotificationsAnalyticsManager, sharedLocalStorage);

        // Initialize SDK Plus exception handler on a background thread
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    initSdkPlusUncaughtExceptionHandler(tbNotificationAnalyticsManager, sharedAnalyticsManager);
                } catch (Exception e) {
                    Logger.e(TAG, "error while initSdkPlusUncaughtExceptionHandler", e);
                }
            }
        });
    }

    /**
     * initialize the SDK Plus.
     * Retrieve configs and start the flow according to the remote configs.
     *
     * @param publisher                      Provided by the publisher.
     * @param configId                       Provided by the publisher. Additional parameter to identify a specific configuration.
     * @param onSuccessfulCallback           Callback when initialize was successful.
     */
    @SuppressWarnings("unused")
    @UiThread
    public static void init(@NonNull final String publisher,
                            @NonNull final String configId,
                            @NonNull final TaboolaPlusRetrievedCallback onSuccessfulCallback) {
        // Passes no failure callback, so a failed config fetch is only logged.
        init(publisher, configId, onSuccessfulCallback, null);
    }

    /**
     * initialize the SDK Plus.
     * Retrieve configs and start the flow according to the remote configs.
     *
     * @param publisher                      Provided by the publisher.
     * @param configId                       Provided by the publisher. Additional parameter to identify a specific configuration.
     * @param onSuccessfulCallback           Callback when initialize was successful.
     * @param onFailedCallback               Callback when initialize failed.
     */
    @SuppressWarnings("unused")
    @UiThread
    public static void init(@NonNull final String publisher,
                            @NonNull final String configId,
                            @NonNull final TaboolaPlusRetrievedCallback onSuccessfulCallback,
                            @Nullable final TaboolaPlusRetrieveFailedCallback onFailedCallback) {
        // Passes null extra properties.
        init(publisher, configId, null, onSuccessfulCallback, onFailedCallback);
    }

    /**
     * initialize the SDK Plus.
     * Retrieve configs and start the flow according to the remote config.
     *
     * @param publisher                      Provided by the publisher.
     * @param configId                       Provided by the publisher. Additional parameter to identify a specific configuration.
     * @param taboolaPlusExtraProperties     Optional. Extra properties passed over the API calls.
     * @param onSuccessfulCallback           Callback when initialize was successful.
     * @param onFailedCallback               Callback when initialize failed.
     */
    @SuppressWarnings("unused")
    @UiThread
    public static void init(@NonNull final String publisher,
                            @NonNull final String configId,
                            @Nullable final Map<String, String> taboolaPlusExtraProperties,
                            @NonNull final TaboolaPlusRetrievedCallback onSuccessfulCallback,
                            @Nullable final TaboolaPlusRetrieveFailedCallback onFailedCallback) {
        if (applicationContext != null) {
            TaboolaPlus instance = getInstanceInternal();
            SharedLocalStorage sharedLocalStorage = instance.sharedLocalStorage;
            // migrate local storage if required
            if (MigrationManager.isMigrationRequired(applicationContext)) {
                MigrationManager.migrate(applicationContext);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String publisherName = publisher;
                String configID = configId;
                // override init params from sdk monitor if available
                if (shouldInitFromMonitor()) {
                    Pair<String, String> initParams = getInitParamsFromMonitor(publisher, configId);
                    publisherName = initParams.first;
                    configID = initParams.second;
                    // set configUrl & langUrl parameters
                    Pair<String, String> urls = getConfigUrlsFromMonitor();
                    if (urls != null && !TextUtils.isEmpty(urls.first) && !TextUtils.isEmpty(urls.second)) {
                        getNetworkManager().getConfigHandler().enableMonitorMode();
                    } else {
                        Logger.d(TAG, "no urls to override from monitor");
                    }
                }
                // Clears the wifi-only flag, the enabled flag, the application name and the extras
                // before the new values are written, so values from an earlier init do not carry
                // over; the extras are nulled and then set again right after.
                setDefaultSettings(sharedLocalStorage);
                sharedLocalStorage.setPublisher(publisherName);
                sharedLocalStorage.setConfigId(configID);
                sharedLocalStorage.setTaboolaPlusExtraProperties(taboolaPlusExtraProperties);
                // applyNewConfigs reports through the callbacks, while triggerAsyncConfigsUpdate
                // starts right after it without waiting for that result.
                applyNewConfigs(sharedLocalStorage, publisherName, configID, taboolaPlusExtraProperties, onSuccessfulCallback, onFailedCallback, instance);
                ConfigManager.triggerAsyncConfigsUpdate(sharedLocalStorage, applicationContext, publisherName, configID);
            } else {
                Log.i(TAG, "isInitialized: Android version is less than LOLLIPOP. Ignoring call.");
                // The success callback still fires, although no config was applied and
                // isInitialized stays false.
                onSuccessfulCallback.onTaboolaPlusRetrieved(instance);
            }
        } else {
            Logger.e(TAG, "init TaboolaPlus failed, application context is null");
        }
    }

    private static void setDefaultSettings(@NonNull final SharedLocalStorage sharedLocalStorage) {
        sharedLocalStorage.setWifiOnlyModeRuntimeFlag(false);
        sharedLocalStorage.setEnabled(false);
        sharedLocalStorage.setApplicationName("");
        sharedLocalStorage.setTaboolaPlusExtraProperties(null);
    }

    /**
     * Sets the `SDK Plus` uncaught exception handler if frequent crash block is enabled.
     *
     * @param tbNotificationAnalyticsManager - sdk analytics manger
     * @param sharedAnalyticsManager         - shared analytics manger
     */
    @WorkerThread
    private void initSdkPlusUncaughtExceptionHandler(TBNotificationAnalyticsManager tbNotificationAnalyticsManager, SharedAnalyticsManager sharedAnalyticsManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // init sdk plus uncaught exception handler
            FrequentCrashBlockConfig frequentCrashBlockConfig;
            NotificationConfig notificationConfig = ConfigManager.CachedSdkConfigContainer.getNotificationConfig(ConfigManager.getCurrentSdkConfig(applicationContext));
            // A missing cached config falls back to a default FrequentCrashBlockConfig, whose
            // enabled flag then decides whether a handler is installed.
            if (notificationConfig == null) {
                Log.v(TAG, "initSdkPlusUncaughtExceptionHandler: current sdkPlus config is empty, open crash report by default");
                frequentCrashBlockConfig = new FrequentCrashBlockConfig();
            } else {
                frequentCrashBlockConfig = notificationConfig.getKillSwitchConfig().getFrequentCrashBlockConfig();
            }

            if (frequentCrashBlockConfig.isFrequentCrashBlockEnabled() && sdkPlusExceptionHandler == null) {
                sdkPlusExceptionHandler = new SdkPlusExceptionHandler(applicationContext, frequentCrashBlockConfig, tbNotificationAnalyticsManager, sharedAnalyticsManager);
                // Registration with SdkCore is posted to the main thread because this method runs
                // on a pool thread.
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sdkCore.registerTaboolaExceptionHandler(sdkPlusExceptionHandler);
                    }
                });
            }
        } else {
            Log.v(TAG, "initSdkPlusUncaughtExceptionHandler: Android version is less than LOLLIPOP. Ignoring call.");
        }
    }

    /**
     * Get the notification manager.
     *
     * @return {@link TBNotificationManager}
     */
    @SuppressWarnings("unused")
    public TBNotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Get the push notifications' manager.
     *
     * @return {@link TBPushNotificationsManager}
     */
    @SuppressWarnings("unused")
    public TBPushNotificationsManager getPushNotificationsManager() {
        return pushNotificationsManager;
    }

    /**
     * Re-initialize the SDK Plus.
     * Retrieve config and start the flow according to the new config.
     *
     * @param onSuccessfulCallback Callback when re-initialize was successful.
     */
    @SuppressWarnings("unused")
    @UiThread
    static void reInit(@NonNull final TaboolaPlusRetrievedCallback onSuccessfulCallback, @Nullable final TaboolaPlusRetrieveFailedCallback onFailedCallback) {
        if(applicationContext != null){
            TaboolaPlus taboolaPlus = getInstanceInternal();
            SharedLocalStorage sharedLocalStorage = taboolaPlus.sharedLocalStorage;
            final String publisherName = sharedLocalStorage.getPublisher();
            final String configId = sharedLocalStorage.getConfigId();
            final Map<String, String> taboolaPlusExtraProperties = sharedLocalStorage.getTaboolaPlusExtraProperties();
            // When the stored publisher or config id is empty, nothing happens and no callback is
            // called, unlike restore, which reports an error.
            if (!TextUtils.isEmpty(publisherName) && !TextUtils.isEmpty(configId)) {
                // applyNewConfigs is posted to the main thread, while triggerAsyncConfigsUpdate
                // starts at once on the caller's thread, so the async update can begin before the
                // fetch is requested.
                new TBNotificationExecutors.MainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        applyNewConfigs(sharedLocalStorage,
                                publisherName,
                                configId,
                                taboolaPlusExtraProperties,
                                onSuccessfulCallback, onFailedCallback,
                                taboolaPlus);
                    }
                });
                ConfigManager.triggerAsyncConfigsUpdate(sharedLocalStorage, applicationContext, publisherName, configId);
            }
        }else{
            Logger.e(TAG, "reInit TaboolaPlus failed, application context is null");
        }
    }

    @UiThread
    private static void applyNewConfigs(SharedLocalStorage sharedLocalStorage,
                                        @NonNull final String publisherName,
                                        @NonNull final String configId,
                                        @Nullable final Map<String, String> taboolaPlusExtraProps,
                                        @NonNull final TaboolaPlusRetrievedCallback onSuccessfulCallback,
                                        @Nullable final TaboolaPlusRetrieveFailedCallback onFailedCallback,
                                        @NonNull final TaboolaPlus taboolaPlus) {
        // On success, a config-refreshed event is sent from the thread the callback arrives on,
        // and then applyConfigs is posted to the main thread. On failure, only the optional
        // failure callback hears of it, and isInitialized is unchanged.
        ConfigManager.getNewConfigs(sharedLocalStorage, applicationContext, publisherName, configId, true, new ConfigManager.OnGetAllConfigsCallback() {
            @Override
            public void onConfigsFetched(final SdkPlusConfig sdkPlusConfig, final LanguagesConfig languagesConfig) {
                final SharedAnalyticsManager sharedAnalyticsManager = taboolaPlus.sharedAnalyticsManager;
                sharedAnalyticsManager.sendNotificationConfigRefreshedEvent();
                new TBNotificationExecutors.MainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        taboolaPlus.applyConfigs(sdkPlusConfig, languagesConfig, taboolaPlusExtraProps, publisherName, onSuccessfulCallback);
                    }
                });
            }

            @Override
            public void onConfigsFailed(Throwable t) {
                Log.e(TAG, "applyNewConfigs: failed to get configs: " + t.getMessage());
                // notify plus retrieval failed
                if (onFailedCallback != null) {
                    onFailedCallback.onTaboolaPlusRetrieveFailed(t);
                }
            }
        });
    }

    /**
     * Restore the SDK Plus state for cases when the process was killed by the system.
     * If taboolaPlus.init() has been called once, its state is backed up and can be restored (without the need to call init() again)
     *
     * @param successfulCallback Callback when initialize was successful.
     * @param failedCallback     Callback when initialize failed.
     */
    @SuppressWarnings("unused")
    @UiThread
    static void restore(@NonNull final TaboolaPlusRetrievedCallback successfulCallback, @Nullable final TaboolaPlusRetrieveFailedCallback failedCallback) {
        if(applicationContext != null){
            final TaboolaPlus taboolaPlus = getInstanceInternal();
            // case we are already in memory - return the init callback
            if (taboolaPlus.isInitialized() && TaboolaApi.getInstance().isInitialized()) {
                Log.i(TAG, "restore: successful (already initialized)");
                successfulCallback.onTaboolaPlusRetrieved(taboolaPlus);
                // init process have not been ran..
            } else {
                final String publisherName = taboolaPlus.sharedLocalStorage.getPublisher();
                final String configId = taboolaPlus.sharedLocalStorage.getConfigId();
                final Map<String, String> taboolaPlusExtraProperties = taboolaPlus.sharedLocalStorage.getTaboolaPlusExtraProperties();
                if (!TextUtils.isEmpty(publisherName) && !TextUtils.isEmpty(configId)) {
                    // Unlike applyNewConfigs, this path calls getCurrentConfigs and sends no
                    // config-refreshed analytics event; the result is still applied on the main
                    // thread.
                    ConfigManager.getCurrentConfigs(taboolaPlus.sharedLocalStorage, applicationContext, publisherName, configId, new ConfigManager.OnGetAllConfigsCallback() {
                        @Override
                        public void onConfigsFetched(final SdkPlusConfig sdkPlusConfig, final LanguagesConfig languagesConfig) {
                            new TBNotificationExecutors.MainThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    taboolaPlus.applyConfigs(sdkPlusConfig, languagesConfig, taboolaPlusExtraProperties, publisherName, successfulCallback);
                                }
                            });
                        }

                        @Override
                        public void onConfigsFailed(Throwable t) {
                            Log.e(TAG, "restore: failed to get configs: " + t.getMessage());
                            if (failedCallback != null) {
                                failedCallback.onTaboolaPlusRetrieveFailed(t);
                            }
                        }
                    });
                } else {
                    // Missing stored values reach the failure callback as an IllegalStateException
                    // instead of being ignored.
                    Throwable t = new IllegalStateException("Missing publisher or configId to get config");
                    Log.e(TAG, "restore: failed to get configs: " + t.getMessage());
                    if (failedCallback != null) {
                        failedCallback.onTaboolaPlusRetrieveFailed(t);
                    }
                }
            }
        }else{
            Logger.e(TAG, "restore TaboolaPlus failed, application context is null");
        }
    }

    /**
     * Every caller posts this to the main thread. It stores the marker and any non-empty variant,
     * initializes TaboolaApi, and picks localized strings for the device language and SIM country.
     * It then applies the configs to both managers and, if needed, starts push before reporting
     * success.
     */
    @UiThread
    private void applyConfigs(@NonNull SdkPlusConfig sdkPlusConfig, @NonNull final LanguagesConfig languagesConfig, @Nullable final Map<String, String> taboolaPlusExtraProps, @NonNull final String publisherName, @NonNull final TaboolaPlusRetrievedCallback onSuccessfulCallback) {
        // notification module config
        NotificationConfig notificationConfig = sdkPlusConfig.getNotificationConfig();
        // content module config
        ContentConfig contentConfig = sdkPlusConfig.getContentConfig();
        // push notifications module config
        PushNotificationsConfig pushNotificationsConfig = sdkPlusConfig.getPushNotificationsConfig();
        // store config internally
        sharedLocalStorage.setNonClickableUrlMarker(notificationConfig.getNonClickableUrlMarker());
        // store config variant
        String configVariant = notificationConfig.getConfigVariant();
        // An empty variant leaves the previously stored variant in place, but the raw value, even
        // when empty, is still passed to push init below.
        if (!TextUtils.isEmpty(configVariant)) {
            sharedLocalStorage.setConfigVariant(configVariant);
        }
        // init trc-api with the retrieved config
        initTaboolaApi(sharedLocalStorage, applicationContext, contentConfig, languagesConfig, taboolaPlusExtraProps);

        // A default locale language of en becomes EN here before it is passed with the SIM country
        // to getLocalizeStrings.
        String languageCode = Locale.getDefault().getLanguage().toUpperCase();
        String countryCode = TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, applicationContext);

        LocalizationStrings localizeStrings = ConditionCheckUtil.getLocalizeStrings(sdkPlusConfig.getLocalizationStrings(), countryCode, languageCode);
        // apply notification config
        BridgeInternalNotification.applyConfig(notificationManager, notificationConfig, contentConfig, localizeStrings);
        // apply push notifications config
        BridgeInternalPushNotification.applyConfig(pushNotificationsManager, pushNotificationsConfig, localizeStrings);
        // check if push flow should be initialized
        if(PushNotificationsUtil.shouldUsePushNotificationsFeature(pushNotificationsConfig)) {
            // get the publisher name from languages config
            String localizedPublisherName = ConfigManager.getLocalizedPublisherName(sharedLocalStorage, applicationContext, languagesConfig);
            // Push success and push failure both mark the instance initialized and call the
            // success callback, so a push failure is only logged and never reaches a failure
            // callback.
            BridgeInternalPushNotification.initPushNotifications(pushNotificationsManager, publisherName, localizedPublisherName, configVariant, new BeltaraInitCallback() {
                @Override
                public void onSuccess() {
                    isInitialized = true;
                    onSuccessfulCallback.onTaboolaPlusRetrieved(TaboolaPlus.this);
                }

                @Override
                public void onFailure() {
                    Logger.e(TAG, "Fail to init push flow");
                    isInitialized = true;
                    onSuccessfulCallback.onTaboolaPlusRetrieved(TaboolaPlus.this);
                }
            });
        }else{
            isInitialized = true;
            onSuccessfulCallback.onTaboolaPlusRetrieved(this);
        }
    }

    // init trc-api for content calls
    @UiThread
    static void initTaboolaApi(final SharedLocalStorage sharedLocalStorage, final Context context,
                               @NonNull final ContentConfig contentConfig,
                               @NonNull final LanguagesConfig languagesConfig,
                               @Nullable final Map<String, String> taboolaPlusExtraProps) {
        // Extra params merge in order: caller extras first, then API-config extras, which
        // overwrite matching keys, then enableFullRawDataResponse forced to true. For example,
        // caller {a=1} with config {a=2,b=3} gives {a=2,b=3,enableFullRawDataResponse=true}.
        String publisher = ConfigManager.getLocalizedPublisherName(sharedLocalStorage, context, languagesConfig);
        String publisherKey = contentConfig.getTaboolaApiConfig().getApiKey();
        Map<String, String> extraParams = new HashMap<>();
        if (taboolaPlusExtraProps != null) {
            extraParams.putAll(taboolaPlusExtraProps);
        }
        HashMap<String, String> apiKeyExtraParams = contentConfig.getTaboolaApiConfig().getTaboolaApiExtraProperties();
        if (apiKeyExtraParams != null) {
            extraParams.putAll(apiKeyExtraParams);
        }
        extraParams.put("enableFullRawDataResponse", "true");
        TaboolaApi.getInstance().init(context, publisher, publisherKey, extraParams);
    }

    /**
     * Any Exception from the monitor checks is logged and treated as the monitor being off.
     */
    private static boolean shouldInitFromMonitor() {
        boolean isMonitorEnabled = false;
        try {
            if (applicationContext != null) {
                if (MonitorUtils.isSdkMonitorInstalled(applicationContext) && !isMissingSdkFeatures()) {
                    isMonitorEnabled = true;
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "shouldInitFromMonitor fail " + e);
        }
        return isMonitorEnabled;
    }

    static void setSdkFeatures(SparseArray<TBSdkFeature> sdkFeatures) {
        sSdkFeatures = sdkFeatures;
    }

    static SparseArray<TBSdkFeature> getSdkFeatures() {
        return sSdkFeatures;
    }

    /**
     * Null and empty both count as missing, which makes getFeature return null for every id.
     */
    private static boolean isMissingSdkFeatures() {
        return sSdkFeatures == null || sSdkFeatures.size() == 0;
    }

    @Nullable
    private static <T extends TBSdkFeature> T getFeature(Integer featureId) {
        T value = null;
        if (!isMissingSdkFeatures()) {
            value = (T) sSdkFeatures.get(featureId);
        }
        return value;
    }

    private static Pair<String, String> getInitParamsFromMonitor(@NonNull String publisherNameFromSdk, @NonNull String configIdFromSdk) {
        String publisherNameRet = publisherNameFromSdk;
        String configId = configIdFromSdk;
        // feature id 8: sdk plus features params
        TBPlusFeaturesParams plusFeature = getFeature(8);
        // Each override applies on its own only if it is non-empty. For example, a publisher
        // override x with an empty config id override yields (x, configIdFromSdk). An absent
        // feature, absent init params or a suspended monitor return the inputs unchanged.
        if (plusFeature != null && plusFeature.getInitParams() != null) {
            // check if sdkMonitor enabled
            if (isSdkMonitorEnabled()) {
                // get params from sdk monitor
                TBPlusFeaturesParams.InitParams params = plusFeature.getInitParams();
                String publisherNameOverride = params.getPublisherName();
                String configIdOverride = params.getConfigID();
                publisherNameRet = !TextUtils.isEmpty(publisherNameOverride) ? publisherNameOverride : publisherNameFromSdk;
                configId = !TextUtils.isEmpty(configIdOverride) ? configIdOverride : configIdFromSdk;
            }
        }
        return new Pair<>(publisherNameRet, configId);
    }

    @Nullable
    static Pair<String, String> getConfigUrlsFromMonitor() {
        // feature id 8: sdk plus features params
        TBPlusFeaturesParams plusFeature = getFeature(8);
        if (plusFeature != null) {
            // check if sdkMonitor enabled
            if (isSdkMonitorEnabled()) {
                // Either URL may be null or empty here; init checks both before enabling monitor
                // mode.
                String configUrl = plusFeature.getConfigUrl();
                String langUrl = plusFeature.getLangUrl();
                return new Pair<>(configUrl, langUrl);
            }
        }
        return null;
    }

    static boolean isSdkMonitorSuspended() {
        // feature id 2: suspend monitor
        TBSuspendMonitorPlus suspendMonitorFeature = getFeature(2);
        // A missing feature 2 counts as not suspended, so isSdkMonitorEnabled is true by default
        // even when no features are set.
        return suspendMonitorFeature != null && suspendMonitorFeature.isShouldSuspend();
    }

    static boolean isSdkMonitorEnabled() {
        return !isSdkMonitorSuspended();
    }

    /**
     * checks if shared local storage configuration is valid
     * used as safety check to local storage configuration that maybe unfit due to app resources changes after update
     *
     * @param context                 - application context
     * @param sharedLocalStorage — storages shared by all modules
     */
    private void verifySharedLocalStorage(@NonNull Context context, @NonNull SharedLocalStorage sharedLocalStorage) {
        // if the local saved notification icon is no longer valid, remove it
        if (!ResourcesUtil.isResourceValid(context, sharedLocalStorage.getNotificationIcon())) {
            // Called from the constructor, so this check runs once, when the singleton is built.
            sharedLocalStorage.removeNotificationIcon();
        }
    }

    private boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Fires on config success, also when the push flow fails, and on pre-LOLLIPOP devices without
     * any config applied.
     */
    public interface TaboolaPlusRetrievedCallback {
        void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus);
    }

    /**
     * Receives the fetch error, or an IllegalStateException from restore when the stored publisher
     * or config id is empty.
     */
    public interface TaboolaPlusRetrieveFailedCallback {
        void onTaboolaPlusRetrieveFailed(Throwable t);
    }
}
