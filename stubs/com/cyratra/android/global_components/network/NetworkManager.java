// Stand-in for the core news SDK's network holder (com.cyratra.android.global_components), written from its callers.
package com.cyratra.android.global_components.network;

import com.cyratra.lightnetwork.protocols.http.HttpManager;

public class NetworkManager {
    private final HttpManager httpManager = new HttpManager();

    public HttpManager getHttpManager() {
        return httpManager;
    }
}
