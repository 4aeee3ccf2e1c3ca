/*
 * Carries the title, description, image link, target link and a string-to-string map of one push
 * message, and lets them travel inside an Android Parcel. writeToParcel and the Parcel constructor
 * handle the fields in one fixed order, so the two must be changed together. Defaults are empty
 * strings and an empty map. The public constructor and the setters store whatever they receive,
 * null included.
 */
package com.cyratra.android.plus.push_notifications.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TBPushRawData implements Parcelable {
    private String title = "";
    private String description = "";
    private String imageUrl = "";
    private String url = "";
    private Map<String, String> customData = new HashMap<>();

    /**
     * Package-private, and leaves every field at its default: empty strings and an empty map.
     */
    TBPushRawData() { /*INTENTIONALLY EMPTY*/ }

    protected TBPushRawData(Parcel in) {
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        url = in.readString();
        // readMap fills a map it is given rather than returning one, so a fresh HashMap must exist
        // before the call.
        customData = new HashMap<>();
        in.readMap(customData, String.class.getClassLoader());
    }

    public TBPushRawData(String title,
                         String description,
                         String imageUrl,
                         String url,
                         Map<String, String> customData) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.url = url;
        // The map is stored as passed, not copied, and getCustomData hands out this same instance,
        // so changes made through either reference are shared.
        this.customData = customData;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public static final Creator<TBPushRawData> CREATOR = new Creator<TBPushRawData>() {
        @Override
        public TBPushRawData createFromParcel(Parcel in) {
            return new TBPushRawData(in);
        }

        @Override
        public TBPushRawData[] newArray(int size) {
            return new TBPushRawData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(imageUrl);
        parcel.writeString(url);
        // Written last, after the four strings, to match the order the Parcel constructor reads
        // them; reordering either side would mix up the fields.
        parcel.writeMap(customData);
    }

    @Override
    public String toString() {
        // Calls toString on customData directly, so it expects a non-null map.
        return "TBPushRawData{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", url='" + url + '\'' +
                ", customData=" + customData.toString() +
                '}';
    }
}
