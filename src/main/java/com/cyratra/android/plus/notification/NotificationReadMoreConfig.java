/*
 * Resolves the read-more notification's collapsed and expanded layouts from a read-more config,
 * and carries its layout-specific configs and show-read-more flag. Each nested enum has the single
 * ReadMore constant, for exactly one item. Its parseLayout returns ReadMore both for the matching
 * key and, after logging, for any unknown key. determineNotificationLayout validates the count,
 * copies the settings, parses both keys and applies the same minimum-count fallback as the general
 * layout config. Because both minimums are 1 and the count must be at least 1, both sides end up
 * ReadMore.
 */
package com.cyratra.android.plus.notification;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * A class that determines the notification layout according to the received item count and
 * notification config.
 */
public class NotificationReadMoreConfig {

    private static final String TAG = NotificationReadMoreConfig.class.getSimpleName();

    /**
     * Private to this class, so only these parsers compare against them; their text matches the
     * read-more constants in NotificationLayoutConfig.
     */
    private static final String LAYOUT_COLLAPSED_READ_MORE_STRING = "layout_collapsed_read_more";
    private static final String LAYOUT_EXPANDED_READ_MORE_STRING = "layout_expanded_read_more";

    /**
     * Read More collapsed layout
     */
    public enum CollapsedLayout {
        /**
         * The only collapsed layout, taking exactly one item; getDefaultLayout also returns it, so
         * every successful parse result is ReadMore.
         */
        ReadMore(LAYOUT_COLLAPSED_READ_MORE_STRING, 1, 1);
        private String LayoutStringKey;
        private int minNumberOfItems;
        private int maxNumberOfItems;

        CollapsedLayout(String layoutStringKey, int minNumberOfItems, int maxNumberOfItems) {
            LayoutStringKey = layoutStringKey;
            this.minNumberOfItems = minNumberOfItems;
            this.maxNumberOfItems = maxNumberOfItems;
        }

        public String getLayoutStringKey() {
            return LayoutStringKey;
        }

        public int getMinNumberOfItems() {
            return minNumberOfItems;
        }

        public int getMaxNumberOfItems() {
            return maxNumberOfItems;
        }

        public static CollapsedLayout getDefaultLayout() {
            return ReadMore;
        }

        @Override
        public String toString() {
            return getLayoutStringKey();
        }

        /**
         * Parse the layout from a string key.
         * Unknown key will return the default layout.
         */
        static CollapsedLayout parseLayout(String layoutKey) {
            // A null key throws NullPointerException because a String switch calls hashCode; any
            // other unmatched key logs an error and still yields ReadMore.
            switch (layoutKey) {
                case LAYOUT_COLLAPSED_READ_MORE_STRING:
                    return ReadMore;
                default:
                    Log.e(TAG, "parseLayout: unknown Collapsed layout key. Using default");
                    return getDefaultLayout();
            }
        }

    }

    /**
     * Read More expanded layout
     */
    public enum ExpandedLayout {
        ReadMore(LAYOUT_EXPANDED_READ_MORE_STRING, 1, 1);
        private String LayoutStringKey;
        private int minNumberOfItems;
        private int maxNumberOfItems;

        ExpandedLayout(String layoutStringKey, int minNumberOfItems, int maxNumberOfItems) {
            LayoutStringKey = layoutStringKey;
            this.minNumberOfItems = minNumberOfItems;
            this.maxNumberOfItems = maxNumberOfItems;
        }

        public String getLayoutStringKey() {
            return LayoutStringKey;
        }

        public int getMinNumberOfItems() {
            return minNumberOfItems;
        }

        public int getMaxNumberOfItems() {
            return maxNumberOfItems;
        }

        public static ExpandedLayout getDefaultLayout() {
            return ReadMore;
        }

        @Override
        public String toString() {
            return getLayoutStringKey();
        }

        /**
         * Parse the layout from a string key.
         * Unknown key will return the default layout.
         */
        static ExpandedLayout parseLayout(String layoutKey) {
            // Works as the collapsed parser does: matching and unknown non-null keys both give
            // ReadMore, and a null key throws.
            switch (layoutKey) {
                case LAYOUT_EXPANDED_READ_MORE_STRING:
                    return ReadMore;
                default:
                    Log.e(TAG, "parseLayout: unknown Expanded layout key. Using default");
                    return getDefaultLayout();
            }
        }
    }

