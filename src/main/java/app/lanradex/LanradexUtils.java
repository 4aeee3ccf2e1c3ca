/*
 * Reads the Lanradex content provider into model objects. getContactsAroundMe turns each contacts
 * row into a LanradexContact, and getStatus reads the first session row into a LanradexStatus. The
 * one-argument contacts overload passes a limit of -1, which selects the plain contacts URI, while
 * a positive limit is appended as a path segment to the limited URI. Cursors are closed before the
 * methods return normally.
 */
package app.lanradex;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.lanradex.model.LanradexContact;
import app.lanradex.model.LanradexStatus;
import app.lanradex.provider.contract.LanradexContract;

import java.util.ArrayList;
import java.util.List;

class LanradexUtils {

    private LanradexUtils() {

    }

    public static List<LanradexContact> getContactsAroundMe(final Context context) {
        // -1 means no limit: any negative limit makes the provider query use the plain contacts
        // URI.
        return getContactsAroundMe(context, -1);
    }

    public static List<LanradexContact> getContactsAroundMe(final Context context, int limit) {
        final List<LanradexContact> contacts = new ArrayList<>();
        final Cursor cursor = getContactsAroundMeFromContentProvider(context, limit);
        // A null cursor (null context, a zero limit, or a provider query returning null) yields an
        // empty list, never null.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
                    final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    final String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

                    final String ghostMode = cursor.getString(cursor.getColumnIndex("is_in_ghost_mode"));
                    // A null value, or one matching no enum constant, becomes UNKNOWN instead of
                    // throwing.
                    final LanradexContact.GhostMode ghostModeEnum = LanradexContact.GhostMode.safeValueOf(ghostMode);

                    final String distance = cursor.getString(cursor.getColumnIndex("distance"));

                    final String avatarUri = cursor.getString(cursor.getColumnIndex("avatar_uri"));

                    final String freshness = cursor.getString(cursor.getColumnIndex("freshness"));
                    final LanradexContact.Freshness freshnessEnum = LanradexContact.Freshness.safeValueOf(freshness);

                    // device_contact_id may be NULL in the row; it then maps to a null Long rather
                    // than a number.
                    final Long deviceContactId = !cursor.isNull(cursor.getColumnIndex("device_contact_id")) ?
                            cursor.getLong(cursor.getColumnIndex("device_contact_id")) :
                            null;

                    contacts.add(new LanradexContact(id, uuid, displayName, ghostModeEnum, distance, avatarUri, freshnessEnum, deviceContactId));
                }
            }
            cursor.close();
        }
        return contacts;
    }

    private static Cursor getContactsAroundMeFromContentProvider(final Context context, int limit) {
        // A zero limit skips the query entirely, so the caller gets an empty list.
        if (context == null || limit == 0) {
            return null;
        }
        Uri uri;
        if (limit < 0) {
            uri = LanradexContract.Contacts.CONTENT_URI;
        } else {
            // For example, a limit of 100 appends "100" as the last path segment of
            // CONTENT_URI_WITH_LIMIT.
            uri = LanradexContract.Contacts.CONTENT_URI_WITH_LIMIT.buildUpon().appendPath(String.valueOf(limit)).build();
        }
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    public static LanradexStatus getStatus(final Context context) {
        final Cursor cursor = getSessionFromContentProvider(context);
        final LanradexStatus status = new LanradexStatus();
        // Only the first row is read, and its "state" goes through integerToState, so a stored 5
        // becomes UNKNOWN.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            status.setState(LanradexStatus.integerToState(cursor.getInt(cursor.getColumnIndex("state"))));
            cursor.close();
            return status;
        }
        if (cursor != null) {
            cursor.close();
        }
        // With no cursor or no rows this returns null rather than an UNKNOWN status, and
        // StatusQuery.run hands that null to its listener.
        return null;
    }

    private static Cursor getSessionFromContentProvider(final Context context) {
        Uri uri = LanradexContract.Session.CONTENT_URI;
        if (context == null) {
            return null;
        }
        return context.getContentResolver().query(uri, null, null, null, null);
    }

}
