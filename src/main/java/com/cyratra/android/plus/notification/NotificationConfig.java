/*
 * Holds the notification settings that arrive as JSON and travel between Android components as a
 * Parcelable. Each field is bound to a JSON key through @SerializedName, and the no-argument
 * constructors and field initializers supply the values that stay in place when a key is absent.
 * The top-level object carries scheduling limits, network and dismiss flags, categories, time
 * windows and a kill-switch config. It also nests a layout config, a read-more config and a
 * smart-frequency list of engagement groups, and every nested type parcels itself in turn. Every
 * class here rebuilds itself from a Parcel by reading fields in exactly the order its
 * writeToParcel wrote them.
 */
package com.cyratra.android.plus.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.google.gson.annotations.SerializedName;
import com.cyratra.android.plus.notification.killSwitch.KillSwitchConfig;
import com.cyratra.android.plus.shared.AllowedTimeWindows;

import java.util.ArrayList;
import java.util.List;

/**
 * Getters hand out the stored references themselves rather than copies, so a caller that changes a
 * returned list or nested config changes this object too. Nested configs reach the Parcel through
 * writeParcelable and readParcelable, so each nested class needs its own CREATOR.
 */
public class NotificationConfig implements Parcelable
{

  private static final String TAG = "NotificationConfig";
  //public key for notifications config json
  public static final String NOTIFICATIONS_CONFIG = "notificationsConfig";
  /**
   * Each string below is the JSON key for one field. Changing a value renames the key the parser
   * expects, and JSON that still uses the old key leaves that field at its constructor default.
   */
  private static final String NOTIFICATION_PLACEMENT_NAME = "placementName";
  private static final String NOTIFICATION_APPLICATION_NAME = "applicationName";
  private static final String CONFIG_VARIANT = "configVariant";
  private static final String NON_CLICKABLE_URL_MARKER = "nonClickableUrlMarker";
  private static final String READ_MORE_CONFIG = "readMoreConfig";
  private static final String LAYOUT_CONFIG = "layoutConfig";
  private static final String NOTIFICATION_CATEGORIES = "notificationCategories";
  private static final String KILL_SWITCH_CONFIG = "killSwitchConfig";
  /**
   * The key is "allowedTimeWindows" even though the constant is named for an interval.
   * EngagementGroup uses the same key for its own window list, so top-level and per-group JSON
   * share one shape.
   */
  private static final String NOTIFICATION_INTERVAL = "allowedTimeWindows";
  private static final String TRENDING_ITEMS_COUNT = "trendingItemsCount";
  private static final String ITEMS_BATCH_SIZE = "itemsBatchSize";
  private static final String REFRESH_INTERVAL_MS = "refreshIntervalMs";
  private static final String SWITCH_CONTENT_INTERVAL_MS = "switchContentIntervalMs";
  /**
   * This key and the one after it have the same strings that EngagementGroup uses for its
   * per-group trigger limits.
   */
  private static final String MIN_NOTIFICATION_TRIGGER_INTERVAL_MS = "minTriggerIntervalMs";
  private static final String NOTIFICATION_TRIGGERS_PER_DAY = "maxTriggerCountPerDay";
  private static final String IS_ONLY_WIFI_MODE = "isOnlyWifiMode";
  private static final String SMART_NOTIFICATION_FREQUENCY = "smartNotificationFrequency";
  private static final String SHOULD_THROTTLE_DISMISS_EVENT = "shouldThrottleDismissEvent";
  /**
   * Public, unlike the other keys, so code outside this class can refer to this JSON key by name.
   */
  public static final String DISMISS_NOTIFICATION_ON_JOB_RUN = "dismissNotificationOnJobRun";


  /**
   * Android finds this static field by name to rebuild instances from a Parcel. Both methods
   * delegate to the Parcel constructor or a plain array allocation.
   */
  public static final Creator<NotificationConfig> CREATOR = new Creator<NotificationConfig>()
  {
    @Override
    public NotificationConfig createFromParcel(Parcel in)
    {
      return new NotificationConfig(in);
    }

    @Override
    public NotificationConfig[] newArray(int size)
    {
      // Returns an array of the given length with every slot null; the Parcel code fills the slots
      // afterwards.
      return new NotificationConfig[size];
    }
  };

