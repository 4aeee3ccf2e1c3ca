/*
 * Holds one notification log entry tied to a contact and moves it between three forms: a row of
 * the log_contact table, an Intent with the ACTION_LOG_CONTACT action, and a plain object. A row
 * comes in through the Cursor constructor and goes out through getContentValues. An Intent goes
 * out through toIntent and comes back through the Intent constructor, and both incoming paths end
 * by deriving avatarURL. completeWithContact and updateContactUid fill in contact data and the
 * hashed uid, and displayName picks a label from the names or the identifier.
 */
package com.telmera.smartleftpage.library.provider.contact;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.telmera.smartleftpage.library.provider.AbstractEntity;
import com.telmera.utils.CursorHelper;
import com.telmera.utils.FormatUtils;
import com.telmera.utils.Utils;

public class LogContactEntity extends AbstractEntity {
    public static String TAG = "LogContactEntity";

    /**
     * Values for the type column, set through the type constructor; the Cursor and Intent
     * constructors fall back to 0, the LOG_TYPE_RECIEVED value, when type is absent.
     */
    public static int LOG_TYPE_RECIEVED = 0x0;
    public static int LOG_TYPE_SENT = 0x1;

    public static final String TABLE_NAME = "log_contact";
    public static final String COLUMN_NAME_UID = "uid";
    public static final String COLUMN_NAME_NOTIFICATION_TITLE = "notification_title";
    public static final String COLUMN_NAME_NOTIFICATION_SUBTITLE = "notification_subtitle";
    public static final String COLUMN_NAME_NOTIFICATION_TEXT = "notification_text";
    public static final String COLUMN_NAME_NOTIFICATION_BIG_TEXT = "notification_big_text";
    public static final String COLUMN_NAME_IS_GROUP = "is_group";
    public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";
    public static final String COLUMN_NAME_DATETIME = "datetime";
    public static final String COLUMN_NAME_CONTACT_ID = "contactId";
    public static final String COLUMN_NAME_FIRST_NAME = "first_name";
    public static final String COLUMN_NAME_LAST_NAME = "last_name";
    public static final String COLUMN_NAME_IDENTIFIER = "identifier";
    public static final String COLUMN_NAME_STARRED = "starred";
    public static final String COLUMN_NAME_TYPE = "type";

    public static final String ACTION_LOG_CONTACT = "ACTION_LOG_CONTACT";

    /**
     * Booleans (is_group, starred) live in INTEGER columns and are read back through
     * getCursorBoolean. The constructors, toIntent and getContentValues all use these same column
     * constants as keys, so renaming one changes both the schema and the Intent extras.
     */
    public static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY,"
            + COLUMN_NAME_UID + " TEXT,"
            + COLUMN_NAME_NOTIFICATION_TITLE + " TEXT,"
            + COLUMN_NAME_NOTIFICATION_SUBTITLE + " TEXT,"
            + COLUMN_NAME_NOTIFICATION_TEXT + " TEXT,"
            + COLUMN_NAME_NOTIFICATION_BIG_TEXT + " TEXT,"
            + COLUMN_NAME_IS_GROUP + " INTEGER,"
            + COLUMN_NAME_PACKAGE_NAME + " TEXT,"
            + COLUMN_NAME_DATETIME + " LONG,"
            + COLUMN_NAME_CONTACT_ID + " INTEGER,"
            + COLUMN_NAME_FIRST_NAME + " TEXT,"
            + COLUMN_NAME_LAST_NAME + " TEXT,"
            + COLUMN_NAME_IDENTIFIER + " TEXT,"
            + COLUMN_NAME_STARRED + " INTEGER,"
            + COLUMN_NAME_TYPE + " INTEGER"
            + " )";

    /**
     * Drops the table together with every row it holds.
     */
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;



    public long datetime;
    public String uid;
    public String notificationTitle;

    public String notificationSubText;
    public String notificationText;
    public String notificationBigText;
    public boolean isGroup;
    public String packageName;
    /**
     * Kept as a String even though its column is declared INTEGER; it is read, written, put in the
     * Intent and hashed as text.
     */
    public String contactId;
    public String firstName;
    public String lastName;
    public String identifier;
    public boolean starred;
    public int type;

