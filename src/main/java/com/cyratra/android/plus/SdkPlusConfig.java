package com.cyratra.android.plus;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.cyratra.android.plus.content.ContentConfig;
import com.cyratra.android.plus.notification.NotificationConfig;
import com.cyratra.android.plus.push_notifications.PushNotificationsConfig;
import com.cyratra.android.plus.shared.LocalizationStrings;

import java.util.ArrayList;

/**
 * Gson model of the remote config.json. Gson builds it through the no-arg constructor, so a key
 * absent from the JSON keeps the value assigned here.
 */
public class SdkPlusConfig {
    private static final String CONFIG_VERSION = "configVersion";
    private static final String CONFIG_CACHE_EXPIRATION_TIME_MS = "configCacheExpirationTimeMs";
    private static final String LOCALIZATION_STRINGS = "localizationStrings";

    @SerializedName(CONFIG_VERSION)
    private String configVersion = "";

    @SerializedName(CONFIG_CACHE_EXPIRATION_TIME_MS)
    private long configCacheExpirationTimeMs = 86400000L;

    @SerializedName(NotificationConfig.NOTIFICATIONS_CONFIG)
    private NotificationConfig notificationConfig;

    @SerializedName(ContentConfig.CONTENT_CONFIG)
    private ContentConfig contentConfig;

    @SerializedName(PushNotificationsConfig.PUSH_NOTIFICATIONS_CONFIG)
    private PushNotificationsConfig pushNotificationsConfig = new PushNotificationsConfig();

    /**
     * The adapter reads and writes the whole JSON array, keeping each entry's extra keys in its
     * string map.
     */
    @SerializedName(LOCALIZATION_STRINGS)
    @JsonAdapter(LocalizationStrings.LocalizationStringsJsonAdapter.class)
    private ArrayList<LocalizationStrings> localizationStrings = new ArrayList<>();

    public SdkPlusConfig() {
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public long getConfigCacheExpirationTimeMs() {
        return configCacheExpirationTimeMs;
    }

    public NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    public ContentConfig getContentConfig() {
        return contentConfig;
    }

    public PushNotificationsConfig getPushNotificationsConfig() {
        return pushNotificationsConfig == null ? new PushNotificationsConfig() : pushNotificationsConfig;
    }

    public ArrayList<LocalizationStrings> getLocalizationStrings() {
        return localizationStrings == null ? new ArrayList<LocalizationStrings>() : localizationStrings;
    }
}
