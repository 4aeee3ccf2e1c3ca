/*
 * Orders contacts for search results: a name whose lowercased, accent-stripped form starts with
 * the search key sorts first, and the rest sort by name.
 */
package com.bravimex.smartleftpage.comparator;

import android.content.Context;

import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.telmera.smartleftpage.library.provider.contact.Contact;

import java.util.Comparator;

public class ComparatorContacts implements Comparator<Contact> {
    private String searchKey;
    private Context mContext;

    public ComparatorContacts(Context context, String searchKey) {
        this.mContext = context;
        this.searchKey = SearchUtils.removeAccents(mContext, searchKey);
    }

    @Override
    public int compare(Contact contact1, Contact contact2) {

        // Names must be non-null because toLowerCase is called on them.
        String name1 = SearchUtils.removeAccents(mContext, contact1.name.toLowerCase());
        String name2 = SearchUtils.removeAccents(mContext, contact2.name.toLowerCase());

        int index1 = name1.indexOf(searchKey);
        int index2 = name2.indexOf(searchKey);

        if (index1 == 0 && index2 != 0) {
            return -1;
        } else if (index1 != 0 && index2 == 0) {
            return 1;
        } else {
            // Tie-break uses the raw names, so case and accents affect it: "Zoe" sorts before
            // "anna".
            return contact1.name.compareTo(contact2.name);
        }

    }
}
