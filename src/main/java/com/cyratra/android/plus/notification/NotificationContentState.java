package com.cyratra.android.plus.notification;

/**
 * Which part of the stored content the notification shows: the index of its first placement and
 * how many placements it shows from there. Stored as JSON by TBNotificationLocalStore.
 */
class NotificationContentState {
    private int firstPlacementIndex;
    private int itemCountToDisplay;

    NotificationContentState(int firstPlacementIndex, int itemCountToDisplay) {
        this.firstPlacementIndex = firstPlacementIndex;
        this.itemCountToDisplay = itemCountToDisplay;
    }

    /**
     * A page of one placement, as shown by the paging.
     */
    NotificationContentState(int firstPlacementIndex) {
        this(firstPlacementIndex, 1);
    }

    int getFirstPlacementIndex() {
        return firstPlacementIndex;
    }

    int getItemCountToDisplay() {
        return itemCountToDisplay;
    }
}
