/*
 * Serves the application table and its launch log through a ContentProvider whose authority is
 * chosen at runtime. updateAuthority must run first, because it fills the static AUTHORITY and
 * content URIs that every instance and the static helpers read. query, getType, insert and delete
 * ignore URIs of other authorities, call checkAppIsAllowed, then branch on the path prefix and
 * pass the work to DbProvider. The static register helpers build values and URIs and go through
 * ContentResolver, so they reach this provider's insert and delete, and they report any exception
 * to TrackingUtils.
 */
package com.telmera.smartleftpage.library.provider.application;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.smartleftpage.library.provider.SlpContentProvider;
import com.telmera.utils.PackageManagerOptimizer;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

public class ApplicationContentProvider extends SlpContentProvider {

    public static String TAG = ApplicationContentProvider.class.getSimpleName();

    private static final int URI_APPLICATIONS_FAVOURITE = 0;
    private static final int URI_APPLICATIONS_RECENT = 1;
    private static final int URI_APPLICATIONS_NEAREST = 2;
    private static final int URI_APPLICATIONS_ALL = 3;
    private static final int URI_APPLICATION = 4;
    private static final int URI_APPLICATION_BY_NAME = 5;
    private static final int URI_APPLICATION_LOG = 6;
    private static final int URI_APPLICATION_LOG_NAME = 7;

    private static final String VND_ANDROID_ITEM_APPLICATION = "vnd.android.cursor.item/application";

    /**
     * Null until updateAuthority runs; while it is null every operation returns null or 0.
     */
    private static String AUTHORITY;

    public static Uri CONTENT_URI;

    public static Uri CONTENT_FAVOURITE_URI;

    public static Uri CONTENT_RECENT_URI;

    public static Uri CONTENT_NEAREST_URI;

    public static Uri CONTENT_ALL_URI;

    public static Uri CONTENT_APPLICATION_URI ;

    public static Uri CONTENT_BY_NAME_URI ;

    public static Uri CONTENT_LOG_URI ;

    public static Uri CONTENT_LOG_NAME_URI ;


    /**
     * True only after updateAuthority has set both the authority and the list URIs, so callers can
     * test it before building URIs.
     */
    public static boolean isInitialized(){
        return (CONTENT_ALL_URI != null) && (AUTHORITY != null);
    }

    /**
     * Sets the provider authority, rebuilds the content URIs and registers them in the URI matcher.
     * @param authority
     */
    public static final void updateAuthority(String authority){
    	Log.i(TAG, "updateAuthority: "+authority);
        // Clears the shared matcher first, so calling this twice with different authorities does
        // not keep the old routes.
        SlpContentProvider.updateAutority();

        AUTHORITY = authority;
        CONTENT_URI = null;
        CONTENT_URI = Uri.parse("content://" + AUTHORITY);

        CONTENT_FAVOURITE_URI = null;
        // The list URIs end in "limit" so that setUriLimitValue can append the row count, e.g.
        // favourite/limit/10.
        CONTENT_FAVOURITE_URI = Uri.parse(String.format("content://%s/favourite/limit", AUTHORITY));

        CONTENT_RECENT_URI = null;
        CONTENT_RECENT_URI = Uri.parse(String.format("content://%s/recent/limit", AUTHORITY));

        CONTENT_NEAREST_URI = null;
        CONTENT_NEAREST_URI = Uri.parse(String.format("content://%s/nearest/limit", AUTHORITY));

        CONTENT_ALL_URI = null;
        CONTENT_ALL_URI = Uri.parse(String.format("content://%s/all/limit", AUTHORITY));

        CONTENT_APPLICATION_URI = null;
        CONTENT_APPLICATION_URI = Uri.parse(String.format("content://%s/application", AUTHORITY));

        CONTENT_BY_NAME_URI = null;
        CONTENT_BY_NAME_URI = Uri.parse(String.format("content://%s/application/name", AUTHORITY));

        CONTENT_LOG_URI = null;
        CONTENT_LOG_URI = Uri.parse(String.format("content://%s/application/log", AUTHORITY));

        CONTENT_LOG_NAME_URI = null;
        CONTENT_LOG_NAME_URI = Uri.parse(String.format("content://%s/application/log_name", AUTHORITY));


        // "#" matches a numeric segment and "*" any text; the operations below dispatch on path
        // prefixes, not on these codes.
        URI_MATCHER.addURI(AUTHORITY, String.format("favourite/limit/#"), URI_APPLICATIONS_FAVOURITE);
        URI_MATCHER.addURI(AUTHORITY, String.format("recent/limit/#"), URI_APPLICATIONS_RECENT);
        URI_MATCHER.addURI(AUTHORITY, String.format("nearest/limit/#"), URI_APPLICATIONS_NEAREST);
        URI_MATCHER.addURI(AUTHORITY, String.format("all/limit/#"), URI_APPLICATIONS_ALL);

        URI_MATCHER.addURI(AUTHORITY, String.format("application"), URI_APPLICATION);

        URI_MATCHER.addURI(AUTHORITY, String.format("application/name/*"), URI_APPLICATION_BY_NAME);

        URI_MATCHER.addURI(AUTHORITY, String.format("application/log"), URI_APPLICATION_LOG);

        URI_MATCHER.addURI(AUTHORITY, String.format("application/log_name/*"), URI_APPLICATION_LOG_NAME);


    }

