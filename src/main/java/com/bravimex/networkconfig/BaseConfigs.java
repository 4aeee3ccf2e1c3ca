package com.bravimex.networkconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bravimex.a.d;

import java.lang.reflect.Method;

/**
 * Common base of IP2Location, NWConfigs and NWConfigs2: the context, the preferences file the
 * subclass names, the pending request, and the cache timeout over the keys the subclasses write
 * ("last_update_time", "update_data_dur").
 */
public abstract class BaseConfigs {
    private static final String TAG = "NetworkConfigs";
    /** Default of "update_data_dur": 3 days in ms, as the subclasses' getUpdateDuring. */
    private static final long DEFAULT_UPDATE_DURING = 259200000L;

    protected static final Object sLockObj = new Object();
    static boolean g_isDebug = false;

    protected Context mContext;
    protected SharedPreferences mPreferences;
    protected d mRequestTask;
    protected boolean mIsExist;

    protected BaseConfigs(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(getPreferencesFileName(), 0);
    }

    protected abstract String getPreferencesFileName();

    boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when more than "update_data_dur" ms have passed since "last_update_time". */
    boolean isCacheTimeout() {
        long lastUpdate = mPreferences.getLong("last_update_time", 0L);
        long during = mPreferences.getLong("update_data_dur", DEFAULT_UPDATE_DURING);
        boolean timeout = System.currentTimeMillis() - lastUpdate > during;
        if (g_isDebug) {
            Log.d(TAG, getPreferencesFileName() + " last update " + lastUpdate + ", during " + during + ", timeout " + timeout);
        }
        return timeout;
    }

    /** android.os.SystemProperties.get(key, def) through reflection; def when it can't be read. */
    static String systemPropertiesGet(String key, String def) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public enum ValueType {
        fromCache, fromNetwork, fromCacheTimeout, invalid
    }
}
