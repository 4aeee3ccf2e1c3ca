/*
 * Base ContentProvider for the library. It keeps a static UriMatcher that subclasses refill for
 * their authority. It builds URIs whose last path segment carries a limit or a name, and parses
 * that segment back out. It admits a caller only when the caller's signing certificate matches a
 * configured SHA-1. onCreate prepares the Context and DbProvider that subclasses use, and the CRUD
 * methods return null or 0 until a subclass overrides them.
 */
package com.telmera.smartleftpage.library.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.support.annotation.Nullable;

import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.utils.SecurityUtils;

public class SlpContentProvider extends ContentProvider {

    public static final String QUERY_PARAMETER_LIMIT = "limit";

    public static String TAG = SlpContentProvider.class.getSimpleName();

    public static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Replaces the shared matcher with an empty one, so a later registration under a new authority
     * starts without the routes of the previous one.
     */
    protected static final void updateAutority(){
        URI_MATCHER = null;
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    }

    protected Context mContext;

    protected DbProvider mDbProvider;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mDbProvider = new DbProvider(mContext);
        return true;
    }

    public static Uri setUriLimitValue(Uri uri, int numberItems){
        Uri finalUri = Uri.parse(uri.toString() + "/" + numberItems);
        return finalUri;
    }

    public static Uri setUriValue(Uri uri, String name){
        Uri finalUri = Uri.parse(uri.toString() + "/" + name);
        return finalUri;
    }

    /**
     * Takes the text after the last "/" as the limit, so .../limit/5 gives 5; a non-numeric last
     * segment makes Integer.parseInt throw NumberFormatException.
     */
    protected int extractLimitValueFromUri(Uri uri){
        if(uri == null)
            return 0;

        String[] values = uri.toString().split("/");
        int result = 0;
        if(values.length > 0)
            result = Integer.parseInt(values[values.length - 1]);
        return result;
    }

    /**
     * Same split as above, but returns the last segment as text, e.g. .../name/com.example.app
     * gives com.example.app.
     */
    protected String extractStringValueFromUri(Uri uri){
        if(uri == null)
            return null;

        String[] values = uri.toString().split("/");
        String result = null;
        if(values.length > 0)
            result = values[values.length - 1];
        return result;
    }

    /**
     * Compares the configured SHA-1 with the certificate fingerprint of the package that owns the
     * Binder calling uid. It returns true or throws IllegalStateException and never returns false,
     * so a null key or a mismatch aborts the operation that called it.
     */
    protected boolean checkAppIsAllowed(){
        String signatureKey = SLPLibraryManager.getConfigSLPLibrary().getKeySha1Signature();
        if(signatureKey != null
                    && signatureKey.equals(SecurityUtils.getCertificateSHA1Fingerprint(mContext, getContext().getPackageManager().getNameForUid(Binder.getCallingUid())))
                    ) {
            return true;
        }
        else {
            throw new IllegalStateException("Permission denied !");
        }
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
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
