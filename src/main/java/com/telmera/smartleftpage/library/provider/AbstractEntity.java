/*
 * Base for stored records: it carries the row id plus display and status fields, and leaves
 * building ContentValues to subclasses through IEntity.
 */
package com.telmera.smartleftpage.library.provider;

import android.provider.BaseColumns;

public abstract class AbstractEntity implements BaseColumns, IEntity {
    public static String TAG = "AbstractEntity";
    public void log() {}
    public long id;

    public GhostMode ghostMode;
    public String avatarURL;

    public enum GhostMode{
        ON, OFF, CITY, UNKNOWN
    }

    public Freshness freshness;
    public String distanceValue;
    public enum Freshness{
        REAL, FETCHING, OUTDATED, UNKNOWN
    }
}
