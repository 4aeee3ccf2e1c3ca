package com.bravimex.smartleftpage.slputils;

import android.app.Activity;

public class ActivityAnimationUtils {

    /** Fades the closing activity out over the one below it. */
    public static void overridePendingTransitionPop(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
