package com.beltara.hoood.util;

import android.util.Log;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraRequest;

/**
 * Uncaught-exception handler that reports the crash through BeltaraRequest.postCrash and then hands
 * the exception on to the handler that was installed before it.
 */
public class BeltaraExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "BeltaraExceptionHandler";

    private final Thread.UncaughtExceptionHandler mPrevious;

    private BeltaraExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Installs the handler once as the default uncaught-exception handler.
     */
    public static synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof BeltaraExceptionHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new BeltaraExceptionHandler(current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            BeltaraLogUtils.e(TAG, "Uncaught exception in " + thread.getName(), throwable);
            BeltaraRequest.postCrash(Log.getStackTraceString(throwable),
                    BeltaraHoood.getBuilder().isCrashDisabled());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPrevious != null) mPrevious.uncaughtException(thread, throwable);
    }
}
