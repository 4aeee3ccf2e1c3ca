/*
 * Pairs one placement with a trending flag, which the public constructor sets to false.
 */
package com.cyratra.android.plus.notification;

import android.support.annotation.NonNull;

import com.cyratra.android.api.TBPlacement;

public class NotificationItem {
    @NonNull
    private TBPlacement placement;
    private boolean isPlacementTrending;

    public NotificationItem(TBPlacement placement) {
        this(placement, false);
    }

    /**
     * The Boolean named shouldShowHint is stored as the trending flag; it is unboxed, so passing
     * null throws a NullPointerException.
     */
    NotificationItem(TBPlacement placement, Boolean shouldShowHint) {
        this.placement = placement;
        this.isPlacementTrending = shouldShowHint;
    }

    @NonNull
    public TBPlacement getPlacement() {
        return placement;
    }

    public void setPlacement(@NonNull TBPlacement placement) {
        this.placement = placement;
    }

    public Boolean getPlacementTrending() {
        return isPlacementTrending;
    }

    public void setPlacementTrending(Boolean trending) {
        isPlacementTrending = trending;
    }
}
