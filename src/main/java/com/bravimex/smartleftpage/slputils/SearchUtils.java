/*
 * Searches the device's SMS store, contacts, settings index and launchable apps for a typed key,
 * and shapes the results for display. Text keys become SQLite REGEXP patterns through
 * valueToSQLiteRegex. That method first runs cleanInput to escape regex metacharacters and double
 * single quotes, then widens each accented letter to its group from the accents string array.
 * removeAccents uses the same array to fold letters for plain substring matching in the app search
 * and in boldStringWithKey. The cursor-based methods close their cursors in finally blocks, and
 * most of them catch exceptions and return what they gathered instead of throwing. The
 * installed-app list is a static list shared by the synchronized getListApps and
 * getAppsWithKeyWords, and prepareListApps fills it on a background thread.
 */
package com.bravimex.smartleftpage.slputils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony.CanonicalAddressesColumns;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.bean.SearchMessages;
import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.manager.SettingsSearchManager;
import com.bravimex.smartleftpage.ui.slp.SLPContactV2;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.CursorHelper;
import com.telmera.utils.FormatUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ThreadBlock;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static members; the single piece of shared state is the cached app list mApps.
 */
public class SearchUtils {

    private static final String TAG = "SearchUtils";
    private static final String[] SMS_PROJECTION = new String[]{
            Sms.ADDRESS, Sms.BODY, Sms.THREAD_ID
    };

    /**
     * Name passed to ThreadBlock for the background thread started by prepareListApps.
     */
    private static final String PREPARELISTAPPS = "preparelistappsSlp_thread";

    /**
     * Cached launchable apps; getListApps clears and refills this same list on each call, so a
     * caller still holding an earlier return value sees its contents change.
     */
    private static List<ApplicationEntry> mApps;

