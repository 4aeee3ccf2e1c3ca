package com.bravimex.smartleftpage.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.host.SettingsIndexTest;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewCalendarEvent;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewFileSearch;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewMessageSearch;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewSearchOnWeb;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewSettingSearch;
import com.telmera.smartleftpage.library.RowsProvider;
import com.telmera.smartleftpage.library.activity.OpenFileActivitySLPLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Jobs: settings, files, messages and coming events found by the search and opened by a tap; the web search for the typed text. */
@RunWith(RobolectricTestRunner.class)
public class SearchSourcesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aSettingFoundInTheImportedIndexOpensOnATap() throws Exception {
        SettingsIndexTest.installSettingsApp(app);
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewSettingSearch card = page.search("wlan", SLPCardviewSettingSearch.class);
            SearchPage.await(() -> SearchPage.shown(card).contains("Wi-Fi"));
            SearchPage.rows(card).get(0).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals("android.settings.WIFI_SETTINGS", open.getAction());
            assertEquals("wifi", open.getStringExtra(":settings:fragment_args_key"));
            // a row without an action opens its screen inside the settings app
            page.type("ecr");
            SearchPage.await(() -> SearchPage.shown(card).contains("Écran"));
            SearchPage.rows(card).get(0).performClick();
            open = shadowOf(app).getNextStartedActivity();
            assertEquals("com.android.settings.SubSettings", open.getComponent().getClassName());
            assertEquals("DisplaySettings", open.getStringExtra(":settings:show_fragment"));
        }
    }

    @Test
    public void aFileFoundByItsNameOpensOnATap() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File report = new File(storage, "Documents/Report 2026.pdf");
        assertTrue(report.getParentFile().mkdirs() && report.createNewFile());
        new File(storage, "report.tmp").createNewFile();
        LauncherHost.grant(app, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (SearchPage page = SearchPage.start(app, "bing")) {
            // the card lists the storage in the background when the search opens
            page.tapSearchBar();
            Thread.sleep(300);
            SearchPage.idle();
            page.type("repo");
            SLPCardviewFileSearch card = page.card(SLPCardviewFileSearch.class);
            SearchPage.await(() -> SearchPage.rows(card).size() == 1);
            assertTrue(SearchPage.shown(card).contains("Report 2026.pdf"));
            SearchPage.rows(card).get(0).performClick();
            SearchPage.idle();
            // the app's own library receives LAUNCH_FILES and opens the file
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(OpenFileActivitySLPLib.class.getName(), open.getComponent().getClassName());
            assertEquals(report.getAbsolutePath(), open.getStringExtra(OpenFileActivitySLPLib.INTENT_EXTRA_FILE_PATH));
        }
    }

    private static void sms(long id, long thread, String body, long date) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("thread_id", thread);
        row.put("address", "+3361234560" + id);
        row.put("body", body);
        row.put("date", date);
        RowsProvider.put("sms", row);
    }

    @Test
    public void messagesFoundByATypedWordShowNewestFirstAndATapOpensTheirThread() throws Exception {
        RowsProvider.clear();
        sms(1, 10, "Zephyr at noon?", 1000);
        sms(2, 11, "the zephyr tour", 3000);
        sms(3, 12, "Lunch", 2000);
        Robolectric.setupContentProvider(RowsProvider.class, "sms");
        LauncherHost.grant(app, Manifest.permission.READ_SMS);
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewMessageSearch card = page.search("zephyr", SLPCardviewMessageSearch.class);
            SearchPage.await(() -> SearchPage.rows(card).size() == 2);
            assertEquals(app.getString(R.string.slp_messages_search_title, 2),
                    SearchPage.texts(card.findViewById(R.id.slp_cardview_toolbar_title)).get(0));
            assertTrue(SearchPage.shown(card).indexOf("the zephyr tour") < SearchPage.shown(card).indexOf("Zephyr at noon?"));
            SearchPage.rows(card).get(0).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals("smsto", open.getData().getScheme());
            assertEquals("+33612345602", open.getData().getSchemeSpecificPart());
            assertEquals(11, open.getLongExtra("thread_id", 0));
            assertEquals(2, open.getLongExtra("select_id", 0));
            assertEquals("zephyr", open.getStringExtra("highlight"));
            // a one-letter word searches no messages
            page.type("z");
            assertEquals(View.GONE, card.getVisibility());
        }
    }

    private static void event(int id, String title, long begin, int visible) {
        ContentValues row = new ContentValues();
        row.put("event_id", id);
        row.put("title", title);
        row.put("begin", begin);
        row.put("end", begin + 3600000);
        row.put("eventLocation", "Rue 4");
        row.putNull("description");
        row.put("allDay", 0);
        row.put("visible", visible);
        row.put("ownerAccount", "me@mail.example");
        RowsProvider.put(CalendarContract.AUTHORITY, row);
    }

    @Test
    public void aComingEventFoundByTheCalendarOpensOnATap() throws Exception {
        long begin = System.currentTimeMillis() + 86400000;
        RowsProvider.clear();
        event(7, "Dentist", begin, 1);
        event(8, "Dentist (hidden calendar)", begin, 0);
        Robolectric.setupContentProvider(RowsProvider.class, CalendarContract.AUTHORITY);
        LauncherHost.grant(app, Manifest.permission.READ_CALENDAR);
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewCalendarEvent card = page.search("dentist", SLPCardviewCalendarEvent.class);
            SearchPage.await(() -> SearchPage.rows(card).size() == 1);
            assertTrue(SearchPage.shown(card).contains("Dentist"));
            SearchPage.rows(card).get(0).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals("content://com.android.calendar/events/7", open.getDataString());
            assertEquals(begin, open.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        }
    }

    @Test
    public void theWebCardAndTheWebButtonSearchTheTypedTextOnTheWeb() throws Exception {
        SearchPage.installApp(app, "test.map", "Map");
        try (SearchPage page = SearchPage.start(app, "bing")) {
            // nothing on the phone (and no SMS permission): the web card offers the web search
            SLPCardviewSearchOnWeb web = page.search("zq x", SLPCardviewSearchOnWeb.class);
            SearchPage.await(() -> web.getVisibility() == View.VISIBLE);
            web.findViewById(R.id.slp_cardview_footer_action).performClick();
            assertEquals("https://search.example/?q=zq+x", shadowOf(app).getNextStartedActivity().getDataString());
            // an app found: the button above the results does
            page.type("map");
            View button = page.find(R.id.slp_search_on_web_button_layout);
            SearchPage.await(() -> button.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, web.getVisibility());
            button.performClick();
            assertEquals("https://search.example/?q=map", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }
}
