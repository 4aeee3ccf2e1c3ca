/*
 * Carries language settings parsed by Gson: how long the config stays cached, and a Languages
 * object holding a string-to-string map read from the "publisher" key. Both classes are
 * Parcelable. The outer one writes its long and then the nested Languages, which writes only its
 * map.
 */
package com.cyratra.android.plus.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class LanguagesConfig implements Parcelable {
    private static final String CONFIG_CACHE_EXPIRATION_TIME_MS = "configCacheExpirationTimeMs";
    public static final String LANGUAGES = "languages";
    public static final String DEFAULT_NAME = "default";
    public static final String PUBLISHER = "publisher";

    // 24 hours
    @SerializedName(CONFIG_CACHE_EXPIRATION_TIME_MS)
    private long configCacheExpirationTimeMs = 86400000L;

    /**
     * May be null when the JSON lacks the key or a null was parcelled; getLanguages returns it as
     * is, so callers must check.
     */
    @SerializedName(LANGUAGES)
    private Languages languages;

    public LanguagesConfig() {
    }

    /**
     * Reads in the order writeToParcel writes, the long first and then the nested parcelable; a
     * change to one method must be made in both.
     */
    protected LanguagesConfig(Parcel in) {
        configCacheExpirationTimeMs = in.readLong();
        languages = in.readParcelable(Languages.class.getClassLoader());
    }

    public static final Creator<LanguagesConfig> CREATOR = new Creator<LanguagesConfig>() {
        @Override
        public LanguagesConfig createFromParcel(Parcel in) {
            return new LanguagesConfig(in);
        }

        @Override
        public LanguagesConfig[] newArray(int size) {
            return new LanguagesConfig[size];
        }
    };

    public long getConfigCacheExpirationTimeMs() {
        return configCacheExpirationTimeMs;
    }

    public Languages getLanguages() {
        return languages;
    }

    @Override
    public String toString() {
        return "LanguagesConfig{" +
                "configCacheExpirationTimeMs=" + configCacheExpirationTimeMs +
                ", languages=" + languages +
                '}';
    }

    public static class Languages implements Parcelable {
        /**
         * Gson fills this from the "publisher" key; it stays an empty map when the key is absent.
         */
        @SerializedName(PUBLISHER)
        private Map<String, String> localizedPublisherMap = new HashMap<>();

        public Languages() {
        }

        public Languages(Parcel in) {
            // readMap adds entries into the HashMap created by the field initialiser, which exists
            // before this body runs.
            in.readMap(localizedPublisherMap, String.class.getClassLoader());
        }

        public static final Creator<Languages> CREATOR = new Creator<Languages>() {
            @Override
            public Languages createFromParcel(Parcel in) {
                return new Languages(in);
            }

            @Override
            public Languages[] newArray(int size) {
                return new Languages[size];
            }
        };

        public Map<String, String> getLocalizedPublisherMap() {
            return localizedPublisherMap;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeMap(localizedPublisherMap);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(configCacheExpirationTimeMs);
        dest.writeParcelable(languages, flags);
    }
}
