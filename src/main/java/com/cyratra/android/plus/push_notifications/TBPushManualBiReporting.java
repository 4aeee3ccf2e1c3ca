/*
 * Public entry points for manually reporting breaking push events: render, dismissal, tap,
 * successful open and render failure. Each method restores the plus instance asynchronously,
 * checks the manual reporting flag in its push notifications config, and only then forwards the
 * raw data to the analytics manager. The methods return before anything is sent. When reporting is
 * off, the event is dropped with a debug log; when restore fails, the error is logged with its
 * throwable.
 */
package com.cyratra.android.plus.push_notifications;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.push_notifications.models.TBPushRawData;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TBPushManualBiReporting {
    private static final String TAG = TBPushManualBiReporting.class.getSimpleName();

    /**
     * The raw data is captured by the callback and forwarded as is; no validation happens on this
     * path.
     */
    public static void sendPushBreakingRenderEvent(@NonNull final TBPushRawData tbPushRawData) {
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                if (isManualReportingAllowed(taboolaPlus.getPushNotificationsManager())) {
                    taboolaPlus.getPushNotificationsManager().getAnalyticsManager().sendPushBreakingRenderEvent(tbPushRawData);
                } else  {
                    Log.d(TAG, "Manual reporting is not allowed");
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                // The event is lost on restore failure; it is neither retried nor queued.
                Log.e(TAG, "sendPushBreakingRenderEvent: Taboola Plus restore failed : " + throwable.getMessage(), throwable);
            }
        });
    }

    public static void sendPushBreakingDismissedEvent(@NonNull final TBPushRawData tbPushRawData) {
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                if (isManualReportingAllowed(taboolaPlus.getPushNotificationsManager())){
                    taboolaPlus.getPushNotificationsManager().getAnalyticsManager().sendPushBreakingDismissedEvent(tbPushRawData);
                }else{
                    Log.d(TAG, "Manual reporting is not allowed" );
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                Log.e(TAG, "sendPushBreakingDismissedEvent: Taboola Plus restore failed : " + throwable.getMessage(), throwable);
            }
        });
    }

    public static void sendTapPushBreakingEvent(@NonNull final TBPushRawData tbPushRawData) {
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                if (isManualReportingAllowed(taboolaPlus.getPushNotificationsManager())) {
                    taboolaPlus.getPushNotificationsManager().getAnalyticsManager().sendTapPushBreakingEvent(tbPushRawData);
                } else {
                    Log.d(TAG, "Manual reporting is not allowed");
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                Log.e(TAG, "sendTapPushBreakingEvent: Taboola Plus restore failed : " + throwable.getMessage(), throwable);
            }
        });
    }

    /**
     * Same restore, check and forward sequence as the other methods, here for the
     * opened-successfully event.
     */
    public static void sendPushBreakingOpenedSuccessfullyEvent(@NonNull final TBPushRawData tbPushRawData) {
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                if (isManualReportingAllowed(taboolaPlus.getPushNotificationsManager())) {
                    taboolaPlus.getPushNotificationsManager().getAnalyticsManager().sendPushBreakingOpenedSuccessfullyEvent(tbPushRawData);
                } else {
                    Log.d(TAG, "Manual reporting is not allowed");
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                Log.e(TAG, "sendPushBreakingOpenedSuccessfullyEvent: Taboola Plus restore failed : " + throwable.getMessage(), throwable);
            }
        });
    }

    /**
     * failureReason is forwarded unchanged alongside the raw data.
     */
    public static void sendPushBreakingFailedToRenderEvent(@NonNull final TBPushRawData tbPushRawData, @NonNull final String failureReason) {
        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                if (isManualReportingAllowed(taboolaPlus.getPushNotificationsManager())) {
                    taboolaPlus.getPushNotificationsManager().getAnalyticsManager().sendPushBreakingFailedToRenderEvent(tbPushRawData, failureReason);
                } else {
                    Log.d(TAG, "Manual reporting is not allowed");
                }
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                Log.e(TAG, "sendPushBreakingFailedToRenderEvent: Taboola Plus restore failed : " + throwable.getMessage(), throwable);
            }
        });
    }

    /**
     * Reads the config from the given manager, and a null config yields false. The restore
     * callbacks above call this on every report, so the flag is checked at send time.
     */
    public static boolean isManualReportingAllowed(TBPushNotificationsManager tbPushNotificationsManager) {
        return PushNotificationsUtil.shouldAllowManualReporting(tbPushNotificationsManager.getPushNotificationsConfig());
    }
}
