/*
 * On an app-update broadcast, restores the periodic notification refresh job on Lollipop or later
 * when notifications are enabled and categories are stored. It reads those flags from a fresh
 * SharedLocalStorage, then re-initializes the SDK asynchronously through BridgeInternal.reInit. On
 * success it dismisses any shown notification and reschedules the refresh with the stored
 * categories and the configured refresh interval; on failure it only logs.
 */
package com.cyratra.android.plus.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.shared.SharedLocalStorage;

public class OnApplicationUpdatedReceiver extends BroadcastReceiver {

    private static final String TAG = OnApplicationUpdatedReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive: application was just updated");
        // this method is called on every app update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "onReceive: Android version is less than LOLLIPOP. Ignoring call.");
            return;
        }

        // A new instance built from the receiver's context, used only for the two early-exit
        // checks; the success callback reads the categories again through the notification
        // manager.
        SharedLocalStorage sharedLocalStorage = new SharedLocalStorage(context);

        if(!sharedLocalStorage.isNotificationEnabled()){
            Log.d(TAG, "onReceive: notifications are disabled");
            return;
        }

        if (sharedLocalStorage.getNotificationCategories().isEmpty()) {
            Log.w(TAG, "onReceive: failed to restore notification refresh job: empty categories");
            return;
        }

        // Work continues in these callbacks after onReceive returns; nothing here waits for them.
        BridgeInternal.reInit(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(TaboolaPlus plus) {
                TBNotificationManager notificationManager = plus.getNotificationManager();

                //dismissing any shown notification
                notificationManager.dismissNotification();

                TBNotificationRefreshJob.schedulePeriodicRefresh(context, notificationManager.getSharedLocalStorage().getNotificationCategories(), notificationManager.getNotificationConfig().getRefreshIntervalMs());
                Log.i(TAG, "onReceive: successfully restored notification refresh job");
            }
        }, new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
                    @Override
                    public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                        // A failed re-init is only logged, so this broadcast leaves the refresh
                        // job unscheduled.
                        Log.e(TAG, "onReceive: failed to handle request : Taboola Plus restore failed : "+throwable.getMessage());
                    }
                }
        );
    }
}
