package com.beltara.hoood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationReceiver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalHttpsServer;

/**
 * Starts the SDK as the app's process would (its init provider), with the SDK's static state as on
 * a fresh start, a Firebase default app, and the callbacks pointed at {@link Recorder}.
 */
public final class BeltaraTestSupport {
    /** Action prefix: the package of the receiver named in meta-data. */
    public static final String PREFIX = "com.beltara.hoood";

    private BeltaraTestSupport() {
    }

    public static Application start() throws Exception {
        set(BeltaraHoood.class, "mContext", null);
        set(BeltaraHoood.class, "mBeltaraBuilder", null);
        set(BeltaraHoood.class, "mToken", null);
        set(BeltaraHoood.class, "iBeltaraResponseCallback", null);
        set(BeltaraHoood.class, "mTrackMap", new ConcurrentHashMap<String, Object>());
        BeltaraHoood.mSendUser = true;
        set(BeltaraHoood.Notification.class, "mCustomLayout", false);
        set(BeltaraHoood.Notification.class, "mCustomTrack", false);
        set(BeltaraHoood.Notification.class, "mCustomActionButtons", false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.beltara.BeltaraReceiver", Recorder.class.getName());
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1234567890:android:0123456789abcdef")
                    .setApiKey("test-api-key").setProjectId("test-project").setGcmSenderId("1234567890").build());
        }
        Robolectric.setupContentProvider(BeltaraInitProvider.class, app.getPackageName() + ".beltarainitprovider");
        return app;
    }

    public static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A push as FCM delivers it: the Beltara payload is a JSON string under "notification". */
    public static RemoteMessage push(String notificationJson) {
        return new RemoteMessage.Builder("1234567890@fcm.example").addData("notification", notificationJson).build();
    }

    /** Runs the main looper until condition holds (requests run on the SDK's own threads). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.call()) throw new AssertionError("condition not met in time");
    }

    public static LocalHttpsServer.Request request(LocalHttpsServer server, String pathPrefix, int index) throws Exception {
        List<LocalHttpsServer.Request> found = new ArrayList<>();
        for (LocalHttpsServer.Request r : server.requests()) {
            if (r.pathAndQuery.startsWith(pathPrefix)) found.add(r);
        }
        return found.size() > index ? found.get(index) : null;
    }

    /** The body of the first request to pathPrefix whose JSON "code" is code (any, if code is null). */
    public static JSONObject body(LocalHttpsServer server, String pathPrefix, Integer code) throws Exception {
        for (LocalHttpsServer.Request r : server.requests()) {
            if (!r.pathAndQuery.startsWith(pathPrefix)) continue;
            JSONObject json = new JSONObject(r.body.isEmpty() ? "{}" : r.body);
            if (code == null || json.optInt("code", -1) == code) return json;
        }
        return null;
    }

    /** Broadcasts sent to the app's receiver with the given action suffix, e.g. ".BELTARA_NOTIFICATION_CLICK". */
    public static List<Intent> sent(Context context, String suffix) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if ((PREFIX + suffix).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    /** The app's receiver: records each callback as "name:argument". */
    public static class Recorder extends BeltaraNotificationReceiver {
        public final List<String> calls = new ArrayList<>();

        @Override
        public void beltaraNotificationReceived(BeltaraNotificationObject data, Context context) {
            calls.add("received:" + data.getTitle());
        }

        @Override
        public void beltaraNotificationUser(RemoteMessage remoteMessage, Context context) {
            calls.add("user:" + remoteMessage.getData());
        }

        @Override
        public void beltaraNewToken(String newToken, Context context) {
            calls.add("token:" + newToken);
        }

        @Override
        public void beltaraNotificationClick(BeltaraNotificationObject data, Context context) {
            calls.add("click:" + data.getUrl());
        }

        @Override
        public void beltaraNotificationDismissed(Context context) {
            calls.add("dismissed");
        }

        @Override
        public void beltaraNotificationMultiMessageReceived() {
            calls.add("multi");
        }

        @Override
        public void beltaraNotificationActionButtons(String actionData, Context context) {
            calls.add("buttons:" + actionData);
        }

        @Override
        public void beltaraNotificationCustomAction(String customData, Context context) {
            calls.add("custom:" + customData);
        }
    }
}
