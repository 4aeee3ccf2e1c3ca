/*
 * A pass-through activity that reads a class name from the START_PACKAGE extra and launches that
 * class inside this app's package, copying all incoming extras. It then plays a pop transition and
 * finishes itself once paused. One special value takes a separate branch that reads news-related
 * extras.
 */
package com.bravimex.smartleftpage.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.bravimex.smartleftpage.slputils.ActivityAnimationUtils;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

public class TransitionActivity extends BaseActivity {

    private static final String TAG = TransitionActivity.class.getName();
    public static final String ACTION_START="com.bravimex.smartleftpage.Transition";
    public static final String START_PACKAGE = "START_PACKAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.i(TAG, "TransitionActivity onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // A missing extra gives null, which skips both branches, so nothing is launched.
            String mPackageName = getIntent().getStringExtra(START_PACKAGE);
            LogUtil.d(TAG,"mPackageName="+mPackageName);
            if (mPackageName != null && mPackageName.equals("com.bravimex.smartleftpage.ui.openNews")) {
                LogUtil.d("slpdev","come in TransitionActivity");
                getIntent().getIntExtra("news_id", -1);
                getIntent().getIntExtra("topic_editionId", -1);
                getIntent().getIntExtra("topic_id",-1);
                getIntent().getStringExtra("topic_name");

            } else if(mPackageName != null){
                Intent intent = new Intent();
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                // The extra supplies only the class name while the package is fixed, so only
                // components of this app can be targeted.
                intent.setComponent(new ComponentName("com.bravimex.smartleftpage", mPackageName));
                startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as no activity matching the component, is sent to tracking, and
            // the transition below still runs.
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
        ActivityAnimationUtils.overridePendingTransitionPop(this);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, TransitionActivity.class);
        // NEW_TASK allows starting from a non-activity context; no START_PACKAGE extra is set, so
        // onCreate launches nothing further.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause removes this activity once the launched one covers it, so it does not
        // remain in the back stack.
        finish();
    }

}
