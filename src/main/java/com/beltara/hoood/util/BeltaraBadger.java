package com.beltara.hoood.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the count badge on the app's launcher icon through the launchers' badge broadcast.
 */
public class BeltaraBadger {

    private static final String TAG = "BeltaraBadger";
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static void setBadge(Context context, int count) {
        ComponentName launcher = BeltaraUtils.getComponent(context);
        if (launcher == null) {
            BeltaraLogUtils.w(TAG, "No launcher activity, badge not set.");
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
