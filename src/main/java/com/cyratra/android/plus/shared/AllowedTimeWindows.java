/*
 * Describes one daily window by its start and end hour and minute, each held as a short numeric
 * string that ConditionCheckUtil later parses with Integer.parseInt. Gson maps the fields through
 * the JSON keys below, and the class can also travel by Java serialization or inside a Parcel.
 * Every field defaults to "0", so an untouched instance starts and ends at 00:00.
 * ConditionCheckUtil answers such a window with "not blocked" at once.
 */
package com.cyratra.android.plus.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AllowedTimeWindows implements Serializable, Parcelable {

    private static final String START_HOUR = "startHour";
    private static final String START_MIN = "startMin";
    private static final String END_HOUR = "endHour";
    private static final String END_MIN = "endMin";

    @SerializedName(START_HOUR)
    private
    @NonNull
    @Size(min = 1, max = 2)
    String startHour = "0";
    @SerializedName(START_MIN)
    private
    @NonNull
    @Size(min = 1, max = 2)
    String startMin = "0";
    @SerializedName(END_HOUR)
    private
    @NonNull
    @Size(min = 1, max = 2)
    String endHour = "0";
    @SerializedName(END_MIN)
    private
    @NonNull
    @Size(min = 1, max = 2)
    String endMin = "0";

  /*
   * Public constructor.
   */
    public AllowedTimeWindows() {
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them.
     */
    protected AllowedTimeWindows(Parcel in) {
        startHour = in.readString();
        startMin = in.readString();
        endHour = in.readString();
        endMin = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startHour);
        dest.writeString(startMin);
        dest.writeString(endHour);
        dest.writeString(endMin);
    }

    public static final Creator<AllowedTimeWindows> CREATOR = new Creator<AllowedTimeWindows>() {
        @Override
        public AllowedTimeWindows createFromParcel(Parcel in) {
            return new AllowedTimeWindows(in);
        }

        @Override
        public AllowedTimeWindows[] newArray(int size) {
            return new AllowedTimeWindows[size];
        }
    };

    public @NonNull String getStartHour() {
        return startHour;
    }

    public @NonNull String getStartMin() {
        return startMin;
    }

    public @NonNull
    String getEndHour() {
        return endHour;
    }

    public @NonNull String getEndMin() {
        return endMin;
    }

    /**
     * Setters return this so calls can be chained. Values such as "7" and "07" parse to the same
     * hour but do not compare equal as strings.
     */
    public AllowedTimeWindows setStartHour(@NonNull @Size(min = 1, max = 2) String startHour) {
        this.startHour = startHour;
        return this;
    }

    public AllowedTimeWindows setStartMin(@NonNull @Size(min = 1, max = 2) String startMin) {
        this.startMin = startMin;
        return this;
    }

    public AllowedTimeWindows setEndHour(@NonNull @Size(min = 1, max = 2) String endHour) {
        this.endHour = endHour;
        return this;
    }

    public AllowedTimeWindows setEndMin(@NonNull @Size(min = 1, max = 2) String endMin) {
        this.endMin = endMin;
        return this;
    }
}
