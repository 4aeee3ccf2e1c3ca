// Stand-in for the config library's config request (com.bravimex.a.b, outside code not available),
// written from its callers NWConfigs and NWConfigs2: GETs the app's config for a country,
//   <baseUrl>/config/<package name>/<country id>.json   ("default" when the country id is empty),
// and hands the body - a JSON array of entries keyed by "param" - to requestFinish. A 404/410 answer
// makes b() true (the config is gone), any other failure gives "" with b() false.
package com.bravimex.a;

import android.content.Context;
import android.text.TextUtils;

public class b extends d {
    private final String mUrl;

    public b(Context context, String baseUrl, String countryId, d.a listener) {
        super(listener);
        mUrl = baseUrl + "/config/" + context.getPackageName() + "/"
                + (TextUtils.isEmpty(countryId) ? "default" : countryId) + ".json";
    }

    @Override
    protected String request() throws Exception {
        return get(mUrl);
    }
}
