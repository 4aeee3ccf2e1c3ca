package com.telmera.smartleftpage.library.utils;

import android.content.Context;

import com.bravimex.smartleftpage.R;

/**
 * Until the app's com.bravimex.smartleftpage.slputils.SLPUtils compiles (it waits for the app's
 * gaps), the library's two callers use this; it reads the same list, and the callers move to
 * SLPUtils.isSLPorLauncherPackage once that is in the build.
 */
public class SLPLibraryUtils {

    /** Whether packageName (ignoring case) is one of R.array.packageNameSLPorLauncher. */
    public static boolean isSLPorLauncherPackage(Context context, String packageName) {
        for (String item : context.getResources().getStringArray(R.array.packageNameSLPorLauncher)) {
            if (packageName.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }
}
