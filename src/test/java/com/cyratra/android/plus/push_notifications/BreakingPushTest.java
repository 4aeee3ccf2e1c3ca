package com.cyratra.android.plus.push_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.util.BeltaraUtils;
import com.cyratra.android.plus.PlusTestSupport;
import com.cyratra.android.plus.R;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.push_notifications.models.TBPushRawData;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class BreakingPushTest {
    private static final int BREAKING_ID = 3335996;

    @Before
    public void setUp() throws Exception {
        PlusTestSupport.newProcess();
        PlusTestSupport.setStatic(PushNotificationsStateReceiver.class, "lastNotificationClickTime", 0L);
    }

    @Test
    public void breakingPushInANewProcessIsShownThenClickedAndDismissed() throws Exception {
        initWith("");
        PlusTestSupport.newProcess();
        List<String> events = PlusTestSupport.events();

        BeltaraUtils.sendBeltaraMessageReceived(PlusTestSupport.app(),
                push("{\"action\":\"breaking\",\"messageId\":\"m-1\",\"brandName\":\"Daily\"}", "https://img.cyratra.com/storm.jpg"));
        PlusTestSupport.await(() -> notifications().getNotification(BREAKING_ID) != null);

        Notification notification = notifications().getNotification(BREAKING_ID);
        View collapsed = notification.contentView.apply(PlusTestSupport.app(), new FrameLayout(PlusTestSupport.app()));
        assertEquals("Storm warning", text(collapsed, R.id.title));
        assertEquals("Daily", text(collapsed, R.id.brand));
        // the configured label survives the config cache of the earlier process
        assertEquals("Eilmeldung", text(collapsed, R.id.breaking_title));

        notification.contentIntent.send();
        PlusTestSupport.await(() -> notifications().getNotification(BREAKING_ID) == null);
        Intent click = PlusTestSupport.startedActivity(TBNotificationManager.NOTIFICATION_CLICK_INTENT_ACTION);
        assertNotNull(click);
        assertEquals("breaking", click.getStringExtra("notification_type"));
        BreakingNotificationContent content = click.getParcelableExtra(TBPushNotificationRenderer.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT);
        assertEquals("https://news.example/storm", content.getUrl());
        assertTrue(events.contains("TapPushBrkngNotif"));

        notification.deleteIntent.send();
        PlusTestSupport.await(() -> events.contains("PushBrkngDismiss"));
    }

    @Test
    public void breakingPushWithAForeignImageIsNotShown() throws Exception {
        initWith("");
        List<String> events = PlusTestSupport.events();
        BeltaraUtils.sendBeltaraMessageReceived(PlusTestSupport.app(),
                push("{\"action\":\"breaking\",\"messageId\":\"m-2\",\"brandName\":\"Daily\"}", "https://img.other.example/storm.jpg"));
        PlusTestSupport.await(() -> events.contains("InvalidPushItem"));
        assertNull(notifications().getNotification(BREAKING_ID));
        assertFalse(events.contains("PushBrkngRender"));
    }

    @Test
    public void manualRenderingHandsTheRawPushToTheHostWhichReportsIt() throws Exception {
        initWith("\"isManualRenderingEnabled\":true,\"isManualReportingEnabled\":true");
        List<String> events = PlusTestSupport.events();
        final TBPushRawData[] raw = new TBPushRawData[1];
        PlusTestSupport.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                raw[0] = intent.getParcelableExtra(TBPushNotificationsManager.NOTIFICATION_RENDER_INTENT_EXTRA);
            }
        }, new android.content.IntentFilter(TBPushNotificationsManager.NOTIFICATION_RENDER_INTENT_ACTION));

        BeltaraUtils.sendBeltaraMessageReceived(PlusTestSupport.app(),
                push("{\"action\":\"breaking\",\"messageId\":\"m-3\",\"brandName\":\"Daily\"}", "https://img.cyratra.com/storm.jpg"));
        PlusTestSupport.await(() -> raw[0] != null);
        assertNull(notifications().getNotification(BREAKING_ID));
        assertEquals("Storm warning", raw[0].getTitle());
        assertEquals("m-3", raw[0].getCustomData().get("messageId"));

        TBPushManualBiReporting.sendPushBreakingRenderEvent(raw[0]);
        PlusTestSupport.await(() -> events.contains("PushBrkngRender"));
    }

    private static void initWith(String push) throws Exception {
        try (LocalHttpsServer server = PlusTestSupport.server(PlusTestSupport.config("A", "", push))) {
            TaboolaPlus plus = PlusTestSupport.init();
            plus.getNotificationManager().setNotificationIcon(R.mipmap.ic_notification_action_change);
        }
    }

    private static BeltaraNotificationObject push(String customData, String image) {
        BeltaraNotificationObject object = new BeltaraNotificationObject();
        object.setTitle("Storm warning");
        object.setDescription("Heavy rain expected tonight");
        object.setImage(image);
        object.setUrl("https://news.example/storm");
        object.setCustomData(customData);
        return object;
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) PlusTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
