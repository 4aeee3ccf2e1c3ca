/*
 * A row of the application launch log: each instance pairs an application id with a timestamp and
 * a latitude and longitude, and converts to and from an Intent, a database Cursor and
 * ContentValues. toIntent and the Intent constructor use the same action and extra keys, so a
 * round trip restores every field. id, latitude and longitude are inherited fields.
 */
package com.telmera.smartleftpage.library.provider.application;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.telmera.utils.CursorHelper;

public class LogApplicationEntity extends AbstractApplicationEntity {
	public static String TAG = LogApplicationEntity.class.getSimpleName();
	
	// The application ID
	public long appId;
		
	// The date/time of when the event occurred
	public long datetime;
	
	public static final String TABLE_NAME = "log_application";
	public static final String COLUMN_NAME_APP_ID = "fk_app";
	public static final String COLUMN_NAME_DATE_TIME = "log_date_time";
	
	/**
	 * The latitude and longitude columns are the ones getContentValues writes alongside the app id
	 * and time.
	 */
	public static final String SQL_CREATE_ENTRIES =
	    "CREATE TABLE " + TABLE_NAME + " (" +
	    "_id" + " INTEGER PRIMARY KEY," +
	    COLUMN_NAME_APP_ID + " INTEGER," +
	    COLUMN_NAME_DATE_TIME + " LONG," +
	    "latitude" + " REAL," +
	    "longitude" + " REAL" +
	     " )";

	public static final String SQL_DELETE_ENTRIES =
	    "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	public LogApplicationEntity(){}
	
	public LogApplicationEntity(Intent i) {
		// The action must equal the simple class name that toIntent sets; any other Intent leaves
		// every field at its default of zero.
		if(i==null || !i.getAction().equals(LogApplicationEntity.this.getClass().getSimpleName())){
			return;
		}
		this.id = i.getLongExtra("_id", 0);
		this.appId = i.getLongExtra(COLUMN_NAME_APP_ID, 0);
		this.datetime = i.getLongExtra(COLUMN_NAME_DATE_TIME, 0);
		this.latitude = i.getDoubleExtra("latitude", 0);
		this.longitude = i.getDoubleExtra("longitude", 0);
	}
	
	public LogApplicationEntity(Cursor c) {
		// Columns are read by name, passing 0 as the fallback value.
		this.id = CursorHelper.getCursorLong(c, "_id", 0);
		this.appId = CursorHelper.getCursorLong(c, COLUMN_NAME_APP_ID, 0);
		this.datetime = CursorHelper.getCursorLong(c, COLUMN_NAME_DATE_TIME, 0);
		this.latitude = CursorHelper.getCursorDouble(c, "latitude", 0);
		this.longitude = CursorHelper.getCursorDouble(c, "longitude", 0);
	}
	
	public Intent toIntent() {
		Intent i = new Intent(LogApplicationEntity.this.getClass().getSimpleName());
		i.putExtra("_id", this.id);
		i.putExtra(COLUMN_NAME_APP_ID, this.appId);
		i.putExtra(COLUMN_NAME_DATE_TIME, this.datetime);
		i.putExtra("latitude", this.latitude);
		i.putExtra("longitude", this.longitude);
		return i;
	}

	@Override
	public ContentValues getContentValues() {
		// _id is not put, so on insert SQLite assigns it, since an INTEGER PRIMARY KEY column
		// aliases the rowid.
		ContentValues res = new ContentValues();
		res.put(COLUMN_NAME_APP_ID, this.appId);
		res.put(COLUMN_NAME_DATE_TIME, this.datetime);
		res.put("latitude", this.latitude);
		res.put("longitude", this.longitude);
		return res;
	}
}
