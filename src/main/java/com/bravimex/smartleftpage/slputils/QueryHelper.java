/*
 * Reads contacts and applications from content providers and turns each cursor row into an entity
 * list. getContacts queries the logging contact provider through a sort-specific, limited URI and
 * replaces stock Android package names with the device's default apps; in demo mode it skips the
 * provider and fills the list from a bundled JSON asset through getContactDemo. getContactsV2
 * queries the system contacts provider and falls back to every contact when that query returns
 * nothing. getApplications follows the same limited-URI pattern for application entries, and every
 * method uses only the Context given at construction.
 */
package com.bravimex.smartleftpage.slputils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.bravimex.smartleftpage.ui.slp.SLPContactV2;
import com.bravimex.smartleftpage.utils.JsonUtils;
import com.telmera.slp.Constants;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationContentProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactContentProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryHelper {

    private static final String TAG = "QueryHelper";
    /**
     * Only used to reach the ContentResolver and run the queries.
     */
    private Context mContext;
    private static final String PREFIX_PNG = "Avatar";
    /**
     * 30 * 24 * 60 * 60 is 2,592,000 as an int, and the long literal 1000l turns the last
     * multiplication into long arithmetic, giving 2,592,000,000 ms, which is above the int maximum
     * of about 2.147e9.
     */
    private static final long DELAY_ONE_MONTH = 30 * 24 * 60 * 60 * 1000l;

    public QueryHelper(Context context) {
        super();
        this.mContext = context;
    }

    // Contact data base access

    public ArrayList<LogContactEntity> getContacts(DbProvider.SortOrderType sortOrderType,
            int limit) {
        ArrayList<LogContactEntity> result = new ArrayList<LogContactEntity>();

        if (!DemoMode.getInstance().isEnabled()) {
            Cursor cursor = null;
            String where = null;
            String[] projection = {};

            LogUtil.i(TAG, "[getContacts] - Limit: " + limit + " Sort: "
                    + sortOrderType);
            Uri uri;
            // Nearest or any other value falls through to the favourite URI, so only Recent
            // changes the ordering here.
            switch (sortOrderType) {
                case Favourite:
                    uri = LogContactContentProvider.setUriLimitValue(
                            LogContactContentProvider.CONTENT_FAVOURITE_URI, limit);
                    break;
                case Recent:
                    uri = LogContactContentProvider.setUriLimitValue(
                            LogContactContentProvider.CONTENT_RECENT_URI, limit);
                    break;
                default:
                    uri = LogContactContentProvider.setUriLimitValue(
                            LogContactContentProvider.CONTENT_FAVOURITE_URI, limit);
                    break;
            }

            cursor = mContext.getContentResolver().query(uri,
                    projection, where, null, null);

            // A null cursor leaves the result empty instead of throwing.
            if (null != cursor) {
                LogContactEntity item;
                while (cursor.moveToNext()) {
                    item = new LogContactEntity(cursor);
                    // Entries with a null package name are added unchanged; the stock messaging,
                    // dialer and contacts packages are swapped for whatever ContactProvider
                    // reports as the default, compared case-insensitively.
                    if (item.packageName != null) {
                        if (item.packageName.equalsIgnoreCase("com.android.mms")) {
                            item.packageName = ContactProvider.getDefaultAppSms();
                        } else if ((item.packageName.equalsIgnoreCase("com.android.dialer"))
                                || (item.packageName.equalsIgnoreCase("com.android.phone"))) {
                            item.packageName = ContactProvider.getDefaultDialer();
                        } else if (item.packageName.equalsIgnoreCase("com.android.contacts")) {
                            item.packageName = ContactProvider.getDefaultContact();
                        }
                    }
                    result.add(item);
                    LogUtil.i(TAG, item.toString());
                }
                cursor.close();
            }
        }

        // Reached with an empty list in demo mode, because the provider branch above was skipped,
        // so the result holds only demo entries.
        if (DemoMode.getInstance().isEnabled()) {
            getContactDemo(result);
        }

        return result;
    }

    public ArrayList<SLPContactV2> getContactsV2(DbProvider.SortOrderType sortOrderType,
            int limit) {
        ArrayList<SLPContactV2> result = new ArrayList<SLPContactV2>();

        // In demo mode this version returns an empty list; it has no demo fallback.
        if (!DemoMode.getInstance().isEnabled()) {
            String selection = null;
            String[] selectionArgs = null;
            LogUtil.i(TAG, "[getContacts] - Limit: " + limit + " Sort: "
                    + sortOrderType);
            Uri uri;
            switch (sortOrderType) {
                case Favourite:
                    uri = ContactsContract.Contacts.CONTENT_STREQUENT_URI;
                    break;
                case Recent:
                    uri = ContactsContract.Contacts.CONTENT_FREQUENT_URI;
                    // Only contacts reached within the last 30 days qualify, for example a current
                    // time T gives a cutoff of T minus 2,592,000,000 ms, bound through the ?
                    // placeholder.
                    selection = ContactsContract.Contacts.LAST_TIME_CONTACTED + " > ?";
                    selectionArgs = new String[] {
                            Long.toString(System.currentTimeMillis() - DELAY_ONE_MONTH)
                    };
                    break;
                default:
                    // Sort types other than Favourite and Recent return the empty list at once,
                    // without querying and without the all-contacts fallback below.
                    return result;
            }

            Cursor cursor = mContext.getContentResolver().query(uri,
                    null, selection, selectionArgs,
                    null);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    result.add(new SLPContactV2(cursor));
                }
                cursor.close();
            }

            // When neither the starred nor the frequent query yields a row, every contact is
            // loaded with no selection, ordering or limit.
            if (result.size() == 0) {
                uri = ContactsContract.Contacts.CONTENT_URI;
                Cursor mCursor = mContext.getContentResolver().query(uri, null, null, null, null);

                if (null != mCursor) {
                    while (mCursor.moveToNext()) {
                        result.add(new SLPContactV2(mCursor));
                    }
                    mCursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Appends demo contacts parsed from contacts.json, whose top-level "Contacts" array must give
     * each object Name, Firstname, Email, Phone, Type and Avatar strings; Name becomes the last
     * name, Email the uid, and Phone the notification text.
     */
    public void getContactDemo(ArrayList<LogContactEntity> result) {
        try {

            String jsonString = JsonUtils.loadJSONFromAsset("contacts.json");
            Log.d(TAG, jsonString);
            JSONObject json = new JSONObject(jsonString);
            JSONArray contacts = json.getJSONArray("Contacts");

            LogContactEntity item;
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);

                String lastName = c.getString("Name");
                String firstName = c.getString("Firstname");
                String email = c.getString("Email");

                item = new LogContactEntity(0);
                item.firstName = firstName;
                item.lastName = lastName;
                item.uid = email;
                item.notificationText = c.getString("Phone");


                item.identifier = c.getString("Type");
                // Type picks the package that handles the entry, and unknown types go to the
                // contacts app; these names are not run through the default-app replacement done
                // in getContacts.
                switch (item.identifier) {
                    case "messenger":
                        item.packageName = "com.facebook.orca";
                        break;
                    case "skype":
                        item.packageName = "com.skype.raider";
                        break;
                    case "viber":
                        item.packageName = "com.viber.voip";
                        break;
                    case "standard"://Call
                        item.packageName = "com.android.dialer";
                        break;
                    case "whatsapp"://Message
                        item.packageName = "com.whatsapp";
                        break;
                    default:
                        item.packageName = "com.android.contacts";
                        break;
                }

                // The avatar path joins the demo folder and the file name with a slash.
                item.avatarURL = Constants.getDemoFolder()+"/" + c.getString("Avatar");
                result.add(item);
            }
            // Shuffles the whole list, including any entries the caller had already put in it.
            Collections.shuffle(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the contact queries, this one maps Nearest to its own URI; any other unmatched type
     * falls back to favourites.
     */
    private ArrayList<ApplicationEntry> getApplications(
            DbProvider.SortOrderType sortOrderType, int limit) {
        ArrayList<ApplicationEntry> result = new ArrayList<ApplicationEntry>();
        try {
            String where = null;
            Uri uri;
            switch (sortOrderType) {
                case Favourite:
                    uri = ApplicationContentProvider
                            .setUriLimitValue(
                                    ApplicationContentProvider.CONTENT_FAVOURITE_URI, limit);
                    break;
                case Recent:
                    uri = ApplicationContentProvider
                            .setUriLimitValue(
                                    ApplicationContentProvider.CONTENT_RECENT_URI, limit);
                    break;
                case Nearest:
                    uri = ApplicationContentProvider
                            .setUriLimitValue(
                                    ApplicationContentProvider.CONTENT_NEAREST_URI, limit);
                    break;
                default:
                    uri = ApplicationContentProvider
                            .setUriLimitValue(
                                    ApplicationContentProvider.CONTENT_FAVOURITE_URI, limit);
                    break;
            }

            Cursor entityCursor = mContext.getContentResolver().query(uri,
                    null, where, null, null);
            if (entityCursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                entityCursor.moveToFirst();
                while (!entityCursor.isAfterLast()) {
                    ApplicationEntry element = new ApplicationEntry(entityCursor);
                    result.add(element);
                    entityCursor.moveToNext();
                }
                entityCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Callback contract for handing over a list of application entries.
     */
    public interface IApplicationListener {
        void onResponse(ArrayList<ApplicationEntry> elements);
    }

    /**
     * Callback contract for handing over a list of contact entities, the same type that
     * getContacts returns.
     */
    public interface IContactListener {
        void onResponse(ArrayList<LogContactEntity> contacts);
    }
}