    /**
     * Not read from a cursor or an Intent, not written to ContentValues or an Intent, and left out
     * of toString, so it exists only on this object in memory.
     */
    public String selfDisplayName;

    /**
     * Reads the row by column name, giving CursorHelper a fallback for each column. The avatar
     * step runs last because it reads packageName, isGroup and identifier, which must already be
     * set.
     */
    public LogContactEntity(Cursor cursor) {
        this.id = CursorHelper.getCursorLong(cursor, _ID, 0);
        this.uid = CursorHelper.getCursorString(cursor, COLUMN_NAME_UID, null);
        this.notificationTitle = CursorHelper.getCursorString(cursor, COLUMN_NAME_NOTIFICATION_TITLE,null);
        this.notificationSubText = CursorHelper.getCursorString(cursor, COLUMN_NAME_NOTIFICATION_SUBTITLE,null);
        this.notificationText = CursorHelper.getCursorString(cursor, COLUMN_NAME_NOTIFICATION_TEXT, null);
        this.notificationBigText = CursorHelper.getCursorString(cursor, COLUMN_NAME_NOTIFICATION_BIG_TEXT, null);
        this.isGroup = CursorHelper.getCursorBoolean(cursor, COLUMN_NAME_IS_GROUP, false);
        this.packageName = CursorHelper.getCursorString(cursor, COLUMN_NAME_PACKAGE_NAME, null);
        this.datetime = CursorHelper.getCursorLong(cursor, COLUMN_NAME_DATETIME, 0);
        this.contactId = CursorHelper.getCursorString(cursor, COLUMN_NAME_CONTACT_ID, null);
        this.firstName = CursorHelper.getCursorString(cursor, COLUMN_NAME_FIRST_NAME, null);
        this.lastName = CursorHelper.getCursorString(cursor, COLUMN_NAME_LAST_NAME, null);
        this.identifier = CursorHelper.getCursorString(cursor, COLUMN_NAME_IDENTIFIER, null);
        this.starred = CursorHelper.getCursorBoolean(cursor, COLUMN_NAME_STARRED, false);
        this.type = CursorHelper.getCursorInteger(cursor, COLUMN_NAME_TYPE, 0);
        this.updateFbAvatarURL();
    }

    public LogContactEntity(Intent intent) {
        // Extras are read only when the action is the one toIntent writes. For any other
        // action, or a null intent, every field keeps its default.
        if (intent == null || !ACTION_LOG_CONTACT.equals(intent.getAction())) {
            return;
        }
        // String fields go through hasExtra, so an extra that toIntent left out because the field
        // was null comes back as null. Primitive fields use the getters' defaults, which a
        // toIntent-built Intent never triggers because toIntent always writes them.
        this.id = intent.getLongExtra(_ID, 0);
        this.uid = (intent.hasExtra(COLUMN_NAME_UID)) ? intent.getStringExtra(COLUMN_NAME_UID) : null;
        this.notificationTitle = (intent.hasExtra(COLUMN_NAME_NOTIFICATION_TITLE)) ? intent.getStringExtra(COLUMN_NAME_NOTIFICATION_TITLE) : null;
        this.notificationSubText = (intent.hasExtra(COLUMN_NAME_NOTIFICATION_SUBTITLE)) ? intent.getStringExtra(COLUMN_NAME_NOTIFICATION_SUBTITLE) : null;
        this.notificationText = (intent.hasExtra(COLUMN_NAME_NOTIFICATION_TEXT)) ? intent.getStringExtra(COLUMN_NAME_NOTIFICATION_TEXT) : null;
        this.notificationBigText = (intent.hasExtra(COLUMN_NAME_NOTIFICATION_BIG_TEXT)) ? intent.getStringExtra(COLUMN_NAME_NOTIFICATION_BIG_TEXT) : null;
        this.isGroup = intent.getBooleanExtra(COLUMN_NAME_IS_GROUP, false);
        this.packageName = (intent.hasExtra(COLUMN_NAME_PACKAGE_NAME)) ? intent.getStringExtra(COLUMN_NAME_PACKAGE_NAME) : null;
        this.datetime = intent.getLongExtra(COLUMN_NAME_DATETIME, 0);
        this.contactId = (intent.hasExtra(COLUMN_NAME_CONTACT_ID)) ? intent.getStringExtra(COLUMN_NAME_CONTACT_ID) : null;
        this.firstName = (intent.hasExtra(COLUMN_NAME_FIRST_NAME)) ? intent.getStringExtra(COLUMN_NAME_FIRST_NAME) : null;
        this.lastName = (intent.hasExtra(COLUMN_NAME_LAST_NAME)) ? intent.getStringExtra(COLUMN_NAME_LAST_NAME) : null;
        this.identifier = (intent.hasExtra(COLUMN_NAME_IDENTIFIER)) ? intent.getStringExtra(COLUMN_NAME_IDENTIFIER) : null;
        this.starred = intent.getBooleanExtra(COLUMN_NAME_STARRED, false);
        this.type = intent.getIntExtra(COLUMN_NAME_TYPE, 0);
        // Recomputed here rather than carried over, since toIntent does not write avatarURL.
        this.updateFbAvatarURL();
    }

