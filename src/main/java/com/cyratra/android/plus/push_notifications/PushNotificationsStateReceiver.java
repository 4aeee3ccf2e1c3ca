/*
 * Handles broadcasts fired by breaking push notifications: a tap opens an activity of the host app
 * for the notification action and reports the tap, and a dismissal is reported. onReceive first
 * makes sure the push manager, analytics manager and local storage fields are set. It restores
 * them when needed and, if the API is not yet initialized, fetches configs and initializes it on
 * the main thread. Only then does it route to handleRequest by request code. When restore or the
 * config fetch fails, the broadcast is dropped with only a log entry.
 */
package com.cyratra.android.plus.push_notifications;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.ConfigManager;
import com.cyratra.android.plus.SdkPlusConfig;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.TBNotificationExecutors;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Broadcast receiver that receives broadcasts related to the notification
 * e.g. notification dismissed, notification clicked etc.
 */

public class PushNotificationsStateReceiver extends BroadcastReceiver {

    private static final String TAG = PushNotificationsStateReceiver.class.getSimpleName();

    static final String INTENT_KEY_REQUEST_CODE = "intent_key_request_code";
    /**
     * Extra key written into the click intent so the opened activity can tell it was launched from
     * a breaking push; this receiver always sets its value to "breaking".
     */
    public static final String NOTIFICATION_TYPE = "notification_type";

    /**
     * Window in milliseconds after a handled tap during which further taps are ignored.
     */
    private static final long NOTIFICATION_CLICK_DELAY = 3000; // 3 seconds delay

    /**
     * Set together with tbPushNotificationsManager and sharedLocalStorage in the restore callback;
     * handleRequest and the click path depend on all three.
     */
    private PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager;
    private TBPushNotificationsManager tbPushNotificationsManager;

    /**
     * Static, so the double-tap window is shared by every receiver instance. It starts at 0, so
     * the first tap is never blocked.
     */
    private static long lastNotificationClickTime;

    private final Executor mainThreadExecutor = new TBNotificationExecutors.MainThreadExecutor();
    private SharedLocalStorage sharedLocalStorage;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return; // no intent or extras to handle...
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Below LOLLIPOP?
            Log.e(TAG, "onReceive : Android version is less than LOLLIPOP. No events were supposed to be sent.");
            return;
        }

        // Only the manager is tested, because the success callback assigns the analytics manager
        // and storage in the same pass; a non-null manager implies the other fields were set too.
        if (tbPushNotificationsManager == null) { // make sure it exists first
            BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                    tbPushNotificationsManager = taboolaPlus.getPushNotificationsManager();
                    pushNotificationsAnalyticsManager = tbPushNotificationsManager.getAnalyticsManager();
                    tbPushNotificationsManager = taboolaPlus.getPushNotificationsManager();
                    sharedLocalStorage = tbPushNotificationsManager.getSharedLocalStorage();
                    // If the API is not initialized yet, handling is deferred: configs are
                    // fetched, the API is initialized with them, and only then is the request
                    // handled.
                    if (TaboolaApi.getInstance().isInitialized()) { //"init" in case it hasn't already been executed
                        handleRequest(context, intent);
                    } else {
                        pushNotificationsAnalyticsManager.sendTaboolaApiNotInitializedEvent("TBNotificationStateReceiver: onReceive(): onTaboolaPlusRetrieved()");
                        //start to initialize taboola api
                        HashMap<String, String> extraProperties = sharedLocalStorage.getTaboolaPlusExtraProperties();
                        ConfigManager.getCurrentConfigs(sharedLocalStorage, context,
                                sharedLocalStorage.getPublisher(),
                                sharedLocalStorage.getConfigId(),
                                new ConfigManager.OnGetAllConfigsCallback() {
                                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    public void onConfigsFetched(final SdkPlusConfig config, final LanguagesConfig localizationConfig) {
                                        // Initialization and handling run on the main thread
                                        // rather than on whichever thread delivers the config
                                        // callback.
                                        new TBNotificationExecutors.MainThreadExecutor().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                BridgeInternal.initTaboolaApi(sharedLocalStorage, context, config.getContentConfig(), localizationConfig, extraProperties);
                                                handleRequest(context, intent);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onConfigsFailed(Throwable throwable) {
                                        // On config failure the broadcast is dropped unhandled,
                                        // and the throwable itself is not logged.
                                        Log.e(TAG, "onReceive: failed to handle request : onConfigsFailed: fail to get configs");
                                    }
                                });
                    }
                }
            }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
                @Override
                public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                    Log.e(TAG, "onReceive: failed to handle request : Taboola Plus restore failed : " + throwable.getMessage());
                }
            });
        } else { // already exists, we can handle the request...
            handleRequest(context, intent);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handleRequest(Context context, Intent intent) {
        // A missing extra yields -1, which falls to the default branch and is only logged.
        final int requestCode = intent.getIntExtra(INTENT_KEY_REQUEST_CODE, -1);

        switch (requestCode) {
            case 5300: // push breaking item clicked
                handlePushBreakingItemClick(context, intent);
                break;
            case 4100: // push breaking item dismissed
                // getParcelableExtra returns null when the extra is absent, and that null is
                // passed straight to the analytics call.
                BreakingNotificationContent breakingItemDismissed = intent.getParcelableExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT");
                pushNotificationsAnalyticsManager.sendPushBreakingDismissedEvent(breakingItemDismissed);
                break;
            default:
                Log.e(TAG, "onReceive: Illegal request code: " + requestCode);
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void handlePushBreakingItemClick(final Context context, Intent intent) {
        Log.v(TAG,"onReceive: push item clicked");

        // prevent double clicks
        if (System.currentTimeMillis() < (lastNotificationClickTime + NOTIFICATION_CLICK_DELAY)) {
            // Example: with the last handled tap at 10,000 ms, a tap at 12,000 ms is ignored
            // (12,000 < 13,000), while a tap at 13,000 ms proceeds.
            return;
        }
        // Without a network the tap only shows a localized toast and returns. The timestamp is not
        // updated, so an immediate retry is not blocked.
        if (!ConditionCheckUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, tbPushNotificationsManager.getLocalizationStrings().getNoNetworkConnection(), Toast.LENGTH_LONG).show();
            return;
        }

        collapseStatusBar(context);

        final BreakingNotificationContent breakingContent = intent.getParcelableExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT");

        // An implicit action intent that setPackage limits to this app's own package, so only an
        // activity of the host app declaring this action can receive it.
        final Intent notificationIntent = new Intent("com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT");
        // NEW_TASK is required when starting an activity from a non-activity context such as a
        // receiver. SINGLE_TOP with CLEAR_TOP brings an existing instance of the target activity
        // to the top instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(NOTIFICATION_TYPE, "breaking");
        notificationIntent.putExtra("com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT", breakingContent);
        notificationIntent.setPackage(context.getPackageName());

        try {
            // If no activity matches, the failure is only logged; the tap event, the dismissal and
            // the timestamp update below still run.
            context.startActivity(notificationIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        pushNotificationsAnalyticsManager.sendTapPushBreakingEvent(breakingContent);
        BridgeInternalPushNotification.dismissNotification(tbPushNotificationsManager);
        // Recorded last, so the window starts only after a tap that passed the network check.
        lastNotificationClickTime = System.currentTimeMillis();
    }

    /**
     * Broadcasts the system close-dialogs action, which collapses the notification shade; no
     * result is checked.
     */
    private void collapseStatusBar(Context context) {
        Log.d(TAG, "collapseStatusBar: " );
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(intent);
    }
}
