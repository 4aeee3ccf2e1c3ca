/*
 * Keeps up to 10 TaboolaWidget instances in a synchronized pool. get reuses a pooled widget or
 * builds a new one with the given context. release puts a widget back and logs whether the pool
 * took it.
 */
package com.bravimex.smartleftpage.utils;

import android.content.Context;
import android.support.v4.util.Pools;

import com.cyratra.android.TaboolaWidget;

public class ObjectPools {

    private static final Pools.SynchronizedPool<TaboolaWidget> sPoll = new Pools.SynchronizedPool<>(10);

    public synchronized static TaboolaWidget get(Context context) {
        // acquire returns null when the pool is empty. A reused widget keeps the context it was
        // first built with, not the one passed here.
        TaboolaWidget widget = sPoll.acquire();
        if (widget == null) {
            widget = new TaboolaWidget(context);
            return widget;
        }
        return widget;
    }

    private synchronized static void release(TaboolaWidget widget) {
        // The pool's release returns false when it already holds 10 widgets, and that result is
        // what gets logged.
        AppLogger.i("WebViewPool", "release:" + sPoll.release(widget));
    }
}
