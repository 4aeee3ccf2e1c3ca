/*
 * Default config request builder. It binds the ApiServiceImp interface to a fixed base address
 * through NetworkExecutable, which generates the implementation from the annotations. The public
 * methods fill the path templates and pass the map through, returning unexecuted DynamicRequest
 * objects for ConfigHandler to run.
 */
package com.cyratra.android.plus.shared.network.handlers;

import com.cyratra.android.plus.shared.network.ConfigApiService;
import com.cyratra.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.lightnetwork.dynamic_url.NetworkExecutable;
import com.cyratra.lightnetwork.dynamic_url.annotations.GET;
import com.cyratra.lightnetwork.dynamic_url.annotations.Path;
import com.cyratra.lightnetwork.dynamic_url.annotations.QueryMap;
import com.cyratra.lightnetwork.dynamic_url.annotations.TrackHeader;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

import java.util.Map;

class ConfigApiServiceImp implements ConfigApiService {

  interface ApiServiceImp extends ApiService {
    @GET("mobile-config/{publisher-name}/v1_2/{config-id}/config.json")
    @TrackHeader(group = "taboola_config", headerReadKey = "x-taboola-data")
    DynamicRequest getConfig(@Path("publisher-name") String url, @Path("config-id") String configId, @QueryMap Map<String, String> headers);

    @GET("mobile-config/{publisher-name}/localization.json")
    @TrackHeader(group = "taboola_config", headerReadKey = "x-taboola-data")
    DynamicRequest getLanguagesConfig(@Path("publisher-name") String url, @QueryMap Map<String, String> headers);
  }

  private final ApiServiceImp mApiService;

  ConfigApiServiceImp(HttpManager httpManager) {
    // The generated service is created once per HttpManager and reused for every request.
    final NetworkExecutable networkExecutable = new NetworkExecutable(httpManager, "https://cdn.vendor.example/");
    mApiService = networkExecutable.create(ApiServiceImp.class);
  }

  @Override
  public DynamicRequest getLanguagesConfigRequest(String publisherName, Map<String, String> headers) {
    return mApiService.getLanguagesConfig(publisherName, headers);
  }

  @Override
  public DynamicRequest getConfigRequest(String publisherName, String sdkPlusAppVersion, Map<String, String> headers) {
    // sdkPlusAppVersion fills the {config-id} segment, so it becomes part of the path.
    return mApiService.getConfig(publisherName, sdkPlusAppVersion, headers);
  }

  @Override
  public ApiService getApiService() {
    // Exposes the ApiServiceImp instance, which ConfigApiServiceMonitorImp casts back in order to
    // reach the argument-taking methods.
    return mApiService;
  }
}
