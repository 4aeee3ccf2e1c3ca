/*
 * Reacts to SMS change notifications by recording sent and received messages. searchInsert skips
 * ids already in the base-class buffer and queries the notified URI. Only when the URI names a
 * single row does it read the type and address. contractFromSms turns the address into a
 * LogContactEntity, and registerSms saves and broadcasts it before the id is marked. The handler
 * argument is not passed on; super receives null.
 */
package com.telmera.smartleftpage.library.observer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;

import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.FormatUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.Utils;

import java.util.regex.Pattern;

public class SmsContentObserver extends AbstractMessageContentObserver {

    private static final String TAG = SmsContentObserver.class.getName();

    // Eg. content://sms/1234
    private static final String TABLE_SMS_URI_PATTERN = "content://sms/\\d+";

    private ContactProvider mContactProvider;

    private DbProvider mDbProvider;

    public SmsContentObserver(Context context, Handler handler) {
        super(null);

        mContext = context;
        mContactProvider = new ContactProvider(context);
        mDbProvider = new DbProvider(context);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        searchInsert(uri);
        super.onChange(selfChange, uri);
    }

    private void searchInsert(Uri uri){
        try {
            String msgId = getMessageId(uri);
            if(!messageAlreadyProcessed(msgId)){

                // Computed before the query. URIs that do not match are still queried and their
                // columns logged, but nothing is recorded for them.
                final boolean isforTable = Pattern.compile(TABLE_SMS_URI_PATTERN).matcher(uri.toString()).matches();

                LogUtil.d(TAG,"onChange uri="+uri);
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Logs the name of every column at info level, once for each notification
                        // that is not already processed.
                        for(int i = 0; i<cursor.getColumnCount();i++){
                            LogUtil.i(TAG,"column "+i+" :"+ cursor.getColumnName(i));
                        }
                        if (isforTable) {
                            int type = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.TYPE)); //type
                            // Only sent and inbox messages are recorded and marked; other types
                            // leave the id open for later notifications.
                            if(type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT || type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
                                String address = cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.ADDRESS));
                                LogUtil.d(TAG, "address=" + address);
                                LogContactEntity entity = contractFromSms(address, type);
                                // The id is marked even when the address fails validation and
                                // registerSms does nothing.
                                registerSms(entity);

                                // save as processed
                                setMessageAsProcessed(msgId);
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

        } catch (SecurityException e){
            // Without SMS permission the query throws; the error is printed and the notification
            // is dropped.
            e.printStackTrace();
        }

    }

    /**
     * The entity's timestamp is the time this code handles the message, not the message date; the
     * sent type maps to sent and inbox to received.
     */
    private LogContactEntity contractFromSms(String phoneNumber, int type){

        // create tmp object from pending log values
        LogContactEntity entity;

        // type sent
        if(type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT) {
            entity = new LogContactEntity(LogContactEntity.LOG_TYPE_SENT);
        }
        // type received
        else {
            entity = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        }

        // update fields
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(mContext);
        // The package string named here is used when it is the default SMS app, compared ignoring
        // case; otherwise ContactProvider.getDefaultAppSms() decides the package.
        if(defaultSmsPackage != null && defaultSmsPackage.equalsIgnoreCase("com.google.android.apps.messaging")){
            entity.packageName = "com.google.android.apps.messaging";
        }
        else {
            entity.packageName = ContactProvider.getDefaultAppSms();
        }
        entity.identifier = phoneNumber;
        entity.isGroup = false;
        entity.datetime = Utils.getTimestampNow();

        // Complete the object
        Contact contact = mContactProvider.getContactByPhoneNumber(phoneNumber);
        if(contact!=null)
        {
            entity.completeWithContact(contact);
        }
        entity.updateContactUid();
        // Returns null when entity.identifier, read after contact completion, is not a valid phone
        // number according to FormatUtils.
        return FormatUtils.isValidPhoneNumber(entity.identifier)?entity:null;
    }

    private void registerSms(LogContactEntity entity){
        if(entity != null){

            // log
            entity.log();

            // Save to DB
            mDbProvider.registerNotification(entity);

            // Broadcast the intent
            Intent intent = entity.toIntent();
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
