/*
 * Orders display contacts by whether the lowercased, accent-stripped display name starts with the
 * search key, then by display name.
 */
package com.bravimex.smartleftpage.comparator;

import android.content.Context;

import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.bravimex.smartleftpage.ui.slp.SLPContactV2;

import java.util.Comparator;

public class ComparatorContactsV2 implements Comparator<SLPContactV2> {
    private String searchKey;
    private Context mContext;

    public ComparatorContactsV2(Context context, String searchKey) {
        this.mContext = context;
        this.searchKey = SearchUtils.removeAccents(mContext, searchKey);
    }

    @Override
    public int compare(SLPContactV2 contact1, SLPContactV2 contact2) {

        String name1 = SearchUtils.removeAccents(mContext, contact1.getDisplayName().toLowerCase());
        String name2 = SearchUtils.removeAccents(mContext, contact2.getDisplayName().toLowerCase());

        // Only index 0 matters; with key "jo", "John" (0) precedes "Bo Jones" (3), which ranks
        // like a name without the key.
        int index1 = name1.indexOf(searchKey);
        int index2 = name2.indexOf(searchKey);

        if (index1 == 0 && index2 != 0) {
            return -1;
        } else if (index1 != 0 && index2 == 0) {
            return 1;
        } else {
            // Reached when both or neither start with the key; display names are compared exactly
            // as returned, case-sensitively.
            return contact1.getDisplayName().compareTo(contact2.getDisplayName());
        }

    }
}
