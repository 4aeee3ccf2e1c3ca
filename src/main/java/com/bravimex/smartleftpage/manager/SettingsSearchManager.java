package com.bravimex.smartleftpage.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.bravimex.smartleftpage.manager.SettingsSearchColumns.IndexColumns;
import com.bravimex.smartleftpage.manager.SettingsSearchColumns.Tables;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.utils.CursorHelper;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * A local copy of the settings search index. importDatabase fills it from the search-indexables
 * providers that the system's settings apps publish (raw rows of settings/indexables_raw); search
 * matches a key on titles and keywords, in the columns SettingsSearchColumns names.
 */
public class SettingsSearchManager {

    private static final String TAG = "SettingsSearchManager";

    private static final String DATABASE_NAME = "settings_search.db";
    private static final int DATABASE_VERSION = 1;

    /** Intent action under which settings apps publish their search indexables provider. */
    public static final String ACTION_SEARCH_INDEXABLES_PROVIDER = "android.content.action.SEARCH_INDEXABLES_PROVIDER";
    /** Path of the raw indexable rows in such a provider. */
    public static final String INDEXABLES_RAW_PATH = "settings/indexables_raw";

    private static final String[] RESULT_COLUMNS = {
            IndexColumns.DATA_TITLE, IndexColumns.DATA_SUMMARY_ON, IndexColumns.DATA_SUMMARY_OFF,
            IndexColumns.DATA_ENTRIES, IndexColumns.ICON, IndexColumns.INTENT_TARGET_CLASS,
            IndexColumns.INTENT_TARGET_PACKAGE, IndexColumns.DATA_KEY_REF, IndexColumns.SCREEN_TITLE,
            IndexColumns.INTENT_ACTION, IndexColumns.CLASS_NAME};

    private static SettingsSearchManager sInstance;

    private final Context mContext;
    private final IndexHelper mHelper;

    public static synchronized SettingsSearchManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SettingsSearchManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private SettingsSearchManager(Context context) {
        mContext = context;
        mHelper = new IndexHelper(context);
    }

