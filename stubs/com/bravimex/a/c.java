// Stand-in for the config library's country lookup (com.bravimex.a.c, outside code not available),
// written from its caller IP2Location: GETs the ip2local file, {"url": "<geo-IP service URL>"},
// then that service, {"countryCode": "FR", ...}, and hands the country code to requestFinish
// ("" when any step fails).
package com.bravimex.a;

import org.json.JSONObject;

public class c extends d {
    private final String mUrl;

    public c(String url, d.a listener) {
        super(listener);
        mUrl = url;
    }

    @Override
    protected String request() throws Exception {
        String ip2local = get(mUrl);
        if (ip2local == null) {
            return null;
        }
        String serviceUrl = new JSONObject(ip2local).optString("url", "");
        if (serviceUrl.isEmpty()) {
            return null;
        }
        String location = get(serviceUrl);
        if (location == null) {
            return null;
        }
        return new JSONObject(location).optString("countryCode", "");
    }
}
