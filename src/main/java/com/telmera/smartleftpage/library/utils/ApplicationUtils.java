/*
 * Stateless static helpers around PackageManager and activity launching. They filter
 * ApplicationEntry lists in place by package name, check the system flag, read a launcher label,
 * open the settings-details or uninstall screen for a package, start two fixed activities in
 * another package, parse a package name from a data string, round a double, and find a storage
 * volume path through reflection. Failures are mostly caught and printed or logged through
 * TrackingUtils. Callers therefore get false, null, an empty string or simply no screen instead of
 * an exception.
 */
package com.telmera.smartleftpage.library.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.wikotracking.TrackingUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * Collection of utility class
 */
@SuppressWarnings("ALL")
public class ApplicationUtils {

    /** The object TAG */
    private static final String TAG = "ApplicationUtils";

    /**
     * Removes duplicate elements from an ApplicationEntry list
     *
     * @param list(List<ApplicationEntry>) : the list of ApplicationEntry
     */
    public static void removeDuplicatedApplicationByPackageName(List<ApplicationEntry> list) {

        if (list != null) {

            int listSize = list.size();

            HashMap<String, Integer> packageMap = new HashMap<String, Integer>();

            // Removing at i shifts later elements down, so the index steps back and the size
            // shrinks to revisit the element that moved into slot i. The first occurrence of each
            // package name is kept. Example: [a, b, a, c] removes index 2 and ends as [a, b, c].
            for (int i = 0; i < listSize; i++) {
                String packageName = list.get(i).packageName;
                if (packageMap.containsKey(packageName)) {
                    list.remove(i);
                    listSize--;
                    i--;
                } else {
                    packageMap.put(packageName, i);
                }
            }
            packageMap.clear();
        }
    }

    /**
     * Removes all the unlaunchables applications of a list
     *
     * @param context(Context) : the context to get the package manager
     * @param list
     *            (List<ApplicationEntry>) : the list of ApplicationEntry
     */
    public static void removeUnlaunchableApplicationByPackageName(Context context, List<ApplicationEntry> list) {
        if (list != null) {
            int listSize = list.size();
            for (int i = 0; i < listSize; i++) {
                // Entries whose package has no launch intent are removed, using the same index
                // step-back as the duplicate filter.
                Intent intentLaunch = context.getPackageManager().getLaunchIntentForPackage(list.get(i).packageName);
                if (intentLaunch == null) {
                    list.remove(i);
                    listSize--;
                    i--;
                }
            }
        }
    }

    /**
     * Checks if the application is a system application
     *
     * @param context(Context) : the context to get the package manager
     * @param packageName(String) : the package name of the application to check
     * @return true if the application is a system application, false otherwise
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            if (packageName != null) {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                // Only packages whose flags include FLAG_SYSTEM count. A package that is not
                // installed throws NameNotFoundException, which also yields false.
                if (pkgInfo != null && pkgInfo.applicationInfo != null
                        && ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Open the application detail
     *
     * @param context(Context) :              The application context used for calling startActivity()
     * @param packageName(String) : the application package whose details are shown
     */
    public static void openAppDetail(Context context, String packageName) {
        try {
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings details screen takes the package from a package: URI. NEW_TASK is
            // needed because the context may not be an Activity.
            final Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Used to get the application info (official label) from the package name
     *
     * @param ctx(Context)        : the context to get the package manager
     * @param packageName(String) : the application package to look up
     */
    public static ApplicationInfo getApplicationInfo(Context ctx, String packageName) {
        ApplicationInfo appInfo = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            appInfo = pm.getApplicationInfo(packageName, 0);
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            // With no launch intent or resolvable activity, null is returned even though the
            // package exists. Otherwise the launcher activity's label overwrites appInfo.name. A
            // missing package also returns null, because appInfo is still null when the exception
            // is caught.
            ResolveInfo resolveInfo = launchIntent != null ? pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY) : null;
            if (resolveInfo == null || resolveInfo.activityInfo == null) {
                return null;
            }
            final String title = resolveInfo.activityInfo.loadLabel(pm).toString();
            appInfo.name = title;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    /**
     * Uninstall a package
     *
     * @param context(Context)    :              The application context used for calling startActivity()
     * @param packageName(String) : the application package to uninstall
     */
    public static void uninstallApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage( packageName );
            // A package without a launch intent gives a null intent here. The resulting exception
            // is caught below, so no uninstall screen opens. The class name becomes the URI
            // fragment.
            String className = intent.getComponent().getClassName();
            Intent removeApp = new Intent( Intent.ACTION_DELETE, Uri.fromParts("package", packageName, className) );
            removeApp.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
            context.startActivity(removeApp);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public static void showManagerNotification(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts a fixed activity in another package. If it is not installed, the
        // ActivityNotFoundException is printed and nothing opens.
        intent.setClassName("com.bravimex.myseneschal", "com.bravimex.notifications.NotifyAppActivity");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void showMoveActivity(Context context){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.bravimex.myseneschal", "com.bravimex.appmove.SwMoveActivity");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getPackageNameFromDataString(String dataString){
        if (dataString != null && !TextUtils.isEmpty(dataString)){
            // Example: "package:com.example.app" splits into two parts and returns the second. A
            // string with no colon returns "". With more colons, only the text between the first
            // and second colon is returned.
            String[] array = dataString.split(":");
            int length = array.length;
            if (length > 1 ){
                return array[1];
            }
        }
        return "";
    }

    public static double round(double value,int precision){
        double scale = Math.pow(10, precision);
        // Scales by 10^precision, rounds with Math.round, then scales back. Example:
        // round(3.14159, 2) gives 314.159, then 314, then 3.14.
        return (double) Math.round(value * scale) / scale;
    }

    private static String getStoragePath(final Context mContext, final boolean is_removale) {
        String path = null;
        final StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            // StorageVolume and its getVolumeList, getPath and isRemovable are reached by
            // reflection. The first volume whose removable flag equals is_removale is returned. If
            // none match, or a reflective step throws one of the caught exceptions, the result is
            // null.
            final Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            final Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            final Method getPath = storageVolumeClazz.getMethod("getPath");
            final Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            final Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(result, i);
                path = (String) getPath.invoke(storageVolumeElement);
                final boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (is_removale == removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
        e.printStackTrace();
        } catch (InvocationTargetException e) {
        e.printStackTrace();
        } catch (NoSuchMethodException e) {
        e.printStackTrace();
        } catch (IllegalAccessException e) {
        e.printStackTrace();
        }
        return null;
    }
}