    /**
     * Imports the index for the current locale; without force only when it was not imported for
     * that locale yet.
     */
    public void importDatabase(boolean force) {
        String locale = Locale.getDefault().toString();
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (!force) {
            Cursor c = db.query(Tables.TABLE_META_INDEX, new String[]{IndexColumns.LOCALE},
                    IndexColumns.LOCALE + " = ?", new String[]{locale}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return;
                }
            } finally {
                c.close();
            }
        }
        db.beginTransaction();
        try {
            db.delete(Tables.TABLE_PREFS_INDEX, null, null);
            db.delete(Tables.TABLE_META_INDEX, null, null);
            List<ResolveInfo> providers = mContext.getPackageManager().queryIntentContentProviders(
                    new Intent(ACTION_SEARCH_INDEXABLES_PROVIDER), 0);
            for (ResolveInfo info : providers) {
                importProvider(db, info.providerInfo, locale);
            }
            ContentValues meta = new ContentValues();
            meta.put(IndexColumns.LOCALE, locale);
            db.insert(Tables.TABLE_META_INDEX, null, meta);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void importProvider(SQLiteDatabase db, ProviderInfo provider, String locale) {
        if (provider == null) {
            return;
        }
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(
                    Uri.parse("content://" + provider.authority + "/" + INDEXABLES_RAW_PATH),
                    null, null, null, null);
            while (c != null && c.moveToNext()) {
                String title = CursorHelper.getCursorString(c, "title", null);
                if (TextUtils.isEmpty(title)) {
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put(IndexColumns.LOCALE, locale);
                v.put(IndexColumns.DATA_RANK, CursorHelper.getCursorInteger(c, "rank", 0));
                v.put(IndexColumns.DATA_TITLE, title);
                v.put(IndexColumns.DATA_TITLE_NORMALIZED, normalize(title));
                v.put(IndexColumns.DATA_SUMMARY_ON, CursorHelper.getCursorString(c, "summaryOn", null));
                v.put(IndexColumns.DATA_SUMMARY_ON_NORMALIZED, normalize(CursorHelper.getCursorString(c, "summaryOn", null)));
                v.put(IndexColumns.DATA_SUMMARY_OFF, CursorHelper.getCursorString(c, "summaryOff", null));
                v.put(IndexColumns.DATA_SUMMARY_OFF_NORMALIZED, normalize(CursorHelper.getCursorString(c, "summaryOff", null)));
                v.put(IndexColumns.DATA_ENTRIES, CursorHelper.getCursorString(c, "entries", null));
                v.put(IndexColumns.DATA_KEYWORDS, normalize(CursorHelper.getCursorString(c, "keywords", null)));
                v.put(IndexColumns.SCREEN_TITLE, CursorHelper.getCursorString(c, "screenTitle", null));
                v.put(IndexColumns.CLASS_NAME, CursorHelper.getCursorString(c, "className", null));
                int icon = CursorHelper.getCursorInteger(c, "iconResId", 0);
                v.put(IndexColumns.ICON, icon == 0 ? "" : String.valueOf(icon));
                v.put(IndexColumns.INTENT_ACTION, CursorHelper.getCursorString(c, "intentAction", null));
                String targetPackage = CursorHelper.getCursorString(c, "intentTargetPackage", null);
                v.put(IndexColumns.INTENT_TARGET_PACKAGE,
                        TextUtils.isEmpty(targetPackage) ? provider.packageName : targetPackage);
                v.put(IndexColumns.INTENT_TARGET_CLASS, CursorHelper.getCursorString(c, "intentTargetClass", null));
                v.put(IndexColumns.DATA_KEY_REF, CursorHelper.getCursorString(c, "key", null));
                v.put(IndexColumns.USER_ID, CursorHelper.getCursorInteger(c, "user_id", 0));
                v.put(IndexColumns.ENABLED, 1);
                db.insert(Tables.TABLE_PREFS_INDEX, null, v);
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "import " + provider.authority + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Settings whose title or keywords contain the key (accents and case ignored), best rank
     * first. The key comes with its single quotes doubled, as for an SQL literal. The caller
     * closes the cursor.
     */
    public Cursor search(String key) {
        String like = "%" + normalize(key.replace("''", "'")) + "%";
        return mHelper.getReadableDatabase().query(Tables.TABLE_PREFS_INDEX, RESULT_COLUMNS,
                IndexColumns.ENABLED + " = 1 AND " + IndexColumns.LOCALE + " = ? AND ("
                        + IndexColumns.DATA_TITLE_NORMALIZED + " LIKE ? OR "
                        + IndexColumns.DATA_KEYWORDS + " LIKE ?)",
                new String[]{Locale.getDefault().toString(), like, like},
                null, null, IndexColumns.DATA_RANK + ", " + IndexColumns.DATA_TITLE);
    }

    private static String normalize(String s) {
        if (s == null) {
            return null;
        }
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    private static class IndexHelper extends SQLiteOpenHelper {

        IndexHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + Tables.TABLE_PREFS_INDEX + " ("
                    + IndexColumns.DOCID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + IndexColumns.LOCALE + " TEXT, "
                    + IndexColumns.DATA_RANK + " INTEGER, "
                    + IndexColumns.DATA_TITLE + " TEXT, "
                    + IndexColumns.DATA_TITLE_NORMALIZED + " TEXT, "
                    + IndexColumns.DATA_SUMMARY_ON + " TEXT, "
                    + IndexColumns.DATA_SUMMARY_ON_NORMALIZED + " TEXT, "
                    + IndexColumns.DATA_SUMMARY_OFF + " TEXT, "
                    + IndexColumns.DATA_SUMMARY_OFF_NORMALIZED + " TEXT, "
                    + IndexColumns.DATA_ENTRIES + " TEXT, "
                    + IndexColumns.DATA_KEYWORDS + " TEXT, "
                    + IndexColumns.SCREEN_TITLE + " TEXT, "
                    + IndexColumns.CLASS_NAME + " TEXT, "
                    + IndexColumns.ICON + " TEXT, "
                    + IndexColumns.INTENT_ACTION + " TEXT, "
                    + IndexColumns.INTENT_TARGET_PACKAGE + " TEXT, "
                    + IndexColumns.INTENT_TARGET_CLASS + " TEXT, "
                    + IndexColumns.DATA_KEY_REF + " TEXT, "
                    + IndexColumns.USER_ID + " INTEGER, "
                    + IndexColumns.ENABLED + " INTEGER)");
            db.execSQL("CREATE TABLE " + Tables.TABLE_META_INDEX + " ("
                    + IndexColumns.LOCALE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_PREFS_INDEX);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.TABLE_META_INDEX);
            onCreate(db);
        }
    }
}
