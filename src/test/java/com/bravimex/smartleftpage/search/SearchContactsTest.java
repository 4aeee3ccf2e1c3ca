package com.bravimex.smartleftpage.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewContactV2;
import com.telmera.smartleftpage.library.RowsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Job: contacts matched on their name (prefix first); a tap opens the contact. */
@RunWith(RobolectricTestRunner.class)
public class SearchContactsTest {
    private Application app;

    private static void contact(int id, String name) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts._ID, id);
        row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        RowsProvider.put(ContactsContract.AUTHORITY, row);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RowsProvider.clear();
        contact(1, "Anna");
        contact(2, "Nadia");
        contact(3, "Sean O'Neil");
        Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        LauncherHost.grant(app, Manifest.permission.READ_CONTACTS);
    }

    private static View tile(SLPCardviewContactV2 card, int i) {
        return SearchPage.rows(card).get(i).findViewById(R.id.contact_detail_view);
    }

    @Test
    public void typingShowsMatchingContactsAndATapOpensOne() throws Exception {
        try (SearchPage page = SearchPage.start(app, "bing")) {
            SLPCardviewContactV2 card = page.search("na", SLPCardviewContactV2.class);
            SearchPage.await(() -> SearchPage.rows(card).size() == 2);
            assertEquals(Arrays.asList("Nadia", "Anna"), SearchPage.shown(card));

            // a name with an apostrophe
            page.type("o'n");
            SearchPage.await(() -> SearchPage.shown(card).equals(Arrays.asList("Sean O'Neil")));
            SearchPage.tap(tile(card, 0));
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("content://com.android.contacts/contacts/3", open.getDataString());
        }
    }
}
