/*
 * Stand-in for the telmera utility library's ThreadBlock (outside code, not served): runs a task
 * on a named worker thread and hands its result (or the exception it threw) to onTerminate on the
 * main thread. Written from its callers in this tree.
 */
package com.telmera.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

public final class ThreadBlock {

    public interface OnThread {
        Object run();

        void onTerminate(Object result, Exception exception);
    }

    private ThreadBlock() {
    }

    /**
     * Queues the task on the handler's worker thread, or on a new HandlerThread called threadName
     * when the handler is missing or its thread has stopped. Tasks on one worker run one after
     * another. Returns the handler to keep for the next call.
     */
    public static MyHandler addSingleTask(MyHandler handler, String threadName, Context context, OnThread task) {
        return addSingleTask(handler, null, threadName, context, false, task).second;
    }

    /** The flag is accepted for the callers' sake; its meaning is not known and it has no effect. */
    public static MyHandler addSingleTask(MyHandler handler, String threadName, Context context, boolean flag,
            OnThread task) {
        return addSingleTask(handler, null, threadName, context, flag, task).second;
    }

    /** Same as above, and hands back the worker thread with its handler. */
    public static Pair<HandlerThread, MyHandler> addSingleTask(MyHandler handler, HandlerThread thread,
            String threadName, Context context, boolean flag, final OnThread task) {
        if (handler == null || !handler.isAlive()) {
            if (thread == null || !thread.isAlive()) {
                thread = new HandlerThread(threadName);
                thread.start();
            }
            handler = new MyHandler(thread);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        });
        return new Pair<HandlerThread, MyHandler>(handler.getHandlerThread(), handler);
    }

    /** Runs the task on a new plain thread called name. */
    public static void newThread(String name, Context context, final OnThread task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(task);
            }
        }, name).start();
    }

    private static void execute(final OnThread task) {
        Object result = null;
        Exception exception = null;
        try {
            result = task.run();
        } catch (Exception e) {
            exception = e;
        }
        final Object finalResult = result;
        final Exception finalException = exception;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.onTerminate(finalResult, finalException);
            }
        });
    }
}
