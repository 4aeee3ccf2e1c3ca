/*
 * A progress screen that sits between a notification tap and its target while the device may be
 * locked. It asks the system to dismiss the keyguard and then polls every 200 ms. Once the device
 * is unlocked it closes system dialogs, then starts the wrapped click intent or runs the
 * attribution handler, and finishes. If the device is still locked after the timeout, it closes
 * system dialogs and finishes without acting. launch and attributionLaunch set the extra that
 * chooses which action runs.
 */
package com.cyratra.android.plus.notification;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.cyratra.android.plus.R;
import com.cyratra.android.plus.shared.UrlOpenUtil;

public class TaboolaUnlockActivity extends Activity {
    private static final String TAG = TaboolaUnlockActivity.class.getSimpleName();
    /**
     * Reset on every window attach, so a re-attach restarts the timeout.
     */
    private int timeElapsedMs = 0;
    private static final int unlockCheckDelayMs = 200;
    /**
     * With 200 ms steps, the counter reaches 10000 after 50 rescheduled checks, so the 51st check,
     * about 10 s in, gives up.
     */
    private static final int unlockCheckTimeoutMs = 10000;
    private final Handler handler = new Handler();

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity. The caller's intent
     * travels as the "ClickIntent" extra and is started only after unlock.
     */
    public static void launch(Context context, Intent clickIntent) {
        Intent keyguardAwareIntent = new Intent(context, TaboolaUnlockActivity.class);
        keyguardAwareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        keyguardAwareIntent.putExtra("ClickIntent", clickIntent);
        context.startActivity(keyguardAwareIntent);
    }

    public static void attributionLaunch(Context context) {
        Intent keyguardAwareIntent = new Intent(context, TaboolaUnlockActivity.class);
        keyguardAwareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the presence of this extra is checked; its value is not read.
        keyguardAwareIntent.putExtra("action.attribution.screen.unlock", "action.attribution.screen.unlock");
        context.startActivity(keyguardAwareIntent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_progress_activity);
        Log.d(TAG, "onCreate: called");
    }

    @Override
    protected void onDestroy() {
        // Drops pending polls so the runnable cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow: called");
        super.onAttachedToWindow();
        timeElapsedMs = 0;
        // From Android O the keyguard is dismissed through KeyguardManager; older versions use the
        // window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dismissKeyGuard();
        } else {
            Log.d(TAG, "try to add FLAG_DISMISS_KEYGUARD");
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // Clears any earlier poll so two loops never run at once.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TBDeviceInfoUtil.isDeviceLocked(getApplicationContext())) {
                    if (timeElapsedMs >= unlockCheckTimeoutMs) {
                        Log.d(TAG, ": timeout");
                        collapseStatusBar(getApplicationContext());
                        finish();
                    } else {
                        // The counter adds the nominal delay, not the measured time, so the
                        // timeout is approximate.
                        handler.postDelayed(this, unlockCheckDelayMs);
                        timeElapsedMs += unlockCheckDelayMs;
                    }
                } else {
                    collapseStatusBar(getApplicationContext());
                    // The click intent takes precedence; with neither extra present the activity
                    // just finishes.
                    if (getIntent().hasExtra("ClickIntent")) {
                        startActivity((Intent) getIntent().getParcelableExtra("ClickIntent"));
                    } else if (getIntent().hasExtra("action.attribution.screen.unlock")) {
                        UrlOpenUtil.handleAttributionClick(getApplicationContext());
                    }
                    finish();
                }
            }
        });
    }

    private void collapseStatusBar(Context applicationContext) {
        Log.d(TAG, "collapseStatusBar: ");
        // ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade so that what opens next is
        // visible.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        applicationContext.sendBroadcast(it);
    }

    /**
     * The callback only logs the outcome; the polling loop, not this callback, decides when to
     * proceed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void dismissKeyGuard() {
        Log.d(TAG, "dismissKeyGuard for Version_code_O: called");
        KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardDismissCallback keyguardDismissCallback =
                new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        super.onDismissError();
                        Log.w(TAG, "onDismissError: keyguard dismiss error");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        super.onDismissSucceeded();
                        Log.i(TAG, "onDismissSucceeded: keyguard dismiss succeeded");
                    }

                    @Override
                    public void onDismissCancelled() {
                        super.onDismissCancelled();
                        Log.i(TAG, "onDismissCancelled: keyguard dismiss cancelled");
                    }
                };
        mKeyGuardManager.requestDismissKeyguard(this, keyguardDismissCallback);
    }
}
