package com.cyratra.android.plus.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.util.BeltaraUtils;
import com.cyratra.android.Taboola;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.PlusTestSupport;
import com.cyratra.android.plus.R;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private static final int NOTIFICATION_ID = 64879717;
    private LocalHttpsServer server;
    private List<String> events;

    @Before
    public void setUp() throws Exception {
        PlusTestSupport.newProcess();
        for (String field : new String[]{"lastPreviousClickTime", "lastNextClickTime", "lastNotificationClickTime"}) {
            PlusTestSupport.setStatic(TBNotificationStateReceiver.class, field, 0L);
        }
        events = PlusTestSupport.events();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void enableDisableAndIsEnabled() throws Exception {
        TBNotificationManager manager = start("");
        assertFalse(manager.isEnabled());
        manager.enable();
        assertTrue(manager.isEnabled());
        manager.setCategories(Arrays.asList("general"));
        awaitNotification();
        manager.disable();
        assertFalse(manager.isEnabled());
        assertNull(notifications().getNotification(NOTIFICATION_ID));
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        PlusTestSupport.await(() -> events.contains("EnabledEvent") && events.contains("DisabledEvent"));
    }

    @Test
    public void setCategoriesKeepsConfiguredOnesRefreshesAndSchedulesTheJob() throws Exception {
        TBNotificationManager manager = showing("", "general", "weather");
        assertEquals(Arrays.asList("general"), manager.getSharedLocalStorage().getNotificationCategories());
        JobInfo job = jobs().getPendingJob(NOTIFICATION_ID);
        assertNotNull(job);
        assertEquals(1800000L, job.getIntervalMillis());
        assertEquals("general", job.getExtras().getString("com.cyratra.android.plus.notification.job.extras.categories"));
    }

    @Test
    public void fetchedItemsAreShownInTheNotification() throws Exception {
        TBNotificationManager manager = start("");
        manager.enable();
        manager.setCategories(Arrays.asList("general"));
        View collapsed = inflate(awaitNotification().contentView);
        // the core stand-in answered the request for placement "Notif General 0" of publisher "News Pub"
        assertEquals("Notif General 0 #1", text(collapsed, R.id.title));
        assertEquals("News Pub", text(collapsed, R.id.brand));
        assertEquals("Ad |", text(collapsed, R.id.sponsored));
        View expanded = inflate(notifications().getNotification(NOTIFICATION_ID).bigContentView);
        assertEquals("Recommended for News Pub in Notif General 0", text(expanded, R.id.description));
    }

    @Test
    public void aCategoryGivenTwiceStillGivesTheNotification() throws Exception {
        TBNotificationManager manager = start("");
        manager.enable();
        manager.setCategories(Arrays.asList("general", "general"));
        assertEquals("Notif General 0 #1", text(inflate(awaitNotification().contentView), R.id.title));
    }

    @Test
    public void appliedConfigChoosesTheLayout() throws Exception {
        TBNotificationManager manager = start("\"layoutConfig\":{\"preferredCollapsedLayout\":\"layout_collapsed_single_item_v1\"}");
        manager.enable();
        manager.setCategories(Arrays.asList("general"));
        Notification notification = awaitNotification();
        assertEquals(R.layout.layout_notification_collapsed_v1, notification.contentView.getLayoutId());
        assertEquals("Notif General 0 #1", text(inflate(notification.contentView), R.id.title_single_line));
    }

    @Test
    public void refreshJobRunsAndShowsFreshContent() throws Exception {
        TBNotificationManager manager = showing("\"refreshIntervalMs\":0", "sports");
        ((NotificationManager) PlusTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        TBNotificationRefreshJob job = Robolectric.setupService(TBNotificationRefreshJob.class);
        job.onStartJob(parameters(jobs().getPendingJob(NOTIFICATION_ID)));
        PlusTestSupport.await(() -> shadowOf(job).getIsJobFinished());
        assertEquals("Notif Sports 0 #1", text(inflate(awaitNotification().contentView), R.id.title));
    }

    @Test
    public void nextPreviousAndAutoSwitchPage() throws Exception {
        TBNotificationManager manager = start("");
        manager.enable();
        manager.setCategories(Arrays.asList("general", "sports"));
        String first = title(awaitNotification());
        actionIntent(3200).send();
        PlusTestSupport.await(() -> !first.equals(title(notifications().getNotification(NOTIFICATION_ID))));
        String second = title(notifications().getNotification(NOTIFICATION_ID));
        actionIntent(2200).send();
        PlusTestSupport.await(() -> first.equals(title(notifications().getNotification(NOTIFICATION_ID))));
        // the content switch alarm turns the page on its own
        PlusTestSupport.setStatic(TBNotificationStateReceiver.class, "lastNextClickTime", 0L);
        android.app.AlarmManager alarms = (android.app.AlarmManager) PlusTestSupport.app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        PlusTestSupport.await(() -> second.equals(title(notifications().getNotification(NOTIFICATION_ID))));
        assertTrue(events.contains("NextItemEvent") && events.contains("PrevItemEvent") && events.contains("AutoNextItem"));
    }

    @Test
    public void readMorePageIsShownAfterAProcessRestart() throws Exception {
        TBNotificationManager manager = start("\"itemsBatchSize\":2,"
                + "\"readMoreConfig\":{\"shouldShowReadMore\":true,\"placementName\":\"Notif ReadMore\"}");
        manager.enable();
        manager.setCategories(Arrays.asList("general"));
        awaitNotification();
        PlusTestSupport.await(() -> new TBNotificationLocalStore(PlusTestSupport.app()).getNotificationContentState() != null
                && new TBNotificationLocalStore(PlusTestSupport.app()).getContent() != null);
        PlusTestSupport.newProcess();
        actionIntent(3200).send();
        PlusTestSupport.await(() -> notifications().getNotification(NOTIFICATION_ID).contentView.getLayoutId()
                == R.layout.layout_notification_read_more_collapsed);
        View readMore = inflate(notifications().getNotification(NOTIFICATION_ID).contentView);
        assertEquals("Notif ReadMore #1", text(readMore, R.id.content_title));
        assertEquals("Read More", text(readMore, R.id.action_next_button));
    }

    @Test
    public void itemClickOnALockedDeviceGoesThroughTheUnlockTrampolineToTheArticle() throws Exception {
        TBNotificationManager manager = start("\"layoutConfig\":{\"preferredCollapsedLayout\":\"layout_collapsed_multiple_thumbnails\","
                + "\"preferredExpandedLayout\":\"layout_expanded_multiple_thumbnails\"}");
        manager.enable();
        manager.setCategories(Arrays.asList("general", "sports"));
        awaitNotification();
        final AtomicReference<String> opened = new AtomicReference<>();
        TaboolaApi.getInstance().setOnClickListener((type, title, url, organic) -> {
            opened.set(url);
            return true;
        });
        ShadowKeyguardManager keyguard = shadowOf((android.app.KeyguardManager) PlusTestSupport.app().getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setinRestrictedInputMode(true);

        actionIntent(5100).send();
        PlusTestSupport.await(() -> events.contains("TapNotif"));
        Intent trampoline = PlusTestSupport.startedActivity(new Intent(PlusTestSupport.app(), TaboolaUnlockActivity.class).getComponent());
        assertNotNull(trampoline);
        ActivityController<TaboolaUnlockActivity> unlock = Robolectric.buildActivity(TaboolaUnlockActivity.class, trampoline).setup();
        keyguard.setinRestrictedInputMode(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // its next unlock check
        PlusTestSupport.await(() -> unlock.get().isFinishing());
        Intent click = PlusTestSupport.startedActivity(TBNotificationManager.NOTIFICATION_CLICK_INTENT_ACTION);
        assertEquals("trending", click.getStringExtra("notification_type"));
        // what the app's click activity does with it
        TBNotificationManager.handleClick(click, unlock.get());
        assertTrue(opened.get(), opened.get().startsWith("http://example.com/news-pub/notif-"));
    }

    @Test
    public void breakingClickOpensTheArticle() throws Exception {
        start("");
        Intent click = new Intent(TBNotificationManager.NOTIFICATION_CLICK_INTENT_ACTION);
        click.putExtra("notification_type", "breaking");
        click.putExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT",
                new BreakingNotificationContent("Storm", "Rain", "https://img.cyratra.com/s.jpg", "https://news.example/storm", "Daily", "m-1"));
        TBNotificationManager.handleClick(click, PlusTestSupport.app());
        Intent view = PlusTestSupport.startedActivity(Intent.ACTION_VIEW);
        assertEquals("https://news.example/storm", view.getDataString());
        PlusTestSupport.await(() -> events.contains("PushBrkngOpenScss"));
    }

    @Test
    public void dismissImageFailureAndAttribution() throws Exception {
        TBNotificationManager manager = showing("", "general", "sports");
        actionIntent(6100).send();
        final AtomicReference<Intent> attribution = new AtomicReference<>();
        PlusTestSupport.await(() -> {
            attribution.compareAndSet(null, PlusTestSupport.startedActivity(Intent.ACTION_VIEW));
            return attribution.get() != null;
        });
        assertEquals("https://popup.vendor.example/US", attribution.get().getDataString());

        Intent failed = new Intent(PlusTestSupport.app(), TBNotificationStateReceiver.class);
        failed.putExtra("intent_key_request_code", 3600);
        failed.putExtra(TBNotificationRenderer.NOTIFICATION_INTENT_EXTRA_KEY_IMAGE_URI,
                "http://example.com/thumbnails/64x64/news-pub/notif-general-0-0.jpg");
        failed.putExtra(TBNotificationRenderer.NOTIFICATION_INTENT_EXTRA_KEY_EXCEPTION, new java.io.IOException("HTTP 404"));
        PlusTestSupport.app().sendBroadcast(failed);
        PlusTestSupport.await(() -> "Notif Sports 0 #1".equals(title(notifications().getNotification(NOTIFICATION_ID))));

        notifications().getNotification(NOTIFICATION_ID).deleteIntent.send();
        PlusTestSupport.await(() -> events.contains("DismissedEvent") && events.contains("ImageLoadFail"));
    }

    @Test
    public void appUpdateRestoresTheRefreshJob() throws Exception {
        TBNotificationManager manager = showing("", "general");
        jobs().cancelAll();
        PlusTestSupport.newProcess();
        PlusTestSupport.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        PlusTestSupport.await(() -> jobs().getPendingJob(NOTIFICATION_ID) != null);
        assertNull(notifications().getNotification(NOTIFICATION_ID));
    }

    @Test
    public void wakePushSchedulesTheRefreshJob() throws Exception {
        TBNotificationManager manager = showing("", "general");
        jobs().cancelAll();
        BeltaraNotificationObject wake = new BeltaraNotificationObject();
        wake.setCustomData("{\"action\":\"wake\",\"messageId\":\"w-1\"}");
        BeltaraUtils.sendBeltaraMessageReceived(PlusTestSupport.app(), wake);
        PlusTestSupport.await(() -> jobs().getPendingJob(NOTIFICATION_ID) != null);
    }

    @Test
    public void frequentSdkCrashesBlockNotificationsButOldCrashesDoNotCount() throws Exception {
        start("\"killSwitchConfig\":{\"frequentCrashBlockConfig\":{\"exceptionCountThreshold\":2}}");
        // the handler takes its limits from the config cached when the process starts
        PlusTestSupport.newProcess();
        final AtomicReference<Object> restored = new AtomicReference<>();
        BridgeInternal.restore(restored::set, restored::set);
        PlusTestSupport.await(() -> restored.get() != null);
        com.cyratra.android.plus.TaboolaPlus plus = (com.cyratra.android.plus.TaboolaPlus) restored.get();
        TBNotificationManager manager = plus.getNotificationManager();
        java.lang.reflect.Field handler = plus.getClass().getDeclaredField("sdkPlusExceptionHandler");
        handler.setAccessible(true);
        PlusTestSupport.await(() -> {
            try {
                return handler.get(plus) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(android.os.Looper.getMainLooper()).idle(); // its registration with the core
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        PlusTestSupport.app().getSharedPreferences("com.cyratra.android.reader.EXEPTION_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                .putString("crash_list", "[" + twoDaysAgo + "," + twoDaysAgo + "," + twoDaysAgo + "]").commit();
        crash();
        crash();
        assertFalse(NotificationRenderRestrictionUtil.isBlockedByKillSwitch(PlusTestSupport.app()));
        crash();
        assertTrue(NotificationRenderRestrictionUtil.isBlockedByKillSwitch(PlusTestSupport.app()));
        manager.enable();
        manager.setCategories(Arrays.asList("general"));
        PlusTestSupport.await(() -> events.contains("FrqntCrshBlkdNotif"));
        assertNull(notifications().getNotification(NOTIFICATION_ID));
    }

    // daily cap of an earlier day
    @Test
    public void yesterdaysRenderCountDoesNotBlockToday() throws Exception {
        TBNotificationManager manager = start("\"maxTriggerCountPerDay\":1");
        new TBNotificationLocalStore(PlusTestSupport.app()).setCountOfRenderedNotificationsToday(1);
        new TBNotificationLocalStore(PlusTestSupport.app()).setLastShownNotificationTime(System.currentTimeMillis() - 2 * 86400000L);
        manager.enable();
        manager.setCategories(Arrays.asList("general"));
        awaitNotification();
    }

    @Test
    public void theKillSwitchBlocksAListedDevice() throws Exception {
        NotificationConfig blocking = new com.google.gson.Gson().fromJson(
                "{\"killSwitchConfig\":{\"blockedDevices\":[\"Robolectric\"]}}", NotificationConfig.class);
        assertFalse(TBDeviceInfoUtil.isDeviceSupported(blocking));
        assertTrue(TBDeviceInfoUtil.isDeviceSupported(new NotificationConfig()));
    }

    @Test
    public void notificationEventsAreBroadcastWithTheirProperties() throws Exception {
        final List<Intent> broadcasts = new java.util.concurrent.CopyOnWriteArrayList<>();
        PlusTestSupport.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new android.content.IntentFilter("tb.analytics.action.name"));
        TBNotificationManager manager = showing("", "general", "sports");
        PlusTestSupport.await(() -> find(broadcasts, "ContentRefreshScss") != null && find(broadcasts, "RenderEvent_v2") != null);
        Intent refresh = find(broadcasts, "ContentRefreshScss");
        assertEquals(2, refresh.getIntExtra("response_item_count", -1));
        org.json.JSONObject user = new org.json.JSONObject(refresh.getStringExtra("key_user_properties"));
        assertEquals("news-pub", user.getString("publisher"));
        assertEquals("A", user.getString("configVariant"));
        org.json.JSONObject render = new org.json.JSONObject(find(broadcasts, "RenderEvent_v2").getStringExtra("key_event_properties"));
        assertEquals("news-pub", render.getString("publisher"));
    }

    private static Intent find(List<Intent> broadcasts, String eventName) {
        for (Intent intent : broadcasts) {
            if (eventName.equals(intent.getStringExtra("key_event_name"))) {
                return intent;
            }
        }
        return null;
    }

    /** Started, enabled, given categories, and its first notification is shown. */
    private TBNotificationManager showing(String notifications, String... categories) throws Exception {
        TBNotificationManager manager = start(notifications);
        manager.enable();
        manager.setCategories(Arrays.asList(categories));
        awaitNotification();
        return manager;
    }

    private TBNotificationManager start(String notifications) throws Exception {
        server = PlusTestSupport.server(PlusTestSupport.config("A", notifications));
        TBNotificationManager manager = PlusTestSupport.init().getNotificationManager();
        manager.setNotificationIcon(R.mipmap.ic_notification_action_change);
        return manager;
    }

    /** A crash of the SDK's code, as the core's uncaught-exception chain hands it over. */
    private static void crash() throws Exception {
        ((com.cyratra.android.SdkCore) PlusTestSupport.sdkCore().get(Taboola.getTaboolaImpl()))
                .dispatch(new IllegalStateException("crash in " + NotificationJobsTest.class.getName()));
    }

    private static Notification awaitNotification() throws InterruptedException {
        PlusTestSupport.await(() -> notifications().getNotification(NOTIFICATION_ID) != null);
        return notifications().getNotification(NOTIFICATION_ID);
    }

    /** The broadcast the notification's button with that request code sends. */
    private static PendingIntent actionIntent(int requestCode) {
        PendingIntent intent = PendingIntent.getBroadcast(PlusTestSupport.app(), requestCode,
                new Intent(PlusTestSupport.app(), TBNotificationStateReceiver.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull("no button with code " + requestCode, intent);
        return intent;
    }

    private static JobParameters parameters(JobInfo job) throws Exception {
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length < 3) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == int.class ? (Object) job.getId() : types[i] == boolean.class ? (Object) false
                        : types[i] == long.class ? (Object) 0L : types[i] == PersistableBundle.class ? job.getExtras()
                        : types[i] == Bundle.class ? new Bundle() : null;
            }
            constructor.setAccessible(true);
            return (JobParameters) constructor.newInstance(args);
        }
        throw new AssertionError("no JobParameters constructor");
    }

    private static JobScheduler jobs() {
        return (JobScheduler) PlusTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) PlusTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static View inflate(android.widget.RemoteViews views) {
        return views.apply(PlusTestSupport.app(), new FrameLayout(PlusTestSupport.app()));
    }

    private static String title(Notification notification) {
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
