/*
 * Collects the attributes of one reported event in an object whose fields are set once, through
 * the nested Builder. A caller creates the Builder with an event name and an implicit-event flag,
 * chains setters for whichever properties apply, and calls build(), which copies every builder
 * field into the private constructor. Properties that were never set keep sentinel values: null
 * for references and for the three Boolean flags, -1 for the response item count, exception count
 * and period, false for the click flag, and an empty string for custom data. Getters return these
 * values unchanged, so readers must test for the sentinels themselves.
 */
package com.cyratra.android.plus.shared;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyratra.android.api.TBPlacement;

public class EventProperties {

    /**
     * Each setter returns this builder for chaining. build() may be called more than once, and
     * each call copies the current values into a new EventProperties. Later setter calls therefore
     * do not alter objects already built, though the TBPlacement instance is shared by reference.
     */
    public static class Builder {

        private final String eventName;
        private boolean isImplicitEvent;
        private TBPlacement placement = null;
        /**
         * -1 stands for no count given, which keeps it distinct from a real count of 0.
         */
        private int responseItemCount = -1;
        private String error = null;
        private String url = null;
        /**
         * Primitive, so the built object always reports a value; it stays false unless
         * setIsClickIgnored is called.
         */
        private boolean isClickIgnored = false;
        /**
         * Both layout fields default to null and are passed through unchanged; nothing here checks
         * their contents.
         */
        private String collapsedNotificationLayout = null;
        private String expandedNotificationLayout = null;
        /**
         * These three flags are Boolean objects so that null can mean the property was never set.
         * Their setters take a primitive and autobox it, so once set, a flag cannot be reset to
         * null on this builder.
         */
        private Boolean isBlocked = null;
        private Boolean isDeviceLocked = null;
        private Boolean isTrendingItem = null;
        private String uiMode = null;
        private String exceptionMessage = null;
        /**
         * exceptionCount and exceptionCountPeriodMs use -1 as their unset value.
         */
        private int exceptionCount = -1;
        private long exceptionCountPeriodMs = -1;
        private String exceptionStackTrace = null;
        /**
         * Both group names default to null, and the builder does not require them to be set
         * together.
         */
        private String newNotificationEngagementGroupName = null;
        private String previousNotificationEngagementGroupName = null;
        private String recommendationItemId = null;
        private String errorMessage = null;
        /**
         * Kept as a string and passed through unchanged.
         */
        private String randomCounter = null;
        private String notificationTitle = null;
        private String notificationDescription = null;
        private String notificationImage = null;
        private String notificationUrl = null;
        private String notificationBrand = null;
        /**
         * Defaults to an empty string, unlike the other strings, so getCustomData returns "" when
         * no custom data was given; setCustomData(null) still stores null.
         */
        private String customData = "";
        private String messageId = null;
        private String pushType = null;
        private String notificationType = null;
        private String notificationLayoutConfig = null;

        /**
         * isImplicitEvent is fixed here, since neither it nor the event name has a setter.
         */
        public Builder(String eventName, boolean isImplicitEvent) {
            this.eventName = eventName;
            this.isImplicitEvent = isImplicitEvent;
        }

        public Builder setPlacement(TBPlacement placement) {
            this.placement = placement;
            return this;
        }

