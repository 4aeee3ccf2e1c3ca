// Stand-in for the core news SDK's per-placement request (com.cyratra.android.api), written from its callers.
package com.cyratra.android.api;

public class TBPlacementRequest {
    private final String placementName;
    private final int recCount;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private boolean available = true;

    public TBPlacementRequest(String placementName, int recCount) {
        this.placementName = placementName;
        this.recCount = recCount;
    }

    public TBPlacementRequest setThumbnailSize(int width, int height) {
        thumbnailWidth = width;
        thumbnailHeight = height;
        return this;
    }

    public TBPlacementRequest setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    public String getPlacementName() {
        return placementName;
    }

    public int getRecCount() {
        return recCount;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public boolean isAvailable() {
        return available;
    }
}
