/*
 * Resolves a country code through a process-wide singleton, choosing among a debug override, a
 * cached value, a network request and a system-property fallback. getCountryId checks the override
 * first. getMyCountryId then uses the cache age and connectivity to decide whether to answer at
 * once or start one shared request, and its requestFinish callback caches and reports the result.
 * Each getInstance call queues its listener in mListenerList, and callbackListeners notifies each
 * queued listener once and then removes it. exit tears the singleton down and sets mIsExist so
 * that late callbacks are dropped.
 */
package com.bravimex.networkconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravimex.a.c;
import com.bravimex.a.d;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class IP2Location
        extends BaseConfigs
        implements d.a {
    private static final String DEBUG_COUNTRY_ID = "debug_country_id";
    private static final String LOCAL_URL = "https://cdn.configs.example/config/ip2local/ip2localUrl.json";
    private static final String PREFERENCES_FILE_NAME = "local_info";
    private static final String TAG = "NetworkConfigs";
    private static IP2Location sInstance;
    private ArrayList<IP2LocationListener> mListenerList = new ArrayList<>();

    protected IP2Location(Context context) {
        super(context);
    }

    /**
     * Creates the singleton on first use. Later calls ignore context and only enqueue the
     * listener, so a listener passed twice is notified twice.
     */
    protected static synchronized IP2Location getInstance(Context context, IP2LocationListener listener) {
        synchronized (sLockObj) {
            if (sInstance == null) {
                sInstance = new IP2Location(context);
            }
            if (listener != null) {
                sInstance.mListenerList.add(listener);
            }
            return sInstance;
        }

    }

    public static void exit() {
        synchronized (sLockObj) {
            if (sInstance != null) {
                // Set before the fields are nulled, so a requestFinish or callbackListeners that
                // arrives later returns early instead of touching the cleared preferences.
                sInstance.mIsExist = true;
                ((IP2Location) sInstance).mContext = null;
                sInstance.mPreferences = null;
                if (sInstance.mListenerList != null) {
                    sInstance.mListenerList.clear();
                    sInstance.mListenerList = null;
                }
                sInstance = null;
            }
            return;
        }

    }

    public static void getCountryId(Context context, IP2LocationListener listener) {
        if (listener == null) {
            return;
        }
        // A non-empty debug override short-circuits everything: the listener is answered directly
        // with fromCache and is never added to the listener list.
        String debugCountryId = getDebugCountryId(context);
        if (TextUtils.isEmpty(debugCountryId)) {
            getInstance(context, listener).getMyCountryId();
            return;
        }
        listener.requestFinished(debugCountryId, ValueType.fromCache);
    }

    public static long getUpdateDuring(Context context) {
        if ((sInstance != null) && (sInstance.mPreferences != null)) {
            // Reads from the live instance's preferences when there is one, otherwise opens
            // local_info directly, so this works before getCountryId and after exit.
            return sInstance.mPreferences.getLong("update_data_dur", 259200000L);
        }
        return context.getSharedPreferences("local_info", 0).getLong("update_data_dur", 259200000L);
    }

    public static void setUpateDuring(Context context, long durTime) {
        if ((sInstance != null) && (sInstance.mPreferences != null)) {
            sInstance.mPreferences.edit().putLong("update_data_dur", durTime).apply();
        } else {
            context.getSharedPreferences("local_info", 0).edit().putLong("update_data_dur", durTime).apply();
        }
    }

    private void getMyCountryId() {
        // With no cache, being online starts a request and being offline falls back to the system
        // property. With an expired cache, being online refetches and being offline reports the
        // stale value as fromCacheTimeout. Otherwise the cached value is reported as fromCache.
        String cachedCountryId = this.mPreferences.getString("country_id", "");
        if (TextUtils.isEmpty(cachedCountryId)) {
            if (isNetworkConnected(this.mContext)) {
                startRequestTask();
                return;
            }
            String localInfo =  getCountryIdFromSystemVersion();

            callbackListeners(localInfo, TextUtils.isEmpty(localInfo) ? ValueType.invalid : ValueType.fromCache);
            return;
        } else if (isCacheTimeout()) {
            if (isNetworkConnected(this.mContext)) {
                startRequestTask();
                return;
            }
            callbackListeners(cachedCountryId, ValueType.fromCacheTimeout);
            return;
        }
        callbackListeners(cachedCountryId, ValueType.fromCache);
    }

    private void startRequestTask() {
        // Only one request runs at a time; a caller arriving while one is pending just waits in
        // the listener list for the shared result.
        if (this.mRequestTask == null) {
            this.mRequestTask = new c("https://cdn.configs.example/config/ip2local/ip2localUrl.json", this);
            this.mRequestTask.a();
        }
    }

    public void requestFinish(String result) {
        if (this.mIsExist) {
            return;
        }
        String cachedCountryId = this.mPreferences.getString("country_id", "");
        // Cleared before reporting so that the next cache miss can start a new request.
        this.mRequestTask = null;
        if (!TextUtils.isEmpty(result)) {
            cacheCountryId(result);
            callbackListeners(result, ValueType.fromNetwork);
            return;
        }
        // When the network returned nothing, a stale cached value is preferred over the
        // system-property guess, which may itself be empty and is then reported as invalid.
        if (!TextUtils.isEmpty(cachedCountryId)) {
            callbackListeners(cachedCountryId, ValueType.fromCacheTimeout);
            return;
        }
        String localInfo = getCountryIdFromSystemVersion();

        callbackListeners(localInfo, TextUtils.isEmpty(localInfo) ? ValueType.invalid : ValueType.fromCache);
    }

    final void callbackListeners(String countryId, ValueType type) {
        if (this.mIsExist) {
            return;
        }
        // The list is copied and cleared under the lock, and the listeners are called outside it.
        // A listener that registers again during its callback therefore lands in the fresh list
        // for the next result, and after exit the null list ends the call.
        ArrayList<IP2LocationListener> listeners = new ArrayList<>();
        synchronized (sLockObj) {
            if (this.mListenerList == null) {
                return;
            }
            listeners.addAll(this.mListenerList);
            this.mListenerList.clear();
        }
        Iterator<IP2LocationListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            IP2LocationListener listener = iterator.next();
            if (listener != null) {
                listener.requestFinished(countryId, type);
            }
        }
        listeners.clear();
    }

    private void cacheCountryId(String countryId) {
        if (TextUtils.isEmpty(countryId)) {
            return;
        }
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString("country_id", countryId);
        editor.putLong("last_update_time", System.currentTimeMillis());
        editor.apply();
    }

    protected String getPreferencesFileName() {
        return "local_info";
    }

    public static void getCountryIdWithoutCache(final Context context, final IP2LocationListener listener) {
        if (listener == null) {
            return;
        }
        getInstance(context, listener).getMyCountryIdWithoutCache();
    }

    private void getMyCountryIdWithoutCache() {
        if (isNetworkConnected(this.mContext)) {
            // Runs its own request outside mRequestTask, so it neither waits for nor blocks a
            // pending startRequestTask. Its result is not cached and is reported as fromNetwork
            // even when it came from the system property or is empty, and it still flushes every
            // queued listener, including those queued by getCountryId.
            c task = new c("https://cdn.configs.example/config/ip2local/ip2localUrl.json", new d.a() {
                public void requestFinish(String result) {
                    String countryId;
                    if (!TextUtils.isEmpty(result)) {
                        countryId = result;
                    } else {
                        countryId =  getCountryIdFromSystemVersion();
                    }
                    callbackListeners(countryId, ValueType.fromNetwork);
                }
            });
            task.a();
            return;
        }
        // Offline, an empty id is reported as invalid without trying the cache or the system
        // property.
        callbackListeners("", ValueType.invalid);
    }

    public static void setDebugCountryId(Context context, String countryId) {
        // Writing an empty string clears the override, since getCountryId treats an empty value as
        // absent.
        context.getSharedPreferences("local_info", 0).edit().putString("debug_country_id", countryId).apply();
    }

    private static String getCountryIdFromSystemVersion(){
        // Upper-casing with Locale.ENGLISH avoids locale-specific case rules. Only a value
        // containing CN_SUG maps to CN; anything else gives an empty string.
        String local =systemPropertiesGet("ro.internal.build.version","vendor").toUpperCase(Locale.ENGLISH);
        if (local.contains("CN_SUG")) {
            return  "CN";
        }else{
            return  "";
        }
    }

    public static String getDebugCountryId(Context context) {
        return context.getSharedPreferences("local_info", 0).getString("debug_country_id", "");
    }

    public static abstract interface IP2LocationListener {
        public abstract void requestFinished(String countryId, ValueType type);
    }
}
