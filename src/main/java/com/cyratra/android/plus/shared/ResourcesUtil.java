/*
 * Reports whether a resource id resolves in the given context; a null context or any lookup
 * failure, such as an unknown id, gives false.
 */
package com.cyratra.android.plus.shared;

import android.content.Context;

public class ResourcesUtil {
    public static boolean isResourceValid(Context context, int resourceId) {
        try {
            if (context != null && context.getResources().getResourceName(resourceId) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