  /**
   * A plain int with no JSON key present keeps the constructor default, here 0.
   */
  @SerializedName(TRENDING_ITEMS_COUNT)
  private int trendingItemsCount;
  @SerializedName(ITEMS_BATCH_SIZE)
  private int itemsBatchSize;
  /**
   * Milliseconds. The default of 900000 works out as 900 * 1000, which is 15 minutes.
   */
  @SerializedName(REFRESH_INTERVAL_MS)
  private int refreshIntervalMs;
  /**
   * Milliseconds. The default of 60 * 1000 = 60000 is one minute.
   */
  @SerializedName(SWITCH_CONTENT_INTERVAL_MS)
  private int switchContentIntervalMs;
  @SerializedName(NOTIFICATION_PLACEMENT_NAME)
  @NonNull
  private String placementName;
  @SerializedName(NOTIFICATION_APPLICATION_NAME)
  @NonNull
  private String applicationName;
  @SerializedName(CONFIG_VARIANT)
  @NonNull
  private String configVariant;
  @SerializedName(NON_CLICKABLE_URL_MARKER)
  @NonNull
  private String nonClickableUrlMarker;
  @SerializedName(READ_MORE_CONFIG)
  @NonNull
  private ReadMoreConfig readMoreConfig;
  @SerializedName(LAYOUT_CONFIG)
  @NonNull
  private LayoutConfig layoutConfig;
  @SerializedName(NOTIFICATION_CATEGORIES)
  @NonNull
  @Size(min = 0)
  private List<String> notificationCategories;
  @SerializedName(KILL_SWITCH_CONFIG)
  @NonNull
  private KillSwitchConfig killSwitchConfig;
  /**
   * JSON key "maxTriggerCountPerDay". It defaults to -1 and is exposed through
   * getMaxNotificationTriggerCountPerDay.
   */
  @SerializedName(NOTIFICATION_TRIGGERS_PER_DAY)
  private int maxTriggerCountPerDay;
  @SerializedName(MIN_NOTIFICATION_TRIGGER_INTERVAL_MS)
  private int minTriggerIntervalMs;
  /**
   * A boxed Boolean, so a missing value (null) stays distinct from an explicit false. Callers of
   * isWifiOnlyMode must handle null before unboxing.
   */
  @SerializedName(IS_ONLY_WIFI_MODE)
  @Nullable
  private Boolean isWifiOnlyMode;
  @SerializedName(SMART_NOTIFICATION_FREQUENCY)
  @NonNull
   private SmartNotificationFrequency smartNotificationFrequency;
  @SerializedName(NOTIFICATION_INTERVAL)
  @NonNull
  @Size(min = 0)
  private List<AllowedTimeWindows> allowedIntervals;
  /**
   * Not set in the constructor, so it keeps Java's default of false unless JSON or a Parcel
   * supplies it.
   */
  @SerializedName(SHOULD_THROTTLE_DISMISS_EVENT)
  private boolean shouldThrottleDismissEvent;
  @SerializedName(DISMISS_NOTIFICATION_ON_JOB_RUN)
  private boolean dismissNotificationOnJobRun;

  public NotificationConfig()
  {
    itemsBatchSize = 1;
    trendingItemsCount = 0;
    refreshIntervalMs = 900000;
    switchContentIntervalMs = 60 * 1000;
    // -1 sits below the @IntRange(from = 0) that setMaxTriggerCountPerDay declares, so code
    // reading the value can tell this default apart from any count set through that setter.
    maxTriggerCountPerDay = -1;
    minTriggerIntervalMs = 0;
    // Left null on purpose, so an absent setting stays distinguishable from true or false.
    isWifiOnlyMode = null;
    placementName = "";
    applicationName = "";
    configVariant = "";
    nonClickableUrlMarker = "";
    readMoreConfig = new ReadMoreConfig();
    layoutConfig = new LayoutConfig();
    notificationCategories = new ArrayList<>();
    killSwitchConfig = new KillSwitchConfig();
    smartNotificationFrequency = new SmartNotificationFrequency();
    allowedIntervals = new ArrayList<>();
    // Of the three top-level flags, this is the only one that starts as true.
    // shouldThrottleDismissEvent starts false and isWifiOnlyMode starts null.
    dismissNotificationOnJobRun = true;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them: six ints, the nullable Boolean, a
   * byte, four strings, nested parcelables and lists, and a final byte. Adding, removing or
   * reordering a field in one method without the other shifts every later read onto the wrong
   * bytes.
   */
  protected NotificationConfig(Parcel in)
  {
    itemsBatchSize = in.readInt();
    trendingItemsCount = in.readInt();
    refreshIntervalMs = in.readInt();
    switchContentIntervalMs = in.readInt();
    maxTriggerCountPerDay = in.readInt();
    minTriggerIntervalMs = in.readInt();
    // Paired with writeValue, which writes a type tag before the value, so a null Boolean comes
    // back as null instead of failing to unbox.
    isWifiOnlyMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
    // Booleans travel as one byte, and any nonzero byte is read as true.
    shouldThrottleDismissEvent = in.readByte() != 0;
    placementName = in.readString();
    applicationName = in.readString();
    configVariant = in.readString();
    nonClickableUrlMarker = in.readString();
    readMoreConfig = in.readParcelable(ReadMoreConfig.class.getClassLoader());
    layoutConfig = in.readParcelable(LayoutConfig.class.getClassLoader());
    // Rebuilds the list that writeStringList wrote. The Parcel API returns null here when a null
    // list was written.
    notificationCategories = in.createStringArrayList();
    killSwitchConfig = in.readParcelable(KillSwitchConfig.class.getClassLoader());
    smartNotificationFrequency = in.readParcelable(SmartNotificationFrequency.class.getClassLoader());
    // Rebuilds each AllowedTimeWindows through its CREATOR. As with the string list, the Parcel
    // API yields null when writeTypedList was given null.
    allowedIntervals = in.createTypedArrayList(AllowedTimeWindows.CREATOR);
    dismissNotificationOnJobRun = in.readByte() != 0;
  }

  /**
   * 0 means the parcelled data holds no file descriptors. Each nested class returns the same
   * value.
   */
  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The order here is the contract that the Parcel constructor reads back. The flags argument is
    // passed on to each nested writeParcelable call.
    dest.writeInt(itemsBatchSize);
    dest.writeInt(trendingItemsCount);
    dest.writeInt(refreshIntervalMs);
    dest.writeInt(switchContentIntervalMs);
    dest.writeInt(maxTriggerCountPerDay);
    dest.writeInt(minTriggerIntervalMs);
    // writeValue is used instead of writeByte because it can record a null Boolean.
    dest.writeValue(isWifiOnlyMode);
    dest.writeByte((byte) (shouldThrottleDismissEvent ? 1 : 0));
    dest.writeString(placementName);
    dest.writeString(applicationName);
    dest.writeString(configVariant);
    dest.writeString(nonClickableUrlMarker);
    // writeParcelable records the object's class name before its fields. That is why the reader
    // passes the matching class loader to readParcelable.
    dest.writeParcelable(readMoreConfig, flags);
    dest.writeParcelable(layoutConfig, flags);
    dest.writeStringList(notificationCategories);
    dest.writeParcelable(killSwitchConfig, flags);
    dest.writeParcelable(smartNotificationFrequency, flags);
    dest.writeTypedList(allowedIntervals);
    dest.writeByte((byte) (dismissNotificationOnJobRun ? 1 : 0));
  }

