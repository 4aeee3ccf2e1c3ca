// Stand-in for the core news SDK's item-click listener (com.cyratra.android.api), written from its callers.
package com.cyratra.android.api;

public interface TaboolaOnClickListener {
    /** Returns true when the app handled the click itself, so the SDK does not open the url. */
    boolean onItemClick(String clickType, String title, String url, boolean isOrganic);
}
