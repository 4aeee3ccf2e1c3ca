/*
 * Exposes the log_contact table of DbProvider through a ContentProvider whose authority is set at
 * runtime by updateAuthority, which builds the public URIs and registers the paths with
 * URI_MATCHER. Each operation acts only when the URI's authority equals the configured one, and
 * then calls checkAppIsAllowed first. Queries pick a sort order from the path prefix and a limit
 * from the URI, while inserts trim the table to 10000 rows, store the row and notify observers.
 * Deletes on the clean path only trim the table, and until updateAuthority runs every operation
 * returns null or 0.
 */
package com.telmera.smartleftpage.library.provider.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.smartleftpage.library.provider.SlpContentProvider;

public class LogContactContentProvider extends SlpContentProvider {
    public static String TAG = "LogContactContentProvider";
    /**
     * Null until updateAuthority runs, and compared with the authority of every incoming URI.
     */
    private static String AUTHORITY;
    /**
     * These codes are registered with URI_MATCHER, but the methods below dispatch on path prefixes
     * rather than on the match codes.
     */
    private static final int URI_CONTACTS_FAVOURITE = 0;
    private static final int URI_CONTACTS_RECENT = 1;
    private static final int URI_CONTACTS_NEAREST = 2;
    private static final int URI_CONTACT = 3;
    private static final int URI_CONTACTS_CLEAN = 4;
    private static final int URI_CONTACTS_ALL = 5;
    public static Uri CONTENT_URI ;
    public static Uri CONTENT_FAVOURITE_URI ;
    public static Uri CONTENT_RECENT_URI;
    public static Uri CONTENT_ADD_URI ;
    public static Uri CONTENT_CLEAN_URI ;

    private static final String VND_ANDROID_ITEM_CONTACT = "vnd.android.cursor.item/contact";

    /**
     * Updates the superclass through updateAutority first, then rebuilds every public URI from the
     * new authority.
     */
    public static final void updateAuthority(String autority) {
        SlpContentProvider.updateAutority();
        AUTHORITY = autority;
        CONTENT_URI = null;
        CONTENT_URI = Uri.parse("content://" + AUTHORITY);
        CONTENT_FAVOURITE_URI = null;
        CONTENT_FAVOURITE_URI = Uri.parse(String.format("content://%s/favourite/limit", AUTHORITY));
        CONTENT_RECENT_URI = null;
        CONTENT_RECENT_URI = Uri.parse(String.format("content://%s/recent/limit", AUTHORITY));
        CONTENT_ADD_URI = null;
        CONTENT_ADD_URI = Uri.parse(String.format("content://%s/contact", AUTHORITY));
        CONTENT_CLEAN_URI = null;
        CONTENT_CLEAN_URI = Uri.parse(String.format("content://%s/contact/clean", AUTHORITY));
        // "#" matches a numeric segment, as in "favourite/limit/20".
        URI_MATCHER.addURI(AUTHORITY, "favourite/limit/#", URI_CONTACTS_FAVOURITE);
        URI_MATCHER.addURI(AUTHORITY, "recent/limit/#", URI_CONTACTS_RECENT);
        URI_MATCHER.addURI(AUTHORITY, "nearest/limit/#", URI_CONTACTS_NEAREST);
        URI_MATCHER.addURI(AUTHORITY, "contact", URI_CONTACT);
        URI_MATCHER.addURI(AUTHORITY, "contact/clean", URI_CONTACTS_CLEAN);
        URI_MATCHER.addURI(AUTHORITY, "all/limit/#", URI_CONTACTS_ALL);

    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDbProvider = new DbProvider(mContext);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        if(AUTHORITY != null && AUTHORITY.equals(uri.getAuthority())) {
            // Check the security
            checkAppIsAllowed();
            // The limit is extracted before the path is checked, for every path under this
            // authority.
            int limit = extractLimitValueFromUri(uri);
            String uriPath = uri.getPath();
            DbProvider.SortOrderType sortTypeOrder;
            // The prefix picks the sort order, so "/recent/limit/5" selects Recent. An unknown
            // path under this authority throws IllegalStateException, whereas a foreign authority
            // just yields null.
            if(uriPath.startsWith("/favourite/limit/")){
                sortTypeOrder = DbProvider.SortOrderType.Favourite;
                cursor = mDbProvider._getCursorContacts(sortTypeOrder, limit);
            }else if (uriPath.startsWith("/recent/limit/")) {
                sortTypeOrder = DbProvider.SortOrderType.Recent;
                cursor = mDbProvider._getCursorContacts(sortTypeOrder, limit);
            } else if (uriPath.startsWith("/nearest/limit/")) {
                sortTypeOrder = DbProvider.SortOrderType.Nearest;
                cursor = mDbProvider._getCursorContacts(sortTypeOrder, limit);
            }else if (uriPath.startsWith("/all/limit/")) {
                sortTypeOrder = DbProvider.SortOrderType.All;
                cursor = mDbProvider._getCursorContacts(sortTypeOrder, limit);
            }else{
                throw new IllegalStateException("Unrecognized URI:" + uri);
            }
        } else {
            cursor = null;
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        if(AUTHORITY != null && AUTHORITY.equals(uri.getAuthority())) {
            // Check the security
            checkAppIsAllowed();
            String path = uri.getPath();
            // Every known prefix, including the clean path, reports the same single-item MIME
            // type.
            if(path.startsWith("/favourite") ||path.startsWith("/recent") ||path.startsWith("/nearest") || path.startsWith("/contact") ||path.startsWith("/all")){
                return VND_ANDROID_ITEM_CONTACT;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(AUTHORITY != null && AUTHORITY.equals(uri.getAuthority())) {
            // Check the security
            checkAppIsAllowed();
            String uriPath = uri.getPath();
            long nbItemMax = 0;
            String dbTableName = null;
            // Any path starting with "/contact", including "/contact/clean", writes to log_contact
            // with a cap of 10000 rows. Other paths leave the table null and return null.
            if(uriPath.startsWith("/contact")) {
                dbTableName = "log_contact";
                nbItemMax = 10000L;
            }
            if(dbTableName != null) {
                // On clean la base pour ne pas avoir plus de nbItemMax items
                mDbProvider.cleanTable(dbTableName, nbItemMax);
                // Trimming happens before registering, so the new row is added after the cap is
                // applied.
                long rowId = mDbProvider._register(values, dbTableName);
                // Only a positive row id counts as a successful insert. The row URI is the request
                // URI plus that id, as in ".../contact" with 42 giving ".../contact/42".
                if (rowId > 0 && getContext() != null) {
                    Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                    ContentResolver cr = getContext().getContentResolver();
                    cr.notifyChange(rowUri, null);
                    // Observers of the base URI are notified as well as those of the new row's
                    // URI.
                    cr.notifyChange(CONTENT_URI, null);
                    return rowUri;
                }
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        if(AUTHORITY != null && AUTHORITY.equals(uri.getAuthority())) {
            // Check the security
            checkAppIsAllowed();
            String uriPath = uri.getPath();
            if(uriPath.startsWith("/contact/clean") ) {
                // Selection and its arguments are ignored: only the clean path deletes, by
                // trimming log_contact to 10000 rows, and the count cleanTable returns is reported
                // as rows deleted.
                rowsDeleted = (int) mDbProvider.cleanTable("log_contact", 10000L);

            }
            // Observers are notified only when at least one row was removed.
            if (rowsDeleted > 0) {
                if (getContext() != null) {
                    ContentResolver cr = getContext().getContentResolver();
                    cr.notifyChange(CONTENT_URI, null);
                }
            }
        }
        return rowsDeleted;
    }
}
