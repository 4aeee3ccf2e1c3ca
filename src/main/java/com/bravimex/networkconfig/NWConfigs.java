/*
 * Loads remote configuration into an instance of a caller-supplied data class, served from a
 * cached JSON string while that cache is fresh. getNWConfigs registers the listener on a
 * singleton. A stale or empty cache first asks IP2Location for the country id and then starts one
 * request, whose requestFinish callback caches the JSON and reports it. getConfigValuesFromCache
 * turns the cached JSON array into a populated data object by reflection, and callbackListeners
 * delivers each result once to every queued listener. exist tears the singleton down and sets
 * mIsExist so later callbacks are ignored.
 */
package com.bravimex.networkconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravimex.a.b;
import com.bravimex.a.d;
import com.bravimex.configelment.BaseElement;
import com.bravimex.configelment.BooleanElement;
import com.bravimex.configelment.DoubleElement;
import com.bravimex.configelment.IntElement;
import com.bravimex.configelment.LongElement;
import com.bravimex.configelment.StringElement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NWConfigs
        extends BaseConfigs implements d.a {
    private static final String BASE_URL = "https://cdn.configs.example";
    private static final String DATA_TAG = "data";
    public static final String IS_USE_GRAY_VALUE = "is_use_gray_value";
    public static final int MAX_GRAY_VALUE = 100;
    private static final String OBJECT_KEY = "param";
    public static final String PREFERENCES_FILE_NAME = "networkConfigs";
    private static final String TAG = "NetworkConfigs";
    private static NWConfigs sInstance;
    private Class<?> mDataClz;
    private ArrayList<NWConfigsListener> mListenerList = new ArrayList<>();

    protected NWConfigs(Context context, Class<?> dataClz) {
        super(context);
        this.mDataClz = dataClz;
    }

    /**
     * dataClz is only used when the singleton is first created; later calls keep the original
     * class and just enqueue the listener.
     */
    public static NWConfigs getInstance(Context context, Class<?> dataClz, NWConfigsListener listener) {
        synchronized (sLockObj) {
            if (sInstance == null) {
                sInstance = new NWConfigs(context, dataClz);
            }
            if (listener != null) {
                sInstance.mListenerList.add(listener);
            }
            return sInstance;
        }

    }

    public static void getNWConfigs(Context context, Class<?> dataClz, NWConfigsListener listener) {
        if (listener == null) {
            return;
        }
        getInstance(context, dataClz, listener).getMyNWConfigs();
    }

    public static synchronized void exist() {
        synchronized (sLockObj) {
            if (sInstance != null) {
                // Flagged first so the IP2Location callback and requestFinish see the teardown and
                // stop before reaching the nulled fields. Only this singleton is cleared;
                // IP2Location keeps its own until its exit is called.
                sInstance.mIsExist = true;
                ((NWConfigs) sInstance).mContext = null;
                sInstance.mPreferences = null;
                sInstance.mDataClz = null;
                if (sInstance.mListenerList != null) {
                    sInstance.mListenerList.clear();
                    sInstance.mListenerList = null;
                }
                sInstance = null;
            }
            return;
        }

    }

    public static long getUpdateDuring(Context context) {
        // Same fallback as in IP2Location, but the direct path opens networkConfigs rather than
        // local_info, so the two durations are kept apart.
        if (sInstance != null && sInstance.mPreferences != null) {
            return sInstance.mPreferences.getLong("update_data_dur", 259200000L);
        } else {
            return context.getSharedPreferences("networkConfigs", 0).getLong("update_data_dur", 259200000L);
        }
    }

    public static void setUpateDuring(Context context, long durTime) {
        if ((sInstance != null) && (sInstance.mPreferences != null)) {
            sInstance.mPreferences.edit().putLong("update_data_dur", durTime).apply();
        } else {
            context.getSharedPreferences("networkConfigs", 0).edit().putLong("update_data_dur", durTime).apply();
        }
    }

    private void getMyNWConfigs() {
        String data = this.mPreferences.getString("data", "");
        // A non-empty, unexpired cache is answered immediately; otherwise the country id is
        // fetched first, because the network request is built with it.
        if (!TextUtils.isEmpty(data) && !isCacheTimeout()) {
            callbackListeners(getConfigValuesFromCache(), ValueType.fromCache);
            return;
        }
        IP2Location.getCountryId(this.mContext, new IP2Location.IP2LocationListener() {
            public void requestFinished(String countryId, ValueType type) {
                if (NWConfigs.this.mIsExist) {
                    return;
                }
                // Called whatever the ValueType, so an invalid or empty country id is still passed
                // on to the request.
                getConfigValuesFromNetwork(countryId);

            }
        });
    }

    final boolean getConfigValuesFromNetwork(String countryId) {
        if (isNetworkConnected(this.mContext)) {
            // At most one request is in flight, and callers arriving meanwhile wait in the
            // listener list. The return value is always false.
            if (this.mRequestTask == null) {
                this.mRequestTask = new b(this.mContext, "https://cdn.configs.example", countryId, this);
                this.mRequestTask.a();
            }
        } else {
            handleErrorCase();
        }
        return false;
    }

    private void handleErrorCase() {
        // When offline or when a fetch fails, stale cached data is reported as fromCacheTimeout;
        // with no cache, the listeners get null and invalid.
        if (TextUtils.isEmpty(this.mPreferences.getString("data", ""))) {
            callbackListeners(null, ValueType.invalid);
        } else {
            callbackListeners(this.getConfigValuesFromCache(), ValueType.fromCacheTimeout);
        }
    }

    public void requestFinish(String jsonValues) {
        boolean result = false;
        if (this.mRequestTask != null) {
            // b() is read before mRequestTask is cleared, because its value decides below whether
            // an empty response wipes the cache or falls back to it.
            result = this.mRequestTask.b();
        }
        this.mRequestTask = null;
        if (this.mIsExist) {
            return;
        }
        if (TextUtils.isEmpty(jsonValues)) {
            if (result) {
                // Listeners are notified before the cache is reset. The reset leaves an empty data
                // string with a zero timestamp, so the next getNWConfigs call goes to the network.
                callbackListeners(null, ValueType.invalid);
                resetCacheData(mContext);
            } else {
                handleErrorCase();
            }
        } else {
            cacheData(jsonValues);
            callbackListeners(getConfigValuesFromCache(), ValueType.fromNetwork);
        }
    }

    final void callbackListeners(Object configValues, ValueType type) {
        if (this.mIsExist) {
            return;
        }
        // A null result, including one from a failed reflection pass, is always reported as
        // invalid whatever type was passed.
        if (configValues == null) {
            type = ValueType.invalid;
        }
        ArrayList<NWConfigsListener> listeners = new ArrayList<>();
        synchronized (sLockObj) {
            if (this.mIsExist) {
                return;
            }
            // Copying and clearing under the lock means each queued listener is called once per
            // result, and the callbacks run outside the lock.
            listeners.addAll(this.mListenerList);
            this.mListenerList.clear();
        }
        Iterator<NWConfigsListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            NWConfigsListener listener = iterator.next();
            if (listener != null) {
                listener.getConfigFinished(configValues, type);
            }
        }
        listeners.clear();
    }

    private void cacheData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString("data", data);
        editor.putLong("last_update_time", System.currentTimeMillis());
        editor.apply();
    }

    protected String getPreferencesFileName() {
        return "networkConfigs";
    }

    // Fills each declared field of the data class through its setter, using the cached entry with the field's name.
    public Object getConfigValuesFromCache() {
        // Stays null if any step throws, for example a data class without an accessible no-arg
        // constructor or a field whose matching setter is missing; callbackListeners then reports
        // invalid.
        Object configValues = null;

        HashMap<String, JSONObject> jsonObjects = getJsonObjectFromCache();
        boolean useGrayValue = this.mPreferences.getBoolean("is_use_gray_value", false);
        try {
            Object tempObject = this.mDataClz.newInstance();
            Field[] fields = this.mDataClz.getDeclaredFields();
            int i = 0;
            int count = fields.length;

            while (i < count) {
                // For a plain class-typed field the generic type string is "class " plus the
                // binary name, which the comparisons below match. Fields of any other type, or
                // without a cached entry, are left untouched.
                String typeName = fields[i].getGenericType().toString();
                JSONObject jsonObject = jsonObjects.get(fields[i].getName());
                if (jsonObject != null) {
                    BaseElement element = null;
                    Class<?> elementClass = null;
                    if (typeName.equals("class com.bravimex.configelment.StringElement")) {
                        element = StringElement.fromJson(jsonObject, useGrayValue);
                        elementClass = StringElement.class;
                    } else if (typeName.equals("class com.bravimex.configelment.BooleanElement")) {
                        element = BooleanElement.fromJson(jsonObject, useGrayValue);
                        elementClass = BooleanElement.class;
                    } else if (typeName.equals("class com.bravimex.configelment.IntElement")) {
                        element = IntElement.fromJson(jsonObject, useGrayValue);
                        elementClass = IntElement.class;
                    } else if (typeName.equals("class com.bravimex.configelment.LongElement")) {
                        element = LongElement.fromJson(jsonObject, useGrayValue);
                        elementClass = LongElement.class;
                    } else if (typeName.equals("class com.bravimex.configelment.DoubleElement")) {
                        element = DoubleElement.fromJson(jsonObject, useGrayValue);
                        elementClass = DoubleElement.class;
                    }
                    if ((element != null) && (elementClass != null)) {
                        // For example, a cached entry with param maxRetries and a field IntElement
                        // maxRetries lead to IntElement.fromJson(entry, useGrayValue) and a call
                        // to setMaxRetries(IntElement) on the new object.
                        this.mDataClz.getMethod(setMethodName(fields[i].getName()), elementClass).invoke(tempObject, element);
                    }
                }
                i++;
            }
            configValues = tempObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configValues;
    }


    private String setMethodName(String fieldName) {
        // Assumes the field name begins with a lowercase ASCII letter: subtracting 32 turns 'm'
        // (109) into 'M' (77), so maxRetries becomes setMaxRetries.
        byte[] bytes = fieldName.getBytes();
        //A:65,Z:90,a:97,z:122
        bytes[0] = (byte) (bytes[0] + 65 - 97);
        return "set" + new String(bytes);
    }

    private HashMap<String, JSONObject> getJsonObjectFromCache() {
        HashMap<String, JSONObject> params = new HashMap<String, JSONObject>();
        String data = this.mPreferences.getString("data", "");
        if (data.isEmpty()) {
            return params;
        }
        try {
            // Each array element is keyed by its param string, and a later element with the same
            // param replaces an earlier one. A parse error or an element without param stops the
            // loop but keeps the entries gathered so far, and cached data that is not an array
            // yields an empty map.
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                params.put(jsonObject.getString("param"), jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static void setIsDebug(boolean g_isDebug) {
        // The flag is a static on BaseConfigs, so it applies to IP2Location as well.
        BaseConfigs.g_isDebug = g_isDebug;
    }

    public static void resetCacheData(Context context) {
        // Static and file-based, so it works without a live instance; it leaves is_use_gray_value
        // and update_data_dur as they are.
        SharedPreferences.Editor editor = context.getSharedPreferences("networkConfigs", 0).edit();
        editor.putString("data", "");
        editor.putLong("last_update_time", 0L);
        editor.apply();
    }

    public static abstract interface NWConfigsListener {
        public abstract void getConfigFinished(Object configValues, ValueType type);
    }
}
