/*
 * Watches the call log and, on each change notification, records the newest outgoing, incoming or
 * missed call once. searchInsert reads that single row and skips it when its id matches the last
 * one handled. Otherwise contractFromDial builds a LogContactEntity, and registerDialer saves it
 * through DbProvider and broadcasts it locally. The constructor's handler argument is not passed
 * on; super receives null.
 */
package com.telmera.smartleftpage.library.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;

import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.FormatUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;

public class DialContentObserver extends ContentObserver {

    private static final String TAG = DialContentObserver.class.getName();

    private ContactProvider mContactProvider;

    private DbProvider mDbProvider;
    private Context mContext;

    // Id of the newest call already recorded, so repeated notifications for it are skipped.
    private long mLastCallId = -1;

    public DialContentObserver(Context context, Handler handler) {
        super(null);
        mContext = context;
        mContactProvider = new ContactProvider(context);
        mDbProvider = new DbProvider(context);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        LogUtil.d(TAG,"onChange uri="+uri);
        // The newest call is recorded only once, even if several notifications arrive for it.
        searchInsert();
        super.onChange(selfChange, uri);
    }

    /**
     * synchronized so that two notifications handled at the same time cannot both read the same
     * mLastCallId before either one updates it.
     */
    private synchronized void searchInsert(){
        try {
            // The sort argument ends with LIMIT 1 after DATE DESC, so the cursor holds at most the
            // single newest matching call.
            Cursor cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE},
                    CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE + " OR "
                            + CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE + " OR "
                            + CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE,
                    null,
                    CallLog.Calls.DATE + " DESC LIMIT 1");

            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long callId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
                        if (callId == mLastCallId) {
                            // Returning here still runs the finally block, so the cursor is
                            // closed.
                            return;
                        }
                        // The id is stored before the entity is built, so a call whose number
                        // later fails validation is not tried again.
                        mLastCallId = callId;
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        LogUtil.d(TAG,"phoneNumber="+phoneNumber);
                        LogContactEntity entity = contractFromDial(phoneNumber, type);
                        registerDialer(entity);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SecurityException e){
            // Without call log permission the query throws; the error is printed and the
            // notification is ignored.
            e.printStackTrace();
        }
    }

    /**
     * Every type other than outgoing, including missed calls, is recorded as received.
     */
    private LogContactEntity contractFromDial(String phoneNumber, int type){

        // create tmp object from pending log values
        LogContactEntity entity;

        // type sent
        if(type == CallLog.Calls.OUTGOING_TYPE) {
            entity = new LogContactEntity(LogContactEntity.LOG_TYPE_SENT);
        }
        // type received
        else {
            entity = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        }

        // update fields
        entity.packageName = ContactProvider.getDefaultDialer();
        entity.identifier = phoneNumber;
        entity.isGroup = false;
        // datetime is the time this code handles the call, not the call's own DATE column.
        entity.datetime = Utils.getTimestampNow();

        // Complete the object
        Contact contact = mContactProvider.getContactByPhoneNumber(phoneNumber);
        if(contact!=null)
        {
            entity.completeWithContact(contact);
        }
        entity.updateContactUid();

        // Validation runs on entity.identifier after completeWithContact and updateContactUid have
        // run. A failed check returns null, which registerDialer skips.
        return FormatUtils.isValidPhoneNumber(entity.identifier)?entity:null;
    }

    private void registerDialer(LogContactEntity entity){

        if(entity != null){

            // log
            entity.log();

            // Save to DB
            mDbProvider.registerNotification(entity);

            // Broadcast the intent
            Intent intent = entity.toIntent();
            // The entity is saved before the broadcast, and LocalBroadcastManager delivers it only
            // to receivers registered in this process.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