    /**
     * Matches SMS bodies against the accent-tolerant pattern only, with no contact lookup, newest
     * first under Sms.DEFAULT_SORT_ORDER. The projection is null, so every column is available and
     * raw_contact_id and person are read through CursorHelper with a null or 0 fallback argument.
     * On an error the list keeps the rows read before the failure.
     */
    public static ArrayList<SearchMessages> getSmsByKeyWithoutContact(Context context, String input_search, int limit) {
        ArrayList<SearchMessages> searchMessagses = new ArrayList<SearchMessages>();
        Cursor mCursor = null;
        try {
            // ContentResolver.query has no separate limit parameter, so the LIMIT clause rides on
            // the sort-order argument; it is appended for any value of limit, zero and negative
            // ones included.
            String sortOrder = Sms.DEFAULT_SORT_ORDER + " LIMIT " + limit;
            // The pattern sits inside a quoted SQL literal, and cleanInput inside
            // valueToSQLiteRegex has already doubled single quotes, so a key like it's stays one
            // literal. Only the lowercased body is tested, which lines up with the lowercased
            // pattern.
            String selection = "LOWER(" + Sms.BODY + ")" + " REGEXP '" + valueToSQLiteRegex(context, input_search) + "'";
            mCursor = context.getContentResolver().query(Sms.CONTENT_URI, null,
                    selection, null, sortOrder);
            if (mCursor != null && mCursor.getCount() > 0) {
                LogUtil.d("SearchUtils", "getSmsByKeyWords count:" + mCursor.getCount());
                while (mCursor.moveToNext()) {
                    SearchMessages mSearchMessages = new SearchMessages();
                    mSearchMessages.name = CursorHelper.getCursorString(mCursor, Sms.ADDRESS, null);
                    mSearchMessages.msg = CursorHelper.getCursorString(mCursor, Sms.BODY, null);
                    mSearchMessages.date = CursorHelper.getCursorLong(mCursor, Sms.DATE, 0);
                    mSearchMessages.threadId = CursorHelper.getCursorLong(mCursor, Sms.THREAD_ID, 0);
                    mSearchMessages.rowId = CursorHelper.getCursorLong(mCursor, Sms._ID, 0);
                    mSearchMessages.person = CursorHelper.getCursorLong(mCursor, Sms.PERSON, 0);
                    mSearchMessages.contactId = CursorHelper.getCursorString(mCursor, "raw_contact_id", null);
                    searchMessagses.add(mSearchMessages);
                }
            } else {
                LogUtil.d("SearchUtils", "getSmsByKeyWords is null");
            }

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return searchMessagses;
    }

    /**
     * Finds SMS that either belong to a contact whose name matches the key or whose body matches
     * it. Contact IDs from getContactIDs are turned into mobile-preferred numbers, and each number
     * is OR-ed as an exact address test in front of the body REGEXP. A key matching two contacts
     * with numbers A and B gives address = 'A' or address = 'B' or LOWER(body) REGEXP '...'.
     */
    public static ArrayList<SearchMessages> getSmsByKey(Context context, ContactProvider contactProvider, String input_search, int limit) {

        ArrayList<SearchMessages> searchMessagses = new ArrayList<SearchMessages>();
        Cursor mCursor = null;

        try {
            // A limit of -1 means every matching contact ID is collected.
            ArrayList<String> contactIds = getContactIDs(context, input_search, -1);
            StringBuffer bufferAddr = new StringBuffer();
            for (int i = 0; i < contactIds.size(); i++) {
                String numberForContactId = contactProvider.getPhoneNumberByContactId(contactIds.get(i), ContactProvider.PhoneReturnType.MobilePreferred);
                if (!TextUtils.isEmpty(numberForContactId)) {
                    // sqlEscapeString wraps the number in quotes and doubles any quote inside it;
                    // contacts without a number add nothing, which leaves just the body test.
                    bufferAddr.append(Sms.ADDRESS + " = ").append(DatabaseUtils.sqlEscapeString(numberForContactId)).append(" or ");
                }
            }
            String selection = bufferAddr.toString() + "LOWER(" + Sms.BODY + ")" + " REGEXP '" + valueToSQLiteRegex(context, input_search) + "'";

            String sortOrder = Sms.DEFAULT_SORT_ORDER + " LIMIT " + limit;
            mCursor = context.getContentResolver().query(Sms.CONTENT_URI, null, selection, null, sortOrder);
            if (mCursor != null && mCursor.getCount() > 0) {
                LogUtil.d("SearchUtils", "getSmsByKeyWords" + " count:" + mCursor.getCount());
                // Column indexes are resolved once before the loop instead of once per row.
                int address = mCursor.getColumnIndex(Sms.ADDRESS);
                int body = mCursor.getColumnIndex(Sms.BODY);
                int date = mCursor.getColumnIndex(Sms.DATE);
                int threadId = mCursor.getColumnIndex(Sms.THREAD_ID);
                int _id = mCursor.getColumnIndex(Sms._ID);
                while (mCursor.moveToNext()) {
                    String mAddress = mCursor.getString(address);
                    String mBody = mCursor.getString(body);
                    long mDate = mCursor.getLong(date);
                    long mThreadId = mCursor.getLong(threadId);
                    long m_id = mCursor.getLong(_id);
                    SearchMessages mSearchMessages = new SearchMessages();
                    // Each row's address is resolved back to a contact, which costs one
                    // PhoneLookup query per message.
                    String[] nameAndId = getContactNameAndId(context, mAddress);
                    if (nameAndId != null) {
                        String cName = nameAndId[0].toLowerCase();
                        String mInput_search = input_search.toLowerCase();
                        String mBody1 = mBody.toLowerCase();
                        // Rows from a known contact are kept only if the name or the body contains
                        // the key as a plain lowercase substring, without the accent folding the
                        // SQL pattern allowed. Rows whose address maps to no contact skip this
                        // test and are kept.
                        if (cName.indexOf(mInput_search) == -1 && mBody1.indexOf(mInput_search) == -1) {
                            continue;
                        }
                    }
                    LogUtil.d("SearchUtils", "address:" + mAddress);
                    LogUtil.d("SearchUtils", "body:" + mBody);
                    LogUtil.d("SearchUtils", "date:" + mDate);
                    // name and contactId stay null when the address maps to no contact.
                    mSearchMessages.name = nameAndId != null ? nameAndId[0] : null;
                    mSearchMessages.address = mAddress;
                    mSearchMessages.contactId = nameAndId != null ? nameAndId[1] : null;
                    mSearchMessages.msg = mBody;
                    mSearchMessages.date = mDate;
                    mSearchMessages.threadId = mThreadId;
                    mSearchMessages.rowId = m_id;
                    searchMessagses.add(mSearchMessages);
                }
            } else {
                LogUtil.d("SearchUtils", "getSmsByKeyWords is null key:" + input_search);
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return searchMessagses;
    }

    /**
     * Maps every phone number of the contacts that ContactProvider finds for the key (Like search)
     * to that contact's ID. It also adds the alternate forms FormatUtils.getPhonesPossibilities
     * produces for each number, so an SMS address written differently can still be found by exact
     * lookup. There is no try block, so provider failures reach the caller; searchSmsWithKey
     * catches them.
     */
    public static HashMap<String, String> getPhoneNumbersMap(Context context, String key) {
        // Doubles single quotes before the key reaches ContactProvider's Like search.
        String mInput_search = key.replaceAll("\\'", "\\'\\'");

        ContactProvider contactProvider = new ContactProvider(context);
        HashSet<String> contactIDs = contactProvider.getContactIDs(mInput_search, ContactProvider.SearchType.Like);
        ArrayList<String> listIds = new ArrayList<String>();
        listIds.addAll(contactIDs);
        HashMap<String, String> mPhoneNumbers = contactProvider.getPhoneNumbersForContactIds(listIds);

        // The keys are copied first because the loop below puts new entries into mPhoneNumbers;
        // iterating keySet directly while adding keys could fail with
        // ConcurrentModificationException.
        ArrayList<String> listAddress = new ArrayList<String>();
        listAddress.addAll(mPhoneNumbers.keySet());
        for (String address : listAddress) {
            String personId = mPhoneNumbers.get(address);
            ArrayList<String> possibilities = FormatUtils.getPhonesPossibilities(address, context);
            for (String possib : possibilities) {
                // A variant shared by two contacts ends up mapped to whichever contact is
                // processed last.
                mPhoneNumbers.put(possib, personId);
            }
        }
        return mPhoneNumbers;
    }

    /**
     * Body-only search whose results carry a contact ID when the sender address exactly matches a
     * key from getPhoneNumbersMap; a limit of zero or less means no cap. recipients is set to null
     * and name is left unset, so display code must resolve names from contactId or address.
     */
    public static ArrayList<SearchMessages> searchSmsWithKey(Context context, String key, int limit) {

        ArrayList<SearchMessages> searchMessagses = new ArrayList<SearchMessages>();
        Cursor cursor = null;
        try {
            HashMap<String, String> mPhoneNumbers = getPhoneNumbersMap(context, key);

            StringBuilder selection = new StringBuilder();
            String temp = "LOWER(" + Sms.BODY + ")" + " REGEXP '" + valueToSQLiteRegex(context, key) + "'";
            selection.append(temp);
            String[] projection = {Sms.ADDRESS, Sms.BODY, Sms.DATE, Sms.THREAD_ID, Sms._ID, Sms.PERSON};
            String sortOrder = Sms.DEFAULT_SORT_ORDER;
            // The limit is applied in SQL and again by the counter below, so both stop at the same
            // row.
            if (limit > 0) {
                sortOrder += " LIMIT " + limit;
            }

            cursor = context.getContentResolver().query(Sms.CONTENT_URI, projection, selection.toString(), null, sortOrder);

            {
                if (cursor != null) {
                    int columnIndexAddress      = cursor.getColumnIndex(Sms.ADDRESS);
                    int columnIndexBody         = cursor.getColumnIndex(Sms.BODY);
                    int columnIndexDate         = cursor.getColumnIndex(Sms.DATE);
                    int columnIndexThreadId     = cursor.getColumnIndex(Sms.THREAD_ID);
                    int columnIndex_Id          = cursor.getColumnIndex(Sms._ID);
                    int count = 0;
                    while (cursor.moveToNext()) {
                        String address = cursor.getString(columnIndexAddress);
                        String body = cursor.getString(columnIndexBody);
                        long date = cursor.getLong(columnIndexDate);
                        long threadId = cursor.getLong(columnIndexThreadId);
                        long _id = cursor.getLong(columnIndex_Id);

                        SearchMessages messages = new SearchMessages();
                        messages.recipients = null;
                        // This is an exact map lookup, so an address in a format that is not among
                        // the generated number variants gets a null contactId.
                        messages.contactId = mPhoneNumbers != null ? mPhoneNumbers.get(address) : null;
                        messages.address = address;
                        messages.msg = body;
                        messages.date = date;
                        messages.threadId = threadId;
                        messages.rowId = _id;
                        searchMessagses.add(messages);
                        count++;

                        if (limit > 0 && count >= limit) {
                            break;
                        }
                    }

                }
            }

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return searchMessagses;
    }

    /**
     * Turns the rows of the settings index cursor from SettingsSearchManager.search into
     * SearchSettings beans, stops at limit when it is positive, then sorts by comparator if one is
     * given. A null manager yields an empty list. If a row fails, for example on a non-numeric
     * icon, the exception is logged and the beans built so far are returned without the sort.
     */
    public static ArrayList<SearchSettings> searchSettingsByKey(SettingsSearchManager manager,
                                                                String input_search, Comparator comparator, int limit) {
        ArrayList<SearchSettings> listSearchSettings = new ArrayList<SearchSettings>();
        Cursor mCursor = null;
        try {
            // Single quotes are doubled before the key is handed to the manager's search.
            String mInput_search = input_search.replaceAll("\\'", "\\'\\'");
            if (manager != null) {
                mCursor = manager.search(mInput_search);
            }
            if (mCursor != null) {
                int data_title = mCursor.getColumnIndex("data_title");
                int data_summary_on = mCursor.getColumnIndex("data_summary_on");
                int data_summary_off = mCursor.getColumnIndex("data_summary_off");
                int data_entries = mCursor.getColumnIndex("data_entries");
                int icon = mCursor.getColumnIndex("icon");
                int intent_target_class = mCursor.getColumnIndex("intent_target_class");
                int intent_target_package = mCursor.getColumnIndex("intent_target_package");
                int key_reference = mCursor.getColumnIndex("data_key_reference");
                int screen_title = mCursor.getColumnIndex("screen_title");
                int intent_action = mCursor.getColumnIndex("intent_action");
                int class_name = mCursor.getColumnIndex("class_name");

                while (mCursor.moveToNext()) {
                    String mData_title = mCursor.getString(data_title);
                    String mData_summary_on = mCursor.getString(data_summary_on);
                    String mData_summary_off = mCursor.getString(data_summary_off);
                    String mData_entries = mCursor.getString(data_entries);
                    String mIcon = mCursor.getString(icon);
                    String mIntent_target_class = mCursor.getString(intent_target_class);
                    String mIntent_target_package = mCursor.getString(intent_target_package);
                    String mkey = mCursor.getString(key_reference);
                    // The icon column holds a drawable resource ID as text. An empty value falls
                    // back to empty_icon, while non-numeric text throws NumberFormatException into
                    // the catch.
                    int _icon = TextUtils.isEmpty(mIcon) ? R.drawable.empty_icon : Integer.parseInt(mIcon);

                    String mScreen_title = mCursor.getString(screen_title);
                    String mIntent_action = mCursor.getString(intent_action);
                    String mClass_name = mCursor.getString(class_name);

                    SearchSettings mSearchSettings = new SearchSettings();
                    mSearchSettings.title           = mData_title;
                    mSearchSettings.summaryOn       = mData_summary_on;
                    mSearchSettings.summaryOff      = mData_summary_off;
                    mSearchSettings.entries         = mData_entries;
                    mSearchSettings.iconResId       = _icon;
                    mSearchSettings.key             = mkey;
                    mSearchSettings.packageName     = mIntent_target_package;
                    mSearchSettings.className       = mIntent_target_class;
                    mSearchSettings.screenTitle     = mScreen_title;
                    mSearchSettings.action          = mIntent_action;
                    mSearchSettings.fragName        = mClass_name;
                    listSearchSettings.add(mSearchSettings);
                    if (limit > 0 && listSearchSettings.size() >= limit) {
                        break;
                    }
                }
            }
            if (comparator != null) {
                Collections.sort(listSearchSettings, comparator);
            }

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return listSearchSettings;
    }

    /**
     * Null-safe, case-insensitive substring test: title Wi-Fi with key fi gives true, and a null
     * argument on either side gives false.
     */
    private static boolean matchSearchKey(String title, String input_search) {
        return title != null && input_search != null
                && title.toLowerCase().indexOf(input_search.toLowerCase()) != -1;
    }

    /**
     * Collects the contact IDs whose structured-name rows have a display name matching the
     * accent-tolerant pattern, ordered by given name. A limit of zero or less means no cap. Rows
     * without a CONTACT_ID column, or with a null ID, are skipped and not counted. A null key or
     * an error gives the IDs collected so far.
     */
    private static ArrayList<String> getContactIDs(Context context, String input_search, int limit) {
        ArrayList<String> idList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            if (input_search != null) {
                String key = (input_search.toLowerCase().trim());
                // The pattern goes in as a bound argument, not inside a literal, so the quote
                // doubling done by cleanInput is undone here; otherwise a name like O'Neil would
                // be searched as O''Neil.
                String regexKey = valueToSQLiteRegex(context, key).replace("''", "'");
                // The Data view carries the display name on every data row, so restricting to the
                // structured-name MIME type keeps a contact from coming back once for each phone,
                // email or other row it owns.
                String constraint1 = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " +
                        "LOWER(" + ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + ")" + " REGEXP ?";
                String[] selectionArgs1 = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, regexKey};
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, constraint1, selectionArgs1
                        , ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                if (cursor != null) {
                    int count = 0;
                    while (cursor.moveToNext()) {
                        int ColumnIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                        if (ColumnIndex < 0) {
                            continue;
                        }
                        java.lang.String Id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        if (Id != null) {
                            idList.add(Id);
                        } else {
                            continue;
                        }
                        count++;
                        if (limit > 0 && count >= limit) {
                            break;
                        }
                    }
                    cursor.close();
                }

            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return idList;
    }

    /**
     * Escapes a key so it can sit both inside a SQLite single-quoted literal and in a regular
     * expression. Backslashes are doubled first so the backslashes added by later steps are not
     * doubled again. Single quotes become two quotes, and each of # * . + ( ) [ ] ? ^ $ | { } gets
     * a backslash, so a.b' becomes a\.b''. A null input returns null.
     */
    public static String cleanInput(String input) {
        if (input == null)
            return null;

        String str = null;
        try {
            str = input.replaceAll("\\\\", "\\\\\\\\");
            str = str.replaceAll("\\'", "\\'\\'");
            str = str.replaceAll("#", "\\\\#");
            str = str.replaceAll("\\*", "\\\\*");
            str = str.replaceAll("\\.", "\\\\.");
            str = str.replaceAll("\\+", "\\\\+");
            str = str.replaceAll("\\(", "\\\\(");
            str = str.replaceAll("\\)", "\\\\)");
            str = str.replaceAll("\\[", "\\\\[");
            str = str.replaceAll("\\]", "\\\\]");
            str = str.replaceAll("\\?", "\\\\?");
            str = str.replaceAll("\\^", "\\\\^");
            str = str.replaceAll("\\$", "\\\\$");
            str = str.replaceAll("\\|", "\\\\|");
            str = str.replaceAll("\\{", "\\\\{");
            str = str.replaceAll("\\}", "\\\\}");
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }

        return str;
    }

    // Builds a REGEXP pattern in which each accented letter matches any character of its accent group.
    public static String valueToSQLiteRegex(Context context, String value) {
        // A null value comes back from cleanInput as null and then throws at toCharArray; each
        // caller in this class makes the call inside a try block.
        value = cleanInput(value);

        // Each string in the accents array is one group of interchangeable letters, and the first
        // group that contains a character is the one used.
        String[] accentsArray = context.getResources().getStringArray(R.array.accents);
        StringBuilder sb = new StringBuilder();
        sb.append(".*(");

        char[] chars = value.toCharArray();
        for (char c : chars) {
            String matchAccentStr = null;
            for (String accentsStr : accentsArray) {
                if (accentsStr.contains(Character.toString(c))) {
                    matchAccentStr = accentsStr;
                    break;
                }
            }
            if (matchAccentStr != null) {
                // Closes the current literal group, inserts a one-character class holding the
                // whole accent group, and opens a new group. For the key caf followed by an
                // accented e in group G, the builder ends up holding .*(caf)[G]{1}().*, and the
                // empty () is stripped below.
                sb.append(")[" + matchAccentStr + "]{1}(");
            } else {
                sb.append(c);
            }
        }

        sb.append(").*");
        // Removing () drops the groups left empty when a key starts or ends with an accented
        // letter; an empty key gives .*.*, which matches everything. Lowercasing lines the pattern
        // up with the LOWER() applied to the searched columns.
        return sb.toString().replace("()", "").toLowerCase();
    }

    /**
     * Demo-mode contact search. An empty list is first filled from the contact helper's demo data,
     * then that same list is filtered in place and returned. Entries removed by the filter are
     * gone from the caller's list, so a later call with a wider key reloads the demo data only
     * once the list has become empty.
     */
    public static ArrayList<LogContactEntity> getAllContactsWithKeyDemo(String input_search, ArrayList<LogContactEntity> list) {
        if (list.size() == 0) {
            Log.d(TAG, "DEMO  needs get Json ");
            SLPUIManager.getInstance().getContactHelper().getContactDemo(list);
            if (list.size() > 0) {
                Log.d(TAG, "DEMO item 0 :" + list.get(0).toString());
            } else {
                Log.d(TAG, "DEMO no contacts ");
            }
        }
        filterContactDemo(list, input_search);
        return list;
    }

    private static void filterContactDemo(ArrayList<LogContactEntity> list, String input_search) {
        Iterator<LogContactEntity> li = list.iterator();
        while (li.hasNext()) {
            LogContactEntity cts = li.next();

            // The fields are joined without separators, and a null field adds the text null, so a
            // key can match across a field boundary: first name Ann and last name Lee match the
            // key nle.
            String name = cts.firstName + cts.lastName + cts.uid;
            if (!(name.toLowerCase().contains(input_search.toLowerCase()))) {
                li.remove();
            }
        }

        Log.d(TAG, "filtered  :" + list.toString());
    }

    /**
     * Queries aggregate contacts whose lowercased display name matches the accent-tolerant
     * pattern, ordered by display name. A positive limit is applied both in SQL and while
     * collecting. Duplicate IDs are dropped through a linear contains check, and the result is
     * sorted by comparator. Errors only print a stack trace, and the method returns what it
     * collected.
     */
    public static ArrayList<Contact> getAllContactsWithKey(Context context, String input_search, Comparator comparator, int limit) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Cursor cur = null;
        try {
            ArrayList<String> listIds = new ArrayList<String>();
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
            };
            String selection = "LOWER(" + ContactsContract.Contacts.DISPLAY_NAME + ")" + " REGEXP ?";
            String[] selectionArgs = {valueToSQLiteRegex(context, input_search).replace("''", "'")};
            String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
            if (limit > 0) {
                order += " LIMIT " + limit;
            }
            cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, order);
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Contact mContact = new Contact();
                    mContact.id = CursorHelper.getCursorString(cur,
                            ContactsContract.Contacts._ID, null);
                    mContact.name = CursorHelper.getCursorString(cur,
                            ContactsContract.Contacts.DISPLAY_NAME, null);
                    if (mContact.name != null) {
                        // A display name is split into first and last name only when it has
                        // exactly two space-separated parts, as in Ann Lee; Ann Marie Lee or a
                        // one-word name leaves both fields null.
                        String[] splits = mContact.name.split(" ");
                        if (splits != null && splits.length == 2) {
                            mContact.firstName = splits[0];
                            mContact.lastName = splits[1];
                        } else {
                            mContact.firstName = null;
                            mContact.lastName = null;
                        }
                    } else {
                        mContact.firstName = null;
                        mContact.lastName = null;
                    }
                    if (!listIds.contains(mContact.id)) {
                        listIds.add(mContact.id);
                        contacts.add(mContact);
                        if (limit > 0 && listIds.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            Collections.sort(contacts, comparator);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return contacts;
    }

    /**
     * Same search as getAllContactsWithKey, but each SLPContactV2 is built from the current cursor
     * row. The projection therefore also carries the photo thumbnail URI, and duplicates are
     * detected by the integer getId value.
     */
    public static ArrayList<SLPContactV2> getAllContactsV2WithKey(Context context, String input_search, Comparator<SLPContactV2> comparator, int limit) {
        ArrayList<SLPContactV2> contacts = new ArrayList<>();
        Cursor cur = null;
        try {
            ArrayList<Integer> listIds = new ArrayList<>();
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };

            String selection = "LOWER(" + ContactsContract.Contacts.DISPLAY_NAME + ")" + " REGEXP ?";
            String[] selectionArgs = {valueToSQLiteRegex(context, input_search).replace("''", "'")};

            String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
            if (limit > 0) {
                order += " LIMIT " + limit;
            }
            cur = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, order);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    SLPContactV2 mContact = new SLPContactV2(cur);

                    if (!listIds.contains(mContact.getId())) {
                        listIds.add(mContact.getId());
                        contacts.add(mContact);
                        if (limit > 0 && listIds.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            Collections.sort(contacts, comparator);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return contacts;
    }

    /**
     * Builds the contacts matching the key together with the identifiers that communication apps
     * use. Each Contact gets services keyed by package name: the contact ID for the contacts app,
     * the first email for mail apps, the mobile-preferred number for dialer and messaging apps,
     * and the Skype, Viber, WeChat and WhatsApp identifiers the provider finds. Every row costs
     * several extra lookups: phone, email and four app identifiers.
     */
    public static ArrayList<Contact> getContactsForCom(Context context, ContactProvider contactProvider, String input_search, int limit) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Cursor mCursor = null;
        try {
            {
                ArrayList<String> listIds = new ArrayList<String>();
                String[] projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER};
                String selection = "LOWER(" + ContactsContract.Contacts.DISPLAY_NAME + ")" + " REGEXP ?";
                String[] selectionArgs = {valueToSQLiteRegex(context, input_search).replace("''", "'")};
                // LIMIT is appended for any limit here, while getAllContactsWithKey adds it only
                // when the limit is positive.
                String order = ContactsContract.Contacts.DISPLAY_NAME + " ASC" + " LIMIT " + limit;
                mCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, order);
                if (mCursor != null && mCursor.getCount() > 0) {
                    while (mCursor.moveToNext()) {
                        Contact mContact = new Contact();
                        mContact.id = CursorHelper.getCursorString(mCursor,
                                ContactsContract.Contacts._ID, null);
                        mContact.name = CursorHelper.getCursorString(mCursor,
                                ContactsContract.Contacts.DISPLAY_NAME, null);
                        if (mContact.name != null) {
                            String[] splits = mContact.name.split(" ");
                            if (splits != null && splits.length == 2) {
                                mContact.firstName = splits[0];
                                mContact.lastName = splits[1];
                            } else {
                                mContact.firstName = null;
                                mContact.lastName = null;
                            }
                        } else {
                            mContact.firstName = null;
                            mContact.lastName = null;
                        }
                        int hasPhoneNumber = CursorHelper.getCursorInteger(mCursor,
                                ContactsContract.Contacts.HAS_PHONE_NUMBER, 0);
                        // The phone lookup is skipped for contacts that the provider flags as
                        // having no number; phone then stays null and the phone-based services are
                        // not added.
                        if (hasPhoneNumber > 0) {
                            mContact.phone = contactProvider.getPhoneNumberByContactId(
                                    mContact.id, ContactProvider.PhoneReturnType.MobilePreferred);
                        }
                        if (mContact.id != null) {
                            mContact.addService("com.android.contacts", mContact.id);
                        }
                        String email = getEmailForContactId(context, mContact.id);
                        mContact.email = email;
                        if (email != null) {
                            mContact.addService("com.google.android.gm", email);
                            mContact.addService("com.android.email", email);
                        }

                        if (mContact.phone != null) {
                            mContact.addService("com.google.android.apps.messaging", mContact.phone);
                            mContact.addService("com.android.dialer", mContact.phone);
                            mContact.addService("com.android.phone", mContact.phone);
                            mContact.addService("com.android.mms", mContact.phone);
                        }

                        String skype = contactProvider.getIdentifierSkypeByContactId(mContact.id);
                        if (skype != null) {
                            mContact.addService("com.skype.raider", skype);
                        }
                        String viber = contactProvider.getIdentifierViberByContactId(mContact.id);
                        if (viber != null) {
                            mContact.addService("com.viber.voip", viber);
                        } else if (mContact.phone != null) {
                            mContact.addService("com.viber.voip", mContact.phone);
                        }
                        String wechat = contactProvider.getIdentifierWeChatByContactId(mContact.id);
                        if (wechat != null) {
                            mContact.addService("com.tencent.mm", wechat);
                        } else if (mContact.phone != null) {
                            mContact.addService("com.tencent.mm", mContact.phone);
                        }
                        String whatsapp = contactProvider.getIdentifierWhatsAppByContactId(mContact.id);
                        if (whatsapp != null) {
                            mContact.addService("com.whatsapp", whatsapp);
                        } else if (mContact.phone != null) {
                            mContact.addService("com.whatsapp", mContact.phone);
                        }

                        LogUtil.i(TAG, "account_type: " + CursorHelper.getCursorString(mCursor, "account_type", ""));

                        // The linear contains check keeps a contact ID from being added twice, and
                        // the positive limit stops collection once that many distinct contacts are
                        // held.
                        if (!listIds.contains(mContact.id)) {
                            listIds.add(mContact.id);
                            contacts.add(mContact);
                            if (limit > 0 && listIds.size() >= limit) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return contacts;

    }

    /**
     * Returns the DATA column of the contact's first email row, or null when the contact has no
     * email or the query fails. No sort order is given, so "first" means the provider's order.
     */
    private static String getEmailForContactId(Context context, String id) {
        Cursor emailCur = null;
        String email = null;
        try {
            emailCur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
            if (emailCur != null) {
                if (emailCur.moveToNext()) {
                    email = CursorHelper.getCursorString(emailCur, ContactsContract.CommonDataKinds.Email.DATA,
                            null);
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (emailCur != null) {
                emailCur.close();
            }
        }
        return email;
    }

    /**
     * Reads the canonical-address IDs of a conversation from the MmsSms
     * conversations/<threadId>/recipients path; the result feeds getAddressByRecipients. If
     * several rows come back, the last one wins, and null means no row or an error.
     */
    public static String[] getRecipientsFromThread(Context context, long threadId) {
        Cursor c = null;
        String[] recipients = null;

        try {
            LogUtil.d("SearchUtils", "getRecipientsFromThread id:" + threadId);
            c = context.getContentResolver().query(Uri.withAppendedPath(MmsSms.CONTENT_URI, "conversations/" + threadId + "/recipients"),
                    new String[]{Threads.RECIPIENT_IDS}, null, null, null);

            if (c != null) {
                while (c.moveToNext()) {
                    // Recipient IDs are stored in one column separated by spaces, so the value 3 7
                    // becomes {3, 7}.
                    recipients = c.getString(0).split(" ");
                }
            }

            if (recipients != null) {
                for (int i = 0; i < recipients.length; i++) {
                    LogUtil.d("SearchUtils", "recipients id:" + recipients[i]);
                }
            }
            return recipients;

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return recipients;
    }

    /**
     * Turns the canonical-address IDs from getRecipientsFromThread into address strings by OR-ing
     * one _id test per ID against the canonical-addresses table. A null input gives an empty
     * array, and an error gives null. Addresses come back in the provider's order, not in the
     * order of the input IDs.
     */
    public static String[] getAddressByRecipients(Context context, String[] recipients) {
        Cursor c = null;

        try {
            List<String> recipientsList = new ArrayList<String>();
            String sql = null;
            if (recipients != null) {
                // The first ID seeds the WHERE clause, and the loop adds an OR term for every ID,
                // the first included, which does not change the matched rows. An empty array
                // throws on recipients[0] and ends in the catch, which returns null.
                sql = CanonicalAddressesColumns._ID + " = " + recipients[0];
                StringBuilder builder = new StringBuilder(sql);

                for (String recipient : recipients) {
                    builder.append(" OR " + CanonicalAddressesColumns._ID + " = ");
                    builder.append(recipient);
                }
                sql = builder.toString();
                c = context.getContentResolver().query(Uri.withAppendedPath(MmsSms.CONTENT_URI, "canonical-addresses"),
                        new String[]{CanonicalAddressesColumns.ADDRESS}, sql, null, null);

                if (c != null) {
                    while (c.moveToNext()) {
                        LogUtil.d("SearchUtils", "address:" + c.getString(0));
                        recipientsList.add(c.getString(0));
                    }
                }
            }
            String[] mRecipients = (String[]) recipientsList.toArray(new String[]{});

            return mRecipients;
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Looks up the contact for a phone address through PhoneLookup. It returns {display name, _id}
     * from the first row ordered by name, or null for an empty address, a number that normalizes
     * to nothing, no match, or an error.
     */
    public static String[] getContactNameAndId(Context context, String address) {
        String[] result = null;
        Cursor contactsCur = null;
        try {
            LogUtil.d("SearchUtils", "getContactNameAndId number:" + address);

            if (TextUtils.isEmpty(address)) {
                return null;
            }
            final String normalizedNumber = PhoneNumberUtils.normalizeNumber(address);
            // The caller-ID min-match form serves only as a non-empty check; the lookup itself
            // uses normalizedNumber.
            final String CINmatch = PhoneNumberUtils.toCallerIDMinMatch(normalizedNumber);

            if (!TextUtils.isEmpty(normalizedNumber) && !TextUtils.isEmpty(CINmatch)) {
                LogUtil.d("SearchUtils", "number:" + address);

                final ContentResolver resolver = context.getContentResolver();
                String[] projection = {Phone.DISPLAY_NAME, Phone._ID};
                // A failing query is caught here, so contactsCur stays null and the method returns
                // null without reporting to tracking.
                try {
                    contactsCur = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, normalizedNumber),
                            projection, null, null, Phone.DISPLAY_NAME + " ASC");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (contactsCur != null && contactsCur.getCount() > 0) {
                    if (contactsCur.moveToFirst()) {
                        LogUtil.d("SearchUtils", "name:" + CursorHelper.getCursorString(contactsCur,
                                Phone.DISPLAY_NAME, null));
                        LogUtil.d("SearchUtils", "id:" + CursorHelper.getCursorString(contactsCur, Phone._ID,
                                null));

                        result = new String[]{
                                CursorHelper.getCursorString(contactsCur, Phone.DISPLAY_NAME, null),
                                CursorHelper.getCursorString(contactsCur, Phone._ID, null)
                        };
                    }
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        } finally {
            if (contactsCur != null) {
                contactsCur.close();
            }
        }
        return result;
    }

    /**
     * Warms the app cache on a ThreadBlock background thread. The result is only logged, because
     * getListApps stores it in mApps itself.
     */
    public static void prepareListApps(final Context context) {

        ThreadBlock.newThread(PREPARELISTAPPS, context, new ThreadBlock.OnThread() {
            @Override
            public Object run() {
                return SearchUtils.getListApps(context, true);
            }

            @Override
            public void onTerminate(Object obj, Exception error) {
                if (error == null && obj != null) {
                    LogUtil.d(TAG, "Apps list prepared with success");
                } else if (error != null) {
                    LogUtil.e(TAG, error.getMessage());
                }
            }
        });
    }

    /**
     * Rebuilds the shared mApps list from the activities that answer ACTION_MAIN with
     * CATEGORY_LAUNCHER, skipping the current launcher's own package and any activity whose label
     * is null. Being static synchronized, it holds the class lock while the package manager is
     * queried, so concurrent calls and getAppsWithKeyWords wait for each other.
     */
    public static synchronized List<ApplicationEntry> getListApps(Context context, boolean refresh) {
        // launcherPackage must not be null, or the equals call in the loop throws.
        String launcherPackage = PackageUtils.getLauncherPackage(context);
        if (mApps == null) {
            mApps = new ArrayList<ApplicationEntry>();
        } else {
            mApps.clear();
        }
        PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < pkgAppsList.size(); i++) {
            ResolveInfo resInfo = pkgAppsList.get(i);
            if (resInfo.activityInfo != null) {
                if (launcherPackage.equals(resInfo.activityInfo.applicationInfo.packageName))
                    continue;
                CharSequence label = resInfo.activityInfo.loadLabel(packageManager);
                if (label == null)
                    continue;
                ApplicationEntry app = new ApplicationEntry(context, resInfo);
                mApps.add(app);
            }
        }
        return mApps;
    }

    /**
     * Matches the key against app titles as an accent-folded, uppercase substring, keeping at most
     * limit apps when limit is positive, and sorts the matches with comparator; the key ab matches
     * a title like Tab. It rebuilds the app list through getListApps first, so every search
     * queries the package manager again.
     */
    public static synchronized List<ApplicationEntry> getAppsWithKeyWords(Context context, String input_search,
                                                             Comparator comparator, int limit) {
        List<ApplicationEntry> searchApps = new ArrayList<ApplicationEntry>();
        try {
            String key = input_search.toUpperCase();
            key = removeAccents(context, key);
            List<ApplicationEntry> mApps = getListApps(context, false);
            for (ApplicationEntry application : mApps) {
                if (application.title != null) {
                    String appTitle = application.title;
                    appTitle = removeAccents(context, appTitle).toUpperCase();
                    // Scanning stops at the first match beyond the limit, so the apps kept depend
                    // on the package manager's order, and comparator only orders the ones already
                    // kept.
                    if (appTitle.indexOf(key) != -1) {

                        if (limit <= 0 || searchApps.size() < limit) {
                            searchApps.add(application);
                            LogUtil.d("SearchUtils", application.title + " "
                                    + application.packageName);
                        } else {
                            break;
                        }

                    }
                }
            }

            Collections.sort(searchApps, comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchApps;
    }

    /**
     * Replaces each character found in an accents group with that group's first character and
     * leaves all other characters unchanged. The output therefore has the same length as the
     * input, which boldStringWithKey relies on for its span indexes. If a group starts with a
     * plain e and holds its accented variants, each of those variants becomes e.
     */
    public static String removeAccents(Context context, String input) {
        String[] accentsArray = context.getResources().getStringArray(R.array.accents);
        StringBuilder sb = new StringBuilder();

        char[] chars = input.toCharArray();

        for (char c : chars) {
            String matchAccentStr = null;
            for (String accentsStr : accentsArray) {
                if (accentsStr.contains(Character.toString(c))) {
                    matchAccentStr = accentsStr;
                    break;
                }
            }
            if (matchAccentStr != null && matchAccentStr.length() >= 1) {
                String normalChar = matchAccentStr.substring(0, 1);
                sb.append(normalChar);
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Bolds the first case- and accent-insensitive occurrence of key in str. Both strings are
     * uppercased and folded, the match is located in the folded copy, and the span goes at the
     * same indexes on the original str. Assuming é is grouped with e, str Café with key cafe
     * matches at index 0 and bolds characters 0 to 4. Returns null for a null argument and an
     * unstyled string when the key is not found.
     */
    public static CharSequence boldStringWithKey(Context context, String str, String key) {
        SpannableString spannableString = null;
        try {
            LogUtil.d("SearchUtils", "source:" + str);
            LogUtil.d("SearchUtils", "key:" + key);
            if (str == null || key == null) {
                return null;
            }
            String mStr = str.toUpperCase();
            String mKey = key.toUpperCase();

            mStr = removeAccents(context, mStr);
            mKey = removeAccents(context, mKey);
            LogUtil.d("SearchUtils", "cleanSource:" + mStr);
            LogUtil.d("SearchUtils", "cleanKey:" + mKey);
            spannableString = new SpannableString(str);

            int mFirstIndex = mStr.indexOf(mKey);
            if (mFirstIndex >= 0) {
                int mLastIndex = mFirstIndex + key.length();
                // The same shared mTextStyle instance is attached to each string this method
                // returns.
                spannableString.setSpan(mTextStyle, mFirstIndex, mLastIndex, 0);
            }
        } catch (Exception ex) {
            TrackingUtils.getInstance().logExceptionWithVersion(ex, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
        return spannableString;
    }

    /**
     * Single bold span shared by every call to boldStringWithKey.
     */
    private static CharacterStyle mTextStyle = new StyleSpan(Typeface.BOLD);

    /**
     * Styles a title shaped like name (detail): the text before the first ( gets sans-serif-medium
     * and the parenthesised part gets sans-serif. For Wi-Fi followed by a space and (on), mIndex
     * is 6 and the parts are 6 and 3 characters long, so the spans cover 0 to 6 and 6 to 10.
     * Without a ( the string is returned unstyled, and null gives null.
     */
    public static CharSequence setTitleString(String str) {
        SpannableString spannableString = null;
        if (str != null) {
            try {
                spannableString = new SpannableString(str);
                TypefaceSpan oneTypefaceSpan = new TypefaceSpan("sans-serif-medium");
                TypefaceSpan twoTypefaceSpan = new TypefaceSpan("sans-serif");
                int mIndex = str.indexOf("(");
                String split = "\\(";
                String[] texts = str.split(split);
                if (texts != null && texts.length >= 2) {
                    spannableString.setSpan(oneTypefaceSpan, 0, texts[0].length(), 0);
                    // The end index is mIndex plus the second part's length plus one for the (
                    // itself; when the string holds more than one (, only the text up to the
                    // second ( is covered.
                    spannableString.setSpan(twoTypefaceSpan, mIndex, texts[1].length() + mIndex + 1, 0);
                }
            } catch (Exception ex) {
                TrackingUtils.getInstance().logExceptionWithVersion(ex, TrackingUtils.AppVersion.SLP, "1.1.0.74");
            }
        }
        return spannableString;
    }

    /**
     * Formats a timestamp for result lists, abbreviated with capitalised AM/PM. A time from the
     * current day shows only the clock time, one from an earlier day of this year shows the date,
     * and one from another year shows the date with the year. Both Time objects use the default
     * time zone, so "today" follows the device's local calendar.
     */
    public static String formatTime(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();

        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL;
        formatFlags |= DateUtils.FORMAT_CAP_AMPM;

        // The year is compared first because yearDay alone would treat the same calendar day of an
        // earlier year as today.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            formatFlags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, formatFlags);
    }
}
