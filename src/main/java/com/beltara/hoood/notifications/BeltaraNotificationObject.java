/*
 * Holds the fields of one notification (text, media, colours, layout values, sound, vibration,
 * multi-message labels, tracker URL lists, ids and custom data) and carries them between
 * components as a Parcelable. The object is filled through setters, written by writeToParcel, and
 * rebuilt through CREATOR by the private Parcel constructor. Those two methods handle every field
 * by position in one fixed order, so they must change together. Getters and setters hand over
 * references exactly as given, and toString produces a JSON-shaped text of a subset of fields for
 * logging.
 */
package com.beltara.hoood.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable payload for one notification, carried as the "beltara_object" intent extra. Strings
 * start empty and ints start at 0 until set.
 */
public class BeltaraNotificationObject implements Parcelable {

    /**
     * These defaults hold only for objects built with the public constructor. Any setter may
     * replace them with null, and a null that was written to a parcel comes back null, not as "".
     */
    private String mObject = "";
    private String mTitle = "";
    private String mImage = "";
    private String mIcon = "";
    private String mDescription = "";
    private String mActions = "";
    private String mUrl = "";
    private String mTag = "";
    private String mTitleColor = "";
    private String mDescriptionColor = "";
    private String mAppNameColor = "";
    private String mStyle = "";
    private String mMultiMessageIndicator = "";
    private String mMultiMessageNext = "";
    private String mMultiMessagePrevious = "";
    private String mCustomData = "";
    private String mSound = "";
    private String mTaskId = "";
    private int mSilent = 0;
    private int mRenotify = 0;
    private int mCLayout = 0;
    private int mELayout = 0;
    private int mNotificationId = 0;

    /**
     * The tracker lists have no default, so they stay null until set. getClickTracker,
     * getImpTracker and the click handling in BeltaraNotificationActions each check for null
     * before use.
     */
    private ArrayList<String> mClickTrackerArray;
    private ArrayList<String> mImpTrackerArray;
    /**
     * Each instance gets its own new array from this initializer. getVibration and setVibration
     * pass the array itself, so a caller's edits to it change this object.
     */
    private long[] mVibration = {0, 1000, 1000};


