/*
 * Orders application entries for search results: a title whose lowercased, accent-stripped form
 * starts with the search key sorts first, and any other pair falls back to plain title order.
 */
package com.bravimex.smartleftpage.comparator;

import android.content.Context;

import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;

import java.util.Comparator;

public class ComparatorApps implements Comparator<ApplicationEntry> {
    private String searchKey;
    private Context mContext;

    public ComparatorApps(Context context, String searchKey) {
        this.mContext = context;
        this.searchKey = SearchUtils.removeAccents(mContext, searchKey);
    }

    @Override
    public int compare(ApplicationEntry appEntity1, ApplicationEntry appEntity2) {

        String name1 = SearchUtils.removeAccents(mContext, appEntity1.title.toLowerCase());
        String name2 = SearchUtils.removeAccents(mContext, appEntity2.title.toLowerCase());

        int index1 = name1.indexOf(searchKey);
        int index2 = name2.indexOf(searchKey);

        // With key "ca", "Camera" (index 0) sorts before "Maps" (index -1); a match later in a
        // name counts the same as no match.
        if (index1 == 0 && index2 != 0) {
            return -1;
        } else if (index1 != 0 && index2 == 0) {
            return 1;
        } else {
            // Both titles start with the key or neither does, so the raw titles decide,
            // case-sensitively and with accents kept.
            return appEntity1.title.compareTo(appEntity2.title);
        }

    }
}
