/*
 * Maps one row of the files table to an object and back. A Cursor or a java.io.File builds the
 * entry, getContentValues writes it, and toFile turns the stored path back into a File. The hash
 * is the md5 of the absolute path, so the same path always gives the same hash.
 */
package com.telmera.smartleftpage.library.provider.file;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.telmera.smartleftpage.library.provider.IEntity;
import com.telmera.utils.CursorHelper;
import com.telmera.utils.Utils;

import java.io.File;

public class FileEntry implements BaseColumns, IEntity {
    public static String TAG = "FileEntry";

    public static final String TABLE_NAME = "files";
    public static final String COLUMN_NAME_FILENAME = "filename";
    public static final String COLUMN_NAME_FILEPATH = "filepath";
    public static final String COLUMN_NAME_IS_DIRECTORY = "is_directory";
    public static final String COLUMN_NAME_HASH = "hash";
    public static final String COLUMN_NAME_DATETIME = "datetime";

    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY,"
            + COLUMN_NAME_FILENAME + " TEXT,"
            + COLUMN_NAME_FILEPATH + " TEXT,"
            + COLUMN_NAME_IS_DIRECTORY + " INTEGER,"
            + COLUMN_NAME_HASH + " TEXT,"
            + COLUMN_NAME_DATETIME + " LONG"
            + " )";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;


    public long id;
    public long datetime;
    public String fileName;
    public String filePath;
    /**
     * Boxed, so it stays null after the no-arg constructor or a null File, and getContentValues
     * then stores SQL NULL for it.
     */
    public Boolean isDirectory;
    public String fileHash;

    public FileEntry(){}

    public FileEntry(Cursor cursor) {
        this.id = CursorHelper.getCursorLong(cursor, _ID, 0);
        this.fileName = CursorHelper.getCursorString(cursor, COLUMN_NAME_FILENAME, null);
        this.filePath = CursorHelper.getCursorString(cursor, COLUMN_NAME_FILEPATH, null);
        this.isDirectory = CursorHelper.getCursorBoolean(cursor, COLUMN_NAME_IS_DIRECTORY, false);
        this.fileHash = CursorHelper.getCursorString(cursor, COLUMN_NAME_HASH, null);
        this.datetime = CursorHelper.getCursorLong(cursor, COLUMN_NAME_DATETIME, 0);
    }

    /**
     * A null file leaves every field at its default. datetime records when this entry was created,
     * not the file's modification time.
     */
    public FileEntry(File file) {
        if (file != null) {
            this.fileName = file.getName();
            this.filePath = file.getAbsolutePath();
            this.isDirectory = file.isDirectory();
            this.fileHash = Utils.md5(filePath);
            this.datetime = Utils.getTimestampNow();
        }
    }

    /**
     * Returns null while filePath is unset, as after the no-arg constructor or a null File.
     */
    public File toFile() {
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }
        return file;
    }

    /**
     * _ID is left out, so on insert the database assigns the row id and the id field here stays as
     * it was.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_FILENAME, fileName);
        values.put(COLUMN_NAME_FILEPATH, filePath);
        values.put(COLUMN_NAME_IS_DIRECTORY, isDirectory);
        values.put(COLUMN_NAME_HASH, fileHash);
        values.put(COLUMN_NAME_DATETIME, datetime);

        return values;
    }
}
