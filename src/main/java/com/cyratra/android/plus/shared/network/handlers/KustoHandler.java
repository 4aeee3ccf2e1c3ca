/*
 * Sends events as GET query parameters to a fixed address. setHttpManager builds the service that
 * the send methods rely on. The send methods normalise the publisher, choose between two request
 * overloads depending on whether custom data is present, report the address to the monitor and
 * then run the request. Synchronous errors reach the caller as NetworkResponse.onError.
 */
package com.cyratra.android.plus.shared.network.handlers;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cyratra.android.utils.Logger;
import com.cyratra.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.lightnetwork.dynamic_url.NetworkExecutable;
import com.cyratra.lightnetwork.dynamic_url.annotations.GET;
import com.cyratra.lightnetwork.dynamic_url.annotations.Query;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

@Keep
public class KustoHandler extends BaseHandler {
    private static final String KUSTO_TR_5_URL = "https://cdn.vendor.example/libtrc/tr5";
    private static final String TAG = "KustoHandler";
    private KustoApiService mKustoApiService;

    public KustoHandler() {
        super(TAG);
    }

    public void setHttpManager(HttpManager httpManager) {
        // No HttpManager is kept; the generated service holds everything the sends need.
        mKustoApiService = new NetworkExecutable(httpManager, KUSTO_TR_5_URL).create(KustoApiService.class);
    }

    public void sendEvent(@NonNull String category, @NonNull String data,
                          @Nullable String publisher, @Nullable final HttpManager.NetworkResponse networkResponse) {
        // Passing "" as customData makes the overload choose the three-parameter request, so no
        // custom_data parameter is sent.
        sendEvent(category, data, publisher, "", networkResponse);
    }

    public void sendEvent(@NonNull String category, @NonNull String data,
                          @Nullable String publisher, @Nullable String customData, @Nullable final HttpManager.NetworkResponse networkResponse) {
        try {
            // send an empty string when publisher is empty
            if (TextUtils.isEmpty(publisher)) {
                publisher = "";
            }

            // For customData null or "", this picks the overload without custom_data. For "x=1",
            // it adds custom_data=x=1 as a fourth query parameter.
            DynamicRequest dynamicRequest = TextUtils.isEmpty(customData) ?
                    mKustoApiService.sendEvent(category, publisher, data) :
                    mKustoApiService.sendEvent(category, publisher, data, customData);

            if (TextUtils.equals("release", "debug")) {
                Logger.d(TAG, "sendEvent " + dynamicRequest.getFinalUrl());
            }

            sendUrlToMonitor(dynamicRequest.getFinalUrl());
            // networkResponse may be null here; the result is then not delivered to any caller.
            dynamicRequest.execute(networkResponse);

        } catch (Exception e) {
            Log.e(TAG, "sendEvent: error " + e.getLocalizedMessage(), e);
            if (networkResponse != null) {
                networkResponse.onError(new HttpError(e.getLocalizedMessage()));
            }
        }
    }

    interface KustoApiService {
        @GET
        DynamicRequest sendEvent(@Query("cat") String category, @Query("publisher") String publisher, @Query("data") String data);

        @GET
        DynamicRequest sendEvent(@Query("cat") String category, @Query("publisher") String publisher, @Query("data") String data, @Query("custom_data") String customData);
    }
}
