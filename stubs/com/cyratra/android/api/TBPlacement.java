// Stand-in for the core news SDK's placement (com.cyratra.android.api), written from its callers:
// a named list of recommendation items, Parcelable and Gson-friendly.
package com.cyratra.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TBPlacement implements Parcelable {
    private String name;
    private ArrayList<TBRecommendationItem> items = new ArrayList<>();

    public TBPlacement(String name, List<TBRecommendationItem> items) {
        this.name = name;
        this.items = new ArrayList<>(items);
    }

    protected TBPlacement(Parcel in) {
        name = in.readString();
        items = in.createTypedArrayList(TBRecommendationItem.CREATOR);
    }

    public String getName() {
        return name;
    }

    public List<TBRecommendationItem> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(items);
    }

    public static final Creator<TBPlacement> CREATOR = new Creator<TBPlacement>() {
        @Override
        public TBPlacement createFromParcel(Parcel in) {
            return new TBPlacement(in);
        }

        @Override
        public TBPlacement[] newArray(int size) {
            return new TBPlacement[size];
        }
    };
}
