/*
 * Keeps the kill switch's state in private SharedPreferences. The state is a JSON list of crash
 * timestamps plus the time a notification block was last triggered. Each call reads and rewrites
 * the whole list, and apply() commits asynchronously. getCurrentExceptionCountForPeriod both
 * counts and prunes, so old entries vanish from storage once it is called.
 */
package com.cyratra.android.plus.notification.killSwitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class KillSwitchStorage {

    private static final String CRASH_LIST_KEY = "crash_list";
    private static final String LAST_CRASH_TIMESTAMP = "last_crash_timestamp";
    private static final String SHARED_PREF_KEY = "com.cyratra.android.reader.EXEPTION_PREFERENCES_KEY";
    private SharedPreferences preferences;
    private Gson gson;

    KillSwitchStorage(Context context) {
        this.preferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    /**
     * Read, append, rewrite; the list grows until a count call prunes it.
     */
    void addExceptionOccurred(long timestamp) {
        List<Long> crashesList = getCrashList();
        crashesList.add(timestamp);
        String json = gson.toJson(crashesList);
        preferences.edit().putString(CRASH_LIST_KEY, json).apply();
    }

    /**
     * Keeps timestamps at or after the start, stores the pruned list and returns its size. For
     * stored [100, 250, 400] and start 200, it keeps [250, 400] and returns 2.
     */
    int getCurrentExceptionCountForPeriod(long startTimePeriodMs) {
        List<Long> allCrashes = getCrashList();
        if (allCrashes.isEmpty()) {
            return 0;
        }
        //Remove items occurred before threshold
        Iterator<Long> crashListIterator = allCrashes.iterator();
        while (crashListIterator.hasNext()) {
            long crashTimestamp = crashListIterator.next();
            if (crashTimestamp < startTimePeriodMs) {
                crashListIterator.remove();
            }
        }
        String json = gson.toJson(allCrashes);
        preferences.edit().putString(CRASH_LIST_KEY, json).apply();
        return allCrashes.size();
    }

    long getLastNotificationBlockTriggeredTimestamp() {
        // Returns 0 when no block has been recorded, so any block window measured from it is long
        // past.
        return preferences.getLong(LAST_CRASH_TIMESTAMP, 0);
    }

    void setLastNotificationBlockTriggeredTimestamp(long timestamp) {
        preferences.edit().putLong(LAST_CRASH_TIMESTAMP, timestamp).apply();
    }

    /**
     * Gson returns null for a missing (null) JSON string; the empty list that replaces it lets
     * callers always add.
     */
    @NonNull
    private List<Long> getCrashList() {
        String json = preferences.getString(CRASH_LIST_KEY, null);
        List<Long> allCrashes;
        Type type = new TypeToken<ArrayList<Long>>() {
        }.getType();
        allCrashes = gson.fromJson(json, type);
        if (allCrashes == null) {
            allCrashes = new ArrayList<>();
        }
        return allCrashes;
    }
}
