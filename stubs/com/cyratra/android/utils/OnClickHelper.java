// Stand-in for the core news SDK's click helper (com.cyratra.android.utils), written from its callers.
package com.cyratra.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class OnClickHelper {
    private static final String CHROME_PACKAGE = "com.android.chrome";

    /** Custom tabs are pinned to Chrome by the callers, so they count as supported when Chrome is installed. */
    public static boolean areChromeCustomTabsSupported(Context context) {
        try {
            context.getPackageManager().getPackageInfo(CHROME_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
