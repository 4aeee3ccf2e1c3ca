/*
 * Hands notification click intents to TBNotificationManager.handleClick. onCreate processes the
 * launching intent and finishes at once, so the activity shows nothing; onNewIntent handles
 * intents delivered to an instance that still exists.
 */
package com.bravimex.smartleftpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bravimex.smartleftpage.utils.AppLogger;
import com.cyratra.android.plus.notification.TBNotificationManager;

public class TaboolaClickActivity extends Activity {
    private static final String TAG = TaboolaClickActivity.class.getSimpleName();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TBNotificationManager.handleClick(getIntent(), this);
        AppLogger.i(TAG, "===== onCreate");
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.i(TAG, "===== onNewIntent");
        TBNotificationManager.handleClick(intent, this);
    }
}
