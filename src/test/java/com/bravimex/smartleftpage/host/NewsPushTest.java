package com.bravimex.smartleftpage.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bravimex.smartleftpage.PushInitService;
import com.bravimex.smartleftpage.SlpApplication;
import com.bravimex.smartleftpage.TaboolaClickActivity;
import com.cyratra.android.plus.PlusTestSupport;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.shared.SharedLocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

import testsupport.LocalHttpsServer;

/** Jobs: PushInitService opening and closing the news push; TaboolaClickActivity opening a clicked item. */
@RunWith(RobolectricTestRunner.class)
public class NewsPushTest {

    /** The news SDK's config for the push item the app has built in for France. */
    private static final String CONFIG_PATH = "/mobile-config/publisher-notification-network/v1_2/conf1/config.json";
    private static final String LANGUAGES_PATH = "/mobile-config/publisher-notification-network/localization.json";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        PlusTestSupport.newProcess();
    }

    private Intent startedPushService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !PushInitService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @After
    public void tearDown() {
        LauncherHost.endProcess();
    }

    @Test
    public void openPushEnablesTheNewsNotificationsAfterItsDelayAndClosePushDisablesThem() throws Exception {
        try (LocalHttpsServer server = server()) {
            LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
            // the page, as the launcher shows it (no news card), inits Plus on the app's own global
            // init and starts the push service with the stored status (on)
            LauncherHost.startLauncherActivity(app);
            Intent open = startedPushService();
            assertEquals(PushInitService.KEY_OPEN_PUSH, open.getStringExtra("action"));

            ServiceController<PushInitService> service = Robolectric.buildService(PushInitService.class, open).create();
            Field manager = PushInitService.class.getDeclaredField("mNotificationManager");
            manager.setAccessible(true);
            PlusTestSupport.await(() -> get(manager, service.get()) != null);
            assertEquals(get(manager, service.get()), ((SlpApplication) app).getNotificationManager());
            service.startCommand(0, 1);
            SharedLocalStorage storage = new SharedLocalStorage(app);
            assertFalse(storage.isNotificationEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushInitService.PUSH_INIT_TIME_INTERVAL));
            assertTrue(storage.isNotificationEnabled());

            service.withIntent(new Intent(app, PushInitService.class).putExtra("action", PushInitService.KEY_CLOSE_PUSH))
                    .startCommand(0, 2);
            assertFalse(storage.isNotificationEnabled());
        }
    }

    @Test
    public void aClickedBreakingNewsOpensItsPage() throws Exception {
        try (LocalHttpsServer server = server()) {
            LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
            LauncherHost.startLauncherActivity(app);
            while (shadowOf(app).getNextStartedActivity() != null) {
                // earlier starts are not the click's
            }
            Intent click = new Intent(TBNotificationManager.NOTIFICATION_CLICK_INTENT_ACTION).setPackage(app.getPackageName());
            click.putExtra("notification_type", "breaking");
            // as the news SDK's notification hands it over
            click.putExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT",
                    new BreakingNotificationContent("Storm", "Rain tonight", null,
                            "https://news.example/storm", "Daily", "m-1"));
            assertEquals(TaboolaClickActivity.class.getName(),
                    app.getPackageManager().resolveActivity(click, 0).activityInfo.name);

            TaboolaClickActivity activity = Robolectric.buildActivity(TaboolaClickActivity.class, click).create().get();
            assertTrue(activity.isFinishing());
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals("https://news.example/storm", opened.getDataString());
        }
    }

    private static LocalHttpsServer server() throws Exception {
        return LocalHttpsServer.start().answer(CONFIG_PATH, 200, PlusTestSupport.config("A", ""))
                .answer(LANGUAGES_PATH, 200, PlusTestSupport.LANGUAGES);
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
