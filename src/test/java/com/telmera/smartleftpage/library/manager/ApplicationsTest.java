package com.telmera.smartleftpage.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationsTest {

    private static int count(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void applicationProviderStoresLaunchesAndFindsAndDeletesByName() {
        Application app = SlpLibTestSupport.start();
        ContentResolver resolver = app.getContentResolver();
        ApplicationEntry notes = new ApplicationEntry();
        notes.title = "Notes";
        notes.packageName = "org.sample.notes";
        assertNotNull(resolver.insert(ApplicationContentProvider.CONTENT_APPLICATION_URI, notes.getContentValues()));
        ContentValues launch = new ContentValues();
        launch.put("log_date_time", 1700000000L);
        Uri log = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_LOG_NAME_URI, "org.sample.notes");
        assertNotNull(resolver.insert(log, launch));
        assertNotNull(resolver.insert(log, launch));

        Cursor favourites = resolver.query(Uri.withAppendedPath(ApplicationContentProvider.CONTENT_FAVOURITE_URI, "5"), null, null, null, null);
        assertTrue(favourites.moveToFirst());
        assertEquals("org.sample.notes", new ApplicationEntry(favourites).packageName);
        assertEquals(2, new ApplicationEntry(favourites).counterLaunching);
        favourites.close();
        Uri byName = Uri.withAppendedPath(ApplicationContentProvider.CONTENT_BY_NAME_URI, "org.sample.notes");
        assertEquals(1, count(resolver, byName));
        assertEquals(3, resolver.delete(byName, null, null));
        assertEquals(0, count(resolver, Uri.withAppendedPath(ApplicationContentProvider.CONTENT_ALL_URI, "0")));
    }

    @Test
    public void anInstalledAppIsStoredListedOnceLaunchedAndDroppedWhenRemoved() throws Exception {
        final Application app = SlpLibTestSupport.start();
        final ApplicationManager manager = ApplicationManager.getInstance(app);
        SlpLibTestSupport.installApp("org.sample.notes", "Notes");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.notes")));
        shadowOf(Looper.getMainLooper()).idle();

        ApplicationEntry stored = new ApplicationEntry();
        stored.packageName = "org.sample.notes";
        assertNotNull(manager.storeLogApplication(app, stored));
        final List<ApplicationEntry> recent = new ArrayList<ApplicationEntry>();
        manager.getApplications(app, ApplicationManager.APPS_TYPE_RECENT, 10, new ApplicationManager.IGetApplications() {
            @Override
            public void onResult(List<ApplicationEntry> applications) {
                recent.addAll(applications);
            }
        });
        SlpLibTestSupport.waitFor(() -> !recent.isEmpty());
        assertEquals("org.sample.notes", recent.get(0).packageName);
        assertEquals("Notes", recent.get(0).title);

        // an update sends both broadcasts as replacing: the app keeps its one row and its launch
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            app.sendBroadcast(new Intent(action, Uri.parse("package:org.sample.notes")).putExtra(Intent.EXTRA_REPLACING, true));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(app.getContentResolver(), Uri.withAppendedPath(ApplicationContentProvider.CONTENT_BY_NAME_URI, "org.sample.notes")));
        assertEquals(1, manager.getApplications(app, ApplicationManager.APPS_TYPE_RECENT, 10).size());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.sample.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getApplications(app, ApplicationManager.APPS_TYPE_RECENT, 10).size());
    }
}
