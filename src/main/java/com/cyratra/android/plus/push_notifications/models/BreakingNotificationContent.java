package com.cyratra.android.plus.push_notifications.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A "breaking" push as rendered and as carried in the notification's intents.
 */
public class BreakingNotificationContent implements Parcelable {
    private final String title;
    private final String description;
    private final String image;
    private final String url;
    private final String brand;
    private final String id;

    public BreakingNotificationContent(String title, String description, String image, String url, String brand, String id) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.url = url;
        this.brand = brand;
        this.id = id;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected BreakingNotificationContent(Parcel in) {
        title = in.readString();
        description = in.readString();
        image = in.readString();
        url = in.readString();
        brand = in.readString();
        id = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getBrand() {
        return brand;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(image);
        parcel.writeString(url);
        parcel.writeString(brand);
        parcel.writeString(id);
    }

    public static final Creator<BreakingNotificationContent> CREATOR = new Creator<BreakingNotificationContent>() {
        @Override
        public BreakingNotificationContent createFromParcel(Parcel in) {
            return new BreakingNotificationContent(in);
        }

        @Override
        public BreakingNotificationContent[] newArray(int size) {
            return new BreakingNotificationContent[size];
        }
    };
}