  /**
   * Package-private, unlike most getters here, so only code in this package reads the placement
   * name.
   */
  @NonNull
  String getPlacementName()
  {
    return placementName;
  }

  @NonNull
  public String getApplicationName() { return applicationName; }

  /**
   * Defaults to 1 when the JSON omits itemsBatchSize.
   */
  int getItemsBatchSize()
  {
    return itemsBatchSize;
  }

  int getTrendingItemsCount() { return trendingItemsCount; }

  int getRefreshIntervalMs()
  {
    return refreshIntervalMs;
  }

  int getSwitchContentIntervalMs()
  {
    return switchContentIntervalMs;
  }

  /**
   * Returns maxTriggerCountPerDay. The method name differs from the field and JSON key, so search
   * for both when tracing the value.
   */
  public int getMaxNotificationTriggerCountPerDay() { return maxTriggerCountPerDay; }

  public int getMinTriggerIntervalMs() { return minTriggerIntervalMs; }

  public boolean shouldThrottleDismissEvent() { return shouldThrottleDismissEvent; }

  @Nullable
  public Boolean isWifiOnlyMode() { return isWifiOnlyMode; }

  @NonNull
  public String getConfigVariant() { return configVariant; }

  @NonNull
  public String getNonClickableUrlMarker() { return nonClickableUrlMarker; }

  @NonNull
  public LayoutConfig getLayoutConfig()
  {
    return layoutConfig;
  }

  @NonNull
  public ReadMoreConfig getReadMoreConfig() { return readMoreConfig; }

  /**
   * Returns the list stored under the JSON key "notificationCategories" as the same instance, not
   * a copy.
   */
  @NonNull
  @Size(min = 0)
  public List<String> getAllowedCategories()
  {
    return notificationCategories;
  }

  @NonNull
  public KillSwitchConfig getKillSwitchConfig()
  {
    return killSwitchConfig;
  }

  /**
   * Returns the live list read from the "allowedTimeWindows" key. It is empty by default.
   */
  @NonNull
  @Size(min = 0)
  public List<AllowedTimeWindows> getAllowedIntervals()
  {
    return allowedIntervals;
  }

  @NonNull
  public NotificationConfig setMaxTriggerCountPerDay(@IntRange(from = 0) int maxTriggerCountPerDay)
  {
    this.maxTriggerCountPerDay = maxTriggerCountPerDay;
    return this;
  }

  /**
   * Stores the value unchecked and returns this for chaining.
   */
  @NonNull
  public NotificationConfig setMinTriggerIntervalMs(int minTriggerIntervalMs)
  {
    this.minTriggerIntervalMs = minTriggerIntervalMs;
    return this;
  }

  @NonNull
  public SmartNotificationFrequency getSmartNotificationFrequency()
  {
    return smartNotificationFrequency;
  }

  /**
   * Replaces the whole frequency object by reference. Unlike the other setters it returns nothing,
   * so it cannot be chained.
   */
  public void setSmartNotificationFrequency(@NonNull SmartNotificationFrequency frequency)
  {
    this.smartNotificationFrequency = frequency;
  }

  public boolean shouldDismissNotificationOnJobRun()
  {
    return dismissNotificationOnJobRun;
  }

  /**
   * Wraps the list of engagement groups. JSON and the Parcel both carry only that one list.
   */
  static class SmartNotificationFrequency implements Parcelable
  {
    public static final Creator<SmartNotificationFrequency> CREATOR = new Creator<SmartNotificationFrequency>()
    {
      @Override
      public SmartNotificationFrequency createFromParcel(Parcel in)
      {
        return new SmartNotificationFrequency(in);
      }

      @Override
      public SmartNotificationFrequency[] newArray(int size)
      {
        return new SmartNotificationFrequency[size];
      }
    };

    private static final String ENGAGEMENT_GROUPS = "engagementGroups";

