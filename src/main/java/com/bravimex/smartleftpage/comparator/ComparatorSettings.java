/*
 * Orders search settings entries so that a title whose lowercased, accent-stripped form starts
 * with the key comes first, with title order otherwise.
 */
package com.bravimex.smartleftpage.comparator;

import android.content.Context;

import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.slputils.SearchUtils;

import java.util.Comparator;

public class ComparatorSettings implements Comparator<SearchSettings> {

    private String searchKey;
    private Context mContext;

    public ComparatorSettings(Context context, String searchKey) {
        this.mContext = context;
        this.searchKey = SearchUtils.removeAccents(mContext, searchKey);
    }

    @Override
    public int compare(SearchSettings settings1, SearchSettings settings2) {

        String name1 = SearchUtils.removeAccents(mContext, settings1.title.toLowerCase());
        String name2 = SearchUtils.removeAccents(mContext, settings2.title.toLowerCase());

        // With key "wi", "Wi-Fi" (0) precedes "Display" (-1), while "Show Wi-Fi" (5) ranks like a
        // title without the key.
        int index1 = name1.indexOf(searchKey);
        int index2 = name2.indexOf(searchKey);

        if (index1 == 0 && index2 != 0) {
            return -1;
        } else if (index1 != 0 && index2 == 0) {
            return 1;
        } else {
            // Both or neither start with the key, so the raw titles decide, case-sensitively.
            return settings1.title.compareTo(settings2.title);
        }

    }
}
