/*
 * Loads a remote configuration into an instance of a caller-supplied data class, hands it to
 * registered listeners, and caches the raw JSON in shared preferences. getNWConfigs registers a
 * listener on the shared instance and runs getMyNWConfigs. That method answers from the cache, or,
 * when the cache is empty or timed out, looks up a country id through IP2Location and starts one
 * request task with it. requestFinish stores a non-empty reply and rebuilds the object through
 * reflection, or else falls back to the old cache or an invalid result. Listeners are drained
 * under sLockObj at each delivery, and exist() tears the instance down so that late callbacks are
 * ignored.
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NWConfigs2 extends BaseConfigs implements d.a {
    private final static String TAG = "NetworkConfigs";

    /*** sp的文件名  ***/
    public final static String PREFERENCES_FILE_NAME = "networkConfigs";

    /*** base url  ***/
    private final static String BASE_URL = "https://cdn.configs.example";

    /*** data tag  ***/
    private final static String DATA_TAG = "data";
    /*** object key  ***/
    private final static String OBJECT_KEY = "param";

    /*** 是否使用灰度的灰度值 ***/
    public final static String IS_USE_GRAY_VALUE = "is_use_gray_value";

    /** 灰度判断的最大的范围值，用来算的 ***/
    public final static int MAX_GRAY_VALUE = 100;

    private Context mContext;
    /**
     * Its declared fields receive the parsed elements, so it needs a no-argument constructor and
     * public setters named set plus the capitalized field name.
     */
    private Class<?> mDataClz;
    private static NWConfigs2 sInstance;
    /**
     * Holds the listeners waiting for the next result; it is guarded by sLockObj and emptied each
     * time a result is delivered.
     */
    private ArrayList<NWConfigsListener> mListenerList = new ArrayList<>();

    protected NWConfigs2(Context context, Class<?> dataClz) {
        super(context);

        mDataClz = dataClz;
        mContext = context;
    }

    /**
     * Only the first call creates the instance, so its context and data class are the ones kept;
     * later calls just queue their listener, which lets several callers share one pending request.
     */
    public static NWConfigs2 getInstance(Context context, Class<?> dataClz, NWConfigsListener listener) {
        synchronized (sLockObj) {
            if(sInstance == null) {
                sInstance = new NWConfigs2(context, dataClz);
            }

            if(listener != null)
                sInstance.mListenerList.add(listener);
        }

        return sInstance;
    }

    /**
     * Sets mIsExist before dropping the references, so callbacks still in flight on the old object
     * return instead of touching the nulled context or preferences; the next getInstance builds a
     * fresh instance.
     */
    public static synchronized void exist() {
        synchronized (sLockObj) {
            if (sInstance != null) {
                sInstance.mIsExist = true;
                sInstance.mContext = null;
                sInstance.mPreferences = null;
                sInstance.mDataClz = null;
                if(sInstance.mListenerList != null) {
                    sInstance.mListenerList.clear();
                    sInstance.mListenerList = null;
                }

                sInstance = null;
            }
        }
    }

    private void initSP() {
        mPreferences = mContext.getSharedPreferences(getPreferencesFileName(), 0);
    }

    /***
     * 获取网络配置
     *
     * @param context
     * @param dataCls
     */
    public static void getNWConfigs(Context context, Class<?> dataCls, NWConfigsListener listener) {
        // Without a listener there is nowhere to deliver a result, so no request is started.
        if(listener == null)
            return;

        NWConfigs2.getInstance(context, dataCls, listener).getMyNWConfigs();
    }

    /**
     * Writes through the instance preferences when they are open, otherwise through the same
     * networkConfigs file opened directly, so the value is kept even before any instance exists.
     */
    public static void setUpateDuring(Context context, final long updateDuring) {
        if(sInstance != null && sInstance.mPreferences != null) {
            sInstance.mPreferences.edit().putLong("update_data_dur", updateDuring).apply();
        } else {
            SharedPreferences spForNW = context.getSharedPreferences("networkConfigs", Context.MODE_PRIVATE);
            spForNW.edit().putLong("update_data_dur", updateDuring).apply();
        }

    }

    /*** 请求数据后，在这个更新的duration内不会去请求新的文件（默认3天）***/
    public static long getUpdateDuring(Context context) {
        // The default of 259200000 ms is 3 × 24 × 3600 × 1000, the three days stated above.
        if(sInstance != null && sInstance.mPreferences != null) {
            return sInstance.mPreferences.getLong("update_data_dur", 259200000L);
        } else {
            SharedPreferences spForNW = context.getSharedPreferences("networkConfigs", Context.MODE_PRIVATE);
            return spForNW.getLong("update_data_dur", 259200000L);
        }
    }

    private void getMyNWConfigs() {
        initSP();
        // 如果没有缓存的配置数据，就向网络请求
        if(TextUtils.isEmpty(mPreferences.getString(DATA_TAG, ""))) {
            // 向网络请求配置数据
            IP2Location.getCountryId(mContext, new IP2Location.IP2LocationListener() {
                @Override
                public void requestFinished(String countryId, ValueType eValueType) {
                    // Every country lookup outcome other than invalid (cached, fresh or timed out)
                    // leads to the same network request; invalid ends with an invalid callback and
                    // no request.
                    switch (eValueType) {
                        case fromCache:
                        case fromNetwork:
                        case fromCacheTimeout:
                            getConfigValuesFromNetwork(countryId);
                            break;
                        case invalid:
                            callbackListeners(null, ValueType.invalid);
                            break;
                    }
                }
            });
        } else {
            // 判断更新时间，只有缓存超时才会向网络请求参数数据的更新
            if(!isCacheTimeout()) {
                // The cache exists and is still within the update duration, so the stored JSON is
                // parsed without any network access.
                callbackListeners(getConfigValuesFromCache(), ValueType.fromCache);
            } else {
                // 向网络请求配置数据
                IP2Location.getCountryId(mContext, new IP2Location.IP2LocationListener() {
                    @Override
                    public void requestFinished(String countryId, ValueType eValueType) {
                        switch (eValueType) {
                            case fromCache:
                            case fromNetwork:
                            case fromCacheTimeout:
                                getConfigValuesFromNetwork(countryId);
                                break;
                            case invalid:
                                callbackListeners(null, ValueType.invalid);
                                break;
                        }
                    }
                });
            }
        }
    }


    /**
     * Starts at most one request at a time: while mRequestTask is set, later callers rely on their
     * queued listeners being notified when that request finishes. When offline, it falls back to
     * the cache.
     */
    private boolean getConfigValuesFromNetwork(String countryId) {
        if(mIsExist)
            return false;
        // 联网下载数据
        if(isNetworkConnected(mContext)) {
            if(mRequestTask == null) {
                mRequestTask = new b(mContext, BASE_URL, countryId, this);
                mRequestTask.a();
            }
        } else {
            handleErrorCase();
        }

        return false;
    }

    /**
     * With no cached JSON, listeners get invalid; otherwise they get the cached object labelled
     * fromCacheTimeout.
     */
    private void handleErrorCase() {
        if(TextUtils.isEmpty(mPreferences.getString(DATA_TAG, ""))) {
            callbackListeners(null, ValueType.invalid);
        } else {
            callbackListeners(getConfigValuesFromCache(), ValueType.fromCacheTimeout);
        }
    }

    /**
     * The task's b() result is read before mRequestTask is cleared, and the field is reset before
     * the mIsExist check, so a later call can always start a new request.
     */
    @Override
    public void requestFinish(String jsonContent) {
        boolean isExpired = false;
        if (mRequestTask != null) {
            isExpired = mRequestTask.b();
        }
        mRequestTask = null;
        if(mIsExist)
            return;

        if(TextUtils.isEmpty(jsonContent)) {
            if(isExpired) {
                callbackListeners(null, ValueType.invalid);
                // Listeners are notified first; then the stored JSON and last_update_time are
                // cleared.
                resetCacheData(mContext);
            } else {
                // 做错误处理，如果本地有缓存配置文件，直接用，如果没有就报错
                handleErrorCase();
            }
        } else {
            // 有数据返回，用新数据覆盖本地缓存
            cacheData(jsonContent);
            // The object is rebuilt from what was just stored, so the network path and the cache
            // path share one parser.
            callbackListeners(getConfigValuesFromCache(), ValueType.fromNetwork);
        }
    }

    /**
     * A null object always downgrades the type to invalid. The list is copied and cleared inside
     * the lock and the callbacks run outside it, so each registration is called once, and a
     * listener that registers again during its callback waits for the next result.
     */
    private void callbackListeners(Object configObj, ValueType eValueType) {
        if(mIsExist)
            return;

        if(configObj == null) {
            eValueType = ValueType.invalid;
        }

        ArrayList<NWConfigsListener> listenerList = new ArrayList<>();
        synchronized (sLockObj) {
            if(mIsExist)
                return;
            listenerList.addAll(mListenerList);
            mListenerList.clear();
        }
        for(NWConfigsListener listener : listenerList) {
            if(listener != null)
                listener.getConfigFinished(configObj, eValueType);
        }

        listenerList.clear();
    }

    /**
     * Stores the raw reply with the current time in last_update_time; empty text never overwrites
     * an existing cache.
     */
    private void cacheData(String jsonContent) {
        if(!TextUtils.isEmpty(jsonContent)) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // 更新data object
            editor.putString(DATA_TAG, jsonContent);
            editor.putLong("last_update_time", System.currentTimeMillis());
            editor.apply();
        }
    }

    @Override
    protected String getPreferencesFileName() {
        return PREFERENCES_FILE_NAME;
    }

    /*** 从缓存中获取并设值数据 ***/
    public Object getConfigValuesFromCache() {
        // An absent or malformed cache yields an empty map, so no setter is called and a bare new
        // instance is returned.
        HashMap<String, JSONObject> jsonObjMap = getJsonObjectFromCache();
        boolean isUseGrayValue = mPreferences.getBoolean(IS_USE_GRAY_VALUE, false);

        Object configObj = null;
        try {
            Object newConfigObj = mDataClz.newInstance();

            for(Field field : mDataClz.getDeclaredFields()) {
                // The string form of the generic type is compared; for example, a field declared
                // as IntElement gives "class com.bravimex.configelment.IntElement". Fields of
                // other types are skipped.
                String fieldType = field.getGenericType().toString();
                // A field is matched to a cached entry when the entry's param value equals the
                // field name.
                JSONObject jsonObject = jsonObjMap.get(field.getName());
                if(jsonObject != null) {
                    BaseElement baseValueObj = null;
                    Class clz = null;
                    if(fieldType.equals("class com.bravimex.configelment.StringElement")) {
                        baseValueObj = StringElement.fromJson(jsonObject, isUseGrayValue);
                        clz = StringElement.class;
                    } else if(fieldType.equals("class com.bravimex.configelment.BooleanElement")) {
                        baseValueObj = BooleanElement.fromJson(jsonObject, isUseGrayValue);
                        clz = BooleanElement.class;
                    } else if(fieldType.equals("class com.bravimex.configelment.IntElement")) {
                        baseValueObj = IntElement.fromJson(jsonObject, isUseGrayValue);
                        clz = IntElement.class;
                    } else if(fieldType.equals("class com.bravimex.configelment.LongElement")) {
                        baseValueObj = LongElement.fromJson(jsonObject, isUseGrayValue);
                        clz = LongElement.class;
                    } else if(fieldType.equals("class com.bravimex.configelment.DoubleElement")) {
                        baseValueObj = DoubleElement.fromJson(jsonObject, isUseGrayValue);
                        clz = DoubleElement.class;
                    }

                    if(baseValueObj != null && clz != null) {
                        // The setter is looked up with the exact element class as its parameter
                        // type; a missing setter throws and aborts the whole object.
                        Method method = mDataClz.getMethod(setMethodName(field.getName()), clz);
                        method.invoke(newConfigObj, baseValueObj);
                    }
                }
            }
            configObj = newConfigObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configObj;
    }

    /**
     * Shifts the first byte from lower to upper case: for a field named enabled, 'e' (101) minus
     * 'a' (97) plus 'A' (65) gives 69, which is 'E', so the result is setEnabled.
     */
    private String setMethodName(String fieldName) throws Exception{
        byte[] items = fieldName.getBytes();
        items[0] = (byte)((char)items[0] - 'a' + 'A');
        return "set" + new String(items);
    }

    /**
     * Maps each array object's param string to the object; a later entry with the same param
     * replaces an earlier one, and a JSON error keeps the entries read before it.
     */
    private HashMap<String, JSONObject> getJsonObjectFromCache() {
        HashMap<String, JSONObject> jsonObjMap = new HashMap<>();
        String jsonString = mPreferences.getString(DATA_TAG, "");

        if(jsonString.isEmpty()) {
            return jsonObjMap;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonString);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                jsonObjMap.put(jsonObject.getString(OBJECT_KEY), jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObjMap;
    }

    public static void setIsDebug(boolean isDebug) {
        g_isDebug = isDebug;
    }

    /**
     * Needs only a context, so it can clear the cache with or without an instance; the empty data
     * string makes the next getMyNWConfigs go to the network.
     */
    public static void resetCacheData(Context context) {
        SharedPreferences spForNW = context.getSharedPreferences("networkConfigs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = spForNW.edit();

        // 更新data object
        editor.putString(DATA_TAG, "");
        editor.putLong("last_update_time", 0);

        editor.apply();
    }

    /**
     * Receives the parsed object, or null with ValueType.invalid, once per registration.
     */
    public interface NWConfigsListener {
        void getConfigFinished(Object configObj, ValueType eValueType);
    }
}