    /**
     * Sets the inherited avatarURL only for non-group entries from one specific package, matched
     * case-insensitively, and builds the URL from identifier. In every other case avatarURL keeps
     * whatever value it already had.
     */
    private void updateFbAvatarURL() {
        if (packageName != null && packageName.equalsIgnoreCase("com.facebook.orca") && !isGroup) {
            this.avatarURL = "https://graph.facebook.com/"+identifier+"/picture?type=normal";
        }
    }

    /**
     * Null strings become missing extras rather than null values, and the Intent constructor's
     * hasExtra checks turn them back into null. id, isGroup, datetime, starred and type are always
     * written. selfDisplayName and avatarURL are not carried.
     */
    public Intent toIntent() {
        Intent intent = new Intent(ACTION_LOG_CONTACT);
        intent.putExtra(_ID, id);
        if (uid != null) {
            intent.putExtra(COLUMN_NAME_UID, uid);
        }
        if (notificationTitle != null) {
            intent.putExtra(COLUMN_NAME_NOTIFICATION_TITLE, notificationTitle);
        }
        if (notificationSubText != null) {
            intent.putExtra(COLUMN_NAME_NOTIFICATION_SUBTITLE, notificationSubText);
        }
        if (notificationText != null) {
            intent.putExtra(COLUMN_NAME_NOTIFICATION_TEXT, notificationText);
        }
        if (notificationBigText != null) {
            intent.putExtra(COLUMN_NAME_NOTIFICATION_BIG_TEXT, notificationBigText);
        }
        intent.putExtra(COLUMN_NAME_IS_GROUP, isGroup);
        if (packageName != null) {
            intent.putExtra(COLUMN_NAME_PACKAGE_NAME, packageName);
        }
        intent.putExtra(COLUMN_NAME_DATETIME, datetime);
        if (contactId != null) {
            intent.putExtra(COLUMN_NAME_CONTACT_ID, contactId);
        }
        if (firstName != null) {
            intent.putExtra(COLUMN_NAME_FIRST_NAME, firstName);
        }
        if (lastName != null) {
            intent.putExtra(COLUMN_NAME_LAST_NAME, lastName);
        }
        if (identifier != null) {
            intent.putExtra(COLUMN_NAME_IDENTIFIER, identifier);
        }
        intent.putExtra(COLUMN_NAME_STARRED, starred);
        intent.putExtra(COLUMN_NAME_TYPE, type);

        return intent;
    }

    /**
     * Starts a fresh entry stamped with Utils.getTimestampNow. Every other field stays at its
     * default (id 0, strings null, flags false) until the caller sets it.
     */
    public LogContactEntity(int type) {
        super();
        datetime = Utils.getTimestampNow();
        this.type = type;
    }

