package com.bravimex.smartleftpage.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;

import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.comparator.ComparatorSettings;
import com.bravimex.smartleftpage.manager.SettingsSearchManager;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.telmera.smartleftpage.library.RowsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The settings index the search screen queries: imported from a settings app, matched on titles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsIndexTest {

    private static ContentValues row(int rank, String title, String keywords, int icon, String action,
                                     String targetPackage, String key, String className) {
        ContentValues v = new ContentValues();
        v.put("rank", rank);
        v.put("title", title);
        v.put("keywords", keywords);
        v.put("iconResId", icon);
        v.put("intentAction", action);
        v.put("intentTargetPackage", targetPackage);
        v.put("key", key);
        v.put("className", className);
        return v;
    }

    /** A settings app whose search-indexables provider has three raw rows. */
    public static void installSettingsApp(Application app) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.settings.indexables";
        info.packageName = "com.android.settings";
        info.name = RowsProvider.class.getName();
        RowsProvider.clear();
        RowsProvider.put(info.authority, row(2, "Wi-Fi", "wlan,réseau", 17, "android.settings.WIFI_SETTINGS", null, "wifi", null));
        RowsProvider.put(info.authority, row(1, "Écran", "display", 0, null, "com.android.settings", "display", "DisplaySettings"));
        RowsProvider.put(info.authority, row(3, "Owner's info", null, 0, null, null, "owner", "OwnerInfo"));
        Robolectric.setupContentProvider(RowsProvider.class, info.authority);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name),
                new IntentFilter(SettingsSearchManager.ACTION_SEARCH_INDEXABLES_PROVIDER));
    }

    @Test
    public void importedIndexIsSearchedOnTitlesAndKeywords() {
        Application app = RuntimeEnvironment.getApplication();
        installSettingsApp(app);
        SettingsSearchManager manager = SettingsSearchManager.getInstance(app);
        manager.importDatabase(false);

        ArrayList<SearchSettings> found = SearchUtils.searchSettingsByKey(manager, "ecr", new ComparatorSettings(app, "ecr"), -1);
        assertEquals(1, found.size());
        assertEquals("Écran", found.get(0).title);
        assertEquals("com.android.settings", found.get(0).packageName);
        assertEquals("DisplaySettings", found.get(0).fragName);
        // keywords match too; the icon id and the action come along
        found = SearchUtils.searchSettingsByKey(manager, "wlan", null, -1);
        assertEquals("Wi-Fi", found.get(0).title);
        assertEquals(17, found.get(0).iconResId);
        assertEquals("android.settings.WIFI_SETTINGS", found.get(0).action);
        // a quote in the key, as the caller escapes it for SQL
        assertEquals("Owner's info", SearchUtils.searchSettingsByKey(manager, "owner's", null, -1).get(0).title);
    }
}
