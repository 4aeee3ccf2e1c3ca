/*
 * Owns the library's SQLite database file and defines its four tables: applications, a
 * notification and contact log, per-application log entries with a time and coordinates, and
 * indexed files. The framework calls onCreate on first open and onUpgrade or onDowngrade when the
 * stored version differs. Both version paths end by rerunning onCreate, whose IF NOT EXISTS
 * statements add any missing table and leave existing ones untouched. Subclasses use the
 * column-type fragments and the isTableExists helpers to build and guard their own queries.
 */
package com.telmera.smartleftpage.library.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmera.wikotracking.TrackingUtils;

abstract public class AbstractSQLiteProvider extends SQLiteOpenHelper {

    protected Context mContext;
    public static String TAG = "AbstractSQLiteProvider";
    public static final String DATABASE_NAME = "SLP-Lib.db";
    /**
     * Changing this number makes the framework run onUpgrade or onDowngrade on the next open.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Each type fragment starts with a space so it can be appended straight after a column name,
     * e.g. "title" + TEXT_TYPE gives "title TEXT".
     */
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String TEXT_TYPE = " TEXT";
    public static final String LONG_TYPE = " LONG";
    public static final String REAL_TYPE = " REAL";
    public static final String COMMA_SEP = ",";

    public AbstractSQLiteProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }


    public String getDbName(){
        return DATABASE_NAME;
    }
    public String getPath() {
        // Opens the database if needed, so the first call can trigger onCreate or onUpgrade.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.getPath();
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
    // Every statement uses IF NOT EXISTS so this can be rerun from onUpgrade; an exception is
    // reported and not rethrown, so tables after a failing statement are not created.
    try{
        db.execSQL("CREATE TABLE IF NOT EXISTS application (_id INTEGER PRIMARY KEY," +
                "title" +  TEXT_TYPE +  COMMA_SEP +
                "package_name" + TEXT_TYPE + COMMA_SEP +
                "datetime" + LONG_TYPE +
                " )");

        db.execSQL("CREATE TABLE IF NOT EXISTS log_contact (_id INTEGER PRIMARY KEY," +
                "uid" +  TEXT_TYPE +  COMMA_SEP +
                "notification_title" + TEXT_TYPE + COMMA_SEP +
                "notification_subtitle" + TEXT_TYPE + COMMA_SEP +
                "notification_text" + TEXT_TYPE + COMMA_SEP +
                "notification_big_text" + TEXT_TYPE + COMMA_SEP +
                "is_group" + INTEGER_TYPE +  COMMA_SEP +
                "package_name" + TEXT_TYPE + COMMA_SEP +
                "datetime" + LONG_TYPE + COMMA_SEP +
                "contactId" + INTEGER_TYPE + COMMA_SEP +
                "first_name" + TEXT_TYPE + COMMA_SEP +
                "last_name" + TEXT_TYPE + COMMA_SEP +
                "identifier" + TEXT_TYPE + COMMA_SEP +
                "starred" + INTEGER_TYPE + COMMA_SEP +
                "type" + INTEGER_TYPE +
                " )");

        db.execSQL("CREATE TABLE IF NOT EXISTS log_application (_id INTEGER PRIMARY KEY," +
                "fk_app" +  INTEGER_TYPE +  COMMA_SEP +
                "log_date_time" + LONG_TYPE + COMMA_SEP +
                "latitude" + REAL_TYPE + COMMA_SEP +
                "longitude" + REAL_TYPE +
                " )");

        db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY," +
                "filename" +  TEXT_TYPE +  COMMA_SEP +
                "filepath" +  TEXT_TYPE +  COMMA_SEP +
                "is_directory" + INTEGER_TYPE +  COMMA_SEP +
                "hash" + TEXT_TYPE + COMMA_SEP +
                "datetime" + LONG_TYPE +
                " )");
    }catch (Exception e){
        TrackingUtils.getInstance().logException(e);
    }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // The transaction is ended in the default branch: case 2 has no break, so after its work
        // or a caught Exception control falls through to endTransaction. It commits only if
        // setTransactionSuccessful was reached and rolls back otherwise.
        database.beginTransaction();
        switch(newVersion) {
            case 2:
                try {
                    // Uses the passed-in database rather than getReadableDatabase, since the
                    // helper is still inside its own open call here.
                    if (!isTableExists(database, "files")) {
                        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY," +
                                "filename" +  TEXT_TYPE +  COMMA_SEP +
                                "filepath" +  TEXT_TYPE +  COMMA_SEP +
                                "is_directory" + INTEGER_TYPE +  COMMA_SEP +
                                "hash" + TEXT_TYPE + COMMA_SEP +
                                "datetime" + LONG_TYPE +
                                " )");
                    }
                    database.setVersion(newVersion);
                    database.setTransactionSuccessful();
                }catch (Exception ex){
                    ex.printStackTrace();
                }catch (Throwable t){
                    database.endTransaction();
                    throw t;
                }

            default:
                database.endTransaction();
                break;
        }

        // Runs after every upgrade path to create any other table that is missing.
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade arrives with newVersion equal to DATABASE_VERSION, so it takes the same
        // case-2 path as an upgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Obtains its own readable database, so it must not be used from inside onCreate or onUpgrade;
     * those pass their database to the two-argument form.
     */
    protected boolean isTableExists(String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        return isTableExists(db, tableName);
    }

    protected boolean isTableExists(SQLiteDatabase db, String tableName) {
        // A null name, a null database or a closed database all count as "table absent" rather
        // than raising an error.
        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }
        // COUNT(*) always yields exactly one row, so the count is 1 when the named table exists
        // and 0 otherwise.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
        if (!cursor.moveToFirst()) {
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }
}
