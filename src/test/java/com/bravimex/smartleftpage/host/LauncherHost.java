package com.bravimex.smartleftpage.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;

import com.bravimex.networkconfig.IP2Location;
import com.bravimex.networkconfig.NWConfigs2;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.manager.SLPAdsManager;
import com.bravimex.smartleftpage.manager.SettingsSearchManager;
import com.bravimex.smartleftpage.manager.WeatherManager;
import com.telmera.slp.app.ApplicationLauncher;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * What a device gives the app: the launcher that hosts the page, and the launcher activity of
 * the manifest started as Android starts it.
 */
public final class LauncherHost {

    /** The launcher version from which the page is shown (below it, the "update launcher" view). */
    public static final int LAUNCHER_VERSION = 201036;

    private LauncherHost() {
    }

    /**
     * Installs the launcher package named by R.string.launcherpackage, and the store app that a
     * device has (the "app of the week" card names it).
     */
    public static void installLauncher(Context context, int versionCode) {
        install(context, context.getString(R.string.launcherpackage), versionCode, "Launcher");
        install(context, "com.android.vending", 1, "Play Store");
    }

    @SuppressWarnings("deprecation")
    private static void install(Context context, String packageName, int versionCode, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Starts the launcher activity as on a device: the app is signed, its own calls reach its
     * providers as its own uid, and the launcher is installed.
     */
    public static ActivityController<? extends Activity> startOnDevice(Application app)
            throws ClassNotFoundException {
        SlpLibTestSupport.sign(app.getPackageName(), "30820102");
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), app.getPackageName());
        installLauncher(app, LAUNCHER_VERSION);
        return startLauncherActivity(app);
    }

    /** Grants runtime permissions to the app, as its package's info tells them too. */
    public static void grant(Application app, String... permissions) throws Exception {
        shadowOf(app).grantPermissions(permissions);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        PackageInfo stored = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        stored.requestedPermissions = info.requestedPermissions;
        stored.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (Arrays.asList(permissions).contains(info.requestedPermissions[i])) {
                stored.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
    }

    /**
     * Ends what a started page leaves in the process: the remote-config fetches, and the
     * singletons that keep for the process the first host activity or context they were given.
     */
    public static void endProcess() {
        NWConfigs2.exist();
        IP2Location.exit();
        SlpLibTestSupport.set(ApplicationLauncher.class, "instance", null);
        SlpLibTestSupport.set(SettingsSearchManager.class, "sInstance", null);
        SlpLibTestSupport.set(FileSearchProvider.class, "instance", null);
        SlpLibTestSupport.set(ApplicationManager.class, "instance", null);
        SlpLibTestSupport.set(WeatherManager.class, "sInstance", null);
        SlpLibTestSupport.set(SLPAdsManager.class, "instance", null);
        SlpLibTestSupport.set(DemoMode.class, "instance", null);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity through create, start, resume. */
    public static ActivityController<? extends Activity> startLauncherActivity(Context context)
            throws ClassNotFoundException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
