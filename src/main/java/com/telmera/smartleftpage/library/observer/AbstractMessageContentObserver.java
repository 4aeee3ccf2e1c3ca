/*
 * Shared helpers for the SMS and MMS observers: extract a message id from a change URI, filter MMS
 * URIs, read an MMS message's addresses, and remember recently handled ids. Subclasses call
 * messageAlreadyProcessed before doing work and setMessageAsProcessed after it. This class never
 * sets mContext, so a subclass must assign it before any query runs.
 */
package com.telmera.smartleftpage.library.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.text.MessageFormat;
import java.util.ArrayList;

public abstract class AbstractMessageContentObserver extends ContentObserver {

    private ArrayList<String> mMessageIds;
    protected Context mContext;
    private long BUFFER_MSG_IDS_TIME_LIFE = 10;
    private long mLastTimeMessageProcessed;

    public AbstractMessageContentObserver(Handler handler) {
        super(handler);
    }

    protected ArrayList<String> getAddressFromMessageId(String id){
        ArrayList<String> outputs = new ArrayList<String>();
        String whereClause = new String("type!=137 AND "+"msg_id=?");
        Uri uri = Uri.parse(MessageFormat.format("content://mms/{0}/addr", id));
        Cursor cursor = mContext.getContentResolver().query(uri, null, whereClause, new String[]{id}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // value is declared outside the loop, so it carries over between rows. Once an address
            // is found, every later row adds an entry: a numeric address replaces the kept one,
            // and a non-numeric one replaces it only while it is still null.
            String value = null;
            do {
                String theValue = cursor.getString(cursor.getColumnIndex("address"));
                if (theValue != null) {
                    // Parse it
                    try {
                        Long.parseLong(theValue.replace("-", ""));
                        // Numeric address: prefer it
                        value = theValue;
                    } catch (NumberFormatException ex) {
                        // Non-numeric address: only kept if nothing better was found
                        if (value == null) {
                            value = theValue;
                        }
                    }
                }
                if (value != null){
                    outputs.add(value);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return outputs;
    }

    protected boolean isMmsValidUri(Uri uri){
        String tmp = uri.toString();
        return tmp.contains("mms") && !tmp.contains("drafts") && !tmp.contains("part") && !tmp.contains("sent") && !tmp.contains("outbox");
    }

    protected String getMessageId(Uri uri){

        String msgId = null;
        if(uri != null){
            String[] tab = uri.toString().split("/");
            if(tab != null && tab.length > 0){
                msgId = tab[tab.length - 1];
            }
        }

        return msgId;
    }

    protected void setMessageAsProcessed(String id){
        if(id != null){

            if(mMessageIds == null){
                mMessageIds = new ArrayList<>();
            }

            // clear ids if need
            long current = System.currentTimeMillis() / 1000;
            // Times are in seconds, and zero means nothing has been recorded yet. With the last
            // record at 100, a call at 111 clears the list (11 > 10), while a call at 110 keeps
            // it.
            if(mLastTimeMessageProcessed > 0 && (current - mLastTimeMessageProcessed) > BUFFER_MSG_IDS_TIME_LIFE) {
                mMessageIds.clear();
            }
            mMessageIds.add(id);

            mLastTimeMessageProcessed = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Case-insensitive linear search; a null id or a list not yet created gives false. Age is not
     * checked here, so an id stays reported until a later setMessageAsProcessed clears the list.
     */
    protected boolean messageAlreadyProcessed(String id){
        boolean res = false;
        if(mMessageIds != null && id != null){
            for(String tmpId : mMessageIds){
                if(tmpId.equalsIgnoreCase(id)){
                    res = true;
                    break;
                }
            }
        }
        return res;
    }
}