    @Override
    public boolean onCreate() {
        // Same setup as the base onCreate: keeps the Context and opens one DbProvider for all
        // later calls.
        mContext = getContext();
        mDbProvider = new DbProvider(mContext);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	Cursor cursor = null;
    	String uriAuthority = uri.getAuthority();
    	// A URI with another authority, or any call before updateAuthority, yields a null cursor
    	// without the permission check; a denied caller throws before any database access.
    	if( AUTHORITY != null && AUTHORITY.equals( uriAuthority ) ) {
    		LogUtil.d("SLPCardviewApplication-ApplicationContentProvider ", "2ter");	
        
    		// check if app is allowwed to use ContentProvider
            checkAppIsAllowed();

	        String matchCase = uri.getPath();
	        // A name URI ends with a package name, not a limit.
	        int limit = matchCase.startsWith("/application/name/") ? 0 : extractLimitValueFromUri(uri);
	        if(matchCase.startsWith("/favourite/limit/")){
	            // Get favourite apps
                cursor = mDbProvider._getCursorApplications(DbProvider.SortOrderType.Favourite, limit);
	        } else if(matchCase.startsWith("/recent/limit/")){
	            // Get recent apps
	            cursor = mDbProvider._getCursorApplications(DbProvider.SortOrderType.Recent, limit);
	        } else if(matchCase.startsWith("/nearest/limit/")){
	            // Get nearest apps
	            cursor = mDbProvider._getCursorApplications(DbProvider.SortOrderType.Nearest, limit);
	        } else if(matchCase.startsWith("/all/limit/")){
	            // Get all apps
	            cursor = mDbProvider._getCursorApplications(DbProvider.SortOrderType.All, limit);
	        } else if(matchCase.startsWith("/application/name/")) {
	            // The package name is the last segment, e.g. /application/name/com.example.app
	            // gives com.example.app.
	            String appName = extractStringValueFromUri(uri);
                cursor = mDbProvider._getCursorInstalledApplication(appName);
            } else {
	            // A path with no known prefix throws here only if its last segment is numeric,
	            // because the limit parse above runs first and throws on other text.
	            throw new IllegalStateException("Unrecognized URI:" +uri);
	        }

    		
    	} else
    		cursor = null;
    	
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
    	String uriAuthority = uri.getAuthority();
    	// Same authority gate as query; a mismatch or an unset authority returns null.
    	if( AUTHORITY != null && AUTHORITY.equals( uriAuthority ) ) {
	    	
	        // check if app is allowed to use ContentProvider
	        checkAppIsAllowed();

    		
            String matchCase = uri.getPath();
			String mimeType = null;
			
			if(matchCase.startsWith("/favourite/limit/")){
			    mimeType = VND_ANDROID_ITEM_APPLICATION;
			} else if(matchCase.startsWith("/recent/limit/")){
			    mimeType = VND_ANDROID_ITEM_APPLICATION;
			} else if(matchCase.startsWith("/nearest/limit/")){
			    mimeType = VND_ANDROID_ITEM_APPLICATION;
			} else if(matchCase.startsWith("/all/limit/")){
			    mimeType = VND_ANDROID_ITEM_APPLICATION;
			} else if(matchCase.startsWith("/application")){
			    // This prefix also covers the name, log and log_name paths, so every known path
			    // gets the same item MIME type; unknown paths return null.
			    mimeType = VND_ANDROID_ITEM_APPLICATION;
			}
			return mimeType;
		}
		return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertedUri = null;
        Log.d(TAG, "insert uri = "+uri);
        Log.d(TAG, "insert AUTHORITY = "+AUTHORITY);
        
    	String uriAuthority = uri.getAuthority();
        // Inserts under another authority return null without the permission check.
        if( AUTHORITY != null && AUTHORITY.equals( uriAuthority ) ) {
	    	
            // check if app is allowed to use ContentProvider
            checkAppIsAllowed();
	    	
	        String matchCase = uri.getPath();
	        String tableName = null;
	        long limit = 0;
	
	        // log_name is tested before log because "/application/log" is also a prefix of every
	        // log_name path.
	        if(matchCase.startsWith("/application/log_name/")){
	            
	            String appPackageName = extractStringValueFromUri(uri);
	            // Looks the package up so that the log row can point to it through fk_app, which
	            // is added to the caller's ContentValues. A package missing from the application
	            // table leaves tableName null, so nothing is inserted.
	            ApplicationEntry applicationEntry = mDbProvider.getApplication(appPackageName);
	            if(applicationEntry != null){
	                values.put("fk_app", applicationEntry.id);
		            tableName = "log_application";
		            // Log inserts pass 10000 to cleanTable; application inserts pass 0.
		            limit = 10000L;
	            }
	            else {
	                // Ignore, application not found
		            tableName = null;
		            limit = 0;
	            }
	        } else if(matchCase.startsWith("/application/log")){
	            tableName = "log_application";
	            limit = 10000L;
	        } else if(matchCase.startsWith("/application")){
	        	Log.d(TAG, "insert application start ok");
	            tableName = ApplicationEntry.TABLE_NAME;
	            limit = 0;
	        }

            
	        if(tableName != null) {
	        	// cleanTable runs before every insert, with the limit chosen above for that table.
	        	mDbProvider.cleanTable(tableName, limit);
                long id = mDbProvider._register(values, tableName);
                // Only a positive row id counts as success; otherwise insertedUri stays null and
                // "insert KO" is logged.
                if (id > 0) {
                    // Appends the row id, e.g. .../application/log_name/com.example.app with id 42
                    // gives .../application/log_name/com.example.app/42.
                    insertedUri = ContentUris.withAppendedId(uri, id);
                    // Notifies observers registered 
                    ContentResolver contentResolver = getContext().getContentResolver();
                    contentResolver.notifyChange(insertedUri, null);
                    // The root URI is notified as well, so observers registered on it learn of
                    // every successful insert.
                    contentResolver.notifyChange(CONTENT_URI, null);
                    Log.d(TAG, "insert OK");
                }
            }

            if (insertedUri == null) {
                Log.d(TAG, "insert KO");
            }
        }

        return insertedUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numberRowsDeleted = 0;
        
        String uriAuthority = uri.getAuthority();
		if( AUTHORITY != null && AUTHORITY.equals( uriAuthority ) ) {
	    	
	        // check if app is allowwed to use ContentProvider
	        checkAppIsAllowed();
	
	        String matchCase = uri.getPath();
	        
	        String appName;
	        // Only name URIs delete anything; every other path returns 0 without touching the
	        // database.
	        if(matchCase.startsWith("/application/name/")){
	            appName = extractStringValueFromUri(uri);
	            numberRowsDeleted = mDbProvider.deleteApplicationByPackageName(appName);
	
	        }
	
	        // Observers of the root URI are notified only when at least one row was removed.
	        if(numberRowsDeleted > 0){
	            Context context = getContext();
	            context.getContentResolver().notifyChange(CONTENT_URI, null);
	        }
        }
        
        return numberRowsDeleted;
    }

