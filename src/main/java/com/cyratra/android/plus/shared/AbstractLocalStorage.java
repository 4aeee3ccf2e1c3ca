/*
 * Gives subclasses typed read and write helpers over one SharedPreferences file, opened by name in
 * private mode, plus a shared Gson instance. Each write opens its own editor and calls apply(),
 * and each read falls back to a fixed value when the key is absent.
 */
package com.cyratra.android.plus.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

public abstract class AbstractLocalStorage {

    protected final SharedPreferences sharedPreferences;
    protected final Gson gson;

    /**
     * Returned by getInt for a missing key, so a stored -1 cannot be told apart from no value at
     * all.
     */
    public static final int DEF_VALUE_GET_INT = -1;

    protected AbstractLocalStorage(@NonNull Context context, @NonNull String name) {
        gson = new Gson();
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected void putString(@NonNull String key, @Nullable String value) {
        // apply() updates the in-memory values at once and writes to disk in the background; a
        // null value removes the key, as SharedPreferences treats it.
        sharedPreferences.edit().putString(key, value).apply();
    }

    @Nullable
    protected String getString(@NonNull String key) {
        return sharedPreferences.getString(key, null);
    }

    protected void putInt(@NonNull String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    protected int getInt(@NonNull String key) {
        return sharedPreferences.getInt(key, DEF_VALUE_GET_INT);
    }

    protected void putLong(@NonNull String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    protected long getLong(@NonNull String key) {
        // -1L is the missing-key fallback, mirroring DEF_VALUE_GET_INT for ints.
        return sharedPreferences.getLong(key, -1L);
    }

    protected void putBoolean(@NonNull String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    protected boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    protected boolean getBoolean(@NonNull String key) {
        return getBoolean(key, false);
    }

    protected void removeKey(@NonNull String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}
