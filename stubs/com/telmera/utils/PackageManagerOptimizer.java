/*
 * Stand-in for the telmera utility library's PackageManagerOptimizer (outside code, not served):
 * one PackageManager wrapper for the app and the SLP library (it also serves the callers of
 * com.telmera.smartleftpage.library.utils.PackageManagerOptimizer). Lookups answer null for a
 * package that is not installed instead of throwing.
 */
package com.telmera.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class PackageManagerOptimizer {

    private final Context mContext;

    private PackageManagerOptimizer(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A wrapper over the given context's PackageManager (it holds no state of its own). */
    public static PackageManagerOptimizer getInstance(Context context) {
        return new PackageManagerOptimizer(context);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        if (packageName == null) {
            return null;
        }
        try {
            return mContext.getPackageManager().getApplicationInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The installed package's label; null when it is not installed. */
    public CharSequence getApplicationLabel(String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName, 0);
        return info == null ? null : mContext.getPackageManager().getApplicationLabel(info);
    }
}
