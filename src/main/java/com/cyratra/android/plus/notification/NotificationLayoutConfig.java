/*
 * Picks the collapsed and expanded notification layouts for a given item count from a layout
 * config's preferred string keys, and carries the config's hide-time, hide-description and
 * layout-specific settings alongside them. Each nested enum maps a string key to a layout with an
 * inclusive item range. Its parseLayout turns a key into a constant and falls back to
 * SingleDefault on unknown keys. The static determineNotificationLayout builds the instance and
 * parses both keys, keeping them only when the item count reaches both minimums; otherwise both
 * sides revert to SingleDefault. The min and max getters need both layouts set, which
 * determineNotificationLayout does before returning.
 */
package com.cyratra.android.plus.notification;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * A class that determines the notification layout according to the received item count and
 * notification config.
 */
class NotificationLayoutConfig {

    private static final String TAG = NotificationLayoutConfig.class.getSimpleName();

    /**
     * These keys are matched exactly by the parseLayout switches below; a key that differs in any
     * character parses to the default layout.
     */
    static final String LAYOUT_COLLAPSED_SINGLE_DEFAULT_STRING = "layout_collapsed_single_default";
    static final String LAYOUT_COLLAPSED_SINGLE_ITEM_V1_STRING = "layout_collapsed_single_item_v1";
    static final String LAYOUT_COLLAPSED_SINGLE_ITEM_V2_STRING = "layout_collapsed_single_item_v2";
    static final String LAYOUT_COLLAPSED_MULTIPLE_THUMBNAILS_STRING = "layout_collapsed_multiple_thumbnails";
    static final String LAYOUT_EXPANDED_SINGLE_DEFAULT_STRING = "layout_expanded_single_default";
    static final String LAYOUT_EXPANDED_MULTIPLE_THUMBNAILS_STRING = "layout_expanded_multiple_thumbnails";

    static final String LAYOUT_COLLAPSED_READ_MORE_STRING = "layout_collapsed_read_more";
    static final String LAYOUT_EXPANDED_READ_MORE_STRING = "layout_expanded_read_more";

    static final String TEST_LAYOUT_COLLAPSED_INVALID = "test_layout_collapsed_invalid";

