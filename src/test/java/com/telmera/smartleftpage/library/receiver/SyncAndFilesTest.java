package com.telmera.smartleftpage.library.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.telmera.slp.file.DirectoryObserver;
import com.telmera.smartleftpage.library.R;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.activity.SyncActivitySLPLib;
import com.telmera.smartleftpage.library.manager.SyncManager;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;
import com.telmera.smartleftpage.library.service.SyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncAndFilesTest {

    private static Intent action(String action) {
        return new Intent(action).putExtra(SLPLibraryProviderBroadcastReceiver.ARG_SLP_LIBRARY_PACKAGE_NAME,
                SlpLibTestSupport.PKG);
    }

    private static List<File> search(Context context, String keyword) throws Exception {
        final List<File> found = new ArrayList<File>();
        final AtomicInteger answers = new AtomicInteger();
        FileSearchProvider.getInstance(context).searchFilesInDb(keyword, 10, (files, e) -> {
            found.addAll(files);
            answers.incrementAndGet();
        });
        SlpLibTestSupport.waitFor(() -> answers.get() == 1);
        return found;
    }

    private static List<String> storedApps(Context context) {
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ApplicationContentProvider.CONTENT_ALL_URI, "0"), null, null, null, null);
        List<String> packages = new ArrayList<String>();
        while (cursor.moveToNext()) {
            packages.add(new ApplicationEntry(cursor).packageName);
        }
        cursor.close();
        return packages;
    }

    @Test
    public void theReceiversSyncActionsFillTheAppTableAndTheFileIndex() throws Exception {
        final Application app = SlpLibTestSupport.start();
        SlpLibTestSupport.installApp("org.sample.notes", "Notes");
        File doc = new File(Environment.getExternalStorageDirectory(), "Documents/holiday-plan.pdf");
        doc.getParentFile().mkdirs();
        new FileOutputStream(doc).close();
        final AtomicInteger appsDone = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                appsDone.incrementAndGet();
            }
        }, new IntentFilter(SyncManager.ACTION_SYNC_APP_DONE));

        SLPLibraryProviderBroadcastReceiver receiver = new SLPLibraryProviderBroadcastReceiver();
        receiver.onReceive(app, action(SLPLibraryProviderBroadcastReceiver.ACTION_SYNC_APPS));
        receiver.onReceive(app, action(SLPLibraryProviderBroadcastReceiver.ACTION_SYNC_FILES));

        SlpLibTestSupport.waitFor(() -> appsDone.get() == 1);
        assertTrue(storedApps(app).contains("org.sample.notes"));
        SlpLibTestSupport.waitFor(() -> search(app, "HOLIDAY").size() == 1);
        assertEquals(doc.getAbsolutePath(), search(app, "HOLIDAY").get(0).getAbsolutePath());
    }

    @Test
    public void aSyncActionForAnotherPackageIsIgnored() {
        Application app = SlpLibTestSupport.start();
        SlpLibTestSupport.installApp("org.sample.notes", "Notes");
        new SLPLibraryProviderBroadcastReceiver().onReceive(app,
                new Intent(SLPLibraryProviderBroadcastReceiver.ACTION_SYNC_APPS)
                        .putExtra(SLPLibraryProviderBroadcastReceiver.ARG_SLP_LIBRARY_PACKAGE_NAME, "com.telmera.launcher"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(storedApps(app).isEmpty());
    }

    @Test
    public void syncServiceRunsTheContactsAndAppsSync() throws Exception {
        final Application app = SlpLibTestSupport.start();
        SlpLibTestSupport.installApp("org.sample.notes", "Notes");
        final List<String> done = new ArrayList<String>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent.getAction());
            }
        };
        app.registerReceiver(recorder, new IntentFilter(SyncManager.ACTION_SYNC_APP_DONE));
        app.registerReceiver(recorder, new IntentFilter(SyncManager.ACTION_SYNC_CONTACT_DONE));

        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

        SlpLibTestSupport.waitFor(() -> done.size() == 2);
        assertTrue(done.contains(SyncManager.ACTION_SYNC_CONTACT_DONE));
        assertTrue(storedApps(app).contains("org.sample.notes"));
    }

    @Test
    public void aSerialSyncReportsTheContactsPhaseThenTheAppsPhase() throws Exception {
        Application app = SlpLibTestSupport.start();
        final List<String> events = new ArrayList<String>();
        SyncManager.getInstance(app).synchronize(new SyncManager.ISynchronize() {
            public void onStart() { events.add("start"); }
            public void onStartContacts() { events.add("contacts"); }
            public void onFinishContacts() { events.add("contacts done"); }
            public void onStartApps() { events.add("apps"); }
            public void onFinishApps() { events.add("apps done"); }
            public void onError() { events.add("error"); }
            public void onFinish() { events.add("done"); }
        }, true);
        SlpLibTestSupport.waitFor(() -> events.contains("done"));
        assertEquals(Arrays.asList("start", "contacts", "contacts done", "apps", "apps done", "done"), events);
        assertEquals(false, SyncManager.getInstance(app).isSyncInProgress());
    }

    @Test
    public void theSyncScreenSyncsContactsThenAppsThenCloses() throws Exception {
        Application app = SlpLibTestSupport.start();
        SlpLibTestSupport.installApp("org.sample.notes", "Notes");
        SyncActivitySLPLib activity = Robolectric.buildActivity(SyncActivitySLPLib.class).setup().get();
        TextView subtitle = activity.findViewById(R.id.sync_subtitle);
        SlpLibTestSupport.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return activity.isFinishing();
        });
        assertEquals(activity.getString(R.string.wizard_sync_apps), subtitle.getText().toString());
        assertTrue(storedApps(app).contains("org.sample.notes"));
    }

    @Test
    public void fileSyncReportsItsEndOnce() throws Exception {
        Application app = SlpLibTestSupport.start();
        final AtomicInteger finished = new AtomicInteger();
        SyncManager.getInstance(app).synchronizeFiles(finished::incrementAndGet);
        SlpLibTestSupport.waitFor(() -> finished.get() > 0);
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, finished.get());
    }

    @Test
    public void theDirectoryObserverKeepsTheIndexInStepWithTheTree() throws Exception {
        Application app = SlpLibTestSupport.start();
        File root = new File(Environment.getExternalStorageDirectory(), "Download");
        File sub = new File(root, "trips");
        sub.mkdirs();
        DirectoryObserver observer = new DirectoryObserver(app, root.getAbsolutePath());
        observer.startWatching();
        try {
            File ticket = new File(sub, "ticket-lyon.pdf");
            new FileOutputStream(ticket).close();
            SlpLibTestSupport.waitFor(() -> search(app, "lyon").size() == 1);
            assertTrue(ticket.delete());
            SlpLibTestSupport.waitFor(() -> search(app, "lyon").isEmpty());
        } finally {
            observer.stopWatching();
        }
    }
}
