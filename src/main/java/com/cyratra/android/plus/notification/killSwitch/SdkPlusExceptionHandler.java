/*
 * Decides whether an uncaught exception belongs to the notification SDK, and for those it counts
 * recent crashes and reports them. isHandling scans the stack frames of the throwable and its
 * whole cause chain for either package string. handle then records the crash time in
 * KillSwitchStorage and marks notifications as blocked when the count in the configured window
 * passes the threshold. It then sends an UncaughtException event, always with the KUSTO action,
 * and with the KIBANA action only when message and trace differ from the last crash stored in this
 * handler's SharedPreferences.
 */
package com.cyratra.android.plus.notification.killSwitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.cyratra.android.global_components.gueh.TaboolaExceptionHandler;
import com.cyratra.android.plus.notification.TBNotificationAnalyticsManager;
import com.cyratra.android.plus.shared.EventProperties;
import com.cyratra.android.plus.shared.SharedAnalyticsManager;
import com.cyratra.android.utils.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SdkPlusExceptionHandler extends TaboolaExceptionHandler {

    public static final String TAG = "SdkPlusExceptionHandler";

    private static final String TABOOLA_SDK_PLUS_PKG = "com.cyratra.android.plus";
    private static final String TABOOLA_PUSH_PKG = "com.beltara.hoood";
    private static final String UNCAUGHT_EXCEPTION_EVENT = "UncaughtException";
    private static final String LAST_CRASH_MSG = "SdkPlusExceptionHandler.last_crash_detected_msg";
    private static final String LAST_CRASH_TRACE = "SdkPlusExceptionHandler.last_crash_detected_trace";
    /**
     * Seconds sendUncaughtExceptionEvent waits on its latch before returning, whether or not the
     * sends have finished.
     */
    private static final int REPORT_TIMEOUT = 5;
    private SharedPreferences mSharedPreferences;


    @IntDef(value = {ACTIONS.KUSTO, ACTIONS.KIBANA, ACTIONS.NOTHING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ACTIONS {
        int KUSTO = 0;
        int KIBANA = 1;
        int NOTHING = -1;
    }

    private final Context applicationContext;
    private final FrequentCrashBlockConfig frequentCrashBlockConfig;
    private final SharedAnalyticsManager sharedAnalyticsManager;
    private final TBNotificationAnalyticsManager analyticsManager;

    public SdkPlusExceptionHandler(@NonNull Context applicationContext, @NonNull FrequentCrashBlockConfig frequentCrashBlockConfig, @NonNull TBNotificationAnalyticsManager analyticsManager, SharedAnalyticsManager sharedAnalyticsManager) {
        this.applicationContext = applicationContext;
        this.frequentCrashBlockConfig = frequentCrashBlockConfig;
        mSharedPreferences = getPreferences(applicationContext);
        this.analyticsManager = analyticsManager;
        this.sharedAnalyticsManager = sharedAnalyticsManager;
    }

    @Override
    public boolean isHandling(Throwable e) {
        // Gathers the frames of the top throwable and then of each cause in turn, so an SDK frame
        // inside a wrapped cause still makes the exception count as handled, e.g. an app
        // RuntimeException wrapping one thrown inside the SDK package.
        ArrayList<StackTraceElement> stackTraceElementList = new ArrayList<>(Arrays.asList(e.getStackTrace()));
        Throwable throwable = e;
        while (throwable.getCause() != null) {
            stackTraceElementList.addAll(Arrays.asList(throwable.getCause().getStackTrace()));
            throwable = throwable.getCause();
        }
        return KillSwitchUtil.isNotificationException(e) || searchElementsForPackageName(stackTraceElementList);

    }

    private boolean searchElementsForPackageName(ArrayList<StackTraceElement> list) {
        for (StackTraceElement element : list) {
            String packageName = element.getClassName();
            // Matching is by substring of the fully qualified class name, so classes in
            // subpackages of either package also match.
            if (packageName.contains(TABOOLA_SDK_PLUS_PKG))
                return true;
            if (packageName.contains(TABOOLA_PUSH_PKG+""))
                return true;

        }
        return false;
    }

    @Override
    public void handle(Throwable e) {
        Logger.e(TAG, "Exception message: " + e.getLocalizedMessage());
        sentToAnalyticsManager(e);
    }

    private void sentToAnalyticsManager(Throwable e) {
        KillSwitchStorage storage = new KillSwitchStorage(applicationContext);
        long now = System.currentTimeMillis();
        storage.addExceptionOccurred(now);
        // The timestamp was stored just above, so this count includes the current exception.
        // Example: with a period of 60000 ms and a threshold of 3, the fourth crash within one
        // minute gives 4, which passes the strict check below and blocks notifications, while the
        // third gives 3 and does not.
        int currentExceptionCountForPeriod = storage.getCurrentExceptionCountForPeriod(now - frequentCrashBlockConfig.getExceptionCountPeriodMs());
        Logger.e(TAG, "handleException: currentExceptionCountForPeriod: " + currentExceptionCountForPeriod);

        long exceptionCountThreshold = frequentCrashBlockConfig.getExceptionCountThreshold();
        Logger.e(TAG, "handleException: exceptionCountThreshold: " + exceptionCountThreshold);

        if (currentExceptionCountForPeriod > exceptionCountThreshold) {
            Logger.e(TAG, "handleException: more than max allowed " + exceptionCountThreshold + " exceptions were thrown, blocking notifications");
            storage.setLastNotificationBlockTriggeredTimestamp(now);
            analyticsManager.sendNotificationBlockedByFrequentCrashes(currentExceptionCountForPeriod);
        }

        String exceptionMessage = e.getMessage();
        String exceptionStackTrace = Arrays.toString(e.getStackTrace());
        // shouldSendCrashReportToKibana runs here, before any sending, and already overwrites the
        // stored last crash; the trace covers only the top throwable's frames, not its causes.
        sendUncaughtExceptionEvent(exceptionMessage, exceptionStackTrace, currentExceptionCountForPeriod, frequentCrashBlockConfig.getExceptionCountPeriodMs(), shouldSendCrashReportToKibana(exceptionMessage, exceptionStackTrace), ACTIONS.KUSTO);
    }


    private void sendUncaughtExceptionEvent(String errorMsg, String stackTrace, int exceptionCount, long exceptionCountPeriodMs, @ACTIONS Integer... actions) {
        EventProperties uncaughtExceptionEventProperties = new EventProperties.Builder(UNCAUGHT_EXCEPTION_EVENT, false)
                .setExceptionMessage(errorMsg)
                .setExceptionCount(exceptionCount)
                .setExceptionCountPeriodMs(exceptionCountPeriodMs)
                .setExceptionStackTrace(stackTrace)
                .build();
        // One count per action, and the latch is handed to each send call, so the wait below can
        // end early only once every action has counted down.
        CountDownLatch latch = new CountDownLatch(actions.length);
        for (Integer action : actions) {
            switch (action) {
                case ACTIONS.KUSTO:
                    sharedAnalyticsManager.sendGUEHExceptionToKusto(uncaughtExceptionEventProperties, latch);
                    break;
                case ACTIONS.KIBANA:
                    sharedAnalyticsManager.sendGUEHExceptionToKibana(applicationContext, uncaughtExceptionEventProperties, latch);
                    break;
                case ACTIONS.NOTHING:
                default:
                    // NOTHING, or any unknown value, counts down at once so it never holds up the
                    // wait.
                    latch.countDown();
            }
        }
        try {
            // Blocks the calling thread for at most REPORT_TIMEOUT seconds; the boolean result is
            // ignored, so a timeout simply returns.
            latch.await(REPORT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.e(TAG, "handleCrashAction thread interrupted while waiting for report.");
        }
    }


    /**
     * Returns NOTHING when message and trace both equal the stored last crash, otherwise stores
     * the new pair and returns KIBANA. Only consecutive repeats are suppressed: crashes A, A, B, A
     * give KIBANA, NOTHING, KIBANA, KIBANA. Missing keys read back as empty strings and
     * Arrays.toString yields at least "[]", so the first crash ever seen is always reported.
     */
    private int shouldSendCrashReportToKibana(String msg, String trace) {
        Pair<String, String> lastCrashDetected = getLastCrashDetected();
        String lastMsg = lastCrashDetected.first;
        String lastTrace = lastCrashDetected.second;
        // A null message is compared as empty, since a stored null reads back as an empty string.
        boolean isEqual = TextUtils.equals(lastMsg, msg == null ? "" : msg) && TextUtils.equals(lastTrace, trace);
        if (!isEqual) {
            setLastCrashDetected(msg, trace);
        }
        return isEqual ? ACTIONS.NOTHING : ACTIONS.KIBANA;
    }

    @VisibleForTesting
    void setLastCrashDetected(String msg, String trace) {
        mSharedPreferences.edit().putString(LAST_CRASH_MSG, msg).apply();
        mSharedPreferences.edit().putString(LAST_CRASH_TRACE, trace).apply();
    }

    @VisibleForTesting
    Pair<String, String> getLastCrashDetected() {
        String msg = mSharedPreferences.getString(LAST_CRASH_MSG, "");
        String trace = mSharedPreferences.getString(LAST_CRASH_TRACE, "");
        return new Pair<>(msg, trace);
    }

    private static SharedPreferences getPreferences(@NonNull final Context context) {
        return context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }
}
