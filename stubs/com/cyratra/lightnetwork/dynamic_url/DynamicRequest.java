// Stand-in for the network library's prepared request (com.cyratra.lightnetwork), written from its callers.
package com.cyratra.lightnetwork.dynamic_url;

import com.cyratra.lightnetwork.protocols.http.HttpManager;

/** One request built by NetworkExecutable: method, full URL with its encoded query, optional JSON body. */
public class DynamicRequest {
    private final HttpManager httpManager;
    private final String method;
    private final String finalUrl;
    private final String body;

    DynamicRequest(HttpManager httpManager, String method, String finalUrl, String body) {
        this.httpManager = httpManager;
        this.method = method;
        this.finalUrl = finalUrl;
        this.body = body;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    /** Runs the request asynchronously; the callback may be null. */
    public void execute(HttpManager.NetworkResponse callback) {
        httpManager.execute(method, finalUrl, body, callback);
    }
}
