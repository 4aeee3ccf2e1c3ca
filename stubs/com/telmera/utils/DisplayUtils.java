/*
 * Stand-in for the telmera utility library's DisplayUtils (outside code, not served).
 */
package com.telmera.utils;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** dp in pixels at the screen's density. */
    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