    /**
     * Puts every column except _ID, so an insert with these values lets SQLite assign the row id
     * under INTEGER PRIMARY KEY, and id on this object does not change. Null strings are stored as
     * SQL NULL.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_UID, uid);
        values.put(COLUMN_NAME_NOTIFICATION_TITLE, notificationTitle);
        values.put(COLUMN_NAME_NOTIFICATION_SUBTITLE, notificationSubText);
        values.put(COLUMN_NAME_NOTIFICATION_TEXT, notificationText);
        values.put(COLUMN_NAME_NOTIFICATION_BIG_TEXT, notificationBigText);
        values.put(COLUMN_NAME_IS_GROUP, isGroup);
        values.put(COLUMN_NAME_PACKAGE_NAME, packageName);
        values.put(COLUMN_NAME_DATETIME, datetime);
        values.put(COLUMN_NAME_CONTACT_ID, contactId);
        values.put(COLUMN_NAME_FIRST_NAME, firstName);
        values.put(COLUMN_NAME_LAST_NAME, lastName);
        values.put(COLUMN_NAME_IDENTIFIER, identifier);
        values.put(COLUMN_NAME_STARRED, starred);
        values.put(COLUMN_NAME_TYPE, type);

        return values;
    }

    /**
     * Copies the id, both names and starred from the matched contact; a null contact changes
     * nothing. uid is not touched here, so call updateContactUid afterwards if uid should follow
     * the new contactId.
     */
    public void completeWithContact(Contact contact) {
        if (contact != null) {
            this.contactId = contact.id;
            this.firstName = contact.firstName;
            this.lastName = contact.lastName;
            this.starred = contact.starred;
        }
    }

    public void updateContactUid() {
        uid = getContactUid();
    }

    /**
     * contactId wins over identifier: contactId "42" gives md5("42") even when identifier is set.
     * With contactId null, identifier first goes through FormatUtils.cleanPhoneNumber, so numbers
     * written differently that clean to the same string share one uid. When both are null the
     * result is null.
     */
    public String getContactUid() {
        String contactUid = null;
        if (contactId != null) {
            contactUid = Utils.md5(contactId);
        } else {
            if (identifier != null) {
                contactUid = Utils.md5(FormatUtils.cleanPhoneNumber(identifier));
            }
        }
        return contactUid;
    }

    public String displayName() {
        // Names are checked before identifier. First "anna" with last "lee" gives both names
        // joined by one space, each passed through upperFirstChar; with only one name set, that
        // name is returned alone.
        if (firstName != null && lastName != null) { // Case <First Name> <Last Name>
            return Utils.upperFirstChar(firstName) + " " + Utils.upperFirstChar(lastName);
        } else {
            if (firstName != null && lastName == null) { // Case <First Name>
                return Utils.upperFirstChar(firstName);
            } else { // Case <Last Name>
                if (firstName == null && lastName != null) {
                    return Utils.upperFirstChar(lastName);
                }
            }
        }
        // Reached only when both names are null. Spaces are stripped, so identifier "06 12 34"
        // returns "061234"; with no identifier either, the method returns null.
        if (identifier != null) {
            return identifier.replace(" ", "");
        }
        return null;
    }

    /**
     * Debug listing of the stored fields, each prefixed by " - "; avatarURL and selfDisplayName
     * are left out.
     */
    @Override
    public String toString() {
        String string = "";
        string += " - id: " + id;
        string += " - uid: " + uid;
        string += " - notificationTitle: " + notificationTitle;
        string += " - notificationText: " + notificationText;
        string += " - notificationSubText: " + notificationSubText;
        string += " - notificationBigText: " + notificationBigText;
        string += " - isGroup: " + isGroup;
        string += " - packageName: " + packageName;
        string += " - datetime: " + datetime;
        string += " - contactId: " + contactId;
        string += " - firstName: " + firstName;
        string += " - lastName: " + lastName;
        string += " - identifier: " + identifier;
        string += " - starred: " + starred;
        string += " - type: " + type;

        return string;
    }
}
