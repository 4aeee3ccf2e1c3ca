package com.telmera.smartleftpage.library.observer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.bravimex.smartleftpage.host.LauncherHost;
import com.telmera.slp.NotificationListener;
import com.telmera.smartleftpage.library.RowsProvider;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.manager.SyncManager;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ContactLogCaptureTest {

    private static List<LogContactEntity> contactLog(Context context) {
        Uri uri = Uri.parse("content://com.bravimex.smartleftpage.provider.contact/all/limit/10");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        List<LogContactEntity> logs = new ArrayList<LogContactEntity>();
        while (cursor.moveToNext()) {
            logs.add(new LogContactEntity(cursor));
        }
        cursor.close();
        return logs;
    }

    @After
    public void tearDown() {
        LauncherHost.endProcess();
    }

    @Test
    public void afterThePageStartAWhatsAppNotificationIsLoggedAndAnnouncedWithAnIntentItsReceiverDecodes()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LauncherHost.startOnDevice(app);
        final List<LogContactEntity> announced = new ArrayList<LogContactEntity>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(new LogContactEntity(intent));
            }
        }, new IntentFilter(LogContactEntity.ACTION_LOG_CONTACT));

        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification notification = new Notification.Builder(app, "chats")
                .setContentTitle("Ana").setContentText("On my way").build();
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 7,
                "33612345678@s.whatsapp.net", Process.myUid(), 0, notification, Process.myUserHandle(), null,
                System.currentTimeMillis()));

        List<LogContactEntity> logs = contactLog(app);
        assertEquals(1, logs.size());
        assertEquals("com.whatsapp", logs.get(0).packageName);
        assertEquals("33612345678@s.whatsapp.net", logs.get(0).identifier);
        assertEquals("On my way", logs.get(0).notificationText);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, announced.size());
        assertEquals("33612345678@s.whatsapp.net", announced.get(0).identifier);
        assertEquals(logs.get(0).uid, announced.get(0).uid);
    }

    @Test
    @Config(application = Application.class)
    public void aSentSmsAReceivedMmsAndACallReachTheContactLogThroughTheObserversSyncManagerRegisters() {
        Application app = SlpLibTestSupport.start();
        RowsProvider.clear();
        Robolectric.setupContentProvider(RowsProvider.class, "sms");
        Robolectric.setupContentProvider(RowsProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(RowsProvider.class, "mms");
        SyncManager.getInstance(app).listenDialAndSms(app);

        ContentValues sms = new ContentValues();
        sms.put("type", 2);
        sms.put("address", "+33 6 12 34 56 78");
        RowsProvider.put("sms", sms);
        app.getContentResolver().notifyChange(Uri.parse("content://sms/41"), null);

        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+33698765432");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        RowsProvider.put(CallLog.AUTHORITY, call);
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);

        ContentValues mms = new ContentValues();
        mms.put("msg_box", 1);
        mms.put("address", "+33611112222");
        RowsProvider.put("mms", mms);
        app.getContentResolver().notifyChange(Uri.parse("content://mms/77"), null);

        Map<String, Integer> typeByNumber = new HashMap<String, Integer>();
        for (LogContactEntity log : contactLog(app)) {
            typeByNumber.put(log.identifier, log.type);
        }
        assertEquals(3, typeByNumber.size());
        assertEquals(LogContactEntity.LOG_TYPE_SENT, (int) typeByNumber.get("+33 6 12 34 56 78"));
        assertEquals(LogContactEntity.LOG_TYPE_RECIEVED, (int) typeByNumber.get("+33698765432"));
        assertEquals(LogContactEntity.LOG_TYPE_RECIEVED, (int) typeByNumber.get("+33611112222"));
    }
}