    @SerializedName(ENGAGEMENT_GROUPS)
    @NonNull @Size(min = 0)
    private List<EngagementGroup> engagementGroups = new ArrayList<>();

    public SmartNotificationFrequency()
    {
    }

    protected SmartNotificationFrequency(Parcel in)
    {
      // createTypedArrayList returns null when a null list was written. The next line swaps in an
      // empty list so the @NonNull promise on the field holds after a round trip.
      List<EngagementGroup> engGroups = in.createTypedArrayList(EngagementGroup.CREATOR);
      engagementGroups = engGroups == null ? new ArrayList<EngagementGroup>() : engGroups;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      // writeTypedList writes a count followed by each element through its own writeToParcel.
      dest.writeTypedList(engagementGroups);
    }

    @NonNull @Size(min = 0)
    List<EngagementGroup> getEngagementGroups() { return engagementGroups; }

    /**
     * Keeps the caller's list itself rather than a copy, and returns this for chaining.
     */
    public SmartNotificationFrequency setEngagementGroups(@NonNull List<EngagementGroup> engagementGroups) {
      this.engagementGroups = engagementGroups;
      return this;
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    /**
     * An engagement group can name another defined group to
     * upgrade to (see upgradeTo) or downgrade to (see downgradeTo).
     */
     public static class EngagementGroup implements Parcelable
    {
      /**
       * Rebuilds groups for SmartNotificationFrequency's typed list through the Parcel constructor
       * below.
       */
      public static final Creator<EngagementGroup> CREATOR = new Creator<EngagementGroup>()
      {
        @Override
        public EngagementGroup createFromParcel(Parcel in)
        {
          return new EngagementGroup(in);
        }

        @Override
        public EngagementGroup[] newArray(int size)
        {
          return new EngagementGroup[size];
        }
      };

      private static final String GROUP_NAME = "groupName";
      /**
       * Same key strings as the top-level trigger settings, so a group entry uses the same JSON
       * shape as the top level for these limits.
       */
      private static final String MIN_TRIGGER_INTERVAL_MS = "minTriggerIntervalMs";
      private static final String MAX_TRIGGER_COUNT_PER_DAY = "maxTriggerCountPerDay";
      private static final String ALLOWED_TIME_WINDOWS = "allowedTimeWindows";
      private static final String ENGAGED_NOTIFICATION_LIMIT = "engagedNotificationLimit";
      private static final String DISMISSED_NOTIFICATION_LIMIT = "dismissedNotificationLimit";
      private static final String UPGRADE_TO = "upgradeTo";
      private static final String DOWNGRADE_TO = "downgradeTo";

      @SerializedName(GROUP_NAME)
      @NonNull
      private String groupName = "";

      /**
       * A long here, while the top-level minTriggerIntervalMs is an int, so the two values are
       * read and written with different Parcel calls.
       */
      @SerializedName(MIN_TRIGGER_INTERVAL_MS)
      private long minTriggerIntervalMs = 0;

      /**
       * Defaults to -1, matching the top-level default for the same key.
       */
      @SerializedName(MAX_TRIGGER_COUNT_PER_DAY)
      private int maxTriggerCountPerDay = -1;

      @SerializedName(ALLOWED_TIME_WINDOWS)
      @NonNull @Size(min = 0)
      private List<AllowedTimeWindows> allowedIntervals = new ArrayList<>();

      /**
       * Both notification limits default to -1 when the JSON omits them.
       */
      @SerializedName(ENGAGED_NOTIFICATION_LIMIT)
      private int engagedNotificationLimit = -1;

      @SerializedName(DISMISSED_NOTIFICATION_LIMIT)
      private int dismissedNotificationLimit = -1;

      @SerializedName(UPGRADE_TO)
      private String upgradeTo = "";

      @SerializedName(DOWNGRADE_TO)
      private String downgradeTo = "";

      public EngagementGroup() {}

      /**
       * Mirrors writeToParcel field for field: string, long, int, typed list, two ints and two
       * strings. Changing one method without the other corrupts every later field.
       */
      protected EngagementGroup(Parcel in)
      {
        groupName = in.readString();
        minTriggerIntervalMs = in.readLong();
        maxTriggerCountPerDay = in.readInt();
        List<AllowedTimeWindows> allowedTimeWindows = in.createTypedArrayList(AllowedTimeWindows.CREATOR);
        // Turns a null list from the Parcel into an empty one, the same guard
        // SmartNotificationFrequency uses, so getAllowedIntervals never returns null after
        // unparcelling.
        allowedIntervals = allowedTimeWindows == null ? new ArrayList<AllowedTimeWindows>() : allowedTimeWindows;
        engagedNotificationLimit = in.readInt();
        dismissedNotificationLimit = in.readInt();
        upgradeTo = in.readString();
        downgradeTo = in.readString();
      }

      @Override
      public int describeContents()
      {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
        // The order written here must match the Parcel constructor above.
        dest.writeString(groupName);
        dest.writeLong(minTriggerIntervalMs);
        dest.writeInt(maxTriggerCountPerDay);
        dest.writeTypedList(allowedIntervals);
        dest.writeInt(engagedNotificationLimit);
        dest.writeInt(dismissedNotificationLimit);
        dest.writeString(upgradeTo);
        dest.writeString(downgradeTo);
      }

      /**
       * Package-private, like the trigger getters and getAllowedIntervals, while the limit and
       * upgrade/downgrade getters are public.
       */
      @NonNull
      String getGroupName()
      {
        return groupName;
      }

      public int getEngagedNotificationLimit() { return engagedNotificationLimit; }

      public int getDismissedNotificationLimit()
      {
        return dismissedNotificationLimit;
      }

      long getMinTriggerIntervalMs()
      {
        return minTriggerIntervalMs;
      }

      int getMaxNotificationTriggerCountPerDay()
      {
        return maxTriggerCountPerDay;
      }

      public String getUpgradeTo()
      {
        return upgradeTo;
      }

      public String getDowngradeTo()
      {
        return downgradeTo;
      }

      @NonNull @Size(min = 0)
      List<AllowedTimeWindows> getAllowedIntervals()
      {
        return allowedIntervals;
      }

      /**
       * Each setter stores its argument unchecked and returns this, so a group can be built in one
       * chained expression.
       */
      public EngagementGroup setGroupName(@NonNull String groupName)
      {
        this.groupName = groupName;
        return this;
      }

      public EngagementGroup setMinTriggerIntervalMs(long minTriggerIntervalMs)
      {
        this.minTriggerIntervalMs = minTriggerIntervalMs;
        return this;
      }

      public EngagementGroup setMaxTriggerCountPerDay(int maxTriggerCountPerDay)
      {
        this.maxTriggerCountPerDay = maxTriggerCountPerDay;
        return this;
      }

      /**
       * Keeps the caller's list reference, so later changes to that list show up in this group.
       */
      public EngagementGroup setAllowedIntervals(@NonNull List<AllowedTimeWindows> allowedIntervals)
      {
        this.allowedIntervals = allowedIntervals;
        return this;
      }

      public EngagementGroup setEngagedNotificationLimit(int engagedNotificationLimit)
      {
        this.engagedNotificationLimit = engagedNotificationLimit;
        return this;
      }

      public EngagementGroup setDismissedNotificationLimit(int dismissedNotificationLimit)
      {
        this.dismissedNotificationLimit = dismissedNotificationLimit;
        return this;
      }

      public EngagementGroup setUpgradeTo(String upgradeTo)
      {
        this.upgradeTo = upgradeTo;
        return this;
      }

      public EngagementGroup setDowngradeTo(String downgradeTo)
      {
        this.downgradeTo = downgradeTo;
        return this;
      }
    }
  }

