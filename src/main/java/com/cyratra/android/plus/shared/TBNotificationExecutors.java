package com.cyratra.android.plus.shared;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The disk executor is a single thread, so stored content and state are written and read in the
 * order they were queued.
 */
public class TBNotificationExecutors {
    private final Executor diskIOExecutor;
    private final Executor mainThreadExecutor;

    public TBNotificationExecutors() {
        diskIOExecutor = Executors.newSingleThreadExecutor();
        mainThreadExecutor = new MainThreadExecutor();
    }

    public Executor getDiskIOExecutor() {
        return diskIOExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /**
     * Posts every command to the main looper, also when called on the main thread.
     */
    public static class MainThreadExecutor implements Executor {
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        public MainThreadExecutor() {
        }

        @Override
        public void execute(@NonNull Runnable command) {
            mainThreadHandler.post(command);
        }
    }
}
