/*
 * Reacts to MMS change notifications by recording sent and received messages. searchInsert filters
 * the URI and skips ids already in the base-class buffer. It then reads the message row to get its
 * box, and for each address from getAddressFromMessageId, contractFromMms builds a
 * LogContactEntity that registerMmS saves and broadcasts. The handler argument is not passed on;
 * super receives null.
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

public class MmsContenObserver extends AbstractMessageContentObserver {

    private static final String TAG = SmsContentObserver.class.getName();

    private ContactProvider mContactProvider;

    private DbProvider mDbProvider;

    public MmsContenObserver(Context context, Handler handler) {
        super(null);

        // mContext is the base-class field that getAddressFromMessageId also uses, so it must be
        // set before any notification arrives.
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
            if (isMmsValidUri(uri) && !messageAlreadyProcessed(msgId)) {

                LogUtil.d(TAG,"onChange uri="+uri);

                // Query the database to see what we have
                Cursor query = mContext.getContentResolver().query(uri, null, null, null, null);

                // Did we have a match ?
                try {
                    if (query != null && query.moveToFirst()) {

                        // Only the sent and inbox boxes pass the next check. For any other box the
                        // id is not marked as processed, so a later notification for it is
                        // evaluated again.
                        int type = query.getInt(query.getColumnIndex(Telephony.BaseMmsColumns.MESSAGE_BOX)); //type

                        // Check nature of MMS (received or send ??)
                        if (type == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT
                                || type == Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX) {
                            // get address
                            for(String address : getAddressFromMessageId(msgId)){

                                LogUtil.d(TAG,"address="+address);
                                // One entity is built per address. An invalid number yields null,
                                // which registerMmS skips, but the id is still marked as
                                // processed.
                                LogContactEntity entity = contractFromMms(address, type);
                                registerMmS(entity);

                                // save flag to avoid redundance
                                setMessageAsProcessed(msgId);
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Any other failure while reading the row is printed and dropped; the cursor
                    // is still closed in finally.
                    ex.printStackTrace();
                }finally {
                    if (query != null) {
                        query.close();
                    }
                }
            }
        } catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * MESSAGE_BOX_SENT maps to sent; inbox, the only other box that reaches here, maps to
     * received.
     */
    private LogContactEntity contractFromMms(String phoneNumber, int type){

        // create tmp object from pending log values
        LogContactEntity entity;

        // type sent
        if(type == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT) {
            entity = new LogContactEntity(LogContactEntity.LOG_TYPE_SENT);
        }
        // type received
        else {
            entity = new LogContactEntity(LogContactEntity.LOG_TYPE_RECIEVED);
        }

        // update fields
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(mContext);
        // When the default SMS app is the package named here, compared ignoring case, that name is
        // used; otherwise ContactProvider.getDefaultAppSms() supplies the package.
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

        return FormatUtils.isValidPhoneNumber(entity.identifier)?entity:null;
    }

    private void registerMmS(LogContactEntity entity){
        if(entity != null){

            // log
            entity.log();

            // Save to DB
            mDbProvider.registerNotification(entity);

            // Broadcast the intent
            Intent intent = entity.toIntent();
            // The entity is stored first, then broadcast only within this process through
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }
}
