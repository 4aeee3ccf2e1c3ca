package com.telmera.smartleftpage.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a provider of the system or of another app (SMS, call log, Lanradex, contacts,
 * calendar): every query on its authority answers the rows the test put there; a selection
 * "LOWER(column) REGEXP ?" (or REGEXP 'pattern') keeps only the rows whose column matches the
 * pattern, and a sort order "date DESC" puts the newest first.
 */
public class RowsProvider extends ContentProvider {
    private static final Map<String, List<ContentValues>> ROWS = new HashMap<String, List<ContentValues>>();

    public static void put(String authority, ContentValues row) {
        List<ContentValues> rows = ROWS.get(authority);
        if (rows == null) {
            rows = new ArrayList<ContentValues>();
            ROWS.put(authority, rows);
        }
        rows.add(row);
    }

    public static void clear() {
        ROWS.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = ROWS.get(uri.getAuthority());
        Matcher regexp = selection == null ? null : Pattern.compile("LOWER\\((\\w+)\\) REGEXP (\\?|'(.*)')").matcher(selection);
        if (rows != null && regexp != null && regexp.matches()) {
            String pattern = regexp.group(3) != null ? regexp.group(3) : selectionArgs[0];
            List<ContentValues> matching = new ArrayList<ContentValues>();
            for (ContentValues row : rows) {
                String value = row.getAsString(regexp.group(1));
                if (value != null && Pattern.compile(pattern).matcher(value.toLowerCase()).find()) {
                    matching.add(row);
                }
            }
            rows = matching;
        }
        if (rows != null && sortOrder != null && sortOrder.startsWith("date DESC")) {
            rows = new ArrayList<ContentValues>(rows);
            rows.sort((a, b) -> Long.compare(b.getAsLong("date"), a.getAsLong("date")));
        }
        LinkedHashSet<String> columns = new LinkedHashSet<String>();
        // the projection's columns first, in its order, as a provider answers them
        if (projection != null) {
            columns.addAll(Arrays.asList(projection));
        }
        if (rows != null) {
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        if (rows != null) {
            for (ContentValues row : rows) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : columns) {
                    builder.add(row.get(column));
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
