package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewCalendarEvent;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewContactV2;
import com.telmera.smartleftpage.library.RowsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Jobs: the contacts card (recents or favourites, sort switch, tap opens) and the calendar card. */
@RunWith(RobolectricTestRunner.class)
public class ContactsCalendarCardsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Page.end();
    }

    private static ContentValues contact(int id, String name, int starred, long lastContacted) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts._ID, id);
        row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        row.put(ContactsContract.Contacts.STARRED, starred);
        row.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, lastContacted);
        return row;
    }

    private static void waitForRows(final RecyclerView list, final int rows) throws Exception {
        Page.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == rows;
            }
        });
        Page.layout(list);
    }

    @Test
    public void contactsCardShowsRecentsThenFavouritesAndATapOpensTheContact() throws Exception {
        long now = System.currentTimeMillis();
        RowsProvider.put(ContactsContract.AUTHORITY, contact(1, "Ann", 0, now - 1000));
        RowsProvider.put(ContactsContract.AUTHORITY, contact(2, "Bob", 1, now - 9000));
        Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        LauncherHost.grant(app, Manifest.permission.READ_CONTACTS);
        Activity activity = Page.start(app, 2);
        SLPCardviewContactV2 card = Page.card(activity, SLPCardviewContactV2.class);
        RecyclerView list = (RecyclerView) card.findViewById(R.id.contactsRecyclerView);

        waitForRows(list, 2);
        assertEquals(app.getString(R.string.conatcts_recent_title), Page.text(card, R.id.slp_cardview_toolbar_title));
        // a favourite comes first
        assertEquals("Bob", Page.text(list.getChildAt(0), R.id.label));
        Page.tap(list.getChildAt(1).findViewById(R.id.contact_detail_view));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://com.android.contacts/contacts/1", open.getDataString());

        Page.menu(card, app.getString(R.string.bottom_tab_favorites));
        assertEquals("Favourite", activity.getSharedPreferences("slp_shared_prefs", 0).getString("slp_contact_model_type", null));
        Activity again = Page.start(app, 2);
        assertEquals(app.getString(R.string.conatcts_favorites_title),
                Page.text(Page.card(again, SLPCardviewContactV2.class), R.id.slp_cardview_toolbar_title));
    }

    private static ContentValues event(int id, String title, long begin) {
        ContentValues row = new ContentValues();
        row.put("event_id", id);
        row.put("title", title);
        row.put("begin", begin);
        row.put("end", begin + 3600000L);
        row.put("eventLocation", "Office");
        row.put("description", "");
        row.put("allDay", 0);
        row.put("visible", 1);
        row.put("ownerAccount", "me@mail.example");
        return row;
    }

    @Test
    public void calendarCardShowsTheComingEventOpensItAndCreatesOne() throws Exception {
        RowsProvider.put(CalendarContract.AUTHORITY, event(41, "Dentist", System.currentTimeMillis() + 86400000L));
        Robolectric.setupContentProvider(RowsProvider.class, CalendarContract.AUTHORITY);
        LauncherHost.grant(app, Manifest.permission.READ_CALENDAR);
        Activity activity = Page.start(app, 7);
        SLPCardviewCalendarEvent card = Page.card(activity, SLPCardviewCalendarEvent.class);
        RecyclerView list = (RecyclerView) card.findViewById(R.id.recyclerView);

        waitForRows(list, 1);
        assertTrue(Page.shown(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI + "/41", open.getDataString());

        Page.menu(card, app.getString(R.string.slp_cardview_menu_new_event));
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
    }

    @Test
    public void inDemoModeTheCalendarCardShowsTheDemoEvents() throws Exception {
        Activity activity = Page.start(app, true, 7);
        SLPCardviewCalendarEvent card = Page.card(activity, SLPCardviewCalendarEvent.class);
        RecyclerView list = (RecyclerView) card.findViewById(R.id.recyclerView);

        waitForRows(list, 1);
        assertEquals("Team meeting", Page.text(list.getChildAt(0), R.id.slp_calendar_event_title));
    }
}
