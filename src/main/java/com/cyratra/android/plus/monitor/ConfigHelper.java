/*
 * Builds the query parameters sent with config requests: device facts gathered on each call,
 * overlaid by one override map shared across the process. forceMobileConfigUrlParams installs that
 * override only when the SHA-256 of its second argument matches the stored hash. From then on
 * every getConfigQueryParameters call includes it.
 */
package com.cyratra.android.plus.monitor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyratra.android.monitor.TBUrlParamsChange;
import com.cyratra.android.plus.notification.TBDeviceInfoUtil;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {

    private static final String TAG = "ConfigHelper";
    private static final String KEY = "376c21021b2800b444ae9214a5b251460c04490611dadf1585987e12ce0b6c21";
    /**
     * Static, so one override map is shared by all callers for the life of the process; it stays
     * null until forceMobileConfigUrlParams succeeds.
     */
    private static Map<String, String> externalQueryParameters;

    /**
     * Hashes s and compares the result ignoring case; on a mismatch it logs and returns false,
     * leaving earlier overrides in place. On a match it parses params as key=value pairs joined by
     * "&". For example, "a=1&b=2" becomes {a=1, b=2}, and a repeated key keeps its last value. The
     * new map replaces the whole stored one.
     */
    public static boolean forceMobileConfigUrlParams(TBUrlParamsChange params, String s) {
        String sha256 = SecurityUtils.getSHA256(s).toLowerCase();
        if (!sha256.equalsIgnoreCase(KEY)) {
            Logger.e(TAG, "forceMobileConfigUrlParams wrong password");
            return false;
        }

        Map<String, String> queryParameterMap = new HashMap<>();
        String[] allParams = params.getParams().split("&");
        for (String param : allParams) {
            String[] tmp = param.split("=");
            queryParameterMap.put(tmp[0], tmp[1]);
        }

        externalQueryParameters = queryParameterMap;
        return true;
    }

    @NonNull
    public static Map<String, String> getConfigQueryParameters(@NonNull SharedLocalStorage sharedLocalStorage, @NonNull Context appContext) {
        return getConfigQueryParameters(sharedLocalStorage, appContext, null);
    }

    @NonNull
    public static Map<String, String> getConfigQueryParameters(@NonNull SharedLocalStorage sharedLocalStorage, @NonNull Context appContext, @Nullable String advertisingId) {
        Map<String, String> configParameters = getDeviceQueryParameters(sharedLocalStorage, appContext, advertisingId);
        // Overrides are added after device values, so a key present in both, such as appVersion,
        // takes the override's value.
        configParameters.putAll(getExternalQueryParameters());
        return configParameters;
    }

    @NonNull
    private static Map<String, String> getExternalQueryParameters() {
        if (externalQueryParameters == null) {
            return new HashMap<>();
        }
        return externalQueryParameters;
    }

    @NonNull
    private static Map<String, String> getDeviceQueryParameters(@NonNull SharedLocalStorage sharedLocalStorage, @NonNull Context appContext, @Nullable String advertisingId) {
        Map<String, String> deviceParameters = new HashMap<>();

        // deviceId is added only for a non-empty advertising id, so the two-argument overload,
        // which passes null, never sends it.
        if (!TextUtils.isEmpty(advertisingId)) {
            deviceParameters.put("deviceId", advertisingId);
        }

        deviceParameters.put("simCountry", TBDeviceInfoUtil.getSimCountry(sharedLocalStorage, appContext));
        deviceParameters.put("sdkPlusVersion", "1.4.0");
        deviceParameters.put("appVersion", TBDeviceInfoUtil.getAppVersion(appContext));
        deviceParameters.put("appId", appContext.getPackageName());
        // Reads the system locale rather than the app context's configuration, and sends only the
        // language code, such as "en".
        deviceParameters.put("phoneLocale", Resources.getSystem().getConfiguration().locale.getLanguage());
        deviceParameters.put("androidVersion", String.valueOf(Build.VERSION.SDK_INT));

        return deviceParameters;
    }
}
