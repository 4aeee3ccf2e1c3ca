/*
 * Static helpers that check whether a feature has the runtime permissions it needs and that ask
 * for them through PermissionActivity. Each readyFor method returns true below API 23. From API 23
 * up, it returns true only if checkPermission finds every required permission. Each requestFor
 * method hands a fixed permission array to PermissionActivity, and the WithCallback variants also
 * pass a PermissionCallback. Nothing is returned from a request, so the matching readyFor method
 * has to be asked again to learn the outcome. The file also has location-provider and connectivity
 * checks and shortcuts to system settings screens. The only shared state is the connectivity cache
 * used by isConnected.
 */
package com.bravimex.smartleftpage.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.bravimex.smartleftpage.ui.PermissionActivity;
import com.telmera.utils.PermissionUtils;

public class PermissionManager {

    public static String TAG = "PermissionManager";
    /**
     * Result of the last live connectivity query: -1 until the first query, then 1 for connected
     * and 0 for not. It is shared by every isConnected caller in the process.
     */
    private static int mIsConnectedCache = -1;

    /**
     * Walks the permission names that PermissionUtils.getGrantedPermissions reports for
     * packageName and returns true on the first case-insensitive match. An empty list gives false.
     * Each call fetches the list again, so a readyFor method fetches it once per permission it
     * checks.
     */
    public static boolean checkPermission(Context context, String permission, String packageName) {
        for (String p : PermissionUtils.getGrantedPermissions(context, packageName)) {
            if (p.equalsIgnoreCase(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean readyForSearch(Context context, String packageName) {
        // Runtime permissions start at API 23, and below that they are granted at install, so the
        // method answers true without checking. The && chain stops at the first missing
        // permission.
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(context, "android.permission.READ_CONTACTS", packageName) &&
                    checkPermission(context, "android.permission.READ_EXTERNAL_STORAGE", packageName) &&
                    checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE", packageName);
        }
        return true;
    }

    /**
     * Asks for the same three permissions that readyForSearch checks. Nothing is returned, so
     * whether they were granted has to be learned by calling readyForSearch later.
     */
    public static void requestForSearch(Activity activity) {
        String[] permissions = new String[]{
                "android.permission.READ_CONTACTS",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        PermissionActivity.requestPermissions(activity, permissions);
    }

    /**
     * Same check as the Context overload below, made through the activity's application context.
     */
    public static boolean readyForContacts(Activity activity, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(activity.getApplicationContext(), "android.permission.READ_CONTACTS", packageName);
        }
        return true;
    }

    public static boolean readyForContacts(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(context, "android.permission.READ_CONTACTS", packageName);
        }
        return true;
    }

    public static void requestForContacts(Activity activity) {
        String[] permissions = new String[]{
                "android.permission.READ_CONTACTS"
        };
        PermissionActivity.requestPermissions(activity, permissions);
    }

    /**
     * Needs both fine and coarse location. readyForNews checks the same pair in the other order,
     * so the two methods always give the same answer.
     */
    public static boolean readyForNearBy(Activity activity, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(activity.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION", packageName) &&
                    checkPermission(activity.getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION", packageName);
        }
        return true;
    }

    public static void requestForNearBy(Activity activity) {
        String[] permissions = new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
        PermissionActivity.requestPermissions(activity, permissions);
    }

    /**
     * Returns true when either the GPS or the network location provider is enabled, so a device
     * with only network location counts as ready.
     */
    public static boolean gpsEnabled(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        return false;
    }

    /**
     * Opens the system location-source settings. Any failure to start it, such as no activity
     * handling the action, is printed and swallowed, so the caller gets no signal.
     */
    public static void openGpsSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean readyForSearch(Activity activity, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(activity.getApplicationContext(), "android.permission.READ_CONTACTS", packageName) &&
                    checkPermission(activity.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE", packageName) &&
                    checkPermission(activity.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE", packageName);
        }
        return true;
    }

    public static boolean readyForNews(Activity activity, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(activity.getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION", packageName) &&
                    checkPermission(activity.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION", packageName);
        }
        return true;
    }

    public static void requestForNews(Activity activity) {
        String[] permissions = new String[]{
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
        };
        PermissionActivity.requestPermissions(activity, permissions);
    }

    /**
     * Checks the storage pair only, without READ_CONTACTS, which matches what
     * requestForSearchFilesWithCallback asks for.
     */
    public static boolean readyForSearchFiles(Activity activity, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(activity.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE", packageName) &&
                    checkPermission(activity.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE", packageName);
        }
        return true;
    }

    /**
     * Always does a live query, which also refreshes mIsConnectedCache for later cached calls.
     */
    public static boolean isConnected(Context context) {
        return isConnected(context, false);
    }

    /**
     * With useCache true and a value already stored, answers from mIsConnectedCache without asking
     * the system; otherwise asks ConnectivityManager and stores the answer. No active network
     * counts as not connected, while connecting counts as connected. Example: once a live call has
     * seen no network (cache 0), isConnected(ctx, true) keeps returning false even after the
     * network comes back, until a live call runs.
     */
    public static boolean isConnected(Context context, boolean useCache) {
        boolean isConnected = false;
        try {
            if (mIsConnectedCache != -1 && useCache) {
                isConnected = mIsConnectedCache == 1;
            }
            else {
                ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
                isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                mIsConnectedCache = isConnected ? 1 : 0;
            }
        }
        catch (Exception e) {
            // If anything throws, false is returned and the cache keeps its earlier value.
            e.printStackTrace();
        }
        return isConnected;
    }

    /**
     * Opens the top-level settings screen rather than a network page. Failures are printed and
     * swallowed, as in openGpsSettings.
     */
    public static void openNetworkSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean readyForCalendars(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermission(context, "android.permission.READ_CALENDAR", packageName);
        }
        return true;
    }

    public static void requestForCalendars(Activity activity) {
        String[] permissions = new String[]{
                "android.permission.READ_CALENDAR"
        };
        PermissionActivity.requestPermissions(activity, permissions);
    }

    /**
     * The WithCallback methods below pass this to
     * PermissionActivity.requestPermissionsWithCallback, which decides when
     * permissionRequestCompleted runs.
     */
    public interface PermissionCallback {
        public void permissionRequestCompleted();
    }

    public static void requestForContactsWithCallback(Activity activity, PermissionCallback permissionCallback) {
        String[] permissions = new String[]{
                "android.permission.READ_CONTACTS"
        };
        PermissionActivity.requestPermissionsWithCallback(activity, permissions, permissionCallback);
    }

    public static void requestForSearchFilesWithCallback(Activity activity, PermissionCallback permissionCallback) {
        String[] permissions = new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        PermissionActivity.requestPermissionsWithCallback(activity, permissions, permissionCallback);
    }

    public static void requestForSearchWithCallback(Activity activity, PermissionCallback permissionCallback) {
        String[] permissions = new String[]{
                "android.permission.READ_CONTACTS",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        PermissionActivity.requestPermissionsWithCallback(activity, permissions, permissionCallback);
    }

}
