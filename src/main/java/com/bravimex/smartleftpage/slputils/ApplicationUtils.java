/*
 * Static helpers that connect the page's app list to the platform package manager. They look up
 * app titles and icons and cache them in the SharedDataManager singleton, prune duplicate or
 * unlaunchable ApplicationEntry lists in place, and rank entries by distance to a rounded
 * location. showAppMenu builds a long-press dialog whose rows depend on whether the app is a
 * system app, which companion activities resolve, the SDK level and the default launcher. Each
 * click dispatches to uninstallApp, showManagerNotification, showMoveActivity, openAppDetail or
 * openLauncherFindAppPosition. The launch helpers add FLAG_ACTIVITY_NEW_TASK and catch launch
 * failures, sending them to TrackingUtils or printing the stack trace.
 */
package com.bravimex.smartleftpage.slputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.manager.SharedDataManager;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.slp.database.DistanceComparator;
import com.telmera.utils.Utils;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationUtils {


    private static final String TAG = "ApplicationUtils";


    /**
     * Action sent to the launcher to open its app panel; openLauncherAllDetail and
     * openLauncherFindAppPosition both use it, and they pick the panel through the show_panel
     * extra.
     */
    private static final String ACTION_OPEN_APPS_LAUNCHER = "com.telmera.slp.OPEN_ALL_APPS";

    /**
     * Caches the app title in memory to avoid always querying it from the package provider.
     */
    public static String getApplicationTitle(String packageName, ApplicationProvider appProvider, String customizedName) {

        // Lookup order is the in-memory cache, then the provider, then customizedName. Whatever
        // results, null included, is written back with setAppName before returning.
        SharedDataManager appDataManager = SharedDataManager.getInstance();

        String title = appDataManager.getAppName(packageName);

        if (title != null) {
            return title;
        }

        title = appProvider.getPackageTitle(packageName);

        // customizedName is only a fallback: it never overrides a provider title, and a null or
        // empty one leaves title null.
        if (title == null && !TextUtils.isEmpty(customizedName)) {
            title = customizedName;
        }

        appDataManager.setAppName(packageName, title);
        return title;

    }

    /**
     * Keeps the first entry for each packageName and removes later ones in place, preserving
     * order; a null list is left alone. After a removal, both count and i are decremented so the
     * element that shifted into slot i is checked next. Example: [a, b, a, c] removes index 2,
     * then checks c at index 2 and keeps it.
     */
    public static void removeDuplicatedApplicationByPackageName(List<ApplicationEntry> apps) {

        if (apps != null) {

            int count = apps.size();
            Map<String, Integer> set = new HashMap<String, Integer>();
            for (int i = 0; i < count; i++) {
                String packageName = apps.get(i).packageName;
                if (set.containsKey(packageName)) {
                    apps.remove(i);
                    count--;
                    i--;
                } else {
                    set.put(packageName, i);
                }
            }
            set.clear();
        }
    }

    /**
     * Removes in place each entry whose package has no launch intent, stepping back after each
     * removal exactly as the duplicate filter does. One PackageManager query is made per entry.
     */
    public static void removeUnlaunchableApplicationByPackageName(Context context, List<ApplicationEntry> apps) {

        if (apps != null) {
            int count = apps.size();
            for (int i = 0; i < count; i++) {
                String packageName = apps.get(i).packageName;
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    apps.remove(i);
                    count--;
                    i--;
                }
            }
        }
    }

    /**
     * Asks the default launcher to show where pkgName's app sits. The app's own launch intent is
     * re-targeted at the launcher, and the app's original component goes in the app_component
     * extra with show_panel=app_position. The three special-cased launcher packages get a fixed
     * activity class; the last two also get ACTION_OPEN_APPS_LAUNCHER. Any other launcher is
     * reached through the component of its own launch intent. Nothing starts if pkgName has no
     * launch intent.
     */
    public static void openLauncherFindAppPosition(Context context, String pkgName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                // Read before setClassName replaces the component, so the extra names the app
                // rather than the launcher.
                ComponentName componentName = intent.getComponent();
                String launcherName = PackageUtils.getLauncherPackage(context);
                if (launcherName.equalsIgnoreCase("com.bravimex.launcher3")) {
                    intent.setClassName("com.bravimex.launcher3", "com.android.launcher3.Launcher");
                }else if (launcherName.equalsIgnoreCase("com.telmera.launcher")){
                    intent.setClassName("com.telmera.launcher", "com.telmera.WikoLauncher");
                    intent.setAction(ACTION_OPEN_APPS_LAUNCHER);
                } else if (launcherName.equalsIgnoreCase("com.telmera.lamalauncher")){
                    intent.setClassName("com.telmera.lamalauncher", "com.telmera.WikoLauncherExtension");
                    intent.setAction(ACTION_OPEN_APPS_LAUNCHER);
                } else{
                    Intent find=context.getPackageManager().getLaunchIntentForPackage(launcherName);
                    find.setAction(ACTION_OPEN_APPS_LAUNCHER);
                    if (find != null){
                        ComponentName compName=find.getComponent();
                        if (compName != null){
                            // If the launcher's launch intent has no component, the intent stays
                            // aimed at the app itself.
                            intent.setClassName(compName.getPackageName(), compName.getClassName());
                        }
                    }
                }
                intent.putExtra("show_panel", "app_position");
                intent.putExtra("app_component", componentName);
                // NEW_TASK lets callers pass a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e,TrackingUtils.AppVersion.SLP , "1.1.0.74");
        }
    }

    /**
     * True only when the package is installed and its ApplicationInfo carries FLAG_SYSTEM; a null
     * name or an unknown package gives false.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        if (packageName != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                return ((info != null) && (info.applicationInfo != null) && (((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Targets the launcher by package plus action rather than by explicit class, letting the
     * launcher resolve the activity. The package comes from SLPUIManager, not PackageUtils.
     * show_panel=all_apps_slp selects the panel.
     */
    public static void openLauncherAllDetail(Context context) {
        Intent intent = null;
        try {
            intent = new Intent();
            String launcherPkg = SLPUIManager.getInstance().getLauncherPackage();
            intent.setPackage(launcherPkg);
            intent.setAction(ACTION_OPEN_APPS_LAUNCHER);
            intent.putExtra("show_panel", "all_apps_slp");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e,TrackingUtils.AppVersion.SLP , "1.1.0.74");
        }
    }

    /**
     * Opens the platform App info screen for the package, addressed by a package: scheme URI.
     */
    public static void openAppDetail(Context context, String packageName) {
        Intent intent;
        try {
        intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e,TrackingUtils.AppVersion.SLP , "1.1.0.74");
        }
    }

    /**
     * Returns the package's ApplicationInfo with name replaced by its launcher activity's label.
     * An unknown package gives null. If the package exists but a later step throws, for example
     * with no launcher activity, the exception is logged and the info comes back with its original
     * name.
     */
    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        ApplicationInfo info = null;
        try {
            PackageManager pm = context.getPackageManager();
            info = pm.getApplicationInfo(packageName, 0);
            Intent lintent = pm.getLaunchIntentForPackage(packageName);
            ResolveInfo rinfo = pm.resolveActivity(lintent, PackageManager.MATCH_DEFAULT_ONLY);
            ComponentInfo cinfo = rinfo.activityInfo;
            info.name = cinfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e,TrackingUtils.AppVersion.SLP , "1.1.0.74");
        }
        return info;
    }

    /**
     * Starts the platform uninstall confirmation (ACTION_DELETE). The URI fragment carries the
     * launcher activity's class name. So a package without a launch intent throws at getComponent,
     * nothing starts, and the exception is only printed.
     */
    public static void uninstallApp(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent lintent = pm.getLaunchIntentForPackage(packageName);
            ComponentName componentName = lintent.getComponent();
            String className = componentName.getClassName();
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, className));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }


    }


    /**
     * Explicit launch of the notification activity in a companion package; if that package is
     * absent, ActivityNotFoundException is caught and printed.
     */
    public static void showManagerNotification(Context context) {
        Intent mNotificationIntent = new Intent(Intent.ACTION_MAIN);
        mNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mNotificationIntent.setClassName("com.bravimex.myseneschal", "com.bravimex.notifications.NotifyAppActivity");
        try {
            context.startActivity(mNotificationIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same pattern as showManagerNotification, aimed at the companion package's move activity.
     */
    public static void showMoveActivity(Context context) {
        Intent mMoveActivityIntent = new Intent(Intent.ACTION_MAIN);
        mMoveActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mMoveActivityIntent.setClassName("com.bravimex.myseneschal", "com.bravimex.appmove.SwMoveActivity");
        try {
            context.startActivity(mMoveActivityIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the text between the first and second colon of an intent data string. For example,
     * "package:com.example.app" gives "com.example.app". Null, empty or colon-free input gives "".
     */
    public static String getPackageNameFromDataString(String dataString) {
        if (dataString == null || TextUtils.isEmpty(dataString)) {
            return "";
        }
        String[] array = dataString.split(":");
        if (array.length > 1) {
            return array[1];
        }

        return "";
    }


    /**
     * Builds the row labels in menu and, in step, finalMenu, which maps each shown row position to
     * a fixed action code: 0 uninstall, 1 notification, 2 move to SD, 3 details, 4 find on home
     * screen. Rows are optional, so positions shift. For example, a system app under another
     * launcher with the notification activity installed gives rows [notification, details] and
     * finalMenu {0→1, 1→3}. Any exception is shown as a toast.
     */
    public static void showAppMenu(final Context context, final Activity activity, final ApplicationEntry app) {
        if (app == null || activity == null) {
            return;
        }
        try {
            final String packageName = app.packageName;
            Resources res = context.getResources();
            List<String> menu = new ArrayList<String>();
            final Map<Integer, Integer> finalMenu = new HashMap<Integer, Integer>();
            int index = 0;

            // System apps get neither the uninstall row nor, further down, the move row.
            boolean SystemApp = isSystemApp(context, packageName);
            if (!SystemApp) {
                String unInstallTab = res.getString(R.string.app_menu_uninstall);
                menu.add(unInstallTab);
                finalMenu.put(index, 0);
                index++;
            }

            PackageManager pm = context.getPackageManager();
            // This intent is reused: it is first resolved against the notification activity and
            // later re-targeted at the move activity.
            Intent it = new Intent();
            it.setClassName("com.bravimex.myseneschal", "com.bravimex.notifications.NotifyAppActivity");

            // The row appears only when the activity resolves, that is, when the companion package
            // provides it.
            ResolveInfo resolveInfo = pm.resolveActivity(it, 0);
            if (resolveInfo != null) {
                String notificationTab = res.getString(R.string.app_menu_notification);
                menu.add(notificationTab);
                finalMenu.put(index, 1);
                index++;
            }

            // show move2Sd item
            boolean bCanMoveToSd = true;
            boolean bFilterOnOff = false;
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                int location = pkgInfo.installLocation;
                // apps already installed on external storage cannot be moved again
                bFilterOnOff = ((pkgInfo.applicationInfo.flags &
                        ApplicationInfo.FLAG_EXTERNAL_STORAGE)!=0)?true:false;
                // -1: install location unspecified
                if (location == -1 ||
                        location == PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY || bFilterOnOff) {
                    bCanMoveToSd = false;
                }
                LogUtil.d(TAG, "location:" + location);
                LogUtil.d(TAG, "onSd:" + bFilterOnOff);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){//move to sd item is not supported from 6.0
                // Needs the first removable volume to exist and be mounted before the move row is
                // considered.
                String storagePath = getStoragePath(context, true);
                boolean exits = !TextUtils.isEmpty(storagePath) && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(new File(storagePath)));
                if (exits) {
                    it.setClassName("com.bravimex.myseneschal", "com.bravimex.appmove.SwMoveActivity");
                    resolveInfo = pm.resolveActivity(it, 0);
                    // All three must hold: the app is not a system app, the move activity
                    // resolves, and the install location allows a move.
                    if (!SystemApp && (resolveInfo != null) && bCanMoveToSd) {
                        String moveToSdTab = res.getString(R.string.app_menu_move_to_sd);
                        menu.add(moveToSdTab);
                        finalMenu.put(index, 2);
                        index++;

                    }
                }
            }

            // The details row is unconditional, so the dialog always has at least one item.
            String appDetailTab = res.getString(R.string.app_menu_detail);
            menu.add(appDetailTab);
            finalMenu.put(index, 3);
            index++;

            // The home-screen row is offered only for the first launcher package special-cased in
            // openLauncherFindAppPosition.
            if (PackageUtils.getLauncherPackage(context).equalsIgnoreCase("com.bravimex.launcher3")) {
                String findTab = res.getString(R.string.app_menu_to_home_screen);
                menu.add(findTab);
                finalMenu.put(index, 4);
                index++;
            }



            final int size = menu.size();
            String[] items = new String[size];
            for (int i = 0; i < size; i++) {
                items[i] = menu.get(i);
            }

            AlertDialog.Builder listDlg = new AlertDialog.Builder(activity,android.R.style.Theme_Material_Light_Dialog);

            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.d(TAG, "which = " + which);
                    // which is the clicked row position, and finalMenu turns it into an action
                    // code. Unboxing cannot meet null because each menu.add above is paired with a
                    // put at the same index.
                    int action = finalMenu.get(which);
                    switch (action) {
                        case 0://uninstall
                            uninstallApp(context, packageName);
                            break;
                        case 1: //notification
                            showManagerNotification(context);
                            break;
                        case 2://move 2SD
                            showMoveActivity(context);
                            break;
                        case 3://app detail
                            openAppDetail(context, packageName);
                            break;
                        case 4://find app position in launcher
                            openLauncherFindAppPosition(activity,packageName);
                            break;

                    }
                }
            };

            //get app name
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(packageName);
            // The title is the label of the package's launcher activity; if none resolves, the
            // dialog has no title.
            ResolveInfo ri = pm.resolveActivity(mainIntent, 0);
            if (ri != null) {
                CharSequence appname = ri.loadLabel(pm);
                listDlg.setTitle(appname);
            }
            listDlg.setItems(items, dialogListener);
            listDlg.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Reads StorageManager.getVolumeList and each StorageVolume's getPath and isRemovable through
     * reflection. Returns the path of the first volume whose removable flag equals bRemoved, or
     * null when none matches or a reflection step throws one of the caught exceptions.
     */
    private static String getStoragePath(Context context, boolean bRemoved) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(storageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (bRemoved == removable) {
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

    /**
     * Lookup order is the in-memory cache, then PackageUtils' overload icon (returned without
     * caching), then the icon provider of the special-cased launcher, then defaultIcon, then the
     * package's own icon. The icon chosen from the last three is stored with setAppIcon. Any
     * exception returns null.
     */
    public static Drawable getPackageIcon(Context context, String packageName, Drawable defaultIcon) {
        try {
            SharedDataManager sharedManager = SharedDataManager.getInstance();
            Drawable appIcon = sharedManager.getAppIcon(packageName);
            if (appIcon == null) {

                Drawable overloadIcon=PackageUtils.getOverloadIcon(context, packageName);
                LogUtil.d(TAG, "appicon is null ");
                if (overloadIcon != null){
                    LogUtil.d(TAG, "appicon, overload icon , not null ");
                    return overloadIcon;
                }
                // try to get icon from default launcher , use icon cache
                Drawable temp = null;
                String launcherPkg = PackageUtils.getLauncherPackage(context);
                if (launcherPkg.equalsIgnoreCase("com.bravimex.launcher3")) {
                    try {

                        PackageManager pm = context.getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(packageName);
                        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        // The provider key joins the resolved activity's package and class name:
                        // for the activity com.example.app.Main, the path is
                        // com.example.app_com.example.app.Main.
                        String imgUri = "content://com.bravimex.launcher3.icon/" + ri.activityInfo.packageName + "_" + ri.activityInfo.name;
                        Uri uri = Uri.parse(imgUri);
                        AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri,"r");
                        if (afd != null) {
                            try {
                                FileInputStream fis = afd.createInputStream();
                                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                if (bitmap != null) {
                                    temp = new BitmapDrawable(bitmap);
                                } else {
                                    // If the stream does not decode, the activity's own icon is
                                    // used; if afd is null, temp stays null and the later
                                    // fallbacks apply.
                                    temp = ri.loadIcon(pm);
                                }
                            } finally {
                                // Closes the descriptor whether or not decoding succeeds; failures
                                // from this block are caught and printed so the fallbacks still
                                // run.
                                afd.close();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (temp != null) {
                    LogUtil.d(TAG, "drawable is not null ");
                    appIcon = temp;
                } else if (defaultIcon != null) {
                    appIcon = defaultIcon;
                } else {
                    LogUtil.d(TAG, "default icon  is null , get it from package ");
                    appIcon = PackageUtils.getPackageDrawableIcon(context, packageName);
                }
                //save icon into memory
                sharedManager.setAppIcon(packageName, appIcon);

            } else {
                LogUtil.d(TAG, "drawable is not null ");
            }
            return appIcon;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }



    /**
     * Rounds by scaling. For example, round(48.856613, 4) gives 488566.13, which rounds to 488566
     * and becomes 48.8566. Math.round sends halves toward positive infinity and returns a long, so
     * products beyond the long range clamp.
     */
    public static double round(double value, int places) {

        double pow = Math.pow(10.0, places);
        double rst = value * pow;
        return Math.round(rst) / pow;
    }

    /**
     * Builds a new Location with provider "rounded" and only latitude and longitude set, each
     * rounded to places. Time, accuracy and other fields of srcLocation are not carried over.
     */
    public static Location roundLocation(Location srcLocation, int places) {


        Location location = new Location("rounded");
        double lat = round(srcLocation.getLatitude(), places);
        double lon = round(srcLocation.getLongitude(), places);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * Sorts cursorApps itself, since appsByDistance is the same list, after writing each entry's
     * distance to the location rounded to 4 places. It then returns a new list of entries with
     * distinct ids, in DistanceComparator order and capped at maxNumOfApps. Null inputs return
     * null. With maxNumOfApps ≤ 0, one entry is still added before the size check breaks.
     */
    public static ArrayList<ApplicationEntry> sortApplicationsByDistance(ArrayList<ApplicationEntry> cursorApps, Location location, int maxNumOfApps) {

        if ((location == null) || (cursorApps == null)) {
            return null;
        }


        ArrayList<ApplicationEntry> appsByDistance = cursorApps;

        final Location compareLocation = roundLocation(location, 4);// round location

        // compute the distance from home for each application
        for (ApplicationEntry app : appsByDistance) {
            app.distance = Utils.distanceBetweenTwoLocations(app.getLocation(), compareLocation);
        }

        // sort the applications by distance
        Collections.sort(appsByDistance, new DistanceComparator());


        // save only the first X applications with distinctive id
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<ApplicationEntry> topMaxAppsByDistance = new ArrayList<ApplicationEntry>();
        for (ApplicationEntry app : appsByDistance) {
            // When ids repeat, only the occurrence that sorts first is kept.
            if (!ids.contains(app.id)) {
                ids.add(app.id);
                topMaxAppsByDistance.add(app);
            }

            if (ids.size() >= maxNumOfApps) {
                break;
            }
        }


        return topMaxAppsByDistance;
    }

}
