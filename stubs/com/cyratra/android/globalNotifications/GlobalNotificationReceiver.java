// Stand-in for the core news SDK's widget-event receiver (com.cyratra.android.globalNotifications), written
// from its callers: TaboolaWidget broadcasts its events inside the app and this receiver hands them to the
// registered listener with the widget that sent them.
package com.cyratra.android.globalNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyratra.android.TaboolaWidget;

public class GlobalNotificationReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.cyratra.android.globalNotifications.WIDGET_EVENT";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_WIDGET_ID = "widget_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_HEIGHT = "height";
    public static final String TYPE_RECEIVED = "received";
    public static final String TYPE_RESIZED = "resized";
    public static final String TYPE_CLICKED = "clicked";
    public static final String TYPE_FAILED = "failed";

    public interface OnGlobalNotificationsListener {
        void taboolaDidReceiveAd(TaboolaWidget taboolaWidget);

        void taboolaViewResized(TaboolaWidget taboolaWidget, int height);

        void taboolaItemDidClick(TaboolaWidget taboolaWidget);

        void taboolaDidFailAd(TaboolaWidget taboolaWidget, String errorMessage);
    }

    private OnGlobalNotificationsListener listener;

    public void registerNotificationsListener(OnGlobalNotificationsListener listener) {
        this.listener = listener;
    }

    public void unregisterNotificationsListener() {
        listener = null;
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException notRegistered) {
            // already unregistered
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        OnGlobalNotificationsListener current = listener;
        TaboolaWidget widget = TaboolaWidget.findById(intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        if (current == null) {
            return;
        }
        String type = String.valueOf(intent.getStringExtra(EXTRA_TYPE));
        switch (type) {
            case TYPE_RECEIVED:
                current.taboolaDidReceiveAd(widget);
                break;
            case TYPE_RESIZED:
                current.taboolaViewResized(widget, intent.getIntExtra(EXTRA_HEIGHT, 0));
                break;
            case TYPE_CLICKED:
                current.taboolaItemDidClick(widget);
                break;
            case TYPE_FAILED:
                current.taboolaDidFailAd(widget, intent.getStringExtra(EXTRA_MESSAGE));
                break;
            default:
                break;
        }
    }
}
