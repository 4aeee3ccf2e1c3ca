/*
 * Content provider that exposes a single key/value table in its own database, so other components
 * can read and write settings through a content URI. The static URI stays null until
 * updateAuthority sets it, and isInitialized reports that. Each operation ignores the URI it is
 * given and applies the caller's selection directly to the table. Inserts act as upserts: a key
 * clash turns into an update of that key.
 */
package com.telmera.smartleftpage.library.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.Nullable;

public class SLPSettingsProvider extends ContentProvider {

    /**
     * Shared by all callers in the process; null until updateAuthority runs.
     */
    public static Uri CONTENT_URI;

    public static boolean isInitialized(){
        return CONTENT_URI != null;
    }

    public static final void updateAuthority(String authority){
        CONTENT_URI = null;
        CONTENT_URI = Uri.parse("content://"+authority+".ui.slp.slpsettingsprovider");
        System.out.println("updateAuthority to -> "+CONTENT_URI);
    }

    public static final String DB_KEY = "SLPSettings_KEY";
    public static final String DB_VALUE = "SLPSettings_VALUE";
    private static final String DB_NAME = "SLPSettings.db";
    private static final String DB_TABLE = "SLPSettings";
    private static final int DB_VERSION = 1;
    private DatabaseHelper mDatabaseHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // The key is the primary key, which makes a second insert of the same key fail so
            // insert can fall back to update.
            sqLiteDatabase.execSQL("CREATE TABLE " + DB_TABLE + " (" + DB_KEY + " VARCHAR(255) PRIMARY KEY, " + DB_VALUE + " VARCHAR(1000))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // Any version change drops the table, so all stored settings are lost on upgrade.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(sqLiteDatabase);
        }

    }

    @Override
    public boolean onCreate() {
        System.out.println("###########ON CREATE CONTENT PROVIDER");
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public @Nullable Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        // Projection, selection and arguments are passed straight through; the sort order argument
        // is not used.
        return mDatabaseHelper.getReadableDatabase().query(DB_TABLE, strings, s, strings1, null, null, null);
    }

    @Override
    public @Nullable String getType(Uri uri) {
        return uri.toString();
    }

    @Override
    public @Nullable Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            db.insertOrThrow(DB_TABLE, null, contentValues);
        } catch (SQLiteException e) {
            String id = (String) contentValues.get(DB_KEY);
            update(uri, contentValues, DB_KEY + " = ?", new String[] { id } );
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            return db.delete(DB_TABLE, s, strings);
        } catch (SQLiteException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return mDatabaseHelper.getWritableDatabase().update(DB_TABLE, contentValues, s, strings);
    }
}