  /**
   * Holds one small config object per layout, each stored under a layout-name key. ReadMoreConfig
   * and LayoutConfig each create their own instance, so changing one does not change the other.
   */
  static class LayoutSpecificConfigs implements Parcelable
  {
    /**
     * The annotations refer to constants declared further down. That compiles because those
     * constants are static final Strings.
     */
    @SerializedName(LAYOUT_COLLAPSED_SINGLE_DEFAULT)
    private CollapsedSingleItemDefault collapsedSingleItemDefault = new CollapsedSingleItemDefault();
    @SerializedName(LAYOUT_COLLAPSED_SINGLE_ITEM_V_1)
    private CollapsedSingleItemV1 collapsedSingleItemV1 = new CollapsedSingleItemV1();
    @SerializedName(LAYOUT_COLLAPSED_SINGLE_ITEM_V_2)
    private CollapsedSingleItemV2 collapsedSingleItemV2 = new CollapsedSingleItemV2();
    @SerializedName(LAYOUT_COLLAPSED_READ_MORE)
    private CollapsedReadMore collapsedReadMore = new CollapsedReadMore();
    @SerializedName(LAYOUT_EXPANDED_READ_MORE)
    private ExpandedReadMore expandedReadMore = new ExpandedReadMore();

    /**
     * These strings are both JSON keys for the fields above and layout names. Three of them serve
     * as preferred-layout defaults in LayoutConfig and ReadMoreConfig.
     */
    static final String LAYOUT_COLLAPSED_SINGLE_DEFAULT =  "layout_collapsed_single_default";
    static final String LAYOUT_COLLAPSED_SINGLE_ITEM_V_1 =  "layout_collapsed_single_item_v1";
    static final String LAYOUT_COLLAPSED_SINGLE_ITEM_V_2 =  "layout_collapsed_single_item_v2";
    static final String LAYOUT_COLLAPSED_READ_MORE =  "layout_collapsed_read_more";
    static final String LAYOUT_EXPANDED_READ_MORE =  "layout_expanded_read_more";

    public static final Creator<LayoutSpecificConfigs> CREATOR = new Creator<LayoutSpecificConfigs>()
    {
      @Override
      public LayoutSpecificConfigs createFromParcel(Parcel in)
      {
        return new LayoutSpecificConfigs(in);
      }

      @Override
      public LayoutSpecificConfigs[] newArray(int size)
      {
        return new LayoutSpecificConfigs[size];
      }
    };

    public LayoutSpecificConfigs()
    {
    }

