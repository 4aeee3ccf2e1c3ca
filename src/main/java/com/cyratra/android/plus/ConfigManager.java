/*
 * Loads two configs, the SDK config and the languages config, and keeps each as JSON in one
 * SharedPreferences file in a "current" slot and a "new" slot, each with a caching timestamp.
 * getCurrentConfigs serves the current slots when both configs are present and their version
 * passes isConfigVersionSupported. getNewConfigs serves the new slots only while neither has
 * expired. Otherwise both go to getAllConfigsFromRemote, which first resolves an advertising id,
 * then sends the two requests in parallel and joins their answers through
 * GetAllConfigsFromRemoteInteractor. triggerAsyncConfigsUpdate refreshes only the new slots, and
 * each write to the new SDK slot also updates SharedLocalStorage and the analytics sampling flag.
 */
package com.cyratra.android.plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.cyratra.android.global_components.advertisingid.AdvertisingIdInfo;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.monitor.ConfigHelper;
import com.cyratra.android.plus.notification.NotificationConfig;
import com.cyratra.android.plus.notification.TBDeviceInfoUtil;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.network.Callback;
import com.cyratra.android.plus.shared.network.handlers.ConfigHandler;
import com.cyratra.android.utils.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * All four cache slots live in this one preferences file. Changing any key string leaves JSON
     * stored under the old key unreachable, so the getters return null and a remote fetch follows.
     */
    private static final String SHARED_PREFS_KEY = "com.cyratra.android.reader.SHARED_PREFERENCES_KEY";
    private static final String NEW_SDK_CONFIG_JSON_SHARED_PREFS_KEY = "NEW_SDK_CONFIG_JSON_v1_2";
    private static final String CURRENT_SDK_CONFIG_JSON_SHARED_PREFS_KEY = "CURRENT_SDK_CONFIG_JSON_v1_2";
    private static final String NEW_LANGUAGES_CONFIG_JSON_SHARED_PREFS_KEY = "NEW_LANGUAGES_CONFIG_JSON";
    private static final String CURRENT_LANGUAGES_CONFIG_JSON_SHARED_PREFS_KEY = "CURRENT_LANGUAGES_CONFIG_JSON";
    /**
     * The lowest config version accepted. isConfigVersionSupported indexes its first three
     * dot-separated parts, so it must keep a three-part numeric form.
     */
    public static final String MINIMAL_SUPPORTED_CONFIG_VERSION = "1.2.3";

    /**
     * Serves the current slots without any expiry check; only the presence of both configs and a
     * supported version matter. An exception while reading or while checking the version, such as
     * an unparsable version string, is caught and leaves the flag false, which leads to a remote
     * fetch.
     */
    public static void getCurrentConfigs(@NonNull SharedLocalStorage sharedLocalStorage, @NonNull Context applicationContext,
                                         String publisherName, String configId, @NonNull OnGetAllConfigsCallback getAllConfigsCallback) {
        boolean isAvailableConfigsFron1P = false;
        SdkPlusConfig previousCached = null;
        LanguagesConfig previousCachedLanguages = null;
        try {
            //returning the last valid cached config
            CachedSdkConfigContainer container = getCurrentSdkConfig(applicationContext);
            if (container != null) {
                previousCached = container.getSdkPlusConfig();
            }
            CachedLanguagesConfigContainer cachedLanguagesConfigContainer = getCurrentLanguagesConfig(applicationContext);
            if (cachedLanguagesConfigContainer != null) {
                previousCachedLanguages = cachedLanguagesConfigContainer.getLanguagesConfig();
            }

            // Both configs must be present. If only one is cached, the code falls through and
            // fetches both again.
            if (previousCached != null && previousCachedLanguages != null) {
                isAvailableConfigsFron1P = isConfigVersionSupported(MINIMAL_SUPPORTED_CONFIG_VERSION, previousCached.getConfigVersion());
            }
        } catch (Exception e) {
            Logger.e(TAG, "getCurrentConfigs error when parse current config");
        }

        if (isAvailableConfigsFron1P) {
            getAllConfigsCallback.onConfigsFetched(previousCached, previousCachedLanguages);
        } else {
            getNewCurrentConfigAsync(sharedLocalStorage, applicationContext, publisherName, configId, getAllConfigsCallback);
        }
    }

    /**
     * A remote fetch needs both identifiers. When either is null or empty, the callback fails at
     * once with an IllegalStateException and no request is sent.
     */
    private static void getNewCurrentConfigAsync(@NonNull SharedLocalStorage sharedLocalStorage,
                                                 @NonNull Context applicationContext, String publisherName, String configId,
                                                 @NonNull final OnGetAllConfigsCallback getAllConfigsCallback) {
        if (TextUtils.isEmpty(publisherName) || TextUtils.isEmpty(configId)) {
            Throwable t = new IllegalStateException("Missing publisher or configId to get config");
            Logger.e(TAG, "getCurrentConfigs: failed to get configs: " + t.getMessage());
            getAllConfigsCallback.onConfigsFailed(t);
        } else {
            Log.d(TAG, "getCurrentConfigs: config cache is empty or expired or broken, getting new configs");
            getAllConfigsFromRemote(sharedLocalStorage, applicationContext, publisherName, configId, getAllConfigsCallback);
        }
    }

    /**
     * Unlike getCurrentConfigs, this reads the new slots and also rejects them once either one has
     * expired. When updateNewCachedToCurrent is set, valid new configs are promoted to the current
     * slots before the callback, so later getCurrentConfigs calls return them.
     */
    static void getNewConfigs(@NonNull SharedLocalStorage sharedLocalStorage,
                              @NonNull Context applicationContext,
                              @NonNull String publisherName,
                              @NonNull String configId,
                              boolean updateNewCachedToCurrent,
                              @NonNull final OnGetAllConfigsCallback getAllConfigsCallback) {
        CachedSdkConfigContainer container = null;
        SdkPlusConfig previousCached = null;
        CachedLanguagesConfigContainer languagesContainer = null;
        LanguagesConfig previousCachedLanguages = null;
        boolean isNewConfigsAvailableFronCache = false;

        try {
            container = getNewSdkConfig(applicationContext);
            languagesContainer = getNewLanguagesConfig(applicationContext);
            if (container != null) {
                previousCached = container.getSdkPlusConfig();
            }
            if (languagesContainer != null) {
                previousCachedLanguages = languagesContainer.getLanguagesConfig();
            }

            // container and languagesContainer are non-null here because their configs are
            // non-null. Example: languages cached two hours ago with a one-hour expiry fail this
            // test even when the SDK config is fresh, and both are fetched again.
            if (previousCached != null
                    && previousCachedLanguages != null
                    && (!container.didExpire())
                    && (!languagesContainer.didExpire())
                    && (isConfigVersionSupported(MINIMAL_SUPPORTED_CONFIG_VERSION, container.getSdkPlusConfig().getConfigVersion()))) {
                isNewConfigsAvailableFronCache = true;
            }
        } catch (Exception e) {
            // A throw here, such as from an unparsable version, leaves the flag false, so the
            // remote path runs.
            Logger.e(TAG, "getNewConfigs error when parse current config");
        }

        if (isNewConfigsAvailableFronCache) {
            // Promotion copies the containers together with their original timestamps, so the
            // current slots keep the age of the new ones.
            if (updateNewCachedToCurrent) {
                setCurrentSdkConfig(applicationContext, container);
                setCurrentLanguagesConfig(applicationContext,languagesContainer);
            }
            getAllConfigsCallback.onConfigsFetched(previousCached, previousCachedLanguages);
        } else {
            Log.d(TAG, "getNewConfigs: config cache is empty or expired or broken, getting new configs");
            getAllConfigsFromRemote(sharedLocalStorage, applicationContext, publisherName, configId, getAllConfigsCallback);
        }
    }

    /**
     * Wraps the interactor's callback so that results are persisted. A successful fetch writes all
     * four slots stamped with the current time, then checks the version before reporting.
     */
    private static void getAllConfigsFromRemote(@NonNull SharedLocalStorage sharedLocalStorage,
                                                @NonNull Context applicationContext,
                                                @NonNull String publisherName,
                                                @NonNull String configId,
                                                @NonNull final OnGetAllConfigsCallback getAllConfigsCallback) {

        GetAllConfigsFromRemoteInteractor interactor = new GetAllConfigsFromRemoteInteractor();
        interactor.execute(sharedLocalStorage, applicationContext, publisherName, configId, new OnGetAllConfigsCallback() {
            @Override
            public void onConfigsFetched(SdkPlusConfig config, LanguagesConfig languages) {
                Log.d(TAG, "getCurrentConfigs: successfully fetched configs from remote");
                CachedSdkConfigContainer container = new CachedSdkConfigContainer(System.currentTimeMillis(), config);
                CachedLanguagesConfigContainer languagesContainer = new CachedLanguagesConfigContainer(System.currentTimeMillis(), languages);
                // The slots are written before the version check, so a config below the minimum is
                // still stored. Later reads of it fail the same check and trigger another fetch.
                setCurrentSdkConfig(applicationContext, container);
                // Besides writing preferences, setNewSdkConfig updates SharedLocalStorage and may
                // redraw the analytics sampling flag.
                setNewSdkConfig(sharedLocalStorage, applicationContext, container);
                setCurrentLanguagesConfig(applicationContext, languagesContainer);
                setNewLanguagesConfig(applicationContext, languagesContainer);

                boolean versionSupported;
                try {
                    // A caught exception, for example from a version that is not three numeric
                    // parts, counts as unsupported.
                    versionSupported = ConfigManager.isConfigVersionSupported(MINIMAL_SUPPORTED_CONFIG_VERSION, container.getSdkPlusConfig().getConfigVersion());
                } catch (Exception e) {
                    Logger.e(TAG, "getAllConfigsFromRemote error when checking config version");
                    versionSupported = false;
                }
                if (versionSupported) {
                    getAllConfigsCallback.onConfigsFetched(config, languages);
                } else {
                    // An unsupported version is reported as a failure even though both configs
                    // were already stored above.
                    Throwable t = new Throwable("minimal config version supported by sdk+ " +
                            "is higher than currently available on the server");
                    Log.e(TAG, "error while getting configs from remote: " + t.getMessage());
                    getAllConfigsCallback.onConfigsFailed(t);
                }
            }

            @Override
            public void onConfigsFailed(Throwable throwable) {
                Log.e(TAG, "failed to get configs from remote: " + throwable.getMessage());
                getAllConfigsCallback.onConfigsFailed(throwable);
            }
        });
    }

    /**
     * Joins the two parallel requests started by getConfigWithDeviceId into one
     * OnGetAllConfigsCallback call. A new instance is made for each remote fetch, because
     * hasFailed and the stored results are never reset.
     */
    static class GetAllConfigsFromRemoteInteractor {

        /**
         * dataLock makes the two onResponse handlers run one after the other, so the later one is
         * the one that sees both results set. failLock guards hasFailed so that only the first
         * failure is reported.
         */
        private final Object dataLock = new Object();
        private final Object failLock = new Object();
        private SdkPlusConfig newConfig;
        private LanguagesConfig newLanguagesConfig;
        OnGetAllConfigsCallback getAllConfigsCallback;
        boolean hasFailed = false;

        void execute(@NonNull SharedLocalStorage sharedLocalStorage,
                     Context applicationContext,
                     String publisherName,
                     String configId,
                     OnGetAllConfigsCallback getAllConfigsCallback) {
            // Set before any request starts, because the response handlers may run as soon as
            // getConfigWithDeviceId issues the requests.
            this.getAllConfigsCallback = getAllConfigsCallback;
            ConfigManager.getConfigWithDeviceId(sharedLocalStorage, applicationContext, publisherName, configId, new Callback<SdkPlusConfig>() {
                @Override
                public void onResponse(SdkPlusConfig config, String requestUrl) {
                    synchronized (dataLock) {
                        newConfig = config;
                        // A config missing its content or notification section counts as a parse
                        // failure, and the whole fetch fails.
                        if (newConfig != null && (newConfig.getContentConfig() != null && newConfig.getNotificationConfig() != null)) {
                            onSuccess();
                        } else {
                            onFail(new Throwable("Failed to parse config"));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A transport failure of either request fails the whole fetch, even if the
                    // other request succeeds.
                    onFail(throwable);
                }
            },new Callback<LanguagesConfig>() {
                @Override
                public void onResponse(LanguagesConfig languages, String requestUrl) {
                    synchronized (dataLock) {
                        newLanguagesConfig = languages;
                        if (newLanguagesConfig != null && newLanguagesConfig.getLanguages() != null) {
                            onSuccess();
                        } else {
                            onFail(new Throwable("Failed to parse languages config"));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    onFail(throwable);
                }
            });
        }

        private void onSuccess() {
            // Runs after each valid response. The first call finds the other result still null and
            // does nothing; the second delivers both. Once a failure has been recorded, nothing is
            // delivered.
            if (!hasFailed && newConfig != null && newLanguagesConfig != null) {
                getAllConfigsCallback.onConfigsFetched(newConfig, newLanguagesConfig);
            }
        }

        /**
         * Whichever request fails first is reported, and later failures return early. The callback
         * itself runs outside failLock.
         */
        private void onFail(Throwable throwable) {
            synchronized (failLock) {
                if (hasFailed) {
                    return;
                }
                hasFailed = true;
            }
            getAllConfigsCallback.onConfigsFailed(throwable);
        }
    }

    /**
     * Background refresh: each response goes straight into its new slot with the current time,
     * with none of the content or version checks the interactor applies, and failures are only
     * logged. The current slots are untouched, so the result is picked up by getNewConfigs after
     * its own checks, not by getCurrentConfigs. The two requests are independent, so one slot can
     * be refreshed while the other fails.
     */
    public static void triggerAsyncConfigsUpdate(@NonNull final SharedLocalStorage sharedLocalStorage,
                                                 Context applicationContext,
                                                 String publisherName,
                                                 String configId) {
        getConfigWithDeviceId(sharedLocalStorage, applicationContext, publisherName, configId, new Callback<SdkPlusConfig>() {
            @Override
            public void onResponse(SdkPlusConfig config, String requestUrl) {
                Log.d(TAG, "triggerAsyncConfigUpdate: onResponse successful. ");
                // A null config still produces a container. Its didExpire returns true, so
                // getNewConfigs will not serve it.
                CachedSdkConfigContainer containerToStore = new CachedSdkConfigContainer(System.currentTimeMillis(), config);
                setNewSdkConfig(sharedLocalStorage, applicationContext, containerToStore);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "triggerAsyncConfigUpdate: onFailure: failed to refresh config. " + throwable.getMessage(), throwable);
            }
        }, new Callback<LanguagesConfig>() {
            @Override
            public void onResponse(LanguagesConfig languages, String requestUrl) {
                Log.d(TAG, "triggerAsyncLanguagesConfigUpdate: onResponse successful. ");
                CachedLanguagesConfigContainer containerToStore = new CachedLanguagesConfigContainer(System.currentTimeMillis(), languages);
                setNewLanguagesConfig(applicationContext,containerToStore);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "triggerAsyncLanguagesConfigUpdate: onFailure: failed to refresh config. " + throwable.getMessage(), throwable);
            }
        });
    }

    /**
     * Writes null into all four slots. Gson serializes null as the JSON text null, which reads
     * back as a null container, so every getter then returns null and the next getCurrentConfigs
     * fetches from remote. Clearing the new SDK slot also clears the SharedLocalStorage config,
     * which turns analytics off through updateAnalyticsEnabledState.
     */
    public static void clearConfigCache(Context applicationContext) {
        setCurrentSdkConfig(applicationContext, null);
        setNewSdkConfig(BridgeInternal.getSharedLocalStorage(), applicationContext, null);
        setCurrentLanguagesConfig(applicationContext,null);
        setNewLanguagesConfig(applicationContext,null);
    }

    /**
     * Serializes with the LocalizationStrings adapter registered. apply() writes to disk
     * asynchronously, while reads from the same SharedPreferences instance see the new value at
     * once.
     */
    private static void setCurrentSdkConfig(Context applicationContext, CachedSdkConfigContainer sdkPlusConfigContainer) {
        Gson gson = new GsonBuilder().registerTypeAdapter(LocalizationStrings.class, new LocalizationStrings.LocalizationStringsJsonAdapter()).create();
        String serializedConfig = gson.toJson(sdkPlusConfigContainer);
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_SDK_CONFIG_JSON_SHARED_PREFS_KEY, serializedConfig);
        editor.apply();
    }

    private static synchronized void setNewSdkConfig(@NonNull SharedLocalStorage sharedLocalStorage,
                                        Context applicationContext,
                                        CachedSdkConfigContainer sdkPlusConfigContainer) {
        // The stored current config moves to the previous slot before the new one is set.
        // updateAnalyticsEnabledState compares the two, so this order must stay. The first fetch
        // and the async update call this at the same time on init; one at a time keeps the first
        // config's sampling draw from being skipped.
        sharedLocalStorage.setPreviousConfig(sharedLocalStorage.getCurrentConfig());
        // The SharedLocalStorage current config tracks the new slot, not the current preferences
        // slot.
        if (sdkPlusConfigContainer != null) {
            sharedLocalStorage.setCurrentConfig(sdkPlusConfigContainer.sdkPlusConfig);
        } else {
            sharedLocalStorage.setCurrentConfig(null);
        }
        updateAnalyticsEnabledState(sharedLocalStorage, applicationContext);

        Gson gson = new Gson();
        String serializedConfig = gson.toJson(sdkPlusConfigContainer);

        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NEW_SDK_CONFIG_JSON_SHARED_PREFS_KEY, serializedConfig);
        editor.apply();
    }

    /**
     * Keeps one sampling decision per report frequency. A null current config turns analytics off;
     * a first config or a changed frequency triggers a new random draw; an unchanged frequency
     * keeps the stored flag. Example: previous 0.1 and current 0.1 keep the earlier result, while
     * previous 0.1 and current 0.5 redraw with a 50 in 100 chance.
     */
    private static void updateAnalyticsEnabledState(@NonNull SharedLocalStorage sharedLocalStorage, @NonNull Context applicationContext) {

        SdkPlusConfig previousConfig = sharedLocalStorage.getPreviousConfigObj();
        SdkPlusConfig currentConfig = sharedLocalStorage.getCurrentConfigObj();

        if (currentConfig == null) {
            sharedLocalStorage.setKustoAnalyticsEnabled(false);
        } else {
            final float currentConfigReportFrequency = currentConfig.getContentConfig().getKustoReportFrequency();
            // This is an exact float comparison, so any difference in the configured value causes
            // a redraw.
            if (previousConfig == null || (previousConfig.getContentConfig().getKustoReportFrequency() != currentConfigReportFrequency)) {
                final boolean ownDeviceAnalyticsEnabled = shouldReportToKusto(currentConfigReportFrequency);
                sharedLocalStorage.setKustoAnalyticsEnabled(ownDeviceAnalyticsEnabled);
            }
        }
    }

    /**
     * The argument is used as a fraction: nextInt(100) gives a value from 0 to 99, and the check
     * passes when that value is below frequency × 100. Example: 0.25 gives a threshold of 25.0,
     * which passes for 25 of the 100 values; 0 never passes, and 1.0 or more always passes.
     */
    private static boolean shouldReportToKusto(float frequencyPercentage) {
        Random rnd = new Random();
        int rndValue = rnd.nextInt(100);
        return rndValue < (frequencyPercentage * 100);
    }

    /**
     * Languages containers are stored as plain Gson JSON, and a null container is stored as the
     * text null.
     */
    private static void setCurrentLanguagesConfig(Context applicationContext, CachedLanguagesConfigContainer languagesConfigContainer) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CURRENT_LANGUAGES_CONFIG_JSON_SHARED_PREFS_KEY, new Gson().toJson(languagesConfigContainer));
        editor.apply();
    }

    private static void setNewLanguagesConfig(Context applicationContext, CachedLanguagesConfigContainer languagesConfigContainer) {
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NEW_LANGUAGES_CONFIG_JSON_SHARED_PREFS_KEY, new Gson().toJson(languagesConfigContainer));
        editor.apply();
    }

    /**
     * Reads one slot from the shared preferences file. A missing key gives a null string, which
     * Gson turns into null. Malformed JSON throws, is logged and also gives null, so callers treat
     * an unreadable slot and an absent one alike.
     */
    @Nullable
    private static CachedSdkConfigContainer getCachedSdkConfig(Context applicationContext, String sharedPrefsKey) {
        CachedSdkConfigContainer configContainer;
        try {
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            String serializedConfig = sharedPreferences.getString(sharedPrefsKey, null);
            Gson gson = new Gson();
            configContainer = gson.fromJson(serializedConfig, CachedSdkConfigContainer.class);

        } catch (Exception e) {
            configContainer = null;
            Logger.e(TAG, "getCachedSdkConfig fail [" + e.getMessage() + "]", e);
        }
        return configContainer;
    }

    /**
     * Follows the same reading rules as getCachedSdkConfig, for the two languages slots.
     */
    @Nullable
    private static CachedLanguagesConfigContainer getCachedLanguagesConfig(Context applicationContext, String sharedPrefsKey) {
        CachedLanguagesConfigContainer configContainer;
        try {
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            String serializedConfig = sharedPreferences.getString(sharedPrefsKey, null);
            Gson gson = new Gson();
            configContainer = gson.fromJson(serializedConfig, CachedLanguagesConfigContainer.class);

        } catch (Exception e) {
            configContainer = null;
            Logger.e(TAG, "getCachedLanguagesConfig fail [" + e.getMessage() + "]", e);
        }
        return configContainer;
    }

    /**
     * The only public reader of a slot. It applies no expiry or version check.
     */
    @Nullable
    public static CachedSdkConfigContainer getCurrentSdkConfig(Context applicationContext) {
        return getCachedSdkConfig(applicationContext, CURRENT_SDK_CONFIG_JSON_SHARED_PREFS_KEY);
    }

    @Nullable
    private static CachedSdkConfigContainer getNewSdkConfig(Context applicationContext) {
        return getCachedSdkConfig(applicationContext, NEW_SDK_CONFIG_JSON_SHARED_PREFS_KEY);
    }

    @Nullable
    private static CachedLanguagesConfigContainer getCurrentLanguagesConfig(Context applicationContext) {
        return getCachedLanguagesConfig(applicationContext, CURRENT_LANGUAGES_CONFIG_JSON_SHARED_PREFS_KEY);
    }

    @Nullable
    private static CachedLanguagesConfigContainer getNewLanguagesConfig(Context applicationContext) {
        return getCachedLanguagesConfig(applicationContext, NEW_LANGUAGES_CONFIG_JSON_SHARED_PREFS_KEY);
    }

    /**
     * Returns whether availableVersion is at least minimalVersion.
     */
    static boolean isConfigVersionSupported(@NonNull String minimalVersion, @NonNull String availableVersion) {

        // An empty version is unsupported. An exact match, ignoring case, is accepted before any
        // parsing, so that case never throws.
        if (availableVersion.length() == 0) {
            return false;
        } else if (availableVersion.equalsIgnoreCase(minimalVersion)) {
            return true;
        }

        // Text from the first hyphen on is dropped, so "1.4.0-beta" is compared as "1.4.0".
        int indexOf = availableVersion.indexOf("-");
        String fixedVersions = availableVersion.substring(0, indexOf == -1 ? availableVersion.length() : indexOf);
        // minimalVersion is indexed up to its third part, so it must have at least three parts.
        String[] minimalVersionSplit = minimalVersion.split("\\.");
        String[] availableVersionSplit = fixedVersions.split("\\.");

        // Only a dotted three-part version is compared, one part at a time as integers: available
        // "1.3.0" against minimal "1.2.3" is true at the second part (3 > 2), while "1.2.0" is
        // false at the third (0 < 3). Any other part count throws, and a non-numeric part throws
        // NumberFormatException. Both end up in the callers' catch blocks or propagate. Equal parts,
        // as in "1.2.3-rc1", are supported.
        if (availableVersionSplit.length == 3) {
            for (int i = 0; i < 3; i++) {
                int minimalVersionInt = Integer.valueOf(minimalVersionSplit[i]);
                int availableVersionInt = Integer.valueOf(availableVersionSplit[i]);
                int comp = availableVersionInt - minimalVersionInt;
                if (comp > 0) {
                    return true;
                } else if (comp < 0) {
                    return false;
                }
            }
            return true;
        } else {
            throw new IllegalArgumentException("Invalid available config version");
        }
    }

    /**
     * Picks the publisher display name by falling back through keys built from the upper-cased
     * device language and SIM country. Example: language "en" and country "us" try "EN_US", then
     * "EN*", then "*US", then "default", and the first non-empty value wins. With an empty country
     * only "EN*" and "default" are tried. The "default" value is returned as found, which is null
     * when that key is absent.
     */
    public static String getLocalizedPublisherName(@NonNull SharedLocalStorage sharedLocalStorage,
                                                   @NonNull Context applicationContext,
                                                   @NonNull LanguagesConfig languagesConfig) {
        Map<String, String> localizedPublisherMap = languagesConfig.getLanguages().getLocalizedPublisherMap();

        String localizedPublisherName;
        String lang = Locale.getDefault().getLanguage().toUpperCase();
        String deviceCountry = TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, applicationContext).toUpperCase();

        if (!TextUtils.isEmpty(deviceCountry)) {
            localizedPublisherName = localizedPublisherMap.get(lang + "_" + deviceCountry);
            if (!TextUtils.isEmpty(localizedPublisherName)) {
                return localizedPublisherName;
            }
        }

        localizedPublisherName = localizedPublisherMap.get(lang + "*");
        if (!TextUtils.isEmpty(localizedPublisherName)) {
            return localizedPublisherName;
        }

        if (!TextUtils.isEmpty(deviceCountry)) {
            localizedPublisherName = localizedPublisherMap.get("*" + deviceCountry);
            if (!TextUtils.isEmpty(localizedPublisherName)) {
                return localizedPublisherName;
            }
        }

        localizedPublisherName = localizedPublisherMap.get("default");

        return localizedPublisherName;
    }

    /**
     * Resolves a device id first, then sends the SDK request and the languages request with the
     * same query parameters. When no id is available, the parameters are built without one. The
     * languages request takes the publisher name but not configId.
     */
    private static void getConfigWithDeviceId(@NonNull final SharedLocalStorage sharedLocalStorage,
                                              final Context applicationContext,
                                              final String publisherName,
                                              final String configId,
                                              final Callback<SdkPlusConfig> getSdkPlusConfigCallback,
                                              final Callback<LanguagesConfig> getLanguagesConfigCallback) {
        getDeviceId(applicationContext, new GetDeviceIdCallback() {
            @Override
            public void onRetrievedDeviceId(String deviceId) {
                Map<String, String> queryParameters = ConfigHelper.getConfigQueryParameters(sharedLocalStorage, applicationContext, deviceId);
                getConfigFromServer(queryParameters);
            }

            @Override
            public void onFailedToGetDeviceId() {
                Map<String, String> queryParameters = ConfigHelper.getConfigQueryParameters(sharedLocalStorage, applicationContext);
                getConfigFromServer(queryParameters);
            }

            private void getConfigFromServer(Map<String, String> queryParameters) {
                ConfigHandler configHandler = BridgeInternal.getNetworkManager().getConfigHandler();
                configHandler.getConfig(publisherName, configId, queryParameters, getSdkPlusConfigCallback);
                configHandler.getLanguagesConfig(publisherName,queryParameters,getLanguagesConfigCallback);
            }
        });
    }

    /**
     * Lets getDeviceId report either a usable id or that none is available. getConfigWithDeviceId
     * sends its requests in both cases.
     */
    private interface GetDeviceIdCallback {
        void onRetrievedDeviceId(String deviceId);
        void onFailedToGetDeviceId();
    }

    /**
     * A null cached advertising id means it is not yet known and starts an asynchronous lookup. An
     * empty one means none is available and goes straight to the no-id path. Otherwise the cached
     * id is passed on directly, so the requests start on the caller's thread.
     */
    private static void getDeviceId(Context applicationContext, final GetDeviceIdCallback getDeviceIdCallback) {
        String cachedAdvId = BridgeInternal.getAdvertisingIdInfo().getAdvertisingId();
        if (cachedAdvId != null) {
            if (cachedAdvId.isEmpty()) {
                getDeviceIdCallback.onFailedToGetDeviceId();
            } else {
                getDeviceIdCallback.onRetrievedDeviceId(cachedAdvId);
            }
        } else {
            BridgeInternal.getAdvertisingIdInfo().updateAdvertisingIdAsync(applicationContext, new AdvertisingIdInfo.AdvertisingIdCallback() {
                @Override
                public void onIdRetrieved(String advertisingId) {
                    // An empty id from the lookup is treated the same as an unavailable one.
                    if (advertisingId.isEmpty()) {
                        getDeviceIdCallback.onFailedToGetDeviceId();
                    } else {
                        getDeviceIdCallback.onRetrievedDeviceId(advertisingId);
                    }
                }

                @Override
                public void onIdUnavailable() {
                    getDeviceIdCallback.onFailedToGetDeviceId();
                }
            });
        }
    }

    /**
     * Cached results reach this callback before getCurrentConfigs or getNewConfigs returns. Remote
     * results arrive later, from the network callbacks.
     */
    public interface OnGetAllConfigsCallback {
        void onConfigsFetched(SdkPlusConfig config,LanguagesConfig languages);

        void onConfigsFailed(Throwable throwable);
    }

    /**
     * Wraps an SDK config with the time it was cached. Gson writes the config under the key
     * "SdkPlusConfig" and the timestamp under its field name. Renaming either field or that key
     * makes stored JSON read back with null or 0 there, and a null config counts as expired.
     */
    public static class CachedSdkConfigContainer implements Parcelable {
        static final String SDK_PLUS_CONFIG = "SdkPlusConfig";
        @SerializedName(SDK_PLUS_CONFIG)
        private SdkPlusConfig sdkPlusConfig;
        private long cachingTimestamp;

        CachedSdkConfigContainer(long cachingTimestamp, SdkPlusConfig sdkPlusConfig) {
            this.cachingTimestamp = cachingTimestamp;
            this.sdkPlusConfig = sdkPlusConfig;
        }

        /**
         * Expired when the age exceeds the config's own expiration time, and a null config always
         * counts as expired. Example: cached at 1,000,000 ms with a 3,600,000 ms expiration, it
         * expires once the clock passes 4,600,000 ms; an age exactly equal to the expiration is
         * still valid.
         */
        private boolean didExpire() {
            if (sdkPlusConfig == null) {
                return true;
            }
            return (System.currentTimeMillis() - cachingTimestamp) > sdkPlusConfig.getConfigCacheExpirationTimeMs();
        }

        public long getCachingTimestamp() {
            return cachingTimestamp;
        }

        public SdkPlusConfig getSdkPlusConfig() {
            return sdkPlusConfig;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parcel holds the timestamp, then the config as JSON. The Parcel constructor
            // reads in the same order, so both must change together.
            dest.writeLong(cachingTimestamp);
            dest.writeString(new Gson().toJson(sdkPlusConfig));
        }

        CachedSdkConfigContainer(Parcel parcel) {
            cachingTimestamp = parcel.readLong();
            sdkPlusConfig = new Gson().fromJson(parcel.readString(), SdkPlusConfig.class);
        }

        public static final Creator<CachedSdkConfigContainer> CREATOR = new Creator<CachedSdkConfigContainer>() {
            @Override
            public CachedSdkConfigContainer createFromParcel(Parcel in) {
                return new CachedSdkConfigContainer(in);
            }

            @Override
            public CachedSdkConfigContainer[] newArray(int size) {
                return new CachedSdkConfigContainer[size];
            }
        };

        /**
         * Null-safe shortcut that returns null when the container or its config is null.
         */
        public static NotificationConfig getNotificationConfig(CachedSdkConfigContainer cached) {
            if (cached == null) {
                return null;
            }
            SdkPlusConfig sdkPlusConfig = cached.getSdkPlusConfig();
            if (sdkPlusConfig == null){
                return null;
            }
            return sdkPlusConfig.getNotificationConfig();
        }
    }

    private static class CachedLanguagesConfigContainer implements Parcelable {
        static final String LANG_CONFIG = "languagesConfig";
        static final String CACHING_TIMESTAMP = "cachingTimestamp";
        @SerializedName(LANG_CONFIG)
        private LanguagesConfig languagesConfig;
        @SerializedName(CACHING_TIMESTAMP)
        private long cachingTimestamp;

        public CachedLanguagesConfigContainer(long cachingTimestamp, LanguagesConfig languagesConfig) {
            this.cachingTimestamp = cachingTimestamp;
            this.languagesConfig = languagesConfig;
        }

        /**
         * Reads in the order writeToParcel writes: the timestamp, then the languages parcelable.
         */
        protected CachedLanguagesConfigContainer(Parcel in) {
            cachingTimestamp = in.readLong();
            languagesConfig = in.readParcelable(LanguagesConfig.class.getClassLoader());
        }

        /**
         * Applies the same expiry rule as the SDK container, using the languages config's own
         * expiration time.
         */
        public boolean didExpire() {
            if (languagesConfig == null) {
                return true;
            }
            return (System.currentTimeMillis() - cachingTimestamp) > languagesConfig.getConfigCacheExpirationTimeMs();
        }

        public LanguagesConfig getLanguagesConfig() {
            return languagesConfig;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(cachingTimestamp);
            dest.writeParcelable(languagesConfig,flags);
        }

        public static final Creator<CachedLanguagesConfigContainer> CREATOR = new Creator<CachedLanguagesConfigContainer>() {
            @Override
            public CachedLanguagesConfigContainer createFromParcel(Parcel in) {
                return new CachedLanguagesConfigContainer(in);
            }

            @Override
            public CachedLanguagesConfigContainer[] newArray(int size) {
                return new CachedLanguagesConfigContainer[size];
            }
        };
    }
}
