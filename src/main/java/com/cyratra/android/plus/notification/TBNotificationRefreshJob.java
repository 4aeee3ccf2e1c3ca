/*
 * Keeps one persisted periodic JobScheduler job that refreshes the notification content in the
 * background. schedulePeriodicRefresh stores the categories, joined into one string, and the
 * requested interval in the job extras. When the OS runs the job, onStartJob restores the
 * TaboolaPlus instance, checks that the refresh interval has passed, can dismiss the current
 * notification, and re-initialises. onTaboolaPlusRetrieved then checks the kill switch, the
 * blocking rules and the interval again before it refreshes. Every path ends in
 * onNotificationUpdateFinished, which reschedules when the configured interval no longer matches
 * the stored one and then calls jobFinished.
 */
package com.cyratra.android.plus.notification;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.plus.shared.SharedLocalStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * JobService for scheduling periodic job on android levels 21 and above that will refresh
 * Notification content, invoked by the OS.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TBNotificationRefreshJob extends JobService {

    private static final String TAG = TBNotificationRefreshJob.class.getSimpleName();
    /**
     * One fixed id is used for scheduling, cancelling and lookup, so a new schedule call replaces
     * any job already scheduled under it.
     */
    private static final int JOB_ID = 64879717;
    private static final String BUNDLE_EXTRAS_CATEGORIES = "com.cyratra.android.plus.notification.job.extras.categories";
    private static final String BUNDLE_EXTRAS_REFRESH_INTERVAL_MS = "com.cyratra.android.plus.notification.job.extras.refreshIntervalMs";
    /**
     * This delimiter is used to join the categories and to split them again, so a category that
     * itself contains ", " comes back as two entries.
     */
    private static final String CATEGORIES_DELIMITER = ", ";
    // JobScheduler Min Interval is 15 min
    private static final long REFRESH_JOB_MINIMUM_INTERVAL_MS = 15 * 60 * 1000;

    /**
     * Uses the {@link JobScheduler} with the {@link TBNotificationRefreshJob} class to schedule
     * periodic Notification refresh that will be invoked by the OS
     *
     * @param context           app context to access the Job scheduler
     * @param categories        list of categories to use as data category for refreshing the Notification content
     * @param refreshIntervalMs milliseconds interval between each refresh
     */
    static void schedulePeriodicRefresh(@NonNull Context context, @NonNull List<String> categories, long refreshIntervalMs) {
        Log.v(TAG, "Scheduling periodic refreshNotification with categories: " + categories.toString()
                + " and interval: " + refreshIntervalMs);
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, TBNotificationRefreshJob.class);

        // The period is clamped up to the platform minimum. For example, 300000 ms (5 min) becomes
        // 900000 ms, while 3600000 ms stays as it is.
        long periodMs = Math.max(REFRESH_JOB_MINIMUM_INTERVAL_MS, refreshIntervalMs);

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
        builder.setPeriodic(periodMs);
        // A persisted job survives a device reboot.
        builder.setPersisted(true);
        PersistableBundle extras = new PersistableBundle();
        // An empty list is stored as "", and "".split later yields a list holding one empty
        // string.
        extras.putString(BUNDLE_EXTRAS_CATEGORIES, TextUtils.join(CATEGORIES_DELIMITER, categories));
        // The unclamped requested interval is stored, because onNotificationUpdateFinished
        // compares it with the config value to detect a change.
        extras.putLong(BUNDLE_EXTRAS_REFRESH_INTERVAL_MS, refreshIntervalMs);
        builder.setExtras(extras);

        jobScheduler.schedule(builder.build());
    }

    static void cancelPeriodicRefresh(Context appContext) {
        Log.v(TAG, "Canceling periodic refresh");
        final JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob() called");
        // Both restore and reInit share this callback, so a failure at either step ends the run
        // without retry.
        final TaboolaPlus.TaboolaPlusRetrieveFailedCallback restoreFailedCallback = new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
            @Override
            public void onTaboolaPlusRetrieveFailed(Throwable t) {
                Log.e(TAG, "onStartJob: failed to update content : Taboola Plus restore failed : " + t.getMessage());
                // Passing false to jobFinished asks for no backoff retry of this run, and the
                // periodic schedule still fires next period.
                jobFinished(params, false);
            }
        };

        BridgeInternal.restore(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
            @Override
            public void onTaboolaPlusRetrieved(final TaboolaPlus taboolaPlus) {
                TBNotificationLocalStore localStore = taboolaPlus.getNotificationManager().getLocalStore();
                NotificationConfig notificationConfig = taboolaPlus.getNotificationManager().getNotificationConfig();
                // This early interval check lets a run that comes too soon finish without
                // dismissing the notification or re-initialising.
                if (!NotificationRenderRestrictionUtil.didRefreshIntervalPass(localStore, notificationConfig)) {
                    Log.i(TAG, "onStartJob: trying to refreshNotification content before refreshNotification interval have passed");
                    jobFinished(params, false);
                } else {
                    if (taboolaPlus.getNotificationManager().getNotificationConfig().shouldDismissNotificationOnJobRun()) {
                        taboolaPlus.getNotificationManager().dismissNotification();
                    }

                    // Control continues in onTaboolaPlusRetrieved only after reInit succeeds. The
                    // callback receives a fresh instance rather than reusing the restored one.
                    BridgeInternal.reInit(new TaboolaPlus.TaboolaPlusRetrievedCallback() {
                        @Override
                        public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {
                            TBNotificationRefreshJob.this.onTaboolaPlusRetrieved(taboolaPlus, params);
                        }
                    }, restoreFailedCallback);
                }
            }
        }, restoreFailedCallback);

        // Returning true tells the system the work goes on asynchronously, and the job holds its
        // wakelock until one of the callbacks calls jobFinished.
        return true;
    }

    private void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus, final JobParameters params) {
        final TBNotificationManager manager = taboolaPlus.getNotificationManager();

        final TBNotificationLocalStore localStore = manager.getLocalStore();
        final SharedLocalStorage sharedLocalStorage = manager.getSharedLocalStorage();
        final TBNotificationAnalyticsManager analyticsManager = manager.getAnalyticsManager();
        final SharedAnalyticsManager sharedAnalyticsManager = manager.getSharedAnalyticsManager();
        final NotificationConfig notificationConfig = manager.getNotificationConfig();
        // The engagement group is updated first so that the group read next, and the blocking
        // check that uses it, reflect current engagement.
        TBNotificationManager.updateCurrentEngagementGroup(notificationConfig, localStore, analyticsManager);
        final NotificationConfig.SmartNotificationFrequency.EngagementGroup engagementGroup =
                TBNotificationManager.getCurrentEngagementGroup(notificationConfig, localStore.getCurrentEngagedGroupName());

        final boolean isBlocked = NotificationRenderRestrictionUtil.isNotificationBlocked(getApplicationContext(),
                localStore, sharedLocalStorage, analyticsManager, sharedAnalyticsManager, notificationConfig, engagementGroup);

        // The interval is checked again because reInit may have replaced the config.
        final boolean didRefreshIntervalPass = NotificationRenderRestrictionUtil.didRefreshIntervalPass(localStore, notificationConfig);

        // A refresh happens only when the kill switch, the blocking rules and the interval all
        // allow it. Otherwise the run goes straight to the finishing step.
        if (!NotificationRenderRestrictionUtil.isBlockedByKillSwitch(getApplicationContext()) && !isBlocked && didRefreshIntervalPass) {
            final String categoriesStr = params.getExtras().getString(BUNDLE_EXTRAS_CATEGORIES);
            // Extras without categories give an empty list.
            final List<String> categories = categoriesStr == null ? new ArrayList<String>() :
                    new ArrayList<>(Arrays.asList(categoriesStr.split(CATEGORIES_DELIMITER)));
            // Success and failure both lead to the same finishing step, so the job is finished
            // either way.
            manager.refreshNotification(categories, new NotificationRefreshCallback() {
                @Override
                public void onNotificationRefreshSuccessful() {
                    Log.i(TAG, "Notification content refreshed successfully!");
                    onNotificationUpdateFinished(manager, params);
                }

                @Override
                public void onNotificationRefreshFailed(Throwable t) {
                    Log.e(TAG, "Failed to refresh Notification content with error: " + t.getMessage());
                    onNotificationUpdateFinished(manager, params);
                }
            });
        } else {
            onNotificationUpdateFinished(manager, params);
        }
    }

    private void onNotificationUpdateFinished(final TBNotificationManager manager, JobParameters params) {
        PersistableBundle extras = params.getExtras();
        // getLong returns 0 when the key is missing, so such a job always counts as changed and is
        // rescheduled.
        long originalRefreshInterval = extras.getLong(BUNDLE_EXTRAS_REFRESH_INTERVAL_MS);
        int newRefreshInterval = manager.getNotificationConfig().getRefreshIntervalMs();
        // For example, a job stored with 3600000 ms and a config now at 7200000 ms is rescheduled
        // with the categories read from this job's extras and the new interval.
        if (originalRefreshInterval != newRefreshInterval) { // reschedule job
            Log.i(TAG, "onNotificationUpdateFinished: notification RefreshInterval has changed. Rescheduling job");
            String categoriesStr = extras.getString(BUNDLE_EXTRAS_CATEGORIES);
            ArrayList<String> categories = categoriesStr == null ? new ArrayList<String>() :
                    new ArrayList<>(Arrays.asList(categoriesStr.split(CATEGORIES_DELIMITER)));
            manager.getBackgroundManager().schedulePeriodicRefresh(categories, newRefreshInterval);
        }
        // The run is finished here whether or not a reschedule happened.
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.w(TAG, "Job stopped by OS");
        // Returning false asks the system not to reschedule this interrupted run.
        return false;
    }

    /**
     * Reports whether a job with JOB_ID is pending, meaning scheduled, not whether it is executing
     * now. If no JobScheduler service is returned, the answer is false.
     */
    static boolean isTaskRunning(@NonNull Context context) {
        JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == JOB_ID) {
                    return true;
                }
            }
        }
        return false;
    }

}
