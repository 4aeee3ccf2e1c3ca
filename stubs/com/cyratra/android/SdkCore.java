// Stand-in for the core news SDK's core object (com.cyratra.android), written from its callers: it owns
// the advertising-id cache and chains registered SDK exception handlers in front of the default handler.
package com.cyratra.android;

import com.cyratra.android.global_components.advertisingid.AdvertisingIdInfo;
import com.cyratra.android.global_components.gueh.TaboolaExceptionHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkCore {
    private final AdvertisingIdInfo advertisingIdInfo = new AdvertisingIdInfo();
    private final List<TaboolaExceptionHandler> exceptionHandlers = new CopyOnWriteArrayList<>();
    private boolean chainInstalled;

    public AdvertisingIdInfo getAdvertisingIdInfo() {
        return advertisingIdInfo;
    }

    public synchronized void registerTaboolaExceptionHandler(TaboolaExceptionHandler handler) {
        if (handler == null || exceptionHandlers.contains(handler)) {
            return;
        }
        exceptionHandlers.add(handler);
        if (!chainInstalled) {
            chainInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    dispatch(e);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    /** Hands the throwable to every registered handler that claims it. */
    public void dispatch(Throwable e) {
        for (TaboolaExceptionHandler handler : exceptionHandlers) {
            try {
                if (handler.isHandling(e)) {
                    handler.handle(e);
                }
            } catch (Throwable ignored) {
                // a failing handler must not hide the original crash
            }
        }
    }
}
