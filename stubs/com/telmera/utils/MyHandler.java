/*
 * Stand-in for the telmera utility library's MyHandler (outside code, not served): a Handler
 * bound to the HandlerThread it runs on, so that the worker can be stopped through it.
 */
package com.telmera.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class MyHandler extends Handler {

    private final HandlerThread mThread;

    public MyHandler(HandlerThread thread) {
        super(thread.getLooper());
        mThread = thread;
    }

    public HandlerThread getHandlerThread() {
        return mThread;
    }

    /** True while the worker thread can still take tasks. */
    public boolean isAlive() {
        return mThread.isAlive();
    }

    /** Drops the tasks still waiting and stops the worker thread once the running one ends. */
    public void quit() {
        removeCallbacksAndMessages(null);
        mThread.quitSafely();
    }
}
