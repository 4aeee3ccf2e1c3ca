/*
 * Data access layer over the shared database that inserts, reads, updates and deletes rows of the
 * contact log, application, application log and files tables. Log and application inserts go
 * through register, which first trims the table to a maximum row count, then inserts the entity's
 * ContentValues and stores the new row id back on the entity. Reads build a SQL string per
 * SortOrderType in the _getCursor methods and map each cursor row to an entity. The contact
 * lookups also have AsyncTask wrappers that query off the main thread and hand the list to an
 * IContactListener. File rows are matched by content hash and moved or deleted by path prefix.
 */
package com.telmera.smartleftpage.library.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.application.LogApplicationEntity;
import com.telmera.smartleftpage.library.provider.contact.IContactListener;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.smartleftpage.library.provider.file.FileEntry;
import com.telmera.utils.CursorHelper;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;

import java.util.ArrayList;

public class DbProvider extends AbstractSQLiteProvider {

    public DbProvider(Context context) {
        super(context);
    }

    public enum SortOrderType{
        Favourite, Recent,  Nearest, All, WithoutContactRawId
    }

    public long _register(ContentValues contentValues, String table){
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        // Inserting Row
        return db.insert(table, null, contentValues);
    }

    /**
     * Trims before inserting, so the table ends at most one row over the cap: with 10005 rows and
     * a cap of 10000, 5 rows are deleted and the insert leaves 10001. A failed insert stores -1 in
     * entity.id, so the result is false.
     */
    private boolean register(AbstractEntity entity, String table, long MAX_ENTRIES){
        cleanTable(table, MAX_ENTRIES);
        entity.id = _register(entity.getContentValues(), table);
        return entity.id > 0;
    }

    public long cleanTable(String table, long MAX_ENTRIES){
        long rowsTodelete = 0;
        // A cap of 0 or less disables trimming, which is how the application table is written.
        if(table != null && MAX_ENTRIES > 0){
            long entries = DatabaseUtils.queryNumEntries(getWritableDatabase(), table);
            if(entries > MAX_ENTRIES){
                rowsTodelete = entries - MAX_ENTRIES;
                deleteFirstRows(table, rowsTodelete);
            }
       }
        // Returns how many rows it asked deleteFirstRows to remove, not how many that call
        // actually deleted.
        return rowsTodelete;
    }

    private  long deleteFirstRows(String table, long rowsTodelete){
        SQLiteDatabase writableDB = getWritableDatabase();
        // No ORDER BY is given, so "first" means the order this unsorted query yields rows.
        Cursor logs = writableDB.query(table, null,null,null,null,null,null);
        long logDeleted = 0;
        while(logs.moveToNext()){
            long id = CursorHelper.getCursorLong(logs, AbstractEntity._ID, 0L);
            // Rows whose _id reads as 0 or less, including a missing value defaulting to 0, are
            // skipped and not counted.
            if(id <= 0){
                continue;
            }
            if(writableDB.delete(table, AbstractEntity._ID +"=?", new String[]{String.valueOf(id)}) != 0){
                logDeleted++;
            }
            // Stops as soon as the requested count is reached; if the cursor runs out first, fewer
            // rows are removed.
            if(logDeleted == rowsTodelete){
                break;
            }
        }
        logs.close();
        return logDeleted;
    }

