/*
 * Row model for the application table, holding the table name, column names and CREATE/DROP
 * statements. Its constructors fill the fields from a system ApplicationInfo, PackageInfo or
 * ResolveInfo, from a query Cursor, or from an Intent. toIntent and the Intent constructor form a
 * pair that uses the simple class name as the action and the column names as extra keys, so an
 * entry can be passed between components. getContentValues supplies the three stored columns for
 * inserts.
 */
package com.telmera.smartleftpage.library.provider.application;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.telmera.utils.CursorHelper;
import com.telmera.utils.Utils;

/**
 * A ApplicationEntry is a row in table 'application' of database.
 */
public class ApplicationEntry extends AbstractApplicationEntity {

    public static String TAG = ApplicationEntry.class.getSimpleName();

    public static final String TABLE_NAME = "application";

    public static final String COLUMN_NAME_TITLE ="title";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_DATETIME = "datetime";

	public String title;
	
	public String packageName;
	    
	public long datetime;

    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_NAME_TITLE + " TEXT," +
                    COLUMN_NAME_PACKAGE_NAME + " TEXT," +
                    COLUMN_NAME_DATETIME + " LONG" +
            " )";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Set only by the ResolveInfo constructor.
	 */
	private PackageManager mPackageManager;

    public ApplicationEntry() {
	}
	
	public ApplicationEntry(ApplicationInfo applicationInfo) {
		if( applicationInfo != null ) {

			this.title = applicationInfo.name;
			this.packageName = applicationInfo.packageName;
			this.datetime = Utils.getTimestampNow();
		}
	}

    public ApplicationEntry(PackageInfo packageInfo) {
        if( packageInfo != null ) {

            this.title = null;
            this.packageName = packageInfo.packageName;
            // firstInstallTime is in milliseconds, so dividing by 1000 stores whole seconds, e.g.
            // 1500000000123 becomes 1500000000; the title is left null.
            this.datetime = packageInfo.firstInstallTime / 1000;
        }
    }
	
	public ApplicationEntry(Context context, ResolveInfo resolveInfo) {
		if( resolveInfo != null ) {
			// Any exception is printed and swallowed, so fields set before it remain, e.g.
			// packageName without a title.
			try {
				this.packageName = resolveInfo.activityInfo.packageName;
				
				// Always null in a freshly built object, so the manager is taken from context
				// here.
				if( mPackageManager == null )
					mPackageManager = context.getPackageManager();
				
				CharSequence appName = resolveInfo.loadLabel(mPackageManager);
				if( appName != null )
					this.title = appName.toString();
				this.datetime = Utils.getTimestampNow();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
    public ApplicationEntry(Intent intent) {
        // toIntent sets this action to the simple class name, "ApplicationEntry"; an intent with
        // any other action leaves every field at its default.
        if( intent != null && intent.getAction().equals(getClass().getSimpleName())) {
        	this.id = 						intent.getLongExtra(ApplicationEntry._ID, 0);

            this.title = 					intent.hasExtra(ApplicationEntry.COLUMN_NAME_TITLE) ? intent.getStringExtra(ApplicationEntry.COLUMN_NAME_TITLE) : null;
            this.packageName = 				intent.hasExtra(ApplicationEntry.COLUMN_NAME_PACKAGE_NAME) ? intent.getStringExtra(ApplicationEntry.COLUMN_NAME_PACKAGE_NAME) : null;
            this.datetime = 				intent.getLongExtra(ApplicationEntry.COLUMN_NAME_DATETIME, 0);
            // Missing extras fall back to 0, so an intent without launch data gives lastLaunching
            // and counterLaunching of 0.
            this.lastLaunching = 			intent.getLongExtra("log_date_time", 0);
            this.counterLaunching = 		intent.getLongExtra(COLUMN_NAME_COUNTER, 0);
        }
    }

    public ApplicationEntry(Cursor cursor ) {
	        this.id 					= CursorHelper.getCursorLong(cursor, ApplicationEntry._ID, 0);

	        this.title 					= CursorHelper.getCursorString(cursor, ApplicationEntry.COLUMN_NAME_TITLE, null);
	        this.packageName 			= CursorHelper.getCursorString(cursor, ApplicationEntry.COLUMN_NAME_PACKAGE_NAME, null);
	        this.datetime 				= CursorHelper.getCursorLong(cursor, ApplicationEntry.COLUMN_NAME_DATETIME, 0);
	        // log_date_time, counter, latitude and longitude are not in this table's CREATE
	        // statement, so they come from the query that produced the cursor; 0 is passed as
	        // their fallback.
	        this.lastLaunching          = CursorHelper.getCursorLong(cursor, "log_date_time", 0);
            this.counterLaunching       = CursorHelper.getCursorLong(cursor, COLUMN_NAME_COUNTER, 0);
            this.latitude               = CursorHelper.getCursorDouble(cursor, COLUMN_NAME_LATITUDE, 0);
            this.longitude              = CursorHelper.getCursorDouble(cursor, COLUMN_NAME_LONGITUDE, 0);
    }
    

	
	public Intent toIntent(){

		Intent intent;

        intent = new Intent(this.getClass().getSimpleName());
      	intent.putExtra(ApplicationEntry._ID, this.id);
        
        // Title and package name are added only when non-null; the Intent constructor's hasExtra
        // checks then read them back as null.
        if( this.title != null )
        	intent.putExtra(ApplicationEntry.COLUMN_NAME_TITLE, this.title);
        
        if( this.packageName != null )
        	intent.putExtra(ApplicationEntry.COLUMN_NAME_PACKAGE_NAME, this.packageName);
        intent.putExtra(ApplicationEntry.COLUMN_NAME_DATETIME, this.datetime);
        
    	// Latitude and longitude are not put in the intent, so an entry rebuilt from it has
    	// coordinates of 0.
    	intent.putExtra("log_date_time", this.lastLaunching);
    	intent.putExtra(COLUMN_NAME_COUNTER, this.counterLaunching);



        return intent;
    }


	
    @Override
    public ContentValues getContentValues() {
        // The id is left out so the database assigns the primary key; launch data and coordinates
        // are not columns of this table.
        ContentValues values = new ContentValues();
        values.put( ApplicationEntry.COLUMN_NAME_TITLE, 		this.title);
        values.put( ApplicationEntry.COLUMN_NAME_PACKAGE_NAME, 	this.packageName);
        values.put( ApplicationEntry.COLUMN_NAME_DATETIME, 		this.datetime);
        return values;
    }
}
