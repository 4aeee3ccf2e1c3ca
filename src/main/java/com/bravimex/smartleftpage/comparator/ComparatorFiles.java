/*
 * Orders files for search results: a file name whose lowercased, accent-stripped form starts with
 * the key sorts first, and the rest sort by name.
 */
package com.bravimex.smartleftpage.comparator;

import android.content.Context;

import com.bravimex.smartleftpage.slputils.SearchUtils;

import java.io.File;
import java.util.Comparator;

public class ComparatorFiles implements Comparator<File> {
    private Context mContext;
    private String searchKey;

    public ComparatorFiles(Context context, String searchKey) {
        mContext = context;
        this.searchKey = SearchUtils.removeAccents(mContext, searchKey);
    }

    @Override
    public int compare(File f1, File f2) {
        // Only the last path segment is compared, so the folders holding the files play no part.
        String name1 = SearchUtils.removeAccents(mContext, f1.getName().toLowerCase());
        String name2 = SearchUtils.removeAccents(mContext, f2.getName().toLowerCase());

        int index1 = name1.indexOf(searchKey);
        int index2 = name2.indexOf(searchKey);

        if (index1 == 0 && index2 != 0) {
            return -1;
        } else if (index1 != 0 && index2 == 0) {
            return 1;
        } else {
            // Raw names decide ties, so "B.txt" sorts before "a.txt".
            return f1.getName().compareTo(f2.getName());
        }
    }
}