    public long numberEntries(String table) throws Exception {
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            long result = DatabaseUtils.queryNumEntries(db, table, null, null);
            // Closes the database after counting; the helper reopens it on the next
            // getReadableDatabase or getWritableDatabase call.
            db.close();
            return  result;
        } catch (Exception e) {
            // Any failure is rethrown wrapped in a plain Exception, so callers must handle the
            // checked type.
            throw new Exception(e);

        }
    }

    public int _deleteRowById(String table, long id){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(table, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * NOTIFICATION
     */

    public boolean registerNotification(LogContactEntity notification){
        // The notification log keeps roughly the newest 10000 rows; older ones are trimmed on each
        // insert.
        final long MAX_ENTRIES = 10000;
        return this.register(notification, "log_contact", MAX_ENTRIES);

    }




    public Cursor _getCursorContacts(SortOrderType sortOrderType, int limit){
        SQLiteDatabase db = this.getReadableDatabase();

        // A limit of 0 or less means no LIMIT clause; a limit of 5 appends " LIMIT 5".
        String sqlLimit = limit > 0? " LIMIT "+limit : "";
        String sortOrder;
        String query;
        String orderByCount = " ORDER BY counter DESC, log_contact.datetime DESC";
        String orderByDate = " ORDER BY log_contact.datetime DESC";
        if (sortOrderType == SortOrderType.Favourite) {
            // Groups the log by uid and counts rows per uid, so the most frequent uid comes first
            // and ties go to the newer datetime. Non-aggregated columns of each group come from
            // one of its rows, chosen by SQLite.
            query = "SELECT log_contact.*, COUNT(log_contact.uid) AS counter FROM log_contact GROUP BY log_contact.uid" + orderByCount ;
        } else if (sortOrderType == SortOrderType.Recent) {
            // Same grouping and counter as Favourite, but the groups are ordered by datetime
            // alone.
            query = "SELECT log_contact.*, COUNT(log_contact.uid) AS counter FROM log_contact GROUP BY log_contact.uid" + orderByDate;
        } else if (sortOrderType == SortOrderType.All) {
            // Returns every log row, one per notification, not one per uid.
            query = "SELECT log_contact.* FROM log_contact" + orderByDate;
        }
        else if (sortOrderType == SortOrderType.Nearest) {
            query = "SELECT log_contact.* FROM log_contact WHERE _id = 0";

        }else if (sortOrderType == SortOrderType.WithoutContactRawId) {
            // Selects individual non-group rows that have no contactId, either NULL or an empty
            // string.
            query = "SELECT log_contact.* FROM log_contact" +
                    " WHERE (contactId IS NULL OR contactId = '') AND is_group = 0";

        }else {
            // Every enum value has its own branch above, so this is reached only when
            // sortOrderType is null.
            sortOrder = "datetime DESC";
            query = "SELECT * FROM log_contact GROUP BY uid ORDER BY "+sortOrder;
        }

        return db.rawQuery(query+sqlLimit, null);

    }

    /**
     * Never returns null: on any error the exception is logged and the rows collected so far,
     * possibly none, are returned.
     */
    private ArrayList<LogContactEntity> getContacts(SortOrderType sortOrderType, int limit) {

        ArrayList<LogContactEntity> logs = new ArrayList<LogContactEntity>();
        LogContactEntity entity;

        try {
            Cursor cursor = _getCursorContacts(sortOrderType, limit);

            if(cursor != null) {
                while (cursor.moveToNext()) {
                    entity = new LogContactEntity(cursor);
                    logs.add(entity);
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
        }


        return logs;
    }

    /**
     * Same mapping as getContacts, fixed to the WithoutContactRawId query, which returns rows and
     * not uid groups.
     */
    public ArrayList<LogContactEntity> getContactsWithoutRawId(int limit) {

        ArrayList<LogContactEntity> logs = new ArrayList<LogContactEntity>();
        LogContactEntity entity;

        try {
            Cursor cursor = _getCursorContacts(SortOrderType.WithoutContactRawId, limit);

            if(cursor != null) {
                while (cursor.moveToNext()) {
                    entity = new LogContactEntity(cursor);
                    logs.add(entity);
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
        }


        return logs;
    }

    public void getFavouriteContact(final IContactListener callback, final int limit) {

        // doInBackground runs the query off the main thread and onPostExecute delivers the list on
        // the main thread; with a null callback the result is dropped.
        new AsyncTask<Void, Void, ArrayList<LogContactEntity>>(){

            @Override
            protected ArrayList<LogContactEntity> doInBackground(Void... params) {
                return getContacts(SortOrderType.Favourite, limit);
            }

            @Override
            protected void onPostExecute(ArrayList<LogContactEntity> logs) {
                if (callback != null) {
                    callback.onResponse(logs);
                }
            }
        }.execute();

    }

    /**
     * Same AsyncTask pattern as getFavouriteContact, using the Recent ordering.
     */
    public void getRecentContact(final IContactListener callback, final int limit){
        new  AsyncTask<Void, Void, ArrayList<LogContactEntity>>(){

            @Override
            protected ArrayList<LogContactEntity> doInBackground(Void... params) {
                return getContacts(SortOrderType.Recent, limit);

            }

            @Override
            protected void onPostExecute(ArrayList<LogContactEntity> logs) {
                if(callback != null) {
                    callback.onResponse(logs);
                }
            }
        }.execute();


    }

    /**
     * Same AsyncTask pattern, returning ungrouped rows newest first.
     */
    public void getLogContacts(final IContactListener callback, final int limit){
        new  AsyncTask<Void, Void, ArrayList<LogContactEntity>>(){

            @Override
            protected ArrayList<LogContactEntity> doInBackground(Void... params) {
                return getContacts(SortOrderType.All, limit);

            }

            @Override
            protected void onPostExecute(ArrayList<LogContactEntity> logs) {
                if(callback != null) {
                    callback.onResponse(logs);
                }
            }
        }.execute();


    }

    public boolean updateLogContact(LogContactEntity logContactEntity) {
        if (logContactEntity == null) {
            return false;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        // The row is matched on the entity's own id, so an entity never inserted (id 0) updates
        // nothing and the method returns false.
        return db.update("log_contact",logContactEntity.getContentValues(),"_id = " + logContactEntity.id,null ) > 0;
    }


    /**
     * APPLICATIONS
     */

    public boolean registerApplications(ArrayList<ApplicationEntry> applicationArray) {
        boolean result = false;


        // The result starts false, so an empty list or a missing table returns false.
        if (applicationArray != null && isTableExists("application")) {
            for (ApplicationEntry applicationEntry : applicationArray) {
                applicationEntry.datetime = Utils.getTimestampNow();
                // A cap of 0 turns off trimming; the loop stops at the first failed insert, and
                // rows already inserted stay.
                result = register(applicationEntry, "application", 0);
                if (!result) {
                    break;
                }
            }

        }

        return result;
    }


    public ArrayList<ApplicationEntry> getAllApplication() {
        // The All ordering reads the application table directly, so each entry keeps its own
        // datetime.
        return getApplications(SortOrderType.All, 0);
    }

    private ArrayList<ApplicationEntry> getApplications(SortOrderType sortOrderType, int limit) {

        ArrayList<ApplicationEntry> applicationEntries = new ArrayList<ApplicationEntry>();
        ApplicationEntry entity;

        try {
            Cursor cursor = _getCursorApplications(sortOrderType, limit);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    entity = new ApplicationEntry(cursor);
                    // For the joined orderings the entry's datetime is replaced by the log row's
                    // log_date_time; All has no such column and keeps the application's value.
                    if(sortOrderType != SortOrderType.All) {
                        entity.datetime = CursorHelper.getCursorLong(cursor, "log_date_time", 0L);
                    }
                    applicationEntries.add(entity);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }


        return applicationEntries;
    }

    public Cursor _getCursorApplications(SortOrderType sortOrderType, int limit){
        SQLiteDatabase db = this.getReadableDatabase();

        // Returns null when the application table is absent; getApplications treats that as an
        // empty list.
        if (!isTableExists(db, "application")) {
            return null;
        }
        String query;
        String sqlLimit = limit > 0 ? " LIMIT "+limit : "";
        String orderByDate = " ORDER BY log_application.log_date_time DESC";
        String orderByCount = " ORDER BY counter DESC, log_application.log_date_time DESC";

        if(sortOrderType == SortOrderType.Favourite){
            // Counts log rows per application through the join on fk_app, most-logged first and
            // ties by latest log time; applications with no log rows do not appear.
            query = "SELECT application.*, COUNT(log_application.fk_app) AS counter, log_application.log_date_time FROM log_application " +
                    "INNER JOIN application " +
                    "ON log_application.fk_app = application._id " +
                    "GROUP BY log_application.fk_app" +
                    orderByCount;
        } else if (sortOrderType == SortOrderType.Recent) {
            query = "SELECT application.*, application.title, COUNT(log_application.fk_app) AS counter, log_application.log_date_time FROM log_application " +
                    "INNER JOIN application " +
                    "ON log_application.fk_app = application._id " +
                    "GROUP BY log_application.fk_app" +
                    orderByDate;
        } else if (sortOrderType == SortOrderType.Nearest) {
            // Returns one row per log entry with its coordinates and no grouping. The limit is
            // cleared, so every joined row is returned.
            query = "SELECT application.*, application.title, log_application.latitude, log_application.longitude, log_application.log_date_time FROM log_application " +
                    "INNER JOIN application " +
                    "ON log_application.fk_app = application._id";
            sqlLimit = "";
        } else {
            // Covers All, WithoutContactRawId and null; the limit still applies here.
            query = "SELECT * FROM application";
        }
        return  db.rawQuery(query + sqlLimit, null);

    }
    public int deleteApplication(ApplicationEntry app){
        int deleted = 0;
        // Needs a stored id; the application row and all of its log rows are deleted, and the two
        // counts are summed, e.g. 1 application and 12 log rows return 13.
        if(app != null && app.id > 0){
            SQLiteDatabase db = this.getWritableDatabase();
            deleted += _deleteRowById("application", app.id);
            deleted += db.delete("log_application", "fk_app=?", new String[]{String.valueOf(app.id)});
        }
        return deleted;
    }

    public ApplicationEntry getApplication(String packageName){
        ApplicationEntry applicationEntry = null;
        if(packageName != null){
            Cursor cursor = _getCursorInstalledApplication(packageName);
            if(cursor != null){
                // Only the first row is read; the query sorts by datetime descending, so this is
                // the newest entry for that package.
                if(cursor.moveToNext()){
                    applicationEntry =  new ApplicationEntry(cursor);
                }
                cursor.close();
            }
        }
        return applicationEntry;
    }

    public Cursor _getCursorInstalledApplication(String packageName){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query("application", new String[]{"_id", "title", "package_name", "datetime"}, "package_name = ?", new String[]{packageName}, null, null, "datetime DESC");
    }
    /**
     * No duplicate check: registering the same package twice stores two rows, and getApplication
     * returns the newer one.
     */
    public boolean registerApplication(ApplicationEntry applicationEntry) {

        boolean result = false;
        if(applicationEntry != null && isTableExists("application")) {
            applicationEntry.datetime = Utils.getTimestampNow();
            result = register(applicationEntry, "application", 0);
        }
        return result;
    }
    public boolean registerLogApplication(LogApplicationEntity applicationEntity) {
        // Application log rows are capped like the notification log, at about 10000.
        final long MAX_ENTRIES = 10000;
        if (applicationEntity != null) {
            applicationEntity.datetime = Utils.getTimestampNow();
        }

        return register(applicationEntity, "log_application", MAX_ENTRIES);
    }

    public int deleteApplicationByPackageName(String packageName) {
        // Only the newest entry for the package is removed, together with its log rows; older
        // duplicate rows stay.
        ApplicationEntry applicationEntity = getApplication(packageName);

        if (applicationEntity != null) {
            return deleteApplication(applicationEntity);
        }

        return 0;
    }




    public long _registerFile(FileEntry fileEntry){
        long newRowId = 0;
        // Skips any file whose hash is already stored and returns 0 then, while a failed insert
        // returns -1.
        if(fileEntry != null && !isFileIndexing(fileEntry)) {
            SQLiteDatabase db = this.getWritableDatabase();

            newRowId = db.insert("files", null, fileEntry.getContentValues());
        }
        return newRowId;
    }

    public int _deleteFile(FileEntry file){
        int result = 0;
        if(file != null && file.fileHash != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes every row sharing this hash, not just one path.
            result = db.delete("files", "hash = ?", new String[]{file.fileHash});
        }
        return result;
    }

    public int _deleteDirectoryChilds(FileEntry file){
        int result = 0;
        if(file != null && file.filePath != null){
            SQLiteDatabase db = this.getWritableDatabase();
            // Escaping keeps "%" and "_" in the path literal, and the appended "/%" matches
            // descendants at any depth but not the directory itself. For "/sd/a_b" the pattern
            // "/sd/a\_b/%" matches "/sd/a_b/x" and "/sd/a_b/c/d" but not "/sd/a_bc".
            result = db.delete("files", "filepath LIKE ? ESCAPE '\\'", new String[]{escapeLike(file.filePath)+"/%"});
        }
        return result;
    }

    public void _moveFileOrDirectory(FileEntry oldFile, FileEntry newFile){
        if(newFile != null){
            // The kind of move is decided by the new entry's isDirectory flag.
            if(newFile.isDirectory){
                _moveDirectory(oldFile, newFile);
            }else{
                _moveFile(oldFile, newFile);
            }
        }
    }

    private boolean _moveFile(FileEntry oldFile, FileEntry newFile){
        boolean done = false;
        if(oldFile != null && oldFile.fileHash != null && newFile != null && newFile.filePath != null && !newFile.isDirectory) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                String sql = "UPDATE files SET filepath = ? ";
                sql += ", filename = ? ";
                sql += "WHERE hash = ?";
                // Updates every row whose hash equals the old one, so identical copies at other
                // paths move too.
                db.execSQL(sql, new Object[]{newFile.filePath, newFile.fileName, oldFile.fileHash});
            }catch (Exception ex){
                ex.printStackTrace();
            }
            // Reports true whenever the inputs pass the check, even if the update raised an
            // exception.
            done = true;
        }
        return done;
    }

    private boolean _moveDirectory(FileEntry oldDir, FileEntry newDir){
        boolean done = false;
        if(oldDir != null && oldDir.filePath != null && oldDir.fileHash != null && newDir != null && newDir.filePath != null && newDir.isDirectory) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                db.beginTransaction();
                String oPath = oldDir.filePath;
                String nPath = newDir.filePath;
                // The directory's own row is removed by hash, and only its children are rewritten
                // below.
                db.delete("files", "hash = ?", new String[]{oldDir.fileHash});
                // rewrite the path prefix of every child of the moved directory
                String sql = "UPDATE files SET filepath = ? || SUBSTR(filepath, LENGTH(?) + 1) ";
                sql += "WHERE filepath LIKE ? ESCAPE '\\'";
                // For oPath "/sd/old" and nPath "/sd/new", the child "/sd/old/x/y.txt" keeps
                // SUBSTR from position 8, "/x/y.txt", and becomes "/sd/new/x/y.txt".
                db.execSQL(sql, new Object[]{nPath, oPath, escapeLike(oPath) + "/%"});
                db.setTransactionSuccessful();
            }catch (Exception ex){
                // On an exception setTransactionSuccessful is skipped, so the finally block rolls
                // back both the delete and the update.
                ex.printStackTrace();
            }finally {
                db.endTransaction();
            }
            done = true;
        }
        return done;
    }


    private static String escapeLike(String value){
        // The backslash is escaped first so the backslashes added for "%" and "_" are not doubled:
        // "50%_a" becomes "50\%\_a".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public boolean isFileIndexing(FileEntry file){
        boolean result = false;
        // A file counts as indexed when any row has the same hash, whatever its path.
        if(file != null && file.fileHash != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("files", new String[]{"_id", "hash"}, "hash = ?", new String[]{file.fileHash}, null, null, null);

            if(cursor != null) {
                result = cursor.moveToNext();
                cursor.close();
            }
        }
        return result;
    }


    public ArrayList<FileEntry> searchFiles(String param, boolean requetFileOnly) {

        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        FileEntry entity;

        SQLiteDatabase db = this.getReadableDatabase();
        // The match is a case-insensitive substring test on the name only. param must be non-null,
        // and since it is not passed through escapeLike, a "%" or "_" in it acts as a wildcard.
        Cursor cursor = db.query("files", null, (requetFileOnly ? "LOWER(filename) LIKE ?" + " AND is_directory = 0" : "LOWER(filename) LIKE ?"),
                new String[]{"%"+param.toLowerCase()+"%"}, null, null, null);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                entity = new FileEntry(cursor);
                files.add(entity);
            }
            cursor.close();
        }

        return files;
    }
}
