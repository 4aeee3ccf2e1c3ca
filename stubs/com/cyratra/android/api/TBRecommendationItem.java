// Stand-in for the core news SDK's recommendation item (com.cyratra.android.api), written from its callers:
// its data lives in the extra-data map; a click goes to the app's TaboolaOnClickListener first and
// otherwise opens the item url.
package com.cyratra.android.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TBRecommendationItem implements Parcelable {
    private static final String TAG = "TBRecommendationItem";
    private HashMap<String, String> extraDataMap = new HashMap<>();
    private boolean available;
    private boolean visible;

    public TBRecommendationItem(Map<String, String> extraDataMap) {
        this.extraDataMap = new HashMap<>(extraDataMap);
    }

    protected TBRecommendationItem(Parcel in) {
        in.readMap(extraDataMap, String.class.getClassLoader());
        available = in.readByte() != 0;
        visible = in.readByte() != 0;
    }

    public HashMap<String, String> getExtraDataMap() {
        return extraDataMap;
    }

    public void notifyAvailable() {
        available = true;
    }

    public void notifyVisible() {
        visible = true;
    }

    public boolean isAvailable() {
        return available;
    }

    /** Events go to the recommendation service, which this stand-in does not reach: they are logged. */
    public void reportEvent(String eventName, Map<String, String> data, String tag) {
        Log.d(TAG, "reportEvent " + eventName + " [" + tag + "] " + data);
    }

    public void handleClick(Context context) {
        String url = extraDataMap.get("url");
        boolean isOrganic = !"sponsored".equalsIgnoreCase(extraDataMap.get("origin"));
        TaboolaOnClickListener listener = TaboolaApi.getInstance().getOnClickListener();
        if (listener != null && listener.onItemClick(isOrganic ? "organic" : "sponsored", extraDataMap.get("name"), url, isOrganic)) {
            return;
        }
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(extraDataMap);
        dest.writeByte((byte) (available ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
    }

    public static final Creator<TBRecommendationItem> CREATOR = new Creator<TBRecommendationItem>() {
        @Override
        public TBRecommendationItem createFromParcel(Parcel in) {
            return new TBRecommendationItem(in);
        }

        @Override
        public TBRecommendationItem[] newArray(int size) {
            return new TBRecommendationItem[size];
        }
    };
}
