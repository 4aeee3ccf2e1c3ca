// Stand-in for the core news SDK's monitor helper (com.cyratra.android.utils), written from its callers.
// The SDK monitor is a separate developer app; this stand-in looks for it by the package name below.
package com.cyratra.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class MonitorUtils {
    public static final String SDK_MONITOR_PACKAGE = "com.cyratra.android.sdkmonitor";

    public static boolean isSdkMonitorInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SDK_MONITOR_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
