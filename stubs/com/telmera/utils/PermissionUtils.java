/*
 * Stand-in for the telmera utility library's PermissionUtils (outside code, not served): runtime
 * permission checks and requests over the support library.
 */
package com.telmera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** True when any of the permissions is not granted yet. */
    public static boolean needPermissions(Activity activity, String[] permissions) {
        return !missing(activity, permissions).isEmpty();
    }

    /** Asks the user for those of the permissions that are not granted yet. */
    public static void checkPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = missing(activity, permissions);
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    /** The permissions the package asked for and holds; empty when it is not installed. */
    public static List<String> getGrantedPermissions(Context context, String packageName) {
        List<String> granted = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (int i = 0; i < info.requestedPermissions.length; i++) {
                    int flags = info.requestedPermissionsFlags != null ? info.requestedPermissionsFlags[i] : 0;
                    if ((flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        granted.add(info.requestedPermissions[i]);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return granted;
        }
        return granted;
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        if (context == null || permissions == null) {
            return missing;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
