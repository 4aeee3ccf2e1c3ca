package com.telmera.slp.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;

import com.telmera.smartleftpage.library.RowsProvider;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.AbstractEntity;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import java.util.ArrayList;
import java.util.List;

import app.lanradex.provider.contract.LanradexContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanradexServiceTest {

    private static ContentValues friend(int id, String name, String distance) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("uuid", "uuid-" + id);
        row.put("display_name", name);
        row.put("is_in_ghost_mode", "OFF");
        row.put("distance", distance);
        row.put("avatar_uri", "content://avatars/" + id);
        row.put("freshness", "REAL");
        row.putNull("device_contact_id");
        return row;
    }

    @Test
    public void nearbyContactsAndStatusComeFromTheLanradexProvidersAndFollowTheirChanges() {
        Application app = SlpLibTestSupport.start();
        RowsProvider.clear();
        Robolectric.setupContentProvider(RowsProvider.class, "app.lanradex.locator.provider.contacts");
        Robolectric.setupContentProvider(RowsProvider.class, "app.lanradex.locator.provider.session");
        RowsProvider.put("app.lanradex.locator.provider.contacts", friend(3, "Lea", "120m"));
        ContentValues session = new ContentValues();
        session.put("state", 15);
        RowsProvider.put("app.lanradex.locator.provider.session", session);

        final List<Integer> states = new ArrayList<Integer>();
        final List<ArrayList<LogContactEntity>> deliveries = new ArrayList<ArrayList<LogContactEntity>>();
        LanradexService service = LanradexService.getInstance(app);
        service.with(new LanradexInterface() {
            @Override
            public void onStatusChanged(int status) {
                states.add(status);
            }

            @Override
            public void onContactsChanged(ArrayList<LogContactEntity> contacts) {
                deliveries.add(contacts);
            }
        });
        service.start();

        assertEquals(LanradexService.OK, (int) states.get(0));
        LogContactEntity lea = deliveries.get(0).get(0);
        assertEquals("Lea", lea.firstName);
        assertEquals("uuid-3", lea.identifier);
        assertEquals("app.lanradex.locator", lea.packageName);
        assertEquals("120m", lea.distanceValue);
        assertEquals(AbstractEntity.Freshness.REAL, lea.freshness);
        assertTrue(shadowOf(app).getBroadcastIntents().get(0).getAction().startsWith("app.lanradex.locator."));

        RowsProvider.put("app.lanradex.locator.provider.contacts", friend(4, "Tom", "300m"));
        app.getContentResolver().notifyChange(LanradexContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, deliveries.get(1).size());

        service.stop();
        app.getContentResolver().notifyChange(LanradexContract.Contacts.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, deliveries.size());
    }

    @Test
    public void inDemoModeTheDeviceContactsAreDeliveredAsNearbyContacts() throws Exception {
        Application app = SlpLibTestSupport.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        RowsProvider.clear();
        Robolectric.setupContentProvider(RowsProvider.class, ContactsContract.AUTHORITY);
        ContentValues zoe = new ContentValues();
        zoe.put(ContactsContract.Data.CONTACT_ID, "12");
        zoe.put(ContactsContract.Contacts.DISPLAY_NAME, "Zoe");
        RowsProvider.put(ContactsContract.AUTHORITY, zoe);
        final List<ArrayList<LogContactEntity>> deliveries = new ArrayList<ArrayList<LogContactEntity>>();
        DemoMode.getInstance().forceEnableMode(true);
        try {
            LanradexService service = LanradexService.getInstance(app);
            service.with(new LanradexInterface() {
                @Override
                public void onStatusChanged(int status) {
                }

                @Override
                public void onContactsChanged(ArrayList<LogContactEntity> contacts) {
                    deliveries.add(contacts);
                }
            });
            service.start();
            SlpLibTestSupport.waitFor(() -> !deliveries.isEmpty());
        } finally {
            DemoMode.getInstance().forceEnableMode(false);
        }
        assertEquals("Zoe", deliveries.get(0).get(0).firstName);
        assertEquals("12", deliveries.get(0).get(0).contactId);
    }
}
