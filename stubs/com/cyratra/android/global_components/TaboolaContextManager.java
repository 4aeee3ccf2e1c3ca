// Stand-in for the core news SDK's context holder (com.cyratra.android.global_components), written from its callers.
package com.cyratra.android.global_components;

import android.content.Context;

public class TaboolaContextManager {
    private static final TaboolaContextManager INSTANCE = new TaboolaContextManager();
    private Context applicationContext;

    public static TaboolaContextManager getInstance() {
        return INSTANCE;
    }

    public void setApplicationContext(Context context) {
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