    /**
     * Reads the five nested configs in the same order writeToParcel writes them.
     */
    protected LayoutSpecificConfigs(Parcel in)
    {
      collapsedSingleItemDefault = in.readParcelable(CollapsedSingleItemDefault.class.getClassLoader());
      collapsedSingleItemV1 = in.readParcelable(CollapsedSingleItemV1.class.getClassLoader());
      collapsedSingleItemV2 = in.readParcelable(CollapsedSingleItemV2.class.getClassLoader());
      collapsedReadMore = in.readParcelable(CollapsedReadMore.class.getClassLoader());
      expandedReadMore = in.readParcelable(ExpandedReadMore.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeParcelable(collapsedSingleItemDefault, flags);
      dest.writeParcelable(collapsedSingleItemV1, flags);
      dest.writeParcelable(collapsedSingleItemV2, flags);
      dest.writeParcelable(collapsedReadMore, flags);
      dest.writeParcelable(expandedReadMore, flags);
    }

    public CollapsedSingleItemDefault getCollapsedSingleItemDefault()
    {
      return collapsedSingleItemDefault;
    }

    public CollapsedSingleItemV1 getCollapsedSingleItemV1()
    {
      return collapsedSingleItemV1;
    }

    public CollapsedSingleItemV2 getCollapsedSingleItemV2()
    {
      return collapsedSingleItemV2;
    }

    public CollapsedReadMore getCollapsedReadMore()
    {
      return collapsedReadMore;
    }

    public ExpandedReadMore getExpandedReadMore()
    {
      return expandedReadMore;
    }

    /**
     * Layout options for the default collapsed single-item layout. It carries only one boolean.
     */
    static class CollapsedSingleItemDefault implements Parcelable
    {

      public static final Creator<CollapsedSingleItemDefault> CREATOR = new Creator<CollapsedSingleItemDefault>()
      {
        @Override
        public CollapsedSingleItemDefault createFromParcel(Parcel in)
        {
          return new CollapsedSingleItemDefault(in);
        }

        @Override
        public CollapsedSingleItemDefault[] newArray(int size)
        {
          return new CollapsedSingleItemDefault[size];
        }
      };

      static final String SHOULD_IMAGE_PLACED_RIGHT = "shouldImagePlacedRight";

      @SerializedName(SHOULD_IMAGE_PLACED_RIGHT)
      private boolean shouldImagePlacedRight = false;

      public CollapsedSingleItemDefault()
      {
      }

      protected CollapsedSingleItemDefault(Parcel in)
      {
        // One byte per boolean, nonzero read as true.
        shouldImagePlacedRight = in.readByte() != 0;
      }

      @Override
      public int describeContents()
      {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
        dest.writeByte((byte) (shouldImagePlacedRight ? 1 : 0));
      }

      public boolean shouldImagePlacedRight()
      {
        return shouldImagePlacedRight;
      }
    }

    /**
     * actionNextTextStringId has no initializer, so it is null when the JSON omits it, while
     * actionNextIconUrl defaults to an empty string.
     */
    static class CollapsedSingleItemV1 implements Parcelable
    {

      public static final Creator<CollapsedSingleItemV1> CREATOR = new Creator<CollapsedSingleItemV1>()
      {
        @Override
        public CollapsedSingleItemV1 createFromParcel(Parcel in)
        {
          return new CollapsedSingleItemV1(in);
        }

        @Override
        public CollapsedSingleItemV1[] newArray(int size)
        {
          return new CollapsedSingleItemV1[size];
        }
      };

      private static final String ACTION_NEXT_TEXT_STRING_ID = "actionNextTextStringId";
      private static final String ACTION_NEXT_ICON_URL = "actionNextIconUrl";

      @SerializedName(ACTION_NEXT_TEXT_STRING_ID)
      private String actionNextTextStringId;

      @SerializedName(ACTION_NEXT_ICON_URL)
      private String actionNextIconUrl = "";

      public CollapsedSingleItemV1()
      {
      }

      /**
       * Two strings, read in the order writeToParcel writes them.
       */
      protected CollapsedSingleItemV1(Parcel in)
      {
        actionNextTextStringId = in.readString();
        actionNextIconUrl = in.readString();
      }

      @Override
      public int describeContents()
      {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
        dest.writeString(actionNextTextStringId);
        dest.writeString(actionNextIconUrl);
      }

      public String getActionNextTextStringId()
      {
        return actionNextTextStringId;
      }

      public String getActionNextIconUrl()
      {
        return actionNextIconUrl;
      }
    }

    /**
     * The flag defaults to false. openButtonTextStringId stays null unless the JSON or a Parcel
     * sets it.
     */
    static class CollapsedSingleItemV2 implements Parcelable
    {
      private static final String SHOULD_ACTION_BUTTON_BE_TRANSPARENT = "shouldActionButtonBeTransparent";
      private static final String OPEN_BUTTON_TEXT_STRING_ID = "openButtonTextStringId";

      public static final Creator<CollapsedSingleItemV2> CREATOR = new Creator<CollapsedSingleItemV2>()
      {
        @Override
        public CollapsedSingleItemV2 createFromParcel(Parcel in)
        {
          return new CollapsedSingleItemV2(in);
        }

        @Override
        public CollapsedSingleItemV2[] newArray(int size)
        {
          return new CollapsedSingleItemV2[size];
        }
      };

      @SerializedName(SHOULD_ACTION_BUTTON_BE_TRANSPARENT)
      private boolean shouldActionButtonBeTransparent = false;

      @SerializedName(OPEN_BUTTON_TEXT_STRING_ID)
      private String openButtonTextStringId;

      public CollapsedSingleItemV2()
      {
      }

      protected CollapsedSingleItemV2(Parcel in)
      {
        // The byte comes before the string, matching writeToParcel.
        shouldActionButtonBeTransparent = in.readByte() != 0;
        openButtonTextStringId = in.readString();
      }

      @Override
      public int describeContents()
      {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
        dest.writeByte((byte) (shouldActionButtonBeTransparent ? 1 : 0));
        dest.writeString(openButtonTextStringId);
      }

      public boolean shouldActionButtonBeTransparent()
      {
        return shouldActionButtonBeTransparent;
      }

      public String getOpenButtonTextStringId()
      {
        return openButtonTextStringId;
      }
    }

    /**
     * Uses the same JSON key as ExpandedReadMore. The two classes are told apart only by the
     * layout key each is stored under in LayoutSpecificConfigs.
     */
    static class CollapsedReadMore implements Parcelable
    {
      static final String ACTION_READ_MORE_TEXT_STRING_ID = "actionReadMoreTextStringId";

      public static final Creator<CollapsedReadMore> CREATOR = new Creator<CollapsedReadMore>()
      {
        @Override
        public CollapsedReadMore createFromParcel(Parcel in)
        {
          return new CollapsedReadMore(in);
        }

        @Override
        public CollapsedReadMore[] newArray(int size)
        {
          return new CollapsedReadMore[size];
        }
      };

      /**
       * Null unless the JSON supplies it, because there is no initializer.
       */
      @SerializedName(ACTION_READ_MORE_TEXT_STRING_ID)
      private String actionReadMoreTextStringId;

      public String getActionReadMoreTextStringId()
      {
        return actionReadMoreTextStringId;
      }

      @Override
      public int describeContents()
      {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
        dest.writeString(actionReadMoreTextStringId);
      }

      public CollapsedReadMore()
      {
      }

      /**
       * Reads the single string that writeToParcel writes.
       */
      protected CollapsedReadMore(Parcel in)
      {
        actionReadMoreTextStringId = in.readString();
      }
    }

    /**
     * Same shape and key as CollapsedReadMore, but bound to the expanded read-more layout.
     */
    static class ExpandedReadMore implements Parcelable
    {
      static final String ACTION_READ_MORE_TEXT_STRING_ID = "actionReadMoreTextStringId";

      public static final Creator<ExpandedReadMore> CREATOR = new Creator<ExpandedReadMore>()
      {
        @Override
        public ExpandedReadMore createFromParcel(Parcel in)
        {
          return new ExpandedReadMore(in);
        }

        @Override
        public ExpandedReadMore[] newArray(int size)
        {
          return new ExpandedReadMore[size];
        }
      };

      @SerializedName(ACTION_READ_MORE_TEXT_STRING_ID)
      private String actionReadMoreTextStringId;

      public String getActionReadMoreTextStringId()
      {
        return actionReadMoreTextStringId;
      }

      @Override
      public int describeContents()
      {
        return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags)
      {
        dest.writeString(actionReadMoreTextStringId);
      }

      public ExpandedReadMore()
      {
      }

      /**
       * Reads the one string that writeToParcel wrote.
       */
      protected ExpandedReadMore(Parcel in)
      {
        actionReadMoreTextStringId = in.readString();
      }
    }

  }

