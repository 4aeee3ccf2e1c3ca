/*
 * Builds config and localization requests without running them, and exposes the underlying
 * ApiService so another implementation can wrap it.
 */
package com.cyratra.android.plus.shared.network;

import com.cyratra.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.lightnetwork.dynamic_url.annotations.GET;

import java.util.Map;

public interface ConfigApiService {
    /**
     * Argument-free requests, usable when the base address alone identifies the resource.
     */
    interface ApiService {
        @GET
        DynamicRequest getLanguagesConfig();

        @GET
        DynamicRequest getConfig();
    }

    DynamicRequest getLanguagesConfigRequest(String publisherName, Map<String, String> headers);

    DynamicRequest getConfigRequest(String publisherName, String sdkPlusAppVersion, Map<String, String> headers);

    ApiService getApiService();
}
