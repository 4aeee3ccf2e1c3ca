package com.telmera.smartleftpage.library.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.provider.contact.LogContactContentProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlpProvidersTest {

    @Test
    public void initChoosesTheAppAsAuthorityBecauseItsManifestDeclaresTheContactProvider() {
        SlpLibTestSupport.start();
        assertEquals(SlpLibTestSupport.PKG, SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority());
        assertEquals("content://com.bravimex.smartleftpage.provider.contact", LogContactContentProvider.CONTENT_URI.toString());
        assertEquals("com.telmera.slp.NotificationListener", SLPLibraryManager.getConfigSLPLibrary().getClassNameNotificationListener());
    }

    @Test
    public void withoutTheContactProviderInItsManifestTheAppFallsBackToTheDefaultAuthority() {
        Application app = SlpLibTestSupport.start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(SlpLibTestSupport.PKG).providers = null;
        SLPLibraryManager.initSLPLibrary(app, SlpLibTestSupport.PKG, "com.telmera.launcher", "com.telmera.slp",
                "com.telmera.slp.NotificationListener", null, null);
        assertEquals("com.telmera.slp", SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority());
        assertEquals("content://com.telmera.slp.provider.contact", LogContactContentProvider.CONTENT_URI.toString());
    }

    @Test
    public void contactLogProviderInsertsQueriesAndCleans() {
        Application app = SlpLibTestSupport.start();
        ContentResolver resolver = app.getContentResolver();
        LogContactEntity log = new LogContactEntity(LogContactEntity.LOG_TYPE_SENT);
        log.packageName = "com.whatsapp";
        log.identifier = "33612345678@s.whatsapp.net";
        log.firstName = "Ana";
        log.updateContactUid();
        assertNotNull(resolver.insert(LogContactContentProvider.CONTENT_ADD_URI, log.getContentValues()));
        assertNotNull(resolver.insert(LogContactContentProvider.CONTENT_ADD_URI, log.getContentValues()));

        Cursor cursor = resolver.query(SlpContentProvider.setUriLimitValue(LogContactContentProvider.CONTENT_FAVOURITE_URI, 5), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Ana", new LogContactEntity(cursor).firstName);
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("counter")));
        cursor.close();
        assertEquals("vnd.android.cursor.item/contact", resolver.getType(LogContactContentProvider.CONTENT_RECENT_URI));
        assertEquals(0, resolver.delete(LogContactContentProvider.CONTENT_CLEAN_URI, null, null));
    }

    @Test
    public void aCallerSignedWithAnotherCertificateIsRefused() {
        Application app = SlpLibTestSupport.start();
        SlpLibTestSupport.sign(SlpLibTestSupport.PKG, "30820999");
        try {
            app.getContentResolver().query(Uri.parse("content://com.bravimex.smartleftpage.provider.contact/recent/limit/5"), null, null, null, null);
            fail("a foreign certificate must be refused");
        } catch (IllegalStateException expected) {
            assertEquals("Permission denied !", expected.getMessage());
        }
    }

    @Test
    public void settingsProviderUpsertsKeysAndDeletesThem() {
        Application app = SlpLibTestSupport.start();
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(SLPSettingsProvider.DB_KEY, "slp_config_prefs");
        values.put(SLPSettingsProvider.DB_VALUE, "a");
        resolver.insert(SLPSettingsProvider.CONTENT_URI, values);
        values.put(SLPSettingsProvider.DB_VALUE, "b");
        resolver.insert(SLPSettingsProvider.CONTENT_URI, values);
        Cursor cursor = resolver.query(SLPSettingsProvider.CONTENT_URI, null, SLPSettingsProvider.DB_KEY + "=?", new String[]{"slp_config_prefs"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("b", cursor.getString(cursor.getColumnIndex(SLPSettingsProvider.DB_VALUE)));
        cursor.close();
        assertTrue(resolver.delete(SLPSettingsProvider.CONTENT_URI, SLPSettingsProvider.DB_KEY + "=?", new String[]{"slp_config_prefs"}) > 0);
    }
}
