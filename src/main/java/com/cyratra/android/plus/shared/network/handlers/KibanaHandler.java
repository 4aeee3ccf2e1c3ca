/*
 * Posts JSON bodies to two paths under one base address, through a service generated by
 * NetworkExecutable in setHttpManager. sendEvent reports the address to the monitor before running
 * the request; the exception path does not. Both methods pass results to the caller's
 * NetworkResponse and turn synchronous errors into onError calls, so callers handle a single error
 * path.
 */
package com.cyratra.android.plus.shared.network.handlers;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Log;

import com.cyratra.android.utils.Logger;
import com.cyratra.lightnetwork.dynamic_url.DynamicRequest;
import com.cyratra.lightnetwork.dynamic_url.NetworkExecutable;
import com.cyratra.lightnetwork.dynamic_url.annotations.Body;
import com.cyratra.lightnetwork.dynamic_url.annotations.POST;
import com.cyratra.lightnetwork.protocols.http.HttpError;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

import org.json.JSONObject;

@Keep
public class KibanaHandler extends BaseHandler {
    private static final String KIBANA_BASE_URL = "https://analytics.vendor.example/putes";
    private static final String KIBANA_INDEX_SUFFIX_EVENT = "/mobile";
    private static final String KIBANA_INDEX_SUFFIX_GUEH = "/sdk_gueh_exception";
    private static final String TAG = "KibanaHandler";
    private KibanaApiService mKibanaApiService;
    private HttpManager mHttpManager;

    public KibanaHandler() {
        super(TAG);
    }

    /**
     * Must be called before either send method; until then the service is null and a send ends in
     * onError.
     */
    public void setHttpManager(HttpManager httpManager) {
        mHttpManager = httpManager;
        mKibanaApiService = new NetworkExecutable(httpManager, KIBANA_BASE_URL).create(KibanaApiService.class);
    }

    /**
     * The request is built, reported to the monitor and then executed, in that order, so the
     * monitor sees the address even if execution fails.
     */
    public void sendEvent(JSONObject event, HttpManager.NetworkResponse networkResponse) {
        try {
            DynamicRequest dynamicRequest = mKibanaApiService.sendEvent(event);
            if (TextUtils.equals("release", "debug")) {
                Logger.d(TAG, "sendEvent " + dynamicRequest.getFinalUrl());
            }
            sendUrlToMonitor(dynamicRequest.getFinalUrl());
            dynamicRequest.execute(networkResponse);
        } catch (Exception e) {
            Logger.e(TAG, "sendEvent: error " + e.getLocalizedMessage(), e);
            if (networkResponse != null) {
                // Wraps the exception message in an HttpError so synchronous failures look like
                // network errors. Nothing is reported when networkResponse is null.
                networkResponse.onError(new HttpError(e.getLocalizedMessage()));
            }
        }
    }

    public void sendGUEHExceptionToKibana(JSONObject event, HttpManager.NetworkResponse networkResponse) {
        try {
            // Unlike sendEvent, this path does not report its address to the monitor.
            mKibanaApiService.sendGUEHExceptionToKibana(event).execute(networkResponse);
        } catch (Exception e) {
            Log.e(TAG, "sendEvent: error " + e.getLocalizedMessage(), e);
            if (networkResponse != null) {
                networkResponse.onError(new HttpError(e.getLocalizedMessage()));
            }
        }
    }

    interface KibanaApiService {
        @POST(KIBANA_INDEX_SUFFIX_EVENT)
        DynamicRequest sendEvent(@Body JSONObject data);

        @POST(KIBANA_INDEX_SUFFIX_GUEH)
        DynamicRequest sendGUEHExceptionToKibana(@Body JSONObject body);
    }

}
