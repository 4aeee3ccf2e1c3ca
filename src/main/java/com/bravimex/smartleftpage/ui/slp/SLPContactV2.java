/*
 * Takes a snapshot of one contacts-provider cursor row: id, display name, starred flag,
 * last-contacted time, and whether a thumbnail URI exists. getAvatarByteArray uses the stored id
 * to read the photo bytes through ContactsContract on demand.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.android.gms.common.util.IOUtils;
import com.telmera.utils.CursorHelper;

import java.io.IOException;
import java.io.InputStream;

public class SLPContactV2 {
    private int mId;

    private String mDisplayName;

    private boolean mHasPhoto;

    private boolean mIsFavorite;

    private long mLastTimeContacted;

    public SLPContactV2() {
    }

    /**
     * A null cursor leaves the Java defaults: id 0, null name and false flags.
     */
    public SLPContactV2(Cursor cursor) {
        if (cursor != null) {
            mId = CursorHelper.getCursorInteger(cursor, ContactsContract.Contacts._ID, 0);
            mDisplayName = CursorHelper
                    .getCursorString(cursor, ContactsContract.Contacts.DISPLAY_NAME, null);
            // Only whether a thumbnail URI is present is kept, not the URI itself; it decides
            // whether getAvatarByteArray tries a read.
            mHasPhoto = CursorHelper
                    .getCursorString(cursor, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, null)
                    != null;
            // Only a STARRED value of exactly 1 counts as a favorite.
            mIsFavorite = CursorHelper
                    .getCursorInteger(cursor, ContactsContract.Contacts.STARRED, 0) == 1;
            mLastTimeContacted = CursorHelper
                    .getCursorLong(cursor, ContactsContract.Contacts.LAST_TIME_CONTACTED, 0);
        }
    }

    public final int getId() {
        return mId;
    }

    public final String getDisplayName() {
        return mDisplayName;
    }

    public final boolean isFavorite() {
        return mIsFavorite;
    }

    public final long getLastTimeContacted() {
        return mLastTimeContacted;
    }

    /**
     * Returns null when there is no photo or when reading fails with an IOException; the stream is
     * closed in the finally block either way.
     */
    public byte[] getAvatarByteArray(Context context) {
        if (!mHasPhoto) {
            return null;
        }

        // The contact URI is CONTENT_URI with the stored id appended as its last path segment.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(mId));
        InputStream photoInputStream = ContactsContract.Contacts
                .openContactPhotoInputStream(context.getContentResolver(), contactUri);
        try {
            return IOUtils.toByteArray(photoInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(photoInputStream);
        }

        return null;
    }
}
