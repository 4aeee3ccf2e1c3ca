/*
 * Shared fields for application rows: launch statistics, colour, a multi-contact flag and
 * coordinates, plus the column names that cursor readers use for counter and position. getLocation
 * wraps the coordinates in an android Location with the TAG string as provider name, and
 * getContentValues returns null here.
 */
package com.telmera.smartleftpage.library.provider.application;

import android.content.ContentValues;
import android.location.Location;

import com.telmera.smartleftpage.library.provider.AbstractEntity;

public abstract class AbstractApplicationEntity extends AbstractEntity {

    public static final String COLUMN_NAME_COUNTER = "counter";

    public static final String COLUMN_NAME_LATITUDE = "latitude";

    public static final String COLUMN_NAME_LONGITUDE = "longitude";

    /** Last launch date time */
    public long lastLaunching;
    /** Number of launches */
    public long counterLaunching;

    public String color;

    public boolean isMultiContact;

    public double longitude;
    public double latitude;
    /**
     * Boxed, so it can be null where no value was set.
     */
    public Float distance;


    public Location getLocation () {
        Location location = new Location( TAG );
        location.setLatitude( latitude );
        location.setLongitude( longitude );
        return location;
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

}
