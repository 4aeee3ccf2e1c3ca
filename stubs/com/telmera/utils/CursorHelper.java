/*
 * Stand-in for the telmera utility library's CursorHelper (outside code, not served): column
 * getters that give the default when the column is missing or holds null.
 */
package com.telmera.utils;

import android.database.Cursor;

public final class CursorHelper {

    private CursorHelper() {
    }

    private static int column(Cursor cursor, String name) {
        if (cursor == null || name == null) {
            return -1;
        }
        int index = cursor.getColumnIndex(name);
        if (index < 0 || cursor.isNull(index)) {
            return -1;
        }
        return index;
    }

    public static String getCursorString(Cursor cursor, String name, String def) {
        int index = column(cursor, name);
        return index < 0 ? def : cursor.getString(index);
    }

    public static long getCursorLong(Cursor cursor, String name, long def) {
        int index = column(cursor, name);
        return index < 0 ? def : cursor.getLong(index);
    }

    public static int getCursorInteger(Cursor cursor, String name, int def) {
        int index = column(cursor, name);
        return index < 0 ? def : cursor.getInt(index);
    }

    public static double getCursorDouble(Cursor cursor, String name, double def) {
        int index = column(cursor, name);
        return index < 0 ? def : cursor.getDouble(index);
    }

    /** Stored as a number: any value but 0 is true. */
    public static boolean getCursorBoolean(Cursor cursor, String name, boolean def) {
        int index = column(cursor, name);
        return index < 0 ? def : cursor.getInt(index) != 0;
    }

    public static byte[] getCursorBlob(Cursor cursor, String name, byte[] def) {
        int index = column(cursor, name);
        return index < 0 ? def : cursor.getBlob(index);
    }
}
