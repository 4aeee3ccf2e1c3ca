package com.cyratra.android.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyratra.android.Taboola;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalHttpsServer;

/** Config the tests serve, a fresh SDK per test, and waiting while the main looper runs. */
public final class PlusTestSupport {
    public static final String PUBLISHER = "news-pub";
    public static final String CONFIG_ID = "cfg-1";
    public static final String CONFIG_PATH = "/mobile-config/news-pub/v1_2/cfg-1/config.json";
    public static final String LANGUAGES_PATH = "/mobile-config/news-pub/localization.json";
    public static final String LANGUAGES =
            "{\"configCacheExpirationTimeMs\":86400000,\"languages\":{\"publisher\":{\"default\":\"News Pub\"}}}";

    private PlusTestSupport() {
    }

    /** The served config; notifications holds extra "notificationsConfig" members (may be ""). */
    public static String config(String variant, String notifications) {
        return config(variant, notifications, "");
    }

    /** push holds extra "pushNotificationsConfig" members (may be ""). */
    public static String config(String variant, String notifications, String push) {
        return "{\"configVersion\":\"1.4.0\",\"configCacheExpirationTimeMs\":3600000,"
                + "\"notificationsConfig\":{\"placementName\":\"notif\",\"configVariant\":\"" + variant + "\","
                + "\"notificationCategories\":[\"general\",\"sports\"],\"refreshIntervalMs\":1800000"
                + (notifications.isEmpty() ? "" : "," + notifications) + "},"
                + "\"contentConfig\":{\"taboolaApiConfig\":{\"apiKey\":\"key-1\",\"taboolaApiExtraProperties\":{\"x\":\"1\"}},"
                + "\"kibanaReportFrequency\":1,\"placementsMappings\":[{\"placementName\":\"notif\","
                + "\"categoryToPlacement\":{\"general\":\"Notif General\",\"sports\":\"Notif Sports\"}}]},"
                + "\"pushNotificationsConfig\":{" + (push.isEmpty() ? "" : push + ",") + "\"layoutSpecificConfigs\":{"
                + "\"layout_collapsed_breaking\":{\"breakingLabelStringId\":\"breaking_label\"},"
                + "\"layout_expanded_breaking\":{\"breakingLabelStringId\":\"breaking_label\"}}},"
                + "\"localizationStrings\":[{\"iso_country\":\"default\",\"sponsored\":\"Ad\",\"label_now\":\"now\","
                + "\"error_connection_not_available\":\"Offline\",\"breaking_label\":\"Eilmeldung\"}]}";
    }

    public static LocalHttpsServer server(String config) throws Exception {
        LocalHttpsServer server = LocalHttpsServer.start();
        return server.answer(CONFIG_PATH, 200, config).answer(LANGUAGES_PATH, 200, LANGUAGES)
                .answer("/libtrc/tr5", 200, "").answer("/putes/", 200, "{}");
    }

    /** Names of the analytics events the SDK broadcasts inside the app from now on. */
    public static List<String> events() {
        final List<String> names = new CopyOnWriteArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                names.add(intent.getStringExtra("key_event_name"));
            }
        }, new IntentFilter("tb.analytics.action.name"));
        return names;
    }

    /** The next activity started with that action (earlier ones are skipped), or null. */
    public static Intent startedActivity(String action) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    /** The next activity started for that component (earlier ones are skipped), or null. */
    public static Intent startedActivity(android.content.ComponentName component) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && !component.equals(intent.getComponent()));
        return intent;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A process start: no SDK state yet, then the app's own start (its Application's onCreate). */
    public static void newProcess() throws Exception {
        setStatic(TaboolaPlus.class, "singleton", null);
        setStatic(TaboolaPlus.class, "applicationContext", null);
        setStatic(TaboolaPlus.class, "sdkCore", null);
        // the provider the manifest declares, which gives Picasso.get() its context on a device
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        // a new core too, so exception handlers of earlier tests' instances are not in its chain
        sdkCore().set(Taboola.getTaboolaImpl(), null);
        app().onCreate();
    }

    /** The core SDK's field that holds its SdkCore. */
    public static Field sdkCore() throws NoSuchFieldException {
        Field core = Taboola.TaboolaImpl.class.getDeclaredField("sdkCore");
        core.setAccessible(true);
        return core;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** TaboolaPlus.init as the host app calls it; returns the instance its success callback got. */
    public static TaboolaPlus init() throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        TaboolaPlus.init(PUBLISHER, CONFIG_ID, result::set, result::set);
        await(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new AssertionError("init failed", (Throwable) result.get());
        }
        return (TaboolaPlus) result.get();
    }
}