    /**
     * Natively supported collapsed layouts
     */
    public enum CollapsedLayout {
        /**
         * Each constant holds its string key and the inclusive minimum and maximum item counts it
         * displays; the single layouts take exactly one item.
         */
        SingleDefault(LAYOUT_COLLAPSED_SINGLE_DEFAULT_STRING, 1, 1),
        SingleItemV1(LAYOUT_COLLAPSED_SINGLE_ITEM_V1_STRING,1,1),
        SingleItemV2(LAYOUT_COLLAPSED_SINGLE_ITEM_V2_STRING,1,1),
        SingleTestInvalid(TEST_LAYOUT_COLLAPSED_INVALID, 1, 1),
        /**
         * The literal has the same text as LAYOUT_COLLAPSED_MULTIPLE_THUMBNAILS_STRING, so
         * parseLayout's case for that constant and toString agree; this layout spans 2 to 3 items.
         */
        MultipleThumbnails("layout_collapsed_multiple_thumbnails", 2, 3);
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
            return SingleDefault;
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
            // A null key throws NullPointerException here, because a switch on a String calls
            // hashCode on it; only unknown non-null keys reach the logged default.
            switch (layoutKey) {
                case LAYOUT_COLLAPSED_SINGLE_DEFAULT_STRING:
                    return SingleDefault;
                case LAYOUT_COLLAPSED_MULTIPLE_THUMBNAILS_STRING:
                    return MultipleThumbnails;
                case LAYOUT_COLLAPSED_SINGLE_ITEM_V1_STRING:
                    return SingleItemV1;
                case LAYOUT_COLLAPSED_SINGLE_ITEM_V2_STRING:
                    return SingleItemV2;
                case TEST_LAYOUT_COLLAPSED_INVALID:
                    return SingleTestInvalid;
                default:
                    Log.e(TAG, "parseLayout: unknown Collapsed layout key. Using default");
                    return getDefaultLayout();
            }
        }

    }

    /**
     * Natively supported expanded layouts
     */
    public enum ExpandedLayout {
        SingleDefault(LAYOUT_EXPANDED_SINGLE_DEFAULT_STRING, 1, 1),
        /**
         * Accepts 2 to 6 items, so paired with collapsed MultipleThumbnails the combined maximum
         * reported by getMaxNumberOfItems is 6.
         */
        MultipleThumbnails(LAYOUT_EXPANDED_MULTIPLE_THUMBNAILS_STRING, 2, 6);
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
            return SingleDefault;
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
            // Follows the same null rule as the collapsed parser; any key other than the two
            // expanded constants yields SingleDefault.
            switch (layoutKey) {
                case LAYOUT_EXPANDED_SINGLE_DEFAULT_STRING:
                    return SingleDefault;
                case LAYOUT_EXPANDED_MULTIPLE_THUMBNAILS_STRING:
                    return MultipleThumbnails;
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
     * @param layoutConfig Layout configurations
     * @param numberOfItems number of items (must be 1 or greater)
     */
    public static NotificationLayoutConfig determineNotificationLayout(@NonNull NotificationConfig.LayoutConfig layoutConfig, @IntRange(from = 1) int numberOfItems) {
        // Rejects zero and negative counts at run time, since the IntRange annotation is only a
        // lint hint and is not enforced when the method runs.
        if(numberOfItems < 1){
            throw new IllegalArgumentException("Item count must be greater than 0");
        }

        NotificationLayoutConfig layout = new NotificationLayoutConfig();
        // The layout-specific configs and the hide-description and hide-time flags are copied from
        // the config whichever layouts are chosen below.
        layout.setLayoutSpecificConfigs(layoutConfig.getLayoutSpecificConfigs());

        layout.setShouldHideDescription(layoutConfig.shouldHideDescription());

        layout.setShouldHideTime(layoutConfig.shouldHideTime());

        CollapsedLayout collapsedParsedLayout = CollapsedLayout.parseLayout(layoutConfig.getPreferredCollapsedLayout());
        ExpandedLayout expandedParsedLayout = ExpandedLayout.parseLayout(layoutConfig.getPreferredExpandedLayout());

        // Only minimums are compared, and a shortfall on either side resets both sides. With 1
        // item, collapsed SingleDefault and expanded MultipleThumbnails (min 2), both become
        // SingleDefault. With 2 items both preferences are kept, and with 10 items they are kept
        // too, since maximums are not checked here.
        if(collapsedParsedLayout.getMinNumberOfItems() > numberOfItems || expandedParsedLayout.getMinNumberOfItems() > numberOfItems){
            // received item count is not sufficient to the layouts defined in the config.
            // Using default layouts
            layout.setCollapsedLayout(CollapsedLayout.getDefaultLayout());
            layout.setExpandedLayout(ExpandedLayout.getDefaultLayout());
        }
        else {
            // Both parsed layouts are kept together, so the pair comes either entirely from the
            // config or entirely from the defaults.
            layout.setCollapsedLayout(collapsedParsedLayout);
            layout.setExpandedLayout(expandedParsedLayout);
        }

        return layout;
    }


    /**
     * Both stay null until set; determineNotificationLayout sets them before returning, and the
     * min and max getters dereference them.
     */
    private CollapsedLayout collapsedLayout;
    private ExpandedLayout expandedLayout;

    private NotificationConfig.LayoutSpecificConfigs layoutSpecificConfigs;
    private boolean shouldHideTime;
    private boolean shouldHideDescription;

    /**
     * Returns the smaller of the two minimums: collapsed SingleDefault (1) with expanded
     * MultipleThumbnails (2) gives 1.
     */
    public int getMinNumberOfItems() {
        return Math.min(collapsedLayout.getMinNumberOfItems(), expandedLayout.getMinNumberOfItems());
    }

    /**
     * Returns the larger of the two maximums: collapsed MultipleThumbnails (3) with expanded
     * MultipleThumbnails (6) gives 6.
     */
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

    public boolean shouldHideTime() {
        return shouldHideTime;
    }

    public void setShouldHideTime(boolean shouldHideTime) {
        this.shouldHideTime = shouldHideTime;
    }

    public boolean shouldHideDescription() {
        return shouldHideDescription;
    }

    public void setShouldHideDescription(boolean shouldHideDescription) {
        this.shouldHideDescription = shouldHideDescription;
    }
}
