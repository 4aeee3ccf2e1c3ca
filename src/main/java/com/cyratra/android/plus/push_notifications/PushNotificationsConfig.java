/*
 * Holds push-notification settings that Gson fills from JSON using the key names in the
 * SerializedName constants. The object can also travel between Android components as a Parcelable.
 * Field initializers give the defaults: all flags false, an empty API key, and non-null nested
 * layout configs. Keys missing from the JSON therefore keep those defaults. Parceling writes and
 * reads fields in one fixed order. The nested LayoutSpecificConfigs, CollapsedBreaking and
 * ExpandedBreaking types are parceled recursively in that same way, so write and read order must
 * be changed together.
 */
package com.cyratra.android.plus.push_notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PushNotificationsConfig implements Parcelable {

    /**
     * Public key name exposed for callers; within this class only the private constants below are
     * used as JSON keys.
     */
    public static final String PUSH_NOTIFICATIONS_CONFIG = "pushNotificationsConfig";
    private static final String BELTARA_API_KEY = "pushNotificationsApiKey";
    private static final String IS_PUSH_NOTIFICATIONS_FEATURE_ENABLED = "isPushNotificationsFeatureEnabled";
    private static final String IS_MANUAL_RENDERING_ENABLED = "isManualRenderingEnabled";
    private static final String IS_MANUAL_REPORTING_ENABLED = "isManualReportingEnabled";
    private static final String LAYOUT_SPECIFIC_CONFIGS = "layoutSpecificConfigs";

    /**
     * Defaults to false when the JSON omits this key.
     */
    @SerializedName(IS_PUSH_NOTIFICATIONS_FEATURE_ENABLED)
    private boolean isPushNotificationsFeatureEnabled = false;

    @SerializedName(IS_MANUAL_RENDERING_ENABLED)
    private boolean isManualRenderingEnabled = false;

    @SerializedName(IS_MANUAL_REPORTING_ENABLED)
    private boolean isManualReportingEnabled = false;

    /**
     * Defaults to an empty string, but an explicit JSON null or a parcel carrying null leaves it
     * null.
     */
    @SerializedName(BELTARA_API_KEY)
    private String beltaraApiKey = "";

    /**
     * Initialized so getLayoutConfig returns an object even when the JSON has no
     * layoutSpecificConfigs entry.
     */
    @SerializedName(LAYOUT_SPECIFIC_CONFIGS)
    private LayoutSpecificConfigs layoutConfig = new LayoutSpecificConfigs();

    public PushNotificationsConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: three flag bytes, the key string, then the
     * layout config; any byte other than 0 reads back as true.
     */
    protected PushNotificationsConfig(Parcel in) {
        isPushNotificationsFeatureEnabled = in.readByte() != 0;
        isManualRenderingEnabled = in.readByte() != 0;
        isManualReportingEnabled = in.readByte() != 0;
        beltaraApiKey = in.readString();
        // The nested class's loader is passed so readParcelable can locate
        // LayoutSpecificConfigs.CREATOR; a null written earlier reads back as null.
        layoutConfig = in.readParcelable(LayoutSpecificConfigs.class.getClassLoader());
    }

    /**
     * Android finds this static field by the name CREATOR when recreating the object from a
     * parcel.
     */
    public static final Parcelable.Creator<PushNotificationsConfig> CREATOR = new Parcelable.Creator<PushNotificationsConfig>() {
        @Override
        public PushNotificationsConfig createFromParcel(Parcel in) {
            return new PushNotificationsConfig(in);
        }

        @Override
        public PushNotificationsConfig[] newArray(int size) {
            return new PushNotificationsConfig[size];
        }
    };

    public boolean isPushNotificationsFeatureEnabled() {
        return isPushNotificationsFeatureEnabled;
    }

    public boolean isManualRenderingEnabled() {
        return isManualRenderingEnabled;
    }

    public boolean isManualReportingEnabled() {
        return isManualReportingEnabled;
    }

    public String getBeltaraApiKey() {
        return beltaraApiKey;
    }

    public LayoutSpecificConfigs getLayoutConfig() {
        return layoutConfig;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is stored as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (isPushNotificationsFeatureEnabled ? 1 : 0));
        dest.writeByte((byte) (isManualRenderingEnabled ? 1 : 0));
        dest.writeByte((byte) (isManualReportingEnabled ? 1 : 0));
        dest.writeString(beltaraApiKey);
        // flags are passed on so the nested config is written with the same parcel flags.
        dest.writeParcelable(layoutConfig, flags);
    }


    /**
     * Groups settings per notification layout under the JSON keys layout_collapsed_breaking and
     * layout_expanded_breaking, with both parts non-null by default.
     */
    static class LayoutSpecificConfigs implements Parcelable {

        static final String LAYOUT_COLLAPSED_BREAKING = "layout_collapsed_breaking";
        static final String LAYOUT_EXPANDED_BREAKING = "layout_expanded_breaking";

        @SerializedName(LAYOUT_COLLAPSED_BREAKING)
        private CollapsedBreaking collapsedBreaking = new CollapsedBreaking();

        @SerializedName(LAYOUT_EXPANDED_BREAKING)
        private ExpandedBreaking expandedBreaking = new ExpandedBreaking();

        public LayoutSpecificConfigs() {}

        /**
         * Must read collapsed before expanded to match writeToParcel.
         */
        protected LayoutSpecificConfigs(Parcel in) {
            collapsedBreaking = in.readParcelable(CollapsedBreaking.class.getClassLoader());
            expandedBreaking = in.readParcelable(ExpandedBreaking.class.getClassLoader());
        }

        public static final Creator<LayoutSpecificConfigs> CREATOR = new Creator<LayoutSpecificConfigs>() {
            @Override
            public LayoutSpecificConfigs createFromParcel(Parcel in) {
                return new LayoutSpecificConfigs(in);
            }

            @Override
            public LayoutSpecificConfigs[] newArray(int size) {
                return new LayoutSpecificConfigs[size];
            }
        };

        public CollapsedBreaking getCollapsedBreaking() {
            return collapsedBreaking;
        }

        public ExpandedBreaking getExpandedBreaking() {
            return expandedBreaking;
        }

        @Override
        public int describeContents() {
            // Returns 0 because none of the contents are file descriptors; the other
            // describeContents overrides return 0 for the same reason.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(collapsedBreaking, flags);
            dest.writeParcelable(expandedBreaking, flags);
        }


        /**
         * Holds the breakingLabelStringId for the collapsed layout; it has no initializer, so the
         * getter returns null when the JSON omits the key.
         */
        static class CollapsedBreaking implements Parcelable{

            static final String BREAKING_LABEL_STRING_ID = "breakingLabelStringId";

            @SerializedName(BREAKING_LABEL_STRING_ID)
            private String breakingLabelStringId;

            public CollapsedBreaking() {}

            protected CollapsedBreaking(Parcel in) {
                breakingLabelStringId = in.readString();
            }

            public static final Creator<CollapsedBreaking> CREATOR = new Creator<CollapsedBreaking>() {
                @Override
                public CollapsedBreaking createFromParcel(Parcel in) {
                    return new CollapsedBreaking(in);
                }

                @Override
                public CollapsedBreaking[] newArray(int size) {
                    return new CollapsedBreaking[size];
                }
            };

            public String getBreakingLabelStringId() {
                return breakingLabelStringId;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(breakingLabelStringId);
            }
        }

        /**
         * Same shape and JSON key as CollapsedBreaking but a separate type, so collapsed and
         * expanded layouts are configured independently.
         */
        static class ExpandedBreaking implements Parcelable{

            static final String BREAKING_LABEL_STRING_ID = "breakingLabelStringId";

            @SerializedName(BREAKING_LABEL_STRING_ID)
            private String breakingLabelStringId;

            public ExpandedBreaking() {}

            protected ExpandedBreaking(Parcel in) {
                breakingLabelStringId = in.readString();
            }

            public static final Creator<ExpandedBreaking> CREATOR = new Creator<ExpandedBreaking>() {
                @Override
                public ExpandedBreaking createFromParcel(Parcel in) {
                    return new ExpandedBreaking(in);
                }

                @Override
                public ExpandedBreaking[] newArray(int size) {
                    return new ExpandedBreaking[size];
                }
            };

            public String getBreakingLabelStringId() {
                return breakingLabelStringId;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(breakingLabelStringId);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
