/*
 * Bundles what one notification shows: its placements plus the application name and three display
 * flags, all false until set.
 */
package com.cyratra.android.plus.notification;

import com.cyratra.android.api.TBPlacement;

import java.util.ArrayList;

class NotificationContent {
    private final ArrayList<TBPlacement> placements;
    private String applicationName;
    private boolean shouldShowHint;
    private boolean hasMultiplePages;
    private boolean isTrendingItem;

    /**
     * Stores the given list itself without copying, so later changes made by the caller or through
     * getPlacements show up in this content.
     */
    public NotificationContent(ArrayList<TBPlacement> placements) {
        this.placements = placements;
    }

    /**
     * Wraps one placement in a new one-element list, so both constructors leave the same shape.
     */
    public NotificationContent(TBPlacement placement) {
        this.placements = new ArrayList<>(1);
        this.placements.add(placement);
    }

    public ArrayList<TBPlacement> getPlacements() {
        return placements;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setShouldShowHint(boolean shouldShowHint) {
        this.shouldShowHint = shouldShowHint;
    }

    public boolean shouldShowHint() {
        return shouldShowHint;
    }

    public void setHasMultiplePages(boolean hasMultiplePages) {
        this.hasMultiplePages = hasMultiplePages;
    }

    public boolean hasMultiplePages() {
        return hasMultiplePages;
    }

    public void setIsTrendingItem(boolean isTrendingItem) {
        this.isTrendingItem = isTrendingItem;
    }

    public boolean isTrendingItem() {
        return isTrendingItem;
    }
}
