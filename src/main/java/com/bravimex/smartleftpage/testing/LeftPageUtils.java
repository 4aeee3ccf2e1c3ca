/*
 * Reports whether a given package is installed and caches the answer in a static flag that every
 * caller shares, re-querying the package manager only on the first call or when forced.
 */
package com.bravimex.smartleftpage.testing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telmera.wikotracking.TrackingUtils;

public class LeftPageUtils {

    /**
     * -1 means not yet checked, 1 means installed and 0 means not installed. One value is shared
     * for every package name, so after the first answer a call with a different pluginTCPkg
     * returns the cached result unless forceRefresh is true.
     */
    private static int mHasLeftPage = -1;

    public static boolean hasLeftPage(Context context, String pluginTCPkg) {
        return hasLeftPage(context, false, pluginTCPkg);
    }

    public static boolean hasLeftPage(Context context, boolean forceRefresh, String pluginTCPkg) {
        try {
            if (mHasLeftPage == -1 || forceRefresh) {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                        pluginTCPkg,
                        0);
                if (pkgInfo != null) {
                    mHasLeftPage = 1;
                } else {
                    mHasLeftPage = 0;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo reports an absent package by throwing this exception.
            mHasLeftPage = 0;
        } catch (Exception e) {
            // Any other exception is reported and leaves the flag unchanged, so the result is the
            // earlier cached answer, or false if none was cached.
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        }
        return (mHasLeftPage == 1);
    }

}
