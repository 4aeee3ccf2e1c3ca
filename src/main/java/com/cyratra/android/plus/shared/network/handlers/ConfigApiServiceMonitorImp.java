/*
 * Replaces the config and localization endpoints with addresses supplied by
 * BridgeInternal.getConfigUrlsFromMonitor. Each address is handled on its own and falls back to
 * the default service when it is empty. Monitor endpoints are called with no arguments, while the
 * fallback keeps the publisher, config id and map. getApiService always hands back the default, so
 * this wrapper can be rebuilt from its own output.
 */
package com.cyratra.android.plus.shared.network.handlers;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.shared.network.ConfigApiService;
import com.cyratra.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.lightnetwork.dynamic_url.NetworkExecutable;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

import java.util.Map;

public class ConfigApiServiceMonitorImp implements ConfigApiService {
    private final ConfigApiServiceImp.ApiServiceImp mDefaultApiService;
    private ApiService mConfigApiService;
    private ApiService mLanguagesConfigApiService;

    ConfigApiServiceMonitorImp(@NonNull HttpManager httpManager, @NonNull ApiService defaultConfigApiService) {
        // The default is the plain service's own, which also takes the publisher and config id.
        mDefaultApiService = (ConfigApiServiceImp.ApiServiceImp) defaultConfigApiService;
        // first holds the config address and second holds the localization address. Either one may
        // be empty.
        Pair<String, String> urls = BridgeInternal.getConfigUrlsFromMonitor();
        String configUrl = urls.first;
        if (!TextUtils.isEmpty(configUrl)) {
            // A new service rooted at the monitor address; its getConfig takes no parameters.
            mConfigApiService = new NetworkExecutable(httpManager, configUrl).create(ApiService.class);
        } else {
            mConfigApiService = defaultConfigApiService;
        }
        String langConfigUrl = urls.second;
        // There is no else branch: a null mLanguagesConfigApiService means the default is used.
        if (!TextUtils.isEmpty(langConfigUrl)) {
            mLanguagesConfigApiService = new NetworkExecutable(httpManager, langConfigUrl).create(ApiService.class);
        }
    }

    @Override
    public DynamicRequest getLanguagesConfigRequest(@NonNull String publisherName, @NonNull Map<String, String> headers) {
        if (mLanguagesConfigApiService == null) {
            return mDefaultApiService.getLanguagesConfig(publisherName, headers);
        }
        return mLanguagesConfigApiService.getLanguagesConfig();
    }

    @Override
    public DynamicRequest getConfigRequest(@NonNull String publisherName, @NonNull String sdkPlusAppVersion, @NonNull Map<String, String> headers) {
        // An identity check. It is true only when no config address was supplied and the default
        // was stored.
        if (mConfigApiService == mDefaultApiService) {
            return mDefaultApiService.getConfig(publisherName, sdkPlusAppVersion, headers);
        }
        // The argument-free call ignores publisherName, sdkPlusAppVersion and headers.
        return mConfigApiService.getConfig();
    }

    @Override
    public ApiService getApiService() {
        return mDefaultApiService;
    }
}
