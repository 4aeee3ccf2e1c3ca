/*
 * Immutable holder for one calendar event: an int id, title, description, location, start and end
 * timestamps as longs, and an all-day flag. All values are fixed by the constructor and read back
 * through final getters.
 */
package com.bravimex.smartleftpage.ui.slp;

public class SLPCalendarEvent {
    private int mId;
    private String mTitle;
    private String mDescription;
    private String mLocation;
    private long mDateStart;
    private long mDateEnd;
    private boolean mAllDay;


    /**
     * Fields are stored as given, with no null checks and no check that the start comes before the
     * end.
     */
    public SLPCalendarEvent(int id, String title, String description, String location, long dateStart, long dateEnd, boolean allDay) {
        mId = id;
        mTitle = title;
        mDescription = description;
        mLocation = location;
        mDateStart = dateStart;
        mDateEnd = dateEnd;
        mAllDay = allDay;
    }

    public final int getId() {
        return mId;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getDescription() {
        return mDescription;
    }

    public final String getLocation() {
        return mLocation;
    }

    public final long getDateStart() {
        return mDateStart;
    }

    public final long getDateEnd() {
        return mDateEnd;
    }

    public final boolean isAllDay() {
        return mAllDay;
    }
}