  /**
   * Settings for the read-more variant. The preferred layouts default to the read-more layout
   * names from LayoutSpecificConfigs, and the class carries its own set of layout-specific
   * configs.
   */
  static class ReadMoreConfig implements Parcelable
  {
    static final String SHOULD_SHOW_READ_MORE = "shouldShowReadMore";
    static final String PLACEMENT_NAME = "placementName";
    static final String PREFERRED_COLLAPSED_LAYOUT = "preferredReadMoreCollapsedLayout";
    static final String PREFERRED_EXPANDED_LAYOUT = "preferredReadMoreExpandedLayout";
    static final String LAYOUT_SPECIFIC_CONFIGS = "layoutSpecificConfigs";



    public static final Creator<ReadMoreConfig> CREATOR = new Creator<ReadMoreConfig>()
    {
      @Override
      public ReadMoreConfig createFromParcel(Parcel in)
      {
        return new ReadMoreConfig(in);
      }

      @Override
      public ReadMoreConfig[] newArray(int size)
      {
        return new ReadMoreConfig[size];
      }
    };

    @SerializedName(SHOULD_SHOW_READ_MORE)
    private boolean shouldShowReadMore = false;
    /**
     * Uses the JSON key "placementName" inside the read-more object. It is separate from
     * NotificationConfig's own placementName under the same key.
     */
    @SerializedName(PLACEMENT_NAME)
    @NonNull
    private String placementName = "AC-notification-read-more-default";
    @SerializedName(PREFERRED_COLLAPSED_LAYOUT)
    @NonNull
    private String preferredReadMoreCollapsedLayout = LayoutSpecificConfigs.LAYOUT_COLLAPSED_READ_MORE;
    @SerializedName(PREFERRED_EXPANDED_LAYOUT)
    @NonNull
    private String preferredReadMoreExpandedLayout = LayoutSpecificConfigs.LAYOUT_EXPANDED_READ_MORE;
    /**
     * Public, unlike the other fields, so callers can read or replace it directly without the
     * getter.
     */
    @SerializedName(LAYOUT_SPECIFIC_CONFIGS)
    @NonNull
    public LayoutSpecificConfigs layoutSpecificConfigs = new LayoutSpecificConfigs();