        public Builder setResponseItemCount(int responseItemCount) {
            this.responseItemCount = responseItemCount;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setIsClickIgnored(boolean isClickIgnored) {
            this.isClickIgnored = isClickIgnored;
            return this;
        }

        public Builder setCollapsedNotificationLayout(String collapsedNotificationLayout) {
            this.collapsedNotificationLayout = collapsedNotificationLayout;
            return this;
        }

        public Builder setExpandedNotificationLayout(String expandedNotificationLayout) {
            this.expandedNotificationLayout = expandedNotificationLayout;
            return this;
        }

        public Builder setIsBlocked(boolean isBlocked) {
            this.isBlocked = isBlocked;
            return this;
        }

        public Builder setIsDeviceLocked(boolean isDeviceLocked) {
            this.isDeviceLocked = isDeviceLocked;
            return this;
        }

        public Builder setIsTrendingItem(boolean isTrendingItem) {
            this.isTrendingItem = isTrendingItem;
            return this;
        }

        public Builder setUiMode(String uiMode) {
            this.uiMode = uiMode;
            return this;
        }

        public Builder setExceptionMessage(@NonNull String exceptionMessage) {
            this.exceptionMessage = exceptionMessage;
            return this;
        }

        public Builder setExceptionCount(int exceptionCount) {
            this.exceptionCount = exceptionCount;
            return this;
        }

        public Builder setExceptionCountPeriodMs(long exceptionCountPeriodMs) {
            this.exceptionCountPeriodMs = exceptionCountPeriodMs;
            return this;
        }

        public Builder setExceptionStackTrace(String exceptionStackTrace) {
            this.exceptionStackTrace = exceptionStackTrace;
            return this;
        }

        public Builder setNewNotificationEngagementGroupName(String newNotificationEngagementGroupName) {
            this.newNotificationEngagementGroupName = newNotificationEngagementGroupName;
            return this;
        }

        public Builder setPreviousNotificationEngagementGroupName(String previousNotificationEngagementGroupName) {
            this.previousNotificationEngagementGroupName = previousNotificationEngagementGroupName;
            return this;
        }

        public Builder setRecommendationItemId(String recommendationItemId) {
            this.recommendationItemId = recommendationItemId;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder setRandomCounter(String randomCounter) {
            this.randomCounter = randomCounter;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            this.notificationTitle = notificationTitle;
            return this;
        }

        public Builder setNotificationDescription(String notificationDescription) {
            this.notificationDescription = notificationDescription;
            return this;
        }

        public Builder setNotificationImage(String notificationImage) {
            this.notificationImage = notificationImage;
            return this;
        }

        public Builder setNotificationUrl(String notificationUrl) {
            this.notificationUrl = notificationUrl;
            return this;
        }

        public Builder setNotificationBrand(String notificationBrand) {
            this.notificationBrand = notificationBrand;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        /**
         * This and the next three setters take snake_case parameter names but store into camelCase
         * fields.
         */
        public Builder setMessageId(String message_id) {
            this.messageId = message_id;
            return this;
        }

        public Builder setPushType(String push_type) {
            this.pushType = push_type;
            return this;
        }

        public Builder setNotificationType(String notification_type) {
            this.notificationType = notification_type;
            return this;
        }

        public Builder setNotificationLayoutConfig(String notification_layout_config) {
            this.notificationLayoutConfig = notification_layout_config;
            return this;
        }

        /**
         * Hands this builder to the private constructor, which reads its fields directly.
         */
        public EventProperties build() {
            return new EventProperties(this);
        }
    }

    @NonNull
    private final String eventName;

    /**
     * Not final, unlike the other fields, but written only by the constructor and without a
     * setter, so it does not change after build().
     */
    private boolean isImplicitEvent;

    @Nullable
    private final TBPlacement placement;

    private final int responseItemCount;

    @Nullable
    private final String error;

    @Nullable
    private final String url;

    private final boolean isClickIgnored;

    /**
     * Carries no nullability annotation, yet its builder default is null, as for the other
     * unannotated reference fields such as errorMessage and recommendationItemId.
     */
    private final String collapsedNotificationLayout;

    private final String expandedNotificationLayout;

    @Nullable
    private final Boolean isBlocked;

    private final Boolean isDeviceLocked;

    private final Boolean isTrendingItem;

    @Nullable
    private final String uiMode;

    @Nullable
    private final String exceptionMessage;

    @Nullable
    private final String exceptionStackTrace;

    /**
     * -1 when setExceptionCount was not called; exceptionCountPeriodMs below uses the same
     * sentinel.
     */
    private final int exceptionCount;

    private final long exceptionCountPeriodMs;

    private final String newNotificationEngagementGroupName;

    private final String previousNotificationEngagementGroupName;

    private final String recommendationItemId;

    private final String errorMessage;

    @Nullable
    private final String randomCounter;
    @Nullable
    private final String notificationTitle;

    @Nullable
    private final String notificationDescription;

    @Nullable
    private final String notificationImage;

    @Nullable
    private final String notificationUrl;

    @Nullable
    private final String notificationBrand;

    @Nullable
    private final String customData;

    @Nullable
    private final String messageId;

    @Nullable
    private final String pushType;

    @Nullable
    private final String notificationType;

    @Nullable
    private final String notificationLayoutConfig;

    /**
     * Only Builder.build() can create instances. Because nearly every field is final, leaving out
     * an assignment here fails to compile. isImplicitEvent is the one non-final field, so
     * forgetting it would quietly leave false. A new property needs a builder field, a setter, a
     * field here, an assignment below and a getter.
     */
    private EventProperties(Builder builder) {
        this.eventName = builder.eventName;
        this.placement = builder.placement;
        this.responseItemCount = builder.responseItemCount;
        this.error = builder.error;
        this.isImplicitEvent = builder.isImplicitEvent;
        this.url = builder.url;
        this.isClickIgnored = builder.isClickIgnored;
        this.collapsedNotificationLayout = builder.collapsedNotificationLayout;
        this.expandedNotificationLayout = builder.expandedNotificationLayout;
        this.isBlocked = builder.isBlocked;
        this.uiMode = builder.uiMode;
        this.isDeviceLocked = builder.isDeviceLocked;
        this.isTrendingItem = builder.isTrendingItem;
        this.exceptionMessage = builder.exceptionMessage;
        this.exceptionCount = builder.exceptionCount;
        this.exceptionCountPeriodMs = builder.exceptionCountPeriodMs;
        this.exceptionStackTrace = builder.exceptionStackTrace;
        this.previousNotificationEngagementGroupName = builder.previousNotificationEngagementGroupName;
        this.newNotificationEngagementGroupName = builder.newNotificationEngagementGroupName;
        this.recommendationItemId = builder.recommendationItemId;
        this.errorMessage = builder.errorMessage;
        this.randomCounter = builder.randomCounter;
        this.notificationTitle = builder.notificationTitle;
        this.notificationDescription = builder.notificationDescription;
        this.notificationImage = builder.notificationImage;
        this.notificationUrl = builder.notificationUrl;
        this.notificationBrand = builder.notificationBrand;
        this.customData = builder.customData;
        this.messageId = builder.messageId;
        this.pushType = builder.pushType;
        this.notificationType = builder.notificationType;
        this.notificationLayoutConfig = builder.notificationLayoutConfig;

    }

    @NonNull
    public String getEventName() {
        return eventName;
    }

    @Nullable
    public TBPlacement getPlacement() {
        return placement;
    }

    /**
     * -1 means the builder never received a count.
     */
    public int getResponseItemCount() {
        return responseItemCount;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public boolean isImplicitEvent() {
        return isImplicitEvent;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * False unless the builder was told otherwise.
     */
    public boolean isclickIgnored() {
        return isClickIgnored;
    }

    public String getCollapsedNotificationLayout() {
        return collapsedNotificationLayout;
    }

    public String getExpandedNotificationLayout() {
        return expandedNotificationLayout;
    }

    /**
     * Null when setIsBlocked was never called; unboxing the result straight into a boolean would
     * then throw NullPointerException.
     */
    @Nullable
    public Boolean isBlocked() {
        return isBlocked;
    }

    @Nullable
    public String getUiMode() {
        return uiMode;
    }

    /**
     * As with isBlocked, null means the flag was never set.
     */
    public Boolean isDeviceLocked() {
        return isDeviceLocked;
    }

    public Boolean isTrendingItem() {
        return isTrendingItem;
    }

    @Nullable
    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public int getExceptionCount() {
        return exceptionCount;
    }

    public long getExceptionCountPeriodMs() {
        return exceptionCountPeriodMs;
    }

    public String getNewNotificationEngagementGroupName() {
        return newNotificationEngagementGroupName;
    }

    public String getPreviousNotificationEngagementGroupName() {
        return previousNotificationEngagementGroupName;
    }

    public String getRecommendationItemId() {
        return recommendationItemId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public String getRandomCounter() {
        return randomCounter;
    }

    @Nullable
    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }

    @Nullable
    public String getNotificationTitle() {
        return notificationTitle;
    }

    @Nullable
    public String getNotificationDescription() {
        return notificationDescription;
    }

    @Nullable
    public String getNotificationImage() {
        return notificationImage;
    }

    @Nullable
    public String getNotificationUrl() {
        return notificationUrl;
    }

    @Nullable
    public String getNotificationBrand() {
        return notificationBrand;
    }

    @Nullable
    public String getCustomData() {
        return customData;
    }

    @Nullable
    public String getMessageId() {
        return messageId;
    }

    @Nullable
    public String getPushType() {
        return pushType;
    }

    @Nullable
    public String getNotificationType() {
        return notificationType;
    }

    @Nullable
    public String getNotificationLayoutConfig() {
        return notificationLayoutConfig;
    }

}
