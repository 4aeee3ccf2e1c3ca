/*
 * Fetches the SDK config and the localization config. Each fetch asks the current ConfigApiService
 * for a request, reports its address to the monitor, then runs it and parses the body with Gson
 * into the caller's Callback. setHttpManager must run first, because it creates both the service
 * and the parser. enableMonitorMode later swaps the service for a monitor wrapper, and both fetch
 * paths pick up the swap on their next call.
 */
package com.cyratra.android.plus.shared.network.handlers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyratra.android.plus.SdkPlusConfig;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.network.Callback;
import com.cyratra.android.plus.shared.network.ConfigApiService;
import com.cyratra.android.utils.Logger;
import com.cyratra.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;
import com.cyratra.lightnetwork.protocols.http.HttpResponse;

import java.util.Map;

public class ConfigHandler extends BaseHandler {
    private static final String TAG = "ConfigHandler";
    private HttpManager mHttpManager;
    private ConfigApiService mConfigApiService;
    private Gson mGson;

    public ConfigHandler() {
        super(TAG);
    }

    /**
     * Calling this again discards any monitor wrapper and restores the default service.
     */
    public void setHttpManager(HttpManager httpManager) {
        mHttpManager = httpManager;
        mConfigApiService = new ConfigApiServiceImp(httpManager);
        // Registers a custom adapter so LocalizationStrings fields inside the parsed models use
        // LocalizationStrings' own JSON handling.
        mGson = new GsonBuilder().registerTypeAdapter(LocalizationStrings.class, new LocalizationStrings.LocalizationStringsJsonAdapter()).create();
    }

    /**
     * Each call ends in at most one callback: onResponse on parsed success, and onFailure for
     * build, HTTP or parse errors. A null callback only suppresses delivery.
     */
    public void getConfig(@NonNull String publisherName, @NonNull String sdkPlusAppVersion,
                          @NonNull Map<String, String> headers, @Nullable final Callback<SdkPlusConfig> callback) {
        try {
            DynamicRequest dynamicRequest = mConfigApiService.getConfigRequest(publisherName, sdkPlusAppVersion, headers);
            // The address is reported before execution, so a request that later fails is still
            // recorded.
            sendUrlToMonitor(dynamicRequest.getFinalUrl());
            if (TextUtils.equals("release", "debug")) {
                Logger.d(TAG, "getConfig " + dynamicRequest.getFinalUrl());
            }
            dynamicRequest.execute(new HttpManager.NetworkResponse() {
                @Override
                public void onResponse(HttpResponse response) {
                    // Set just before delivery, so an exception thrown inside callback.onResponse
                    // is logged but does not also trigger onFailure.
                    boolean delivered = false;
                    try {
                        SdkPlusConfig sdkPlusConfig = mGson.fromJson(response.mMessage, SdkPlusConfig.class);
                        // Gson returns null for an empty body, so an empty body is turned into a
                        // failure here rather than delivering null.
                        if (sdkPlusConfig == null) {
                            throw new Exception("Config is null");
                        }
                        Logger.d(TAG, "getConfig success " + response.mMessage);
                        if (callback != null) {
                            delivered = true;
                            // The raw text passed on is response.toString(), not the message body
                            // that was parsed.
                            callback.onResponse(sdkPlusConfig, response.toString());
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "getConfig: error " + e.getLocalizedMessage(), e);
                        if (callback != null && !delivered) {
                            callback.onFailure(new Throwable(e.getLocalizedMessage()));
                        }
                    }
                }

                @Override
                public void onError(HttpError error) {
                    Log.e(TAG, "getConfig: error " + error);
                    if (callback != null) {
                        callback.onFailure(new Throwable(error.toString()));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "getConfig: error " + e.getLocalizedMessage(), e);
            if (callback != null) {
                callback.onFailure(new Throwable(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Follows the same flow as getConfig, parsing into LanguagesConfig and using the localization
     * endpoint.
     */
    public void getLanguagesConfig(@NonNull String publisherName,
                                   @NonNull Map<String, String> headers, @Nullable final Callback<LanguagesConfig> callback) {
        try {
            DynamicRequest dynamicRequest = mConfigApiService.getLanguagesConfigRequest(publisherName, headers);
            sendUrlToMonitor(dynamicRequest.getFinalUrl());
            if (TextUtils.equals("release", "debug")) {
                Logger.d(TAG, "getLanguagesConfig " + dynamicRequest.getFinalUrl());
            }
            dynamicRequest.execute(new HttpManager.NetworkResponse() {
                @Override
                public void onResponse(HttpResponse response) {
                    boolean delivered = false;
                    try {
                        LanguagesConfig languagesConfig = mGson.fromJson(response.mMessage, LanguagesConfig.class);
                        if (languagesConfig == null) {
                            throw new Exception("LanguagesConfig is null");
                        }
                        Logger.d(TAG, "getLanguagesConfig success " + response.mMessage);
                        if (callback != null) {
                            delivered = true;
                            callback.onResponse(languagesConfig, response.toString());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "getLanguagesConfig: error " + e.getLocalizedMessage());
                        if (callback != null && !delivered) {
                            callback.onFailure(new Throwable(e.getLocalizedMessage()));
                        }
                    }
                }

                @Override
                public void onError(HttpError error) {
                    Log.e(TAG, "getLanguagesConfig: error " + error);
                    if (callback != null) {
                        callback.onFailure(new Throwable(error.toString()));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "getLanguagesConfig: error " + e.getLocalizedMessage(), e);
            if (callback != null) {
                callback.onFailure(new Throwable(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Requires setHttpManager first. Because the monitor wrapper's getApiService returns the
     * default service, a repeated call rebuilds from the default and reads the monitor addresses
     * again rather than nesting wrappers.
     */
    public void enableMonitorMode() {
        mConfigApiService = new ConfigApiServiceMonitorImp(mHttpManager, mConfigApiService.getApiService());
    }
}
