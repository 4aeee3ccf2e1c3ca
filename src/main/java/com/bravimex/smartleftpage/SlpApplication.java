/*
 * Sets up process-wide state when the application starts. It keeps itself in static fields for
 * getApp and getContext, and turns tracking on or off from a stored consent flag. It initialises
 * the SLP library with its package names, loads demo data when demo mode is on, and starts the
 * file services, the news SDK and PushInitService before registering a screen receiver. All these
 * steps share one try block, so an exception is logged through TrackingUtils and skips every later
 * step. onTerminate ends syncing and stops FileSyncService and GPS tracking.
 */
package com.bravimex.smartleftpage;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.bravimex.smartleftpage.services.FileObserverService;
import com.bravimex.smartleftpage.services.FileSyncService;
import com.bravimex.smartleftpage.slputils.GPSTracker;
import com.bravimex.smartleftpage.testing.KeepLiveManager;
import com.bravimex.smartleftpage.utils.DemoOneTown;
import com.cyratra.android.Taboola;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.telmera.sharedpreferencesprovider.SharedPreferencesProvider;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.manager.ConfigSLPLibrary;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.manager.SyncManager;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

public class SlpApplication extends Application {

    private static final String TAG = SlpApplication.class.getName();
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    private static SlpApplication sApp;
    private static Integer launcherVersion;
    public static boolean sLanguageConfigChanged;
    // Set by PushInitService once the news SDK hands it over.
    TBNotificationManager mNotificationManager;

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the try block, so getContext and getApp work even if a later init step
        // throws.
        sContext = this;
        sApp = this;
        try {
            LogUtil.setBuildConfigDebug(false);
            LogUtil.setForceLog(true);
            LogUtil.d(TAG, "init TrackingUtils, start...");
            TrackingUtils.getInstance().init(this);
            Context context = getApplicationContext();
            // Read from another package's preferences through SharedPreferencesProvider. A missing
            // key counts as false, which disables both setFabricHasEnabled and
            // setFirebaseHasEnabled.
            boolean isWikoServicesAccepted = SharedPreferencesProvider.getInstance(context).getBoolean("WIKO_SERVICES_ACCEPTED", false, "com.telmera.wikosetupwizard");
            TrackingUtils.getInstance().setFabricHasEnabled(isWikoServicesAccepted);
            TrackingUtils.getInstance().setFirebaseHasEnabled(this, isWikoServicesAccepted);

            ConfigSLPLibrary configSLPLibrary = SLPLibraryManager.initSLPLibrary(getApplicationContext(), "com.bravimex.smartleftpage",
                    "com.telmera.launcher", "com.telmera.slp", "com.telmera.slp.notification.NotificationListener", null, null);
            LogUtil.d(TAG, "configSLPLibrary.isSLPUsingSLPLibrary() : " + configSLPLibrary.isSLPUsingSLPLibrary());
            LogUtil.d(TAG, "configSLPLibrary.isLauncherUsingSLPLibrary() : " + configSLPLibrary.isLauncherUsingSLPLibrary());
            LogUtil.d(TAG, "configSLPLibrary.getPackageProviderAuthority() : " + configSLPLibrary.getPackageProviderAuthority());

            // Demo data is set only when DemoMode reports enabled, and before the file services
            // start.
            if (DemoMode.getInstance().isEnabled()) {
                DemoOneTown.setDemo();
            }
            FileObserverService.start(getApplicationContext());
            FileSyncService.start(getApplicationContext());
            // the core news SDK's global init hands Plus its context before any path of this process uses it
            Taboola.getTaboolaImpl().internalGlobalInit(this);
            PushInitService.start(getApplicationContext());
            KeepLiveManager.getInstance().registerScreenReceiver(getApplicationContext());
        } catch (Exception e) {
            // Example: if FileObserverService.start throws, FileSyncService, the news SDK init,
            // PushInitService and the screen receiver are all skipped for this process.
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    public static SlpApplication getApp() {
        return sApp;
    }

    /**
     * Null until PushInitService's TaboolaPlus init callback stores a manager, and stays null if
     * push is never set up.
     */
    public TBNotificationManager getNotificationManager () {
        return mNotificationManager;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            SyncManager.getInstance(this).endSyncObserver(this);
            stopService(new Intent(this, FileSyncService.class));
            GPSTracker.getInstance(getApplicationContext()).stopUsingGPS();
        } catch (Exception exception) {
            TrackingUtils.getInstance().logExceptionWithVersion(exception,
                    TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }
}
