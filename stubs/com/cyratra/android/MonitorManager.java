// Stand-in for the core news SDK's monitor link (com.cyratra.android), written from its callers: network
// calls are reported to the SDK monitor app, here by a package-limited broadcast to that app.
package com.cyratra.android;

import android.content.Context;
import android.content.Intent;

import com.cyratra.android.utils.MonitorUtils;

public class MonitorManager {
    public static final String ACTION_NETWORK_CALL = "com.cyratra.android.monitor.NETWORK_CALL";
    private final Context context;

    public MonitorManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void sendNetworkCall(long timeMs, String decodedUrl) {
        Intent intent = new Intent(ACTION_NETWORK_CALL);
        intent.setPackage(MonitorUtils.SDK_MONITOR_PACKAGE);
        intent.putExtra("time", timeMs);
        intent.putExtra("url", decodedUrl);
        context.sendBroadcast(intent);
    }
}