    /**
     * Register a App Launch
     * @param context
     * @param intent
     * @param latitude
     * @param longitude
     */
    public static void registerAppLaunch(Context context, Intent intent, float latitude, float longitude) {
        // An intent without an explicit component has no package to record and is skipped without
        // a log entry.
        if (context != null && intent != null && intent.getComponent() != null) {
            String packageName = intent.getComponent().getPackageName();
            if (packageName != null) {
                registerAppLaunch(context, packageName, latitude, longitude);
            }
        }
    }

    public static void registerAppLaunch(Context context, String packageName, float latitude, float longitude) {
        try {
            ContentValues values = new ContentValues();
            values.put("log_date_time", Utils.getTimestampNow());
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            Uri uri = setUriValue(CONTENT_LOG_NAME_URI, packageName);
            Uri _uri = context.getContentResolver().insert(uri, values);
            if (_uri != null) {
                long id = ContentUris.parseId(_uri);
                LogUtil.d(TAG, "ID:" + id);
            }
        }
        catch (Exception e) {
            // Any failure, including the permission exception thrown inside the provider, is
            // reported here and never reaches the caller.
            TrackingUtils.getInstance().logException(e);
        }
    }

    public static void registerAppInstalled(Context context, String packageName) {

        // Si le package est celui du launcher ou du SLP, on ne l'enregistre pas
        if (SLPUtils.isSLPorLauncherPackage(context, packageName))
            return;

        try {
            ContentValues values = new ContentValues();
            // The title is null when the label lookup fails, and the row is still inserted.
            String appName = getAppName(context, packageName);
            values.put(ApplicationEntry.COLUMN_NAME_TITLE, appName);
            values.put(ApplicationEntry.COLUMN_NAME_PACKAGE_NAME, packageName);
            values.put(ApplicationEntry.COLUMN_NAME_DATETIME, Utils.getTimestampNow());
            Uri uri = CONTENT_APPLICATION_URI;
            Uri _uri = context.getContentResolver().insert(uri, values);
            // If insert returned null, parseId fails and the catch below reports it.
            long id = ContentUris.parseId(_uri);
            LogUtil.d("ContentProvider", "ID:" + id);
        }
        catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    public static void registerAppUninstalled(Context context, String packageName) {
        try {
            // Deletes through the name URI, which delete above maps to
            // deleteApplicationByPackageName; the logged value is the number of rows deleted.
            Uri uri = setUriValue(CONTENT_BY_NAME_URI, packageName);
            int item = context.getContentResolver().delete(uri, null, null);
            LogUtil.d("ContentProvider", "ID:" + item);
        }
        catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }

    /**
     * Returns null when the label is missing or the lookup throws; a thrown exception is reported
     * first.
     */
    private static String getAppName(Context context, String packageName) {
        String appName = null;
        try {
            CharSequence appNameTmp = PackageManagerOptimizer.getInstance(context).getApplicationLabel(packageName);
            if (appNameTmp != null )
                appName = appNameTmp.toString();
        }
        catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
            appName = null;
        }
        return appName;
    }
}