    /**
     * Determine the notification layout by the received items count.
     * Will return the defaults layout for unknown keys or layout that doesn't fit the item count.
     *
     * @param readMoreConfig Layout configurations
     * @param numberOfItems number of items (must be 1 or greater)
     */
    static NotificationReadMoreConfig determineNotificationLayout(@NonNull NotificationConfig.ReadMoreConfig readMoreConfig, @IntRange(from = 1) int numberOfItems) {
        // The IntRange annotation is not enforced at run time, so counts of zero or less are
        // rejected explicitly here.
        if(numberOfItems < 1){
            throw new IllegalArgumentException("Item count must be greater than 0");
        }

        NotificationReadMoreConfig layout = new NotificationReadMoreConfig();
        // Copied before parsing, so the returned instance holds the config's layout-specific
        // settings and read-more flag whichever layouts are chosen.
        layout.setLayoutSpecificConfigs(readMoreConfig.getLayoutSpecificConfigs());

        layout.setShouldShowReadMore(readMoreConfig.shouldShowReadMore());

        CollapsedLayout collapsedParsedLayout = CollapsedLayout.parseLayout(readMoreConfig.getPreferredCollapsedLayout());
        ExpandedLayout expandedParsedLayout = ExpandedLayout.parseLayout(readMoreConfig.getPreferredExpandedLayout());

        // Both minimums are 1 and numberOfItems is at least 1 after the check above, so this
        // condition is false for every allowed count and the else branch runs; both branches
        // assign ReadMore anyway.
        if(collapsedParsedLayout.getMinNumberOfItems() > numberOfItems || expandedParsedLayout.getMinNumberOfItems() > numberOfItems){
            // received item count is not sufficient to the layouts defined in the config.
            // Using default layouts
            layout.setCollapsedLayout(CollapsedLayout.getDefaultLayout());
            layout.setExpandedLayout(ExpandedLayout.getDefaultLayout());
        }
        else {
            layout.setCollapsedLayout(collapsedParsedLayout);
            layout.setExpandedLayout(expandedParsedLayout);
        }

        return layout;
    }


    /**
     * Null until set; the min and max getters dereference both, so they need an instance from
     * determineNotificationLayout or explicit setter calls.
     */
    private CollapsedLayout collapsedLayout;
    private ExpandedLayout expandedLayout;

    private NotificationConfig.LayoutSpecificConfigs layoutSpecificConfigs;

    private boolean shouldShowReadMore;

    /**
     * Both layouts span 1 to 1, so this and getMaxNumberOfItems return 1 for any instance built by
     * determineNotificationLayout.
     */
    public int getMinNumberOfItems() {
        return Math.min(collapsedLayout.getMinNumberOfItems(), expandedLayout.getMinNumberOfItems());
    }

    public int getMaxNumberOfItems() {
        return Math.max(collapsedLayout.getMaxNumberOfItems(), expandedLayout.getMaxNumberOfItems());
    }

    public CollapsedLayout getCollapsedLayout() {
        return collapsedLayout;
    }

    public void setCollapsedLayout(CollapsedLayout collapsedLayout) {
        this.collapsedLayout = collapsedLayout;
    }

    public ExpandedLayout getExpandedLayout() {
        return expandedLayout;
    }

    public void setExpandedLayout(ExpandedLayout expandedLayout) {
        this.expandedLayout = expandedLayout;
    }

    public NotificationConfig.LayoutSpecificConfigs getLayoutSpecificConfigs() {
        return layoutSpecificConfigs;
    }

    public void setLayoutSpecificConfigs(NotificationConfig.LayoutSpecificConfigs layoutSpecificConfigs) {
        this.layoutSpecificConfigs = layoutSpecificConfigs;
    }

    /**
     * Set from the config's shouldShowReadMore during determineNotificationLayout.
     */
    public void setShouldShowReadMore(boolean shouldShowReadMore) {
        this.shouldShowReadMore = shouldShowReadMore;
    }
}
