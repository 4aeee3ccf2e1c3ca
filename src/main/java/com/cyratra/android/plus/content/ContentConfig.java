/*
 * Holds content settings that Gson parses by their @SerializedName keys, and passes them between
 * Android components as a Parcelable. The outer object carries a report frequency, a cache expiry,
 * a TaboolaApiConfig and a list of PlacementsMapping entries. The two nested classes parcel
 * themselves inside the outer parcel. Lookups first match a placement name to its mapping,
 * ignoring case, then map a category to a placement name, giving an empty string when either step
 * finds nothing.
 */
package com.cyratra.android.plus.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentConfig implements Parcelable {
    public static final String CONTENT_CONFIG = "contentConfig";
    private static final String TAG = "ContentConfig";

    private static final String TABOOLA_API_CONFIG = "taboolaApiConfig";
    private static final String CACHE_EXPIRATION_TIME_MS = "cacheExpirationTimeMs";
    private static final String KUSTO_FREQUENCY = "kibanaReportFrequency";
    private static final String PLACEMENTS_MAPPINGS = "placementsMappings";
    private static final String PLACEMENT_NAME = "placementName";
    private static final String CATEGORY_TO_PLACEMENT = "categoryToPlacement";

    @SerializedName(TABOOLA_API_CONFIG)
    private TaboolaApiConfig taboolaApiConfig;

    /**
     * Keeps 1 when the JSON has no such key, because Gson builds the object with the no-argument
     * constructor and only overwrites the fields it finds.
     */
    @SerializedName(KUSTO_FREQUENCY)
    private float kustoReportFrequency = 1;

    @SerializedName(CACHE_EXPIRATION_TIME_MS)
    private long cacheExpirationTimeMs;

    /**
     * Starts as an empty list, so a missing JSON key leaves it empty; the Parcel constructor
     * likewise swaps a null read for an empty list.
     */
    @SerializedName(PLACEMENTS_MAPPINGS)
    @NonNull
    private List<PlacementsMapping> placementsMappings = new ArrayList<>();

    public ContentConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (float, long, parcelable, typed
     * list); changing one side without the other shifts every later read.
     */
    protected ContentConfig(Parcel in) {
        kustoReportFrequency = in.readFloat();
        cacheExpirationTimeMs = in.readLong();
        taboolaApiConfig = in.readParcelable(TaboolaApiConfig.class.getClassLoader());
        // createTypedArrayList returns null when a null list was written, hence the fallback on
        // the next line.
        List<PlacementsMapping> placementsMappings = in.createTypedArrayList(PlacementsMapping.CREATOR);
        this.placementsMappings = placementsMappings == null ? new ArrayList<PlacementsMapping>() : placementsMappings;
    }

    public static final Creator<ContentConfig> CREATOR = new Creator<ContentConfig>() {
        @Override
        public ContentConfig createFromParcel(Parcel in) {
            return new ContentConfig(in);
        }

        @Override
        public ContentConfig[] newArray(int size) {
            return new ContentConfig[size];
        }
    };

    public TaboolaApiConfig getTaboolaApiConfig() {
        return taboolaApiConfig;
    }

    public float getKustoReportFrequency() {
        return kustoReportFrequency;
    }

    /**
     * Walks the list in order and returns the first mapping whose name equals name ignoring case,
     * so among duplicates the earlier entry wins. It returns null when nothing matches or name is
     * null, since equalsIgnoreCase(null) is false.
     */
    @Nullable
    public PlacementsMapping getPlacementMappings(String name) {
        for (PlacementsMapping placementsMapping : placementsMappings) {
            if (placementsMapping.getPlacementName().equalsIgnoreCase(name)) {
                return placementsMapping;
            }
        }
        return null;
    }

    @NonNull
    public String getCategorizedPlacementName(String placementName, String category) {
        // Example: a mapping named "Feed" with {"sports" -> "Feed Sports"}. ("feed", "sports")
        // gives "Feed Sports"; ("feed", "news") logs and gives ""; ("other", "sports") logs and
        // gives "". The category key is matched exactly, unlike the placement name.
        PlacementsMapping placementsMapping = getPlacementMappings(placementName);

        if (placementsMapping != null) {
            String categorizedPlacementName = placementsMapping.getCategoryToPlacement().get(category);

            if (categorizedPlacementName != null) {
                return categorizedPlacementName;
            }

            Log.e(TAG, "getCategorizedPlacementName: haven't found categorized placement name for " + category);
            return "";
        }

        Log.e(TAG, "getCategorizedPlacementName: haven't found categories mappings for " + placementName);
        return "";
    }

    /**
     * One placement name and its table from category to placement name, as Gson reads it from one
     * element of the placementsMappings array.
     */
    public static class PlacementsMapping implements Parcelable {
        @SerializedName(PLACEMENT_NAME)
        private String placementName;

        @SerializedName(CATEGORY_TO_PLACEMENT)
        private Map<String, String> categoryToPlacement = new HashMap<>();

        public PlacementsMapping() {
        }

        /**
         * The map field is already an empty HashMap when this body runs, because field
         * initialisers run first, so readMap fills it in place.
         */
        protected PlacementsMapping(Parcel in) {
            placementName = in.readString();
            in.readMap(categoryToPlacement, String.class.getClassLoader());
        }

        public static final Creator<PlacementsMapping> CREATOR = new Creator<PlacementsMapping>() {
            @Override
            public PlacementsMapping createFromParcel(Parcel in) {
                return new PlacementsMapping(in);
            }

            @Override
            public PlacementsMapping[] newArray(int size) {
                return new PlacementsMapping[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(placementName);
            dest.writeMap(categoryToPlacement);
        }

        public String getPlacementName() {
            return placementName;
        }

        public Map<String, String> getCategoryToPlacement() {
            return categoryToPlacement;
        }
    }

    /**
     * Holds an API key and extra string properties. The Parcel constructor reads the string and
     * then the map, matching writeToParcel, and fills the pre-made HashMap in place.
     */
    public static class TaboolaApiConfig implements Parcelable {
        private static final String API_KEY = "apiKey";
        private static final String TABOOLA_API_EXTRA_PROPERTIES = "taboolaApiExtraProperties";

        @SerializedName(API_KEY)
        private String apiKey;

        @SerializedName(TABOOLA_API_EXTRA_PROPERTIES)
        private HashMap<String, String> taboolaApiExtraProperties = new HashMap<>();

        public TaboolaApiConfig() {
        }

        protected TaboolaApiConfig(Parcel in) {
            apiKey = in.readString();
            in.readMap(taboolaApiExtraProperties, String.class.getClassLoader());
        }

        public static final Creator<TaboolaApiConfig> CREATOR = new Creator<TaboolaApiConfig>() {
            @Override
            public TaboolaApiConfig createFromParcel(Parcel in) {
                return new TaboolaApiConfig(in);
            }

            @Override
            public TaboolaApiConfig[] newArray(int size) {
                return new TaboolaApiConfig[size];
            }
        };

        public String getApiKey() {
            return apiKey;
        }

        public HashMap<String, String> getTaboolaApiExtraProperties() {
            return taboolaApiExtraProperties;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(apiKey);
            dest.writeMap(taboolaApiExtraProperties);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(kustoReportFrequency);
        dest.writeLong(cacheExpirationTimeMs);
        // writeParcelable stores the class name along with the object, and a null taboolaApiConfig
        // is written as null and read back as null.
        dest.writeParcelable(taboolaApiConfig, flags);
        dest.writeTypedList(placementsMappings);
    }
}
