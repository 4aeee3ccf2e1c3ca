package com.bravimex.smartleftpage.testing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravimex.smartleftpage.utils.AppLogger;

import java.lang.ref.WeakReference;

/**
 * Keeps the process in the foreground while the screen is off: on screen off it starts the
 * one-pixel TestActivity2, on screen on it finishes it again.
 */
public class KeepLiveManager {

    private static final String TAG = "KeepLiveManager";

    private static KeepLiveManager sInstance;

    private WeakReference<Activity> mKeepLiveActivity;

    public static synchronized KeepLiveManager getInstance() {
        if (sInstance == null) {
            sInstance = new KeepLiveManager();
        }
        return sInstance;
    }

    private KeepLiveManager() {
    }

    /** Called by TestActivity2 once it is created, so it can be finished later. */
    public void setKeepLiveActivity(Activity activity) {
        mKeepLiveActivity = new WeakReference<>(activity);
    }

    public void startKeepLiveActivity(Context context) {
        Intent intent = new Intent(context, TestActivity2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    public void finishKeepLiveActivity() {
        Activity activity = mKeepLiveActivity == null ? null : mKeepLiveActivity.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        mKeepLiveActivity = null;
    }

    /** Listens to the screen going off and on for the life of the process (call it once). */
    public void registerScreenReceiver(Context context) {
        BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                AppLogger.i(TAG, "receiver : " + intent.getAction());
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    startKeepLiveActivity(ctx);
                } else {
                    finishKeepLiveActivity();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.getApplicationContext().registerReceiver(screenReceiver, filter);
    }
}
