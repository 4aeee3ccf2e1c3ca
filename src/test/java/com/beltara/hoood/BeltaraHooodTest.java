package com.beltara.hoood;

import static com.beltara.hoood.BeltaraTestSupport.await;
import static com.beltara.hoood.BeltaraTestSupport.body;
import static com.beltara.hoood.BeltaraTestSupport.request;
import static com.beltara.hoood.BeltaraTestSupport.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.beltara.hoood.notifications.BeltaraFcmReceiver;
import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.beltara.hoood.util.BeltaraExceptionHandler;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeltaraHooodTest {
    private static final String USERS = "/v1/users";
    private static final String ACTIVITY = "/v1/activity";

    private Application app;
    private final List<String> responses = new ArrayList<>();
    private final BeltaraResponseCallback callback = new BeltaraResponseCallback() {
        @Override
        public void onFailure(Exception error) {
            responses.add("failure");
        }

        @Override
        public void onResponse(int statusCode, String response) {
            responses.add("response:" + statusCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = BeltaraTestSupport.start();
    }

    @Test
    public void initProviderGivesTheSdkItsContext() throws Exception {
        BeltaraTestSupport.set(BeltaraHoood.class, "mContext", null);
        BeltaraHoood.push().init("key-0");
        assertEquals("", BeltaraPrefManager.getUtm());

        Robolectric.setupContentProvider(BeltaraInitProvider.class, "beltara.test.provider");
        assertSame(app, BeltaraHoood.getContext().getApplicationContext());
        assertNotNull(BeltaraHoood.getBeltaraLruImageLoader());
        assertNotNull(BeltaraHoood.getMediaSessionCompat());
        BeltaraHoood.push().init("key-0");
        assertEquals("key-0", BeltaraPrefManager.getUtm());
    }

    @Test
    public void initPostsTheUserAndCallsBack() throws Exception {
        BeltaraPrefManager.setToken("token-1");
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(USERS, 201, "")) {
            BeltaraHoood.push().setPushResponse(callback).init("key-1");
            await(() -> !responses.isEmpty());
            assertEquals("[response:201]", responses.toString());
            JSONObject user = body(server, USERS, null);
            assertEquals("token-1", user.getString("token"));
            assertEquals("key-1", user.getString("utm"));
            assertEquals(app.getPackageName(), user.getString("app"));
            assertEquals("1.1.0.74", user.getString("app_version"));
            assertTrue(BeltaraPrefManager.isPushInitialized());
            assertEquals("POST", request(server, USERS, 0).method);
        }
    }

    @Test
    public void withoutATokenFirebaseIsAskedAndNothingIsPostedWhenItHasNone() throws Exception {
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(USERS, 201, "")) {
            BeltaraHoood.push().setPushResponse(callback).init("key-1");
            Task<InstanceIdResult> token = FirebaseInstanceId.getInstance().getInstanceId();
            await(token::isComplete);
            assertTrue(token.getException().getMessage().contains("MISSING_INSTANCEID_SERVICE"));
            Thread.sleep(200);
            assertTrue(server.requests().isEmpty());
            assertTrue(responses.isEmpty());
            assertEquals("", BeltaraPrefManager.getToken());
        }
    }

    @Test
    public void userRefusedByServerIsAFailure() throws Exception {
        BeltaraPrefManager.setToken("token-1");
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(USERS, 500, "")) {
            BeltaraHoood.push().setPushResponse(callback).init("key-1");
            await(() -> !responses.isEmpty());
            assertEquals("[failure]", responses.toString());
            assertEquals(false, BeltaraPrefManager.isPushInitialized());
        }
    }

    @Test
    public void appUpdateIsReportedOnceAfterTheVersionChanged() throws Exception {
        BeltaraPrefManager.setToken("token-1");
        BeltaraPrefManager.setPushInitialized(true);
        BeltaraPrefManager.setAppVersion("1.0.0.1");
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(USERS, 200, "")) {
            BeltaraHoood.push().init("key-1");
            await(() -> request(server, USERS, 0) != null);
            LocalHttpsServer.Request update = request(server, USERS, 0);
            assertEquals("PUT", update.method);
            assertEquals("1.1.0.74", new JSONObject(update.body).getString("app_version"));
            assertEquals("1.1.0.74", BeltaraPrefManager.getAppVersion());

            BeltaraHoood.push().init("key-1");
            Thread.sleep(300);
            assertNull(request(server, USERS, 1));
        }
    }

    @Test
    public void newTokenIsPostedAndHandedToTheApp() throws Exception {
        BeltaraHoood.push().init("key-1");
        BeltaraFcmReceiver service = Robolectric.setupService(BeltaraFcmReceiver.class);
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(USERS, 201, "")) {
            service.onNewToken("token-2");
            await(() -> BeltaraPrefManager.isPushInitialized());
            assertEquals("token-2", body(server, USERS, null).getString("token"));
            assertEquals("token-2", BeltaraPrefManager.getToken());
        }
        Intent token = sent(app, ".BELTARA_NOTIFICATION_TOKEN").get(0);
        assertEquals("token-2", token.getStringExtra("token"));
        assertEquals(BeltaraTestSupport.Recorder.class.getName(), token.getComponent().getClassName());
    }

    @Test
    public void trackedAttributesAreSentWithTheToken() throws Exception {
        BeltaraPrefManager.setToken("token-1");
        BeltaraPrefManager.setPushInitialized(true);
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(USERS, 200, "")) {
            BeltaraHoood.push().init("key-1");
            HashMap<String, Object> map = new HashMap<>();
            map.put("city", "Lyon");
            map.put("age", 30);
            BeltaraHoood.track(map);
            BeltaraHoood.removeTrack("age");
            BeltaraHoood.sendTrack();
            await(() -> request(server, USERS, 0) != null);
            LocalHttpsServer.Request patch = request(server, USERS, 0);
            assertEquals("PUT", patch.method);
            JSONObject json = new JSONObject(patch.body);
            assertEquals("{\"city\":\"Lyon\"}", json.getJSONObject("e").toString());
            assertEquals("token-1", json.getString("token"));
            assertEquals("key-1", json.getString("utm"));
        }
    }

    @Test
    public void trackingNotDeliveredIsResentAfterTheNextActivityResponse() throws Exception {
        BeltaraPrefManager.setToken("token-1");
        BeltaraPrefManager.setPushInitialized(true);
        BeltaraPrefManager.setAppFirstLaunch();
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.track("city", "Lyon");
        BeltaraHoood.sendTrack();
        await(() -> !BeltaraPrefManager.getTrackerMap().isEmpty());
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(ACTIVITY, 200, "").answer(USERS, 200, "")) {
            Robolectric.buildActivity(Activity.class).create();
            await(() -> BeltaraPrefManager.getTrackerMap().isEmpty());
            assertEquals("Lyon", body(server, USERS, null).getJSONObject("e").getString("city"));
        }
    }

    @Test
    public void activityLaunchesArePosted() throws Exception {
        BeltaraPrefManager.setToken("token-1");
        BeltaraPrefManager.setPushInitialized(true);
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(ACTIVITY, 200, "")) {
            BeltaraHoood.push().init("key-1");
            Robolectric.buildActivity(Activity.class).create();
            await(() -> !BeltaraPrefManager.isAppFirstLaunch() && request(server, ACTIVITY, 1) != null);
            JSONObject install = body(server, ACTIVITY, 201);
            assertEquals("token-1", install.getString("token"));
            assertEquals("android", install.getString("os"));
            assertNotNull(body(server, ACTIVITY, 205));

            Robolectric.buildActivity(Activity.class).create();
            await(() -> request(server, ACTIVITY, 2) != null);
            Thread.sleep(200);
            assertNull(request(server, ACTIVITY, 3));
            assertEquals(205, new JSONObject(request(server, ACTIVITY, 2).body).getInt("code"));
        }
    }

    @Test
    public void uncaughtExceptionIsReportedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try (LocalHttpsServer server = LocalHttpsServer.start().answer(ACTIVITY, 200, "")) {
            BeltaraHoood.push().crash().init("key-1");
            BeltaraExceptionHandler.init();
            IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            await(() -> body(server, ACTIVITY, null) != null);
            JSONObject report = body(server, ACTIVITY, null);
            assertTrue(report.getString("msg").startsWith("java.lang.IllegalStateException: boom"));
            assertTrue(report.has("tm") && report.has("am"));
            assertEquals(1, passedOn.size());
            assertSame(crash, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void badgeFollowsTheCountOnlyWhenEnabled() throws Exception {
        BeltaraHoood.push().init("key-1");
        BeltaraHoood.setCountNotifications(3);
        assertEquals(0, BeltaraHoood.countNotifications());

        BeltaraHoood.push(true);
        android.content.ComponentName launcher = new android.content.ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        android.content.IntentFilter main = new android.content.IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        BeltaraHoood.setCountNotifications(3);
        assertEquals(3, BeltaraHoood.countNotifications());
        List<Intent> badges = shadowOf(app).getBroadcastIntents();
        Intent badge = badges.get(badges.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(Activity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