    public String getObject() {
        return mObject;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImage() {
        return mImage;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getActions() {
        return mActions;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns only the first click tracker, or an empty string for a null or empty list.
     * BeltaraNotificationActions reads the whole list instead.
     */
    public String getClickTracker() {

        String clickTracker = "";
        if (mClickTrackerArray != null && mClickTrackerArray.size() > 0) {
            clickTracker = mClickTrackerArray.get(0);
        }
        return clickTracker;
    }

    /**
     * Uses the same rule as getClickTracker, applied to the impression list. For example,
     * ["a","b"] gives "a", while null or [] gives "". A null first entry is returned as null.
     */
    public String getImpTracker() {

        String impTracker = "";
        if (mImpTrackerArray != null && mImpTrackerArray.size() > 0) {
            impTracker = mImpTrackerArray.get(0);
        }
        return impTracker;
    }

    public void setObject(String object) {
        mObject = object;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setActions(String actions) {
        mActions = actions;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Returns the stored list itself rather than a copy, or null if it was never set.
     * BeltaraNotificationActions iterates it to fire click requests.
     */
    public ArrayList<String> getClickTrackerArray() {
        return mClickTrackerArray;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show both here and in
     * what writeToParcel writes.
     */
    public void setClickTrackerArray(ArrayList<String> clickTrackerArray) {
        mClickTrackerArray = clickTrackerArray;
    }

    public ArrayList<String> getImpTrackerArray() {
        return mImpTrackerArray;
    }

    public void setImpTrackerArray(ArrayList<String> impTrackerArray) {
        mImpTrackerArray = impTrackerArray;
    }

    public int getSilent() {
        return mSilent;
    }

    public void setSilent(int silent) {
        mSilent = silent;
    }

    /**
     * Returns the live array, so changing its elements changes the pattern stored in this object.
     */
    public long[] getVibration() {
        return mVibration;
    }

    public void setVibration(long[] vibration) {
        mVibration = vibration;
    }

    public String getTitleColor() {
        return mTitleColor;
    }

    public String getDescriptionColor() {
        return mDescriptionColor;
    }

    public String getAppNameColor() {
        return mAppNameColor;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public int getRenotify() {
        return mRenotify;
    }

    public void setRenotify(int renotify) {
        mRenotify = renotify;
    }

    public void setTitleColor(String color) {
        this.mTitleColor = color;
    }

    public void setDescriptionColor(String color) {
        this.mDescriptionColor = color;
    }

    public void setAppNameColor(String color) {
        this.mAppNameColor = color;
    }

    public int getCLayout() {
        return mCLayout;
    }

    public void setCLayout(int CLayout) {
        mCLayout = CLayout;
    }

    public int getELayout() {
        return mELayout;
    }

    public void setELayout(int ELayout) {
        mELayout = ELayout;
    }

    public String getSound() {
        return mSound;
    }

    public void setSound(String sound) {
        mSound = sound;
    }

    public String getStyle() {
        return mStyle;
    }

    public void setStyle(String style) {
        this.mStyle = style;
    }

    public String getMultiMessageIndicator() {
        return mMultiMessageIndicator;
    }

    public void setMultiMessageIndicator(String multiMessageIndicator) {
        this.mMultiMessageIndicator = multiMessageIndicator;
    }

    public String getMultiMessageNext() {
        return mMultiMessageNext;
    }

    public void setMultiMessageNext(String multiMessageNext) {
        this.mMultiMessageNext = multiMessageNext;
    }

    public String getMultiMessagePrevious() {
        return mMultiMessagePrevious;
    }

    public void setMultiMessagePrevious(String multiMessagePrevious) {
        this.mMultiMessagePrevious = multiMessagePrevious;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public void setCustomData(String customData) {
        this.mCustomData = customData;
    }

    /**
     * Only the "beltara_" prefix decides. For example, "beltara_bell" is local and "bell" is not.
     * The identifier must not be null.
     */
    public boolean isLocalResource(String identifier) {
        return identifier.startsWith("beltara_");
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(int notificationId) {
        this.mNotificationId = notificationId;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        this.mTaskId = taskId;
    }


    //============================================
    // Parcelable Interface's Mehods
    //============================================
    private BeltaraNotificationObject(Parcel parcel) {
        // Each read takes the next value in sequence, with no field names in the stream. The reads
        // must therefore mirror writeToParcel exactly: dropping, adding or swapping one shifts
        // every later field onto the wrong value or type.
        mObject = parcel.readString();
        mTitle = parcel.readString();
        mImage = parcel.readString();
        mIcon = parcel.readString();
        mDescription = parcel.readString();
        mActions = parcel.readString();
        mUrl = parcel.readString();
        // createStringArrayList returns null when writeStringList was given null, so each tracker
        // list keeps its null or non-null state across the parcel.
        mClickTrackerArray = parcel.createStringArrayList();
        mImpTrackerArray = parcel.createStringArrayList();
        mSilent = parcel.readInt();
        // The field initializer has already run, but this assignment overwrites it, so a vibration
        // written as null comes back null here rather than as the default array.
        mVibration = parcel.createLongArray();
        mTag = parcel.readString();
        mRenotify = parcel.readInt();
        mAppNameColor = parcel.readString();
        mTitleColor = parcel.readString();
        mDescriptionColor = parcel.readString();
        mCLayout = parcel.readInt();
        mELayout = parcel.readInt();
        mSound = parcel.readString();
        mStyle = parcel.readString();
        mMultiMessageIndicator = parcel.readString();
        mMultiMessageNext = parcel.readString();
        mMultiMessagePrevious = parcel.readString();
        mCustomData = parcel.readString();
        mNotificationId = parcel.readInt();
        mTaskId = parcel.readString();
    }

    /**
     * Leaves every field at its declared default, with both tracker lists null.
     */
    public BeltaraNotificationObject() {
    }

    /**
     * Android looks up this public static final field named CREATOR when unparcelling, for example
     * in getParcelableExtra("beltara_object"), so its name and modifiers must stay as they are.
     */
    public static final Creator<BeltaraNotificationObject> CREATOR = new Creator<BeltaraNotificationObject>() {
        @Override
        public BeltaraNotificationObject createFromParcel(Parcel in) {
            return new BeltaraNotificationObject(in);
        }

        @Override
        public BeltaraNotificationObject[] newArray(int size) {
            // Returns an array of the given size with every slot null, as Parcelable requires.
            return new BeltaraNotificationObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is unused. The write order here is the layout that the Parcel
        // constructor reads back, and it covers all 26 fields.
        parcel.writeString(mObject);
        parcel.writeString(mTitle);
        parcel.writeString(mImage);
        parcel.writeString(mIcon);
        parcel.writeString(mDescription);
        parcel.writeString(mActions);
        parcel.writeString(mUrl);
        // writeStringList accepts null and records it, so the reader recreates null rather than an
        // empty list.
        parcel.writeStringList(mClickTrackerArray);
        parcel.writeStringList(mImpTrackerArray);
        parcel.writeInt(mSilent);
        parcel.writeLongArray(mVibration);
        parcel.writeString(mTag);
        parcel.writeInt(mRenotify);
        parcel.writeString(mAppNameColor);
        parcel.writeString(mTitleColor);
        parcel.writeString(mDescriptionColor);
        parcel.writeInt(mCLayout);
        parcel.writeInt(mELayout);
        parcel.writeString(mSound);
        parcel.writeString(mStyle);
        parcel.writeString(mMultiMessageIndicator);
        parcel.writeString(mMultiMessageNext);
        parcel.writeString(mMultiMessagePrevious);
        parcel.writeString(mCustomData);
        parcel.writeInt(mNotificationId);
        parcel.writeString(mTaskId);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public String toString() {
        // Builds a JSON-shaped log text from 15 values. The trackers show only their first entries
        // through the getters, and the ints are written inside quotes. The object, colour, layout,
        // vibration, indicator, custom data, notification id and task id fields are left out.
        // Values are concatenated as they are, so a null field prints as "null".
        String rawNotification= "\n{\"title\":\"" + mTitle
                                    + "\",\n\"description\":\"" + mDescription
                                    + "\",\n\"image\":\"" + mImage
                                    + "\",\n\"icon\":\"" + mIcon
                                    + "\",\n\"action\":\"" + mActions
                                    + "\",\n\"url\":\"" + mUrl
                                    + "\",\n\"imp tracker\":\"" + getImpTracker()
                                    + "\",\n\"click tracker\":\"" + getClickTracker()
                                    + "\",\n\"silent\":\"" + mSilent
                                    + "\",\n\"sound\":\"" + mSound
                                    + "\",\n\"tag\":\"" + mTag
                                    + "\",\n\"renotify\":\"" + mRenotify
                                    + "\",\n\"style\":\"" + mStyle
                                    + "\",\n\"mMultiMessageNext\":\"" + mMultiMessageNext
                                    + "\",\n\"mMultiMessagePrevious\":\"" + mMultiMessagePrevious + "\",\n"
                                    + "\"}";

        return rawNotification;
    }
}
