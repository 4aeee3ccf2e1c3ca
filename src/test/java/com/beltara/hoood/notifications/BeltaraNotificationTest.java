package com.beltara.hoood.notifications;

import static com.beltara.hoood.BeltaraTestSupport.await;
import static com.beltara.hoood.BeltaraTestSupport.push;
import static com.beltara.hoood.BeltaraTestSupport.request;
import static com.beltara.hoood.BeltaraTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraTestSupport;
import com.beltara.hoood.R;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeltaraNotificationTest {
    private static final String SINGLE = "{\"t\":[\"https://t.tracking.example/imp?n=1\"],\"title\":\"Hello\","
            + "\"n\":{\"body\":\"World\",\"tag\":\"news\",\"actions\":[{\"title\":\"Open\",\"action\":\"open\","
            + "\"url\":\"https://news.example/button\"},{\"title\":\"Later\",\"action\":\"later\"}],"
            + "\"data\":{\"url\":\"https://news.example/story\",\"t\":[\"https://t.tracking.example/click?n=1\"]}}}";
    private static final String PAGES = "{\"p\":[{\"t\":\"Page 1\",\"o\":{\"body\":\"one\"}},"
            + "{\"t\":\"Page 2\",\"o\":{\"body\":\"two\"}},{\"t\":\"Page 3\",\"o\":{\"body\":\"three\"}}]}";

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = BeltaraTestSupport.start();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(RemoteViews views, Context context, int id) {
        View view = views.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Notification only() {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private void act(PendingIntent pendingIntent) {
        new BeltaraNotificationActions().onReceive(app, shadowOf(pendingIntent).getSavedIntent());
    }

    @Test
    public void messagesAreDispatchedAndQueuedWhilePushIsOff() throws Exception {
        BeltaraFcmReceiver service = Robolectric.setupService(BeltaraFcmReceiver.class);
        service.onMessageReceived(push("{\"c\":\"{\\\"k\\\":\\\"v\\\"}\"}"));
        assertTrue(sent(app, ".BELTARA_NOTIFICATION_CUSTOM_ACTION").isEmpty());
        // a replay while push is still off keeps the message queued
        BeltaraHoood.notification().customLayout();
        assertTrue(sent(app, ".BELTARA_NOTIFICATION_CUSTOM_ACTION").isEmpty());

        BeltaraHoood.push();
        BeltaraHoood.notification().customLayout();
        assertEquals("{\"k\":\"v\"}", sent(app, ".BELTARA_NOTIFICATION_CUSTOM_ACTION").get(0)
                .getStringExtra("beltara_custom_action"));
        service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("1@fcm.example")
                .addData("other", "app message").build());
        Intent user = sent(app, ".BELTARA_NOTIFICATION_USER").get(1);
        assertEquals("app message", ((com.google.firebase.messaging.RemoteMessage)
                user.getParcelableExtra("beltara_user_notification_object")).getData().get("other"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void singleMessageIsRendered() throws Exception {
        try (LocalHttpsServer server = LocalHttpsServer.start()) {
            java.io.File icon = java.io.File.createTempFile("icon", ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", icon);
            String iconUrl = icon.toURI().toString();
            BeltaraHoood.push().init("key-1");
            BeltaraHoood.notification().onMessageReceived(push(SINGLE.replace("\"body\"", "\"icon\":\"" + iconUrl + "\",\"body\"")));
            Notification n = only();
            View collapsed = n.contentView.apply(app, new FrameLayout(app));
            assertNotNull(((android.widget.ImageView) collapsed.findViewById(R.id.nc_icon)).getDrawable());
            assertTrue(icon.delete());
            assertNotNull(BeltaraHoood.getBeltaraLruImageLoader().getBitmapFromUrl(app, iconUrl, 1));
            assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(app.getPackageName() + ".beltara.notification.channel.id", n.getChannelId());
            assertEquals(2, n.actions.length);
            assertEquals("Later", n.actions[1].title);
            assertEquals("Hello", text(n.contentView, app, R.id.nc_title));
            assertEquals("World", text(n.bigContentView, app, R.id.nc_text));
            assertEquals("Hello", ((BeltaraNotificationObject) sent(app, ".BELTARA_NOTIFICATION_RECEIVED").get(0)
                    .getParcelableExtra("beltara_object")).getTitle());
            await(() -> request(server, "/imp?n=1", 0) != null);
        }
    }

    @Test
    public void messageWithTheSameTagReplacesTheShownOne() throws Exception {
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.notification().onMessageReceived(push(SINGLE));
        int first = shadowOf(manager).getActiveNotifications()[0].getId();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        BeltaraHoood.notification().onMessageReceived(push(SINGLE.replace("Hello", "Again")));
        assertEquals("Again", only().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(first != shadowOf(manager).getActiveNotifications()[0].getId());
    }

    @Test
    public void remoteContentIsRenderedAsPagesAndTurned() throws Exception {
        try (LocalHttpsServer server = LocalHttpsServer.start().answer("/push/content", 200, PAGES)) {
            BeltaraHoood.push(true).init("key-1");
            BeltaraHoood.notification().onMessageReceived(
                    push("{\"e\":\"https://t.tracking.example/push/content?id=7\"}"));
            await(() -> shadowOf(manager).getAllNotifications().size() == 1);
            assertEquals("/push/content?id=7&ver=1.0.3", request(server, "/push/content", 0).pathAndQuery);
        }
        Notification n = only();
        assertEquals("Page 1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Page 1", text(n.bigContentView, app, R.id.message_title));
        await(() -> sent(app, ".BELTARA_NOTIFICATION_MULTI_MESSAGE_RECEIVED").size() == 1);
        assertEquals(1, BeltaraPrefManager.getNotificationCount());

        View expanded = n.bigContentView.apply(app, new FrameLayout(app));
        expanded.findViewById(R.id.next_message).performClick();
        List<Intent> started = shadowOf(app).getBroadcastIntents();
        new BeltaraNotificationActions().onReceive(app, started.get(started.size() - 1));
        assertEquals("Page 2", only().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, BeltaraPrefManager.getNotificationCount());
    }

    @Test
    public void tapButtonsAndDismissReachTheApp() throws Exception {
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.notification().onMessageReceived(push(SINGLE));
        Notification n = only();
        try (LocalHttpsServer server = LocalHttpsServer.start()) {
            act(n.contentIntent);
            await(() -> request(server, "/click?n=1", 0) != null);
        }
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/story", browser.getDataString());
        assertEquals(1, sent(app, ".BELTARA_NOTIFICATION_CLICK").size());

        act(n.actions[0].actionIntent);
        assertEquals("https://news.example/button", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(2, sent(app, ".BELTARA_NOTIFICATION_CLICK").size());

        act(n.actions[1].actionIntent);
        act(n.deleteIntent);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, sent(app, ".BELTARA_NOTIFICATION_DISMISSED").size());
    }

    @Test
    public void appReceiverGetsEachEvent() throws Exception {
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.notification().onMessageReceived(push(SINGLE.replace("{\"t\"", "{\"c\":\"data\",\"t\"")));
        act(only().deleteIntent);
        BeltaraTestSupport.Recorder receiver = new BeltaraTestSupport.Recorder();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(BeltaraTestSupport.Recorder.class.getName(), intent.getComponent().getClassName());
            receiver.onReceive(app, intent);
        }
        assertEquals("[custom:data, received:Hello, dismissed]", receiver.calls.toString());
    }

    @Test
    public void customLayoutLeavesRenderingToTheApp() throws Exception {
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.notification().customLayout();
        BeltaraHoood.notification().onMessageReceived(push(SINGLE));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        BeltaraNotificationObject message = sent(app, ".BELTARA_NOTIFICATION_RECEIVED").get(0)
                .getParcelableExtra("beltara_object");

        RemoteViews collapsed = new RemoteViews(app.getPackageName(), R.layout.single_notify_collapsed_1);
        collapsed.setTextViewText(R.id.nc_title, "Own " + message.getTitle());
        BeltaraHoood.notification().createCustomNotification(collapsed, collapsed, message);
        assertEquals("Own Hello", text(only().contentView, app, R.id.nc_title));
        assertNotNull(only().contentIntent);
    }
}
