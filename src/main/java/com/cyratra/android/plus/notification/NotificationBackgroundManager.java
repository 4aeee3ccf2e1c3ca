/*
 * Schedules and cancels two background mechanisms for the notification. One is a periodic refresh
 * job, delegated to TBNotificationRefreshJob. The other is a one-shot alarm that broadcasts to
 * TBNotificationStateReceiver for the auto-switch. The alarm's PendingIntent is built once in the
 * constructor and reused, so a later cancel matches the alarm that was scheduled.
 */
package com.cyratra.android.plus.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import java.util.List;

class NotificationBackgroundManager {

    private final Context context;
    private final PendingIntent contentSwitchPendingIntent;

    NotificationBackgroundManager(Context context) {
        // Keeps only the application context, so no shorter-lived context is retained; the
        // PendingIntent on the next line is built from the argument.
        this.context = context.getApplicationContext();
        this.contentSwitchPendingIntent = getPendingIntentForAutoSwitch(context);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void schedulePeriodicRefresh(List<String> categoryNames, int refreshIntervalMs) {
        if (categoryNames != null && !categoryNames.isEmpty()) {
            TBNotificationRefreshJob.schedulePeriodicRefresh(context, categoryNames, refreshIntervalMs);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void cancelPeriodicRefresh() {
        TBNotificationRefreshJob.cancelPeriodicRefresh(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    boolean isPeriodicRefreshRunning() {
        return TBNotificationRefreshJob.isTaskRunning(context);
    }

    void scheduleContentSwitchTimer(int intervalMs) {
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // Uses wall-clock time: now 1,000,000 ms plus interval 60,000 fires at 1,060,000. RTC does
        // not wake a sleeping device, and setting again with the same PendingIntent replaces the
        // earlier alarm.
        long nextSwitchTimeMs = System.currentTimeMillis() + intervalMs;
        alarmManager.set(AlarmManager.RTC, nextSwitchTimeMs, contentSwitchPendingIntent);
    }

    void cancelContentSwitchTimer() {
        AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.cancel(contentSwitchPendingIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void stopAllBackgroundTasks() {
        cancelPeriodicRefresh();
        cancelContentSwitchTimer();
    }

    private PendingIntent getPendingIntentForAutoSwitch(Context context) {
        Intent intent = new Intent(context, TBNotificationStateReceiver.class);
        Bundle bundle = new Bundle();
        // The extra carries the same code that getBroadcast uses as its request code.
        bundle.putInt("intent_key_request_code", TBNotificationRenderer.REQUEST_CODE_AUTO_SWITCH);
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent but replaces its extras
        // with this bundle.
        return PendingIntent.getBroadcast(context, TBNotificationRenderer.REQUEST_CODE_AUTO_SWITCH, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
