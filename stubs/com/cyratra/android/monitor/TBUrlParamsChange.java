// Stand-in for the core news SDK's monitor message with config URL parameters (com.cyratra.android.monitor),
// written from its callers; params are "a=1&b=2".
package com.cyratra.android.monitor;

public class TBUrlParamsChange {
    private final String params;

    public TBUrlParamsChange(String params) {
        this.params = params;
    }

    public String getParams() {
        return params;
    }
}
