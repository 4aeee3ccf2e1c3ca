/*
 * Logs the current row of a contacts data cursor to the info log. printTest is the only method. It
 * reads the row's metadata first, then the generic DATA1 to DATA15 payload columns, then the four
 * sync columns, and writes each value on its own line under one tag. It keeps no state between
 * calls, so a subclass can call it for any row it is iterating over.
 */
package com.telmera.smartleftpage.library.provider.contact;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.telmera.utils.CursorHelper;
import com.telmera.utils.LogUtil;

abstract public class AbstractContactProvider {

    /**
     * This is the fully qualified class name, so every log line is tagged with the package path
     * rather than a short name.
     */
    private final static String TAG = AbstractContactProvider.class.getName();

    /**
     * Reads only the row the cursor currently points at and never moves the cursor, so the caller
     * must position it on a row first. The dashed line marks where one row's dump begins.
     */
    protected void printTest(Cursor pCursor) {
        LogUtil.i(TAG, "----------------------------------------");
        // DATA5 is read here as an integer and again below as a string, so the same column appears
        // twice in the log, once in each form.
        int PROTOCOL = CursorHelper.getCursorInteger(pCursor, ContactsContract.Data.DATA5, 0);
        String res_package = CursorHelper.getCursorString(pCursor, ContactsContract.Data.RES_PACKAGE, "");
        String mimetype = CursorHelper.getCursorString(pCursor, ContactsContract.Data.MIMETYPE, "");
        String raw_contact_id = CursorHelper.getCursorString(pCursor, ContactsContract.Data.RAW_CONTACT_ID, "");
        int is_primary = CursorHelper.getCursorInteger(pCursor, ContactsContract.Data.IS_PRIMARY, 0);
        int is_super_primary = CursorHelper.getCursorInteger(pCursor, ContactsContract.Data.IS_SUPER_PRIMARY, 0);
        int is_read_only = CursorHelper.getCursorInteger(pCursor, ContactsContract.Data.IS_READ_ONLY, 0);
        int data_version = CursorHelper.getCursorInteger(pCursor, ContactsContract.Data.DATA_VERSION, 0);

        LogUtil.i(TAG, "PROTOCOL: " + PROTOCOL);
        LogUtil.i(TAG, "res_package: " + res_package);
        LogUtil.i(TAG, "mimetype: " + mimetype);
        LogUtil.i(TAG, "raw_contact_id: " + raw_contact_id);
        LogUtil.i(TAG, "is_primary: " + is_primary);
        LogUtil.i(TAG, "is_super_primary: " + is_super_primary);
        LogUtil.i(TAG, "is_read_only: " + is_read_only);
        LogUtil.i(TAG, "data_version: " + data_version);

        // The payload columns are read as strings with an empty-string fallback, whatever kind of
        // row this is. DATA1 is read into two variables and logged on two lines with the same
        // label.
        String data1 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA1, "");
        String data1S = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA1, "");
        String data2 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA2, "");
        String data3 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA3, "");
        String data4 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA4, "");
        String data5 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA5, "");
        String data6 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA6, "");
        String data7 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA7, "");
        String data8 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA8, "");
        String data9 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA9, "");
        String data10 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA10, "");
        String data11 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA11, "");
        String data12 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA12, "");
        String data13 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA13, "");
        String data14 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.DATA14, "");
        // DATA15 is the blob column, so it is read as bytes with a null fallback rather than as
        // text.
        byte[] data15 = CursorHelper.getCursorBlob(pCursor, ContactsContract.Data.DATA15, null);

        LogUtil.i(TAG, "data1: " + data1);
        LogUtil.i(TAG, "data1: " + data1S);
        LogUtil.i(TAG, "data2: " + data2);
        LogUtil.i(TAG, "data3: " + data3);
        LogUtil.i(TAG, "data4: " + data4);
        LogUtil.i(TAG, "data5: " + data5);
        LogUtil.i(TAG, "data6: " + data6);
        LogUtil.i(TAG, "data7: " + data7);
        LogUtil.i(TAG, "data8: " + data8);
        LogUtil.i(TAG, "data9: " + data9);
        LogUtil.i(TAG, "data10: " + data10);
        LogUtil.i(TAG, "data11: " + data11);
        LogUtil.i(TAG, "data12: " + data12);
        LogUtil.i(TAG, "data13: " + data13);
        LogUtil.i(TAG, "data14: " + data14);
        // Only the blob's byte count is logged, and a row with a null blob produces no data15 line
        // at all.
        if (data15 != null)
            LogUtil.i(TAG, "data15: " + data15.length);

        // The four sync columns are read last, as strings with an empty-string fallback.
        String data_sync1 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.SYNC1, "");
        String data_sync2 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.SYNC2, "");
        String data_sync3 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.SYNC3, "");
        String data_sync4 = CursorHelper.getCursorString(pCursor, ContactsContract.Data.SYNC4, "");
        LogUtil.i(TAG, "data_sync1: " + data_sync1);
        LogUtil.i(TAG, "data_sync2: " + data_sync2);
        LogUtil.i(TAG, "data_sync3: " + data_sync3);
        LogUtil.i(TAG, "data_sync4: " + data_sync4);
    }

}