    public ReadMoreConfig()
    {
    }

    /**
     * Reads a byte, three strings and one nested parcelable, in the order writeToParcel writes
     * them.
     */
    protected ReadMoreConfig(Parcel in)
    {
      shouldShowReadMore = in.readByte() != 0;
      placementName = in.readString();
      preferredReadMoreCollapsedLayout = in.readString();
      preferredReadMoreExpandedLayout = in.readString();
      layoutSpecificConfigs = in.readParcelable(LayoutSpecificConfigs.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeByte((byte) (shouldShowReadMore ? 1 : 0));
      dest.writeString(placementName);
      dest.writeString(preferredReadMoreCollapsedLayout);
      dest.writeString(preferredReadMoreExpandedLayout);
      dest.writeParcelable(layoutSpecificConfigs, flags);
    }

    @Override
    public int describeContents()
    {
      return 0;
    }


    public boolean shouldShowReadMore()
    {
      return shouldShowReadMore;
    }

    @NonNull
    public String getPlacementName()
    {
      return placementName;
    }

    @NonNull
    public String getPreferredCollapsedLayout()
    {
      return preferredReadMoreCollapsedLayout;
    }

    @NonNull
    public String getPreferredExpandedLayout()
    {
      return preferredReadMoreExpandedLayout;
    }

    @NonNull
    public LayoutSpecificConfigs getLayoutSpecificConfigs()
    {
      return layoutSpecificConfigs;
    }
  }

  /**
   * Layout choice for the main notification: preferred collapsed and expanded layout names, two
   * visibility flags and a separate set of layout-specific configs.
   */
  static class LayoutConfig implements Parcelable
  {
    public static final Creator<LayoutConfig> CREATOR = new Creator<LayoutConfig>()
    {
      @Override
      public LayoutConfig createFromParcel(Parcel in)
      {
        return new LayoutConfig(in);
      }

      @Override
      public LayoutConfig[] newArray(int size)
      {
        return new LayoutConfig[size];
      }
    };

    static final String PREFERRED_COLLAPSED_LAYOUT = "preferredCollapsedLayout";
    static final String PREFERRED_EXPANDED_LAYOUT = "preferredExpandedLayout";
    static final String SHOULD_HIDE_TIME = "shouldHideTime";
    static final String SHOULD_HIDE_DESCRIPTION = "shouldHideDescription";
    static final String LAYOUT_SPECIFIC_CONFIGS = "layoutSpecificConfigs";

    @SerializedName(PREFERRED_COLLAPSED_LAYOUT)
    private String preferredCollapsedLayout = LayoutSpecificConfigs.LAYOUT_COLLAPSED_SINGLE_DEFAULT;
    /**
     * A literal rather than a LayoutSpecificConfigs constant. LayoutSpecificConfigs declares no
     * key with this name.
     */
    @SerializedName(PREFERRED_EXPANDED_LAYOUT)
    private String preferredExpandedLayout = "layout_expanded_single_default";
    @SerializedName(SHOULD_HIDE_TIME)
    private boolean shouldHideTime = false;
    @SerializedName(SHOULD_HIDE_DESCRIPTION)
    private boolean shouldHideDescription = false;
    /**
     * A separate instance from the one inside ReadMoreConfig, so the two layout configs never
     * share state.
     */
    @SerializedName(LAYOUT_SPECIFIC_CONFIGS)
    private LayoutSpecificConfigs layoutSpecificConfigs = new LayoutSpecificConfigs();

    public LayoutConfig()
    {
    }

    /**
     * Reads two strings, two bytes and one nested parcelable, mirroring writeToParcel.
     */
    protected LayoutConfig(Parcel in)
    {
      preferredCollapsedLayout = in.readString();
      preferredExpandedLayout = in.readString();
      shouldHideTime = in.readByte() != 0;
      shouldHideDescription = in.readByte() != 0;
      layoutSpecificConfigs = in.readParcelable(LayoutSpecificConfigs.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeString(preferredCollapsedLayout);
      dest.writeString(preferredExpandedLayout);
      dest.writeByte((byte) (shouldHideTime ? 1 : 0));
      dest.writeByte((byte) (shouldHideDescription ? 1 : 0));
      dest.writeParcelable(layoutSpecificConfigs, flags);
    }

    @NonNull
    public String getPreferredCollapsedLayout()
    {
      return preferredCollapsedLayout;
    }

    @NonNull
    public String getPreferredExpandedLayout()
    {
      return preferredExpandedLayout;
    }

    public boolean shouldHideTime()
    {
      return shouldHideTime;
    }

    public boolean shouldHideDescription()
    {
      return shouldHideDescription;
    }

    public LayoutSpecificConfigs getLayoutSpecificConfigs()
    {
      return layoutSpecificConfigs;
    }
  }
}
