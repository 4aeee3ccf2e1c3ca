package com.telmera.smartleftpage.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Looper;

import com.telmera.slp.nearby.LanradexService;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.provider.SLPSettingsProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactContentProvider;
import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the library as the app does: the app signed, its providers installed, then
 * SLPLibraryManager.initSLPLibrary with the app's arguments (SlpApplication).
 */
public final class SlpLibTestSupport {
    public static final String PKG = "com.bravimex.smartleftpage";

    private SlpLibTestSupport() {
    }

    /**
     * Signs the app and makes the binder caller this app, then starts the library. The library's
     * singletons start empty, as in a new process.
     */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[]{FileSearchProvider.class, ApplicationManager.class, LanradexService.class}) {
            set(type, "instance", null);
        }
        sign(PKG, "30820102");
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), PKG);
        Robolectric.setupContentProvider(SLPSettingsProvider.class, PKG + ".ui.slp.slpsettingsprovider");
        SLPLibraryManager.initSLPLibrary(app, PKG, "com.telmera.launcher", "com.telmera.slp",
                "com.telmera.slp.NotificationListener", null, null);
        Robolectric.setupContentProvider(LogContactContentProvider.class, PKG + ".provider.contact");
        Robolectric.setupContentProvider(ApplicationContentProvider.class, PKG + ".provider.application");
        return app;
    }

    public static void set(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives an installed package (added if missing) one signing certificate. */
    @SuppressWarnings("deprecation")
    public static void sign(String packageName, String certificateHex) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = spm.getInternalMutablePackageInfo(packageName);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            spm.installPackage(info);
            info = spm.getInternalMutablePackageInfo(packageName);
        }
        info.signatures = new Signature[]{new Signature(certificateHex)};
    }

    /** Installs a package with one launcher activity labelled label. */
    public static void installApp(String packageName, String label) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper until the condition holds (worker threads post back to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
