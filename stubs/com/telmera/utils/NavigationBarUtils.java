/*
 * Stand-in for the telmera utility library's NavigationBarUtils (outside code, not served); it
 * also serves the callers of com.telmera.libutil.NavigationBarUtils.
 */
package com.telmera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

public final class NavigationBarUtils {

    private NavigationBarUtils() {
    }

    /** True when the screen gives part of its real size to an on-screen navigation bar. */
    public static boolean hasSoftNavigationBar(Activity activity) {
        if (activity == null) {
            return false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    /** Height of the system navigation bar in pixels; 0 when the system names none. */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
