/*
 * Copies stored settings from the older tb_notification_manager preferences file into
 * shared_local_storage and stamps the schema version. isMigrationRequired compares the stored
 * version with LATEST_VERSION, and migrate performs the copy without checking, so callers check
 * first and then migrate. Both files are opened by name on each call. The copy reuses the key
 * constants of SharedLocalStorage, so old and new files use the same key names.
 */
package com.cyratra.android.plus.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;

public class MigrationManager {

    private static final String TAG = MigrationManager.class.getSimpleName();

    private static final String PULL_NOTIFICATION_LOCAL_STORAGE = "tb_notification_manager";
    private static final String SHARED_LOCAL_STORAGE = "shared_local_storage";

    //Increase the schema version in case we will want to do changes to the SP
    private static final int LATEST_VERSION = 2;

    /**
     * Reads the version from the new file, so once migrate has stamped LATEST_VERSION the answer
     * becomes false.
     */
    public static boolean isMigrationRequired(Context context) {
        boolean isMigrationRequired = false;

        SharedPreferences localStorage = context.getSharedPreferences(SHARED_LOCAL_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences pullNotificationLocalStorage = context.getSharedPreferences(PULL_NOTIFICATION_LOCAL_STORAGE, Context.MODE_PRIVATE);

        boolean isPullNotificationLocalStorageFileExists = pullNotificationLocalStorage != null;
        // A missing version key counts as 1. A file never migrated therefore gives 1 < 2 and
        // requires migration, while a stored 2 does not.
        int currentStorageVersion = localStorage.getInt(SharedLocalStorage.LOCAL_STORAGE_SCHEMA_VERSION, 1);
        boolean needToMigrateToLatest = currentStorageVersion < LATEST_VERSION;

        if (isPullNotificationLocalStorageFileExists && needToMigrateToLatest) {
            //No point to migrate if version is old but pull notification local storage not exist
            isMigrationRequired = true;
        }

        Log.i(TAG, "is migration required? " + isMigrationRequired + ", current version: " + currentStorageVersion);
        return isMigrationRequired;
    }

    /**
     * Runs the copy unconditionally. If called when no migration is needed, it overwrites current
     * values in the shared file with the old file's values or with the defaults below.
     */
    public static void migrate(Context context) {
        SharedPreferences sharedLocalStorage = context.getSharedPreferences(SHARED_LOCAL_STORAGE, Context.MODE_PRIVATE);
        updatePreferences(sharedLocalStorage, context);
    }

    /**
     * Reads each value from the old file and writes it under the same key into preferences; the
     * old file itself is left unchanged.
     */
    private static void updatePreferences(SharedPreferences preferences, Context context) {

        SharedPreferences oldPreferences = context.getSharedPreferences(PULL_NOTIFICATION_LOCAL_STORAGE, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // Every key is written even when it is absent from the old file, so the new file gets
        // explicit defaults: false, -1, an empty string or an empty set. For example, a missing
        // publisher becomes "" rather than an absent key.
        editor.putBoolean(SharedLocalStorage.SHARED_PREFS_KEY_TB_NOTIFICATION_ENABLED, oldPreferences.getBoolean(SharedLocalStorage.SHARED_PREFS_KEY_TB_NOTIFICATION_ENABLED, false));
        editor.putBoolean(SharedLocalStorage.SHARED_PREFS_KEY_IS_NOTIFICATION_BLOCK_BY_SYSTEM, oldPreferences.getBoolean(SharedLocalStorage.SHARED_PREFS_KEY_IS_NOTIFICATION_BLOCK_BY_SYSTEM, false));
        editor.putBoolean(SharedLocalStorage.SHARED_PREFS_KEY_ONLY_WIFI_MODE, oldPreferences.getBoolean(SharedLocalStorage.SHARED_PREFS_KEY_ONLY_WIFI_MODE, false));
        editor.putBoolean(SharedLocalStorage.SHARED_PREFS_KEY_IS_KUSTO_ENABLED, oldPreferences.getBoolean(SharedLocalStorage.SHARED_PREFS_KEY_IS_KUSTO_ENABLED, false));
        editor.putInt(SharedLocalStorage.SHARED_PREFS_KEY_TB_ICON_ID, oldPreferences.getInt(SharedLocalStorage.SHARED_PREFS_KEY_TB_ICON_ID, -1));
        // The version is stamped in the same edit as the copied values, so they reach the file
        // together.
        editor.putInt(SharedLocalStorage.LOCAL_STORAGE_SCHEMA_VERSION, LATEST_VERSION);
        editor.putLong(SharedLocalStorage.SHARED_PREFS_KEY_LAST_CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_TIME, oldPreferences.getLong(SharedLocalStorage.SHARED_PREFS_KEY_LAST_CHECK_NOTIFICATION_DISABLED_STATUS_EVENT_TIME, -1));
        editor.putLong(SharedLocalStorage.SHARED_PREFS_KEY_LAST_EVENT_TIME, oldPreferences.getLong(SharedLocalStorage.SHARED_PREFS_KEY_LAST_EVENT_TIME, -1));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_APPLICATION_NAME, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_APPLICATION_NAME, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_CONFIG_VARIANT, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_CONFIG_VARIANT, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_TABOOLA_PLUS_EXTRA_PROPERTIES, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_TABOOLA_PLUS_EXTRA_PROPERTIES, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_PUBLISHER, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_PUBLISHER, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_CONFIG_ID, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_CONFIG_ID, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_SIM_COUNTRY, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_SIM_COUNTRY, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_NON_CLICKABLE_URL_MARKER, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_NON_CLICKABLE_URL_MARKER, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_PREVIOUS_CONFIG, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_PREVIOUS_CONFIG, ""));
        editor.putString(SharedLocalStorage.SHARED_PREFS_KEY_CURRENT_CONFIG, oldPreferences.getString(SharedLocalStorage.SHARED_PREFS_KEY_CURRENT_CONFIG, ""));
        editor.putStringSet(SharedLocalStorage.CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO, oldPreferences.getStringSet(SharedLocalStorage.CRASHES_EVENTS_NEED_TO_SEND_TO_KUSTO, new HashSet<>()));
        editor.putStringSet(SharedLocalStorage.SHARED_PREFS_KEY_TB_NOTIFICATION_CATEGORIES, oldPreferences.getStringSet(SharedLocalStorage.SHARED_PREFS_KEY_TB_NOTIFICATION_CATEGORIES, new HashSet<>()));

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an isMigrationRequired call right afterwards in the same process returns false.
        editor.apply();
    }
}
