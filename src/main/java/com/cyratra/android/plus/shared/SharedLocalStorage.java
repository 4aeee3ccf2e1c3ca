/*
 * Provides typed accessors over the shared_local_storage preferences file, built on the base
 * class's sharedPreferences, gson and get/put helpers. It stores notification settings, config
 * identifiers, full SDK configs, an extra-properties map and a pending set of crash event names.
 * The key constants are package-visible so the migration code copies old values under the same
 * names; MigrationManager, not this class, writes the schema version. Configs travel as JSON:
 * setCurrentConfig serializes an object, setPreviousConfig stores a string as given, and both are
 * read back through gsonWithAdapter.
 */
package com.cyratra.android.plus.shared;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyratra.android.plus.SdkPlusConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedLocalStorage extends AbstractLocalStorage {


    /**
     * This must match the file name the migration opens, or migrated values land in a different
     * file.
     */
    private static final String SHARED_PREFS_FILE_NAME = "shared_local_storage";

    /**
     * These key strings are the names already present in stored files and in the migration copy.
     * Changing any one makes its stored value unreachable, so they must stay exactly as written.
     */
    static final String LOCAL_STORAGE_SCHEMA_VERSION = "local_storage_schema_version";

    static final String CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO = "crahses_events_need_to_send_to_kusto";

    static final String SHARED_PREFS_KEY_TB_NOTIFICATION_CATEGORIES = "tb_notification_categories";

    static final String SHARED_PREFS_KEY_LAST_EVENT_TIME = "tb_last_event_time";

    static final String SHARED_PREFS_KEY_NON_CLICKABLE_URL_MARKER = "tb_non_clickable_url_marker";

    static final String SHARED_PREFS_KEY_TB_NOTIFICATION_ENABLED = "tb_notification_enabled";

    static final String SHARED_PREFS_KEY_IS_NOTIFICATION_BLOCK_BY_SYSTEM = "is_notification_block_by_system";

    static final String SHARED_PREFS_KEY_LAST_CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_TIME = "last_check_notification_disabled_status_event_time";

    static final String SHARED_PREFS_KEY_APPLICATION_NAME = "tb_notification_application_name";

    static final String SHARED_PREFS_KEY_CONFIG_VARIANT = "tb_config_variant";

    static final String SHARED_PREFS_KEY_ONLY_WIFI_MODE = "tb_only_wifi_mode";

    static final String SHARED_PREFS_KEY_TB_ICON_ID = "tb_notification_icon_id";

    static final String SHARED_PREFS_KEY_TABOOLA_PLUS_EXTRA_PROPERTIES = "taboola_plus_extra_properties";

    static final String SHARED_PREFS_KEY_PUBLISHER = "tb_publisher";

    static final String SHARED_PREFS_KEY_CONFIG_ID = "tb_config_id";

    static final String SHARED_PREFS_KEY_IS_KUSTO_ENABLED = "is_kibana_analytics_enabled";

    static final String SHARED_PREFS_KEY_SIM_COUNTRY = "sim_country";

    static final String SHARED_PREFS_KEY_PREVIOUS_CONFIG = "tb_previous_config";

    static final String SHARED_PREFS_KEY_CURRENT_CONFIG = "tb_current_config";

    /**
     * Used for SdkPlusConfig JSON in both directions, so the stored text and its parsing go
     * through the same Gson configuration.
     */
    private Gson gsonWithAdapter;


    public SharedLocalStorage(@NonNull Context context) {
        super(context, SHARED_PREFS_FILE_NAME);
        this.gsonWithAdapter = new GsonBuilder()
                .registerTypeAdapter(LocalizationStrings.class, new LocalizationStrings.LocalizationStringsJsonAdapter())
                .create();
    }

    public void setNotificationCategories(@NonNull List<String> pushNotificationCategories) {
        // Categories are stored as a set, so duplicates and order are lost: a, b, a reads back as
        // two entries in set order.
        Set<String> pushNotificationCategoriesSet = new HashSet<>(pushNotificationCategories);
        sharedPreferences.edit()
                .putStringSet(SHARED_PREFS_KEY_TB_NOTIFICATION_CATEGORIES, pushNotificationCategoriesSet)
                .apply();
    }

    @NonNull
    public List<String> getNotificationCategories() {
        Set<String> pushNotificationCategories = sharedPreferences.getStringSet(SHARED_PREFS_KEY_TB_NOTIFICATION_CATEGORIES, new HashSet<>());
        // Copied into a new list because the set returned by getStringSet belongs to the
        // preferences and must not be modified.
        return new ArrayList<>(pushNotificationCategories);
    }


    public long getLastEventTime() {
        // The default for an absent key comes from the base helper; after migration, an old value
        // that was absent is stored as -1.
        return getLong(SHARED_PREFS_KEY_LAST_EVENT_TIME);
    }

    public void setLastEventTime(long timeMillis) {
        putLong(SHARED_PREFS_KEY_LAST_EVENT_TIME, timeMillis);
    }

    public boolean isNotificationEnabled() {
        return getBoolean(SHARED_PREFS_KEY_TB_NOTIFICATION_ENABLED);
    }

    public void setConfigVariant(String configVariant) {
        putString(SHARED_PREFS_KEY_CONFIG_VARIANT, configVariant);
    }

    @NonNull
    public String getConfigVariant() {
        String configVariant = getString(SHARED_PREFS_KEY_CONFIG_VARIANT);
        // Never returns null: an absent value becomes an empty string.
        return (configVariant == null) ? "" : configVariant;
    }

    public void setEnabled(boolean enabled) {
        putBoolean(SHARED_PREFS_KEY_TB_NOTIFICATION_ENABLED, enabled);
    }

    public void setIsNotificationBlockBySystem(boolean isNotificationBlockBySystem) {
        putBoolean(SHARED_PREFS_KEY_IS_NOTIFICATION_BLOCK_BY_SYSTEM, isNotificationBlockBySystem);
    }

    public boolean isNotificationBlockBySystem() {
        return getBoolean(SHARED_PREFS_KEY_IS_NOTIFICATION_BLOCK_BY_SYSTEM);
    }

    @Nullable
    public String getApplicationName() {
        return getString(SHARED_PREFS_KEY_APPLICATION_NAME);
    }

    public void setApplicationName(String applicationName) {
        putString(SHARED_PREFS_KEY_APPLICATION_NAME, applicationName);
    }

    public void setWifiOnlyModeRuntimeFlag(boolean onlyWifiMode) {
        putBoolean(SHARED_PREFS_KEY_ONLY_WIFI_MODE, onlyWifiMode);
    }

    public boolean isWifiOnlyModeRuntimeFlag() {
        return getBoolean(SHARED_PREFS_KEY_ONLY_WIFI_MODE);
    }

    public int getNotificationIcon() {
        return getInt(SHARED_PREFS_KEY_TB_ICON_ID);
    }

    public void setNotificationIcon(int notificationIcon) {
        putInt(SHARED_PREFS_KEY_TB_ICON_ID, notificationIcon);
    }

    public void removeNotificationIcon() {
        // Removes the key instead of writing a value, so getNotificationIcon falls back to the
        // base helper's default.
        removeKey(SHARED_PREFS_KEY_TB_ICON_ID);
    }

    public void setTaboolaPlusExtraProperties(@Nullable Map<String, String> taboolaPlusExtraPropertiesMap) {
        // Gson writes a null map as the text null, which the getter below reads back as null. An
        // empty map is written as {} and reads back empty.
        putString(SHARED_PREFS_KEY_TABOOLA_PLUS_EXTRA_PROPERTIES, gson.toJson(taboolaPlusExtraPropertiesMap));
    }

    @Nullable
    public HashMap<String, String> getTaboolaPlusExtraProperties() {
        String storedProperties = getString(SHARED_PREFS_KEY_TABOOLA_PLUS_EXTRA_PROPERTIES);
        // Only an absent or empty string skips parsing; after migration the value can be "", which
        // also returns null.
        if (!TextUtils.isEmpty(storedProperties)) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();

            return gson.fromJson(storedProperties, type);
        }

        return null;
    }

    public void setPublisher(String publisher) {
        putString(SHARED_PREFS_KEY_PUBLISHER, publisher);
    }

    @Nullable
    public String getPublisher() {
        return getString(SHARED_PREFS_KEY_PUBLISHER);
    }

    public void setConfigId(String configId) {
        putString(SHARED_PREFS_KEY_CONFIG_ID, configId);
    }

    @Nullable
    public String getConfigId() {
        return getString(SHARED_PREFS_KEY_CONFIG_ID);
    }

    public void setKustoAnalyticsEnabled(boolean isKustoAnalyticsEnabled) {
        putBoolean(SHARED_PREFS_KEY_IS_KUSTO_ENABLED, isKustoAnalyticsEnabled);
    }

    public boolean isKustoEnabled() {
        return getBoolean(SHARED_PREFS_KEY_IS_KUSTO_ENABLED);
    }

    /**
     * Lets the caller choose the result for an absent key, whereas the no-argument form uses the
     * base helper's default.
     */
    public boolean isKustoEnabled(boolean defaultValue) {
        return getBoolean(SHARED_PREFS_KEY_IS_KUSTO_ENABLED, defaultValue);
    }

    public void setNonClickableUrlMarker(String nonClickableUrlMarker) {
        putString(SHARED_PREFS_KEY_NON_CLICKABLE_URL_MARKER, nonClickableUrlMarker);
    }

    @NonNull
    public String getNonClickableUrlMarker() {
        String nonClickableUrlMarker = getString(SHARED_PREFS_KEY_NON_CLICKABLE_URL_MARKER);
        return (nonClickableUrlMarker == null) ? "" : nonClickableUrlMarker;
    }

    public void setPreviousConfig(String config) {
        putString(SHARED_PREFS_KEY_PREVIOUS_CONFIG, config);
    }

    @Nullable
    public String getPreviousConfig() {
        return getString(SHARED_PREFS_KEY_PREVIOUS_CONFIG);
    }

    @Nullable
    public SdkPlusConfig getPreviousConfigObj() {
        SdkPlusConfig sdkPlusConfig = null;
        String configInString = getString(SHARED_PREFS_KEY_PREVIOUS_CONFIG);

        // An absent or empty string gives null, and fromJson throws on malformed text. The value
        // is stored by setPreviousConfig as raw text, so it parses into a config when it holds
        // JSON in the shape setCurrentConfig writes, such as a getCurrentConfig result.
        if (configInString != null && !configInString.isEmpty()) {

            sdkPlusConfig = gsonWithAdapter.fromJson(configInString, SdkPlusConfig.class);
        }
        return sdkPlusConfig;
    }

    public void setCurrentConfig(SdkPlusConfig sdkPlusConfig) {
        // A null config is written as the text null, which getCurrentConfigObj reads back as null.
        String configInString = gsonWithAdapter.toJson(sdkPlusConfig);
        putString(SHARED_PREFS_KEY_CURRENT_CONFIG, configInString);
    }

    @Nullable
    public String getCurrentConfig() {
        return getString(SHARED_PREFS_KEY_CURRENT_CONFIG);
    }

    @Nullable
    public SdkPlusConfig getCurrentConfigObj() {
        SdkPlusConfig sdkPlusConfig = null;

        String savedCurrentConfig = getString(SHARED_PREFS_KEY_CURRENT_CONFIG);

        if (!TextUtils.isEmpty(savedCurrentConfig)) {
            sdkPlusConfig = gsonWithAdapter.fromJson(savedCurrentConfig, SdkPlusConfig.class);
        }

        return sdkPlusConfig;
    }

    public void setSimCountry(@NonNull String simCountry) {
        putString(SHARED_PREFS_KEY_SIM_COUNTRY, simCountry);
    }

    public String getSimCountry() {
        return getString(SHARED_PREFS_KEY_SIM_COUNTRY);
    }


    public void addCrashEventThatNeedSendToKusto(String crashEventName) {
        // Copies the stored set before adding, since the preferences' own set must not be
        // modified. Adding a name already present leaves the set unchanged.
        Set<String> crashEvents = new HashSet<>(sharedPreferences.getStringSet(CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO, new HashSet<>()));
        crashEvents.add(crashEventName);

        sharedPreferences.edit()
                .putStringSet(CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO, crashEvents)
                .apply();
    }

    public Set<String> getCrashEventsThatNeedSendToKusto() {
        // Returns the preferences' own set, which callers must not modify; copy it before changing
        // it.
        return sharedPreferences.getStringSet(CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO, new HashSet<>());
    }

    public void clearCrashEventsThatNeedSendToKusto() {
        // Clears by storing an empty set rather than removing the key; since the getter's default
        // is also an empty set, reads return an empty set either way.
        sharedPreferences.edit()
                .putStringSet(CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO, new HashSet<>())
                .apply();
    }


    public void setLastCheckNotificationDisabledStatusEventTime(long timeMillis) {
        putLong(SHARED_PREFS_KEY_LAST_CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_TIME, timeMillis);
    }

    public long getLastCheckNotificationDisabledStatusEventTime() {
        return getLong(SHARED_PREFS_KEY_LAST_CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_TIME);
    }
}
