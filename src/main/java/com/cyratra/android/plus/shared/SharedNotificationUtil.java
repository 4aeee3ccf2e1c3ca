package com.cyratra.android.plus.shared;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class SharedNotificationUtil {

    /**
     * The running app's label as the launcher shows it.
     */
    public static String getCurrentApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
    }
}
