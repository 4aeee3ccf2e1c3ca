/*
 * Base activity for the app's screens. On create it reads a kill flag, switches in demo data when
 * demo mode is on, and subscribes to a local broadcast that lets other code close it. On each
 * resume it re-enables the notification listener and starts the file sync service. The receiver is
 * registered in onCreate and removed in onDestroy, so the two calls must stay paired. This class
 * only sets the public flags; subclasses read them.
 */
package com.bravimex.smartleftpage.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.services.FileSyncService;
import com.bravimex.smartleftpage.slputils.ActivityAnimationUtils;
import com.bravimex.smartleftpage.utils.DemoOneTown;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.slp.utils.SlpPermissionUtils;
import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.utils.FileUtils;

import java.io.File;

public class BaseActivity extends Activity {
    public boolean hasBackPressed;
    public boolean killActivityOnPause;

    /**
     * Every subclass registers on this same action, so one broadcast reaches all live instances at
     * once.
     */
    public final static String ACTION = BaseActivity.class.getName();

    private BroadcastReceiver activityBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a resultCode extra equal to RESULT_OK finishes the activity. A missing extra
            // defaults to RESULT_CANCELED and is ignored.
            int result = intent.getIntExtra("resultCode", RESULT_CANCELED);
            if (result == RESULT_OK) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent!=null) {
            killActivityOnPause = intent.getBooleanExtra("kill_activity", false);
        }
        if (DemoMode.getInstance().isEnabled()) {
            DemoOneTown.setDemo();
        }

        IntentFilter intentFilter = new IntentFilter(ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(activityBroadcastReceiver, intentFilter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each resume, so the flag covers only back presses since the activity last came
        // to the foreground.
        hasBackPressed = false;
        Context appContext = getApplicationContext();
        SlpPermissionUtils.enableNotificationListener(appContext, appContext.getString(R.string.notification_listener_package_name), appContext.getString(R.string.notification_listener_class_name));
        FileSyncService.start(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        hasBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pop transition is applied on every pause, not only when the activity finishes.
        ActivityAnimationUtils.overridePendingTransitionPop(this);
    }

    // copy the data base out side of app for checking
    protected void copyDbToSdCard() {
        DbProvider provider = new DbProvider(getApplicationContext());
        File oldDb = new File(provider.getPath());
        File newDb = new File(Environment.getExternalStorageDirectory() + "/" + provider.getDbName());
        // A toast is shown only when the copy succeeds; a failed copy gives no feedback.
        if (FileUtils.copyFile(oldDb, newDb)) {
            Toast.makeText(this, "Database copy success!", Toast.LENGTH_LONG).show();
        }
    }
}
