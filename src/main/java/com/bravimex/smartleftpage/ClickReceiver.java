/*
 * Logs each received broadcast's action, then forwards the intent and context to
 * PushInitService.handleClick.
 */
package com.bravimex.smartleftpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravimex.smartleftpage.utils.AppLogger;

/**
 * 响应推送消息的点击事件。
 */
public class ClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.i("ClickReceiver", intent.getAction());

        PushInitService.handleClick(intent, context);
    }
}
