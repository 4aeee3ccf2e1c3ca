/*
 * Bridges the IProxy callbacks to an SLPUIManager. The constructor compares the installed
 * launcher's version code with MIN_LAUNCHER_VERSION and stores the result in the static
 * needLauncherUpdate. It then creates the manager and initialises tracking. Each later callback
 * checks that flag first. When it is set, the callback returns a fallback (a fake view, a null
 * requested search view, search mode 0, true for back) or does nothing; otherwise it forwards to
 * the manager. mProgress carries scroll state from onScrollProgressChanged to onHide.
 */
package com.bravimex.smartleftpage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.bravimex.smartleftpage.proxy.IProxy;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

public class MainViewProxy implements IProxy {
    private static final String TAG = MainViewProxy.class.getSimpleName();
    private final static Integer MIN_LAUNCHER_VERSION = 201036;
    private SLPUIManager mSLPUIManager;
    /**
     * Static, so every instance shares it and each constructor overwrites it with the result of
     * its own launcher check.
     */
    private static boolean needLauncherUpdate;
    private Context mContext;
    /**
     * Holds 0 while the page is left and 1.1 after displayView has been called; onHide reads it to
     * choose how to hide.
     */
    private float mProgress;

    /**
     * Looks up the package named by the launcherpackage string resource. A missing package yields
     * 0, which is below MIN_LAUNCHER_VERSION and so turns needLauncherUpdate on.
     */
    static int getLauncherVersion(Context c) {
        try {
            int code = c.getPackageManager().getPackageInfo(c.getString(R.string.launcherpackage), 0).versionCode;
            LogUtil.d(TAG, "Launcher code version :" + code);
            return code;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(TAG, "Launcher code version : notfound");
            e.printStackTrace();
            return 0;
        }
    }

    public static void register() {
        LogUtil.i(TAG, "Register My Smart Left Page");
    }

    public MainViewProxy(Context context, Activity activity) {
        LogUtil.setBuildConfigDebug(false);
        needLauncherUpdate = getLauncherVersion(context) < MIN_LAUNCHER_VERSION;
        LogUtil.d(TAG, "needLauncherUpdate : " + needLauncherUpdate);
        mContext = context;
        Context applicationContext = activity.getApplicationContext();
        LogUtil.setBuildConfigDebug(false);
        LogUtil.d(TAG, "paramContext : " + context.getPackageName());
        mSLPUIManager = SLPUIManager.getInstanceInit(context, applicationContext, activity, true);
        TrackingUtils.getInstance().init((Application) applicationContext.getApplicationContext());
        TrackingUtils.getInstance().setFabricHasEnabled(true);
    }

    @Override
    public View getMainView() {
        if (needLauncherUpdate)
            return mSLPUIManager.getFakeView(mContext);
        LogUtil.d(TAG, "getMainView");
        return this.mSLPUIManager.getMainView();
    }

    @Override
    public View getSearchView(boolean requested) {
        if (needLauncherUpdate) {
            // Only a requested search view is withheld; with requested false the call still
            // reaches the manager even when an update is needed.
            if (requested) {
                return null;
            }
        }
        LogUtil.d(TAG, "getSearchView");
        return this.mSLPUIManager.getSearchView(requested);
    }

    @Override
    public int getSearchMode() {
        if (needLauncherUpdate)
            return 0;
        LogUtil.d(TAG, "getSearchMode");

        return this.mSLPUIManager.getCurrentSearchDisplay();
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");

    }

    @Override
    public void onStart() {
        LogUtil.d(TAG, "onStart");
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        if (needLauncherUpdate) return;
        LogUtil.d(TAG, "onStop");
        this.mSLPUIManager.onStop();
    }

    @Override
    public void onConfigurationChanged() {
        LogUtil.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onDestroy(Activity activity) {
        if (needLauncherUpdate) return;
        LogUtil.d(TAG, "onDestroy");
        this.mSLPUIManager.onDestroy(activity);
    }

    @Override
    public boolean onBackPress() {
        // Reports true without consulting the manager while an update is needed.
        if (needLauncherUpdate) return true;
        LogUtil.d(TAG, "onBackPress");
        return this.mSLPUIManager.onBackPressed();
    }

    @Override
    public void onShow(boolean fromResume) {
        if (needLauncherUpdate)
            return;
        AppLogger.i(TAG, "onShow fromResume=" + fromResume);
        this.mSLPUIManager.onShow(fromResume);
    }

    @Override
    public void onHide() {
        if (needLauncherUpdate)
            return;
        AppLogger.i(TAG, "onHide");
        // Color 0 is fully transparent, so the navigation bar colour is cleared before the page
        // hides.
        this.mSLPUIManager.getLauncherActivity().getWindow().setNavigationBarColor(0);
        // mProgress is 0 when scrolling already reached 0 and leaveSLP ran, or when the page was
        // never displayed; then the manager's full onHide runs, while at 1.1 only the transition
        // state is cleared.
        if (mProgress <= 0) {
            mSLPUIManager.onHide();
        } else {
            mSLPUIManager.clearTransitionCommunicationAppSLP();
        }
    }

    @Override
    public void onScrollProgressChanged(float progress) {
        if (needLauncherUpdate) return;

        // when turn the page to SLP, call displayView
        if (progress > mProgress) {
            mSLPUIManager.displayView();
            mProgress = 1.1f;
            // mProgress > 1 and mProgress = 0 is the process during leave SLP.
        } else if (progress == 0 && mProgress != progress) {
            LogUtil.d(TAG, "scroll progress: leaveSLP");

            mSLPUIManager.leaveSLP();
            mProgress = progress;
        }
    }

    @Override
    public void updateModelSlpCardView() {
        // Forwards even when needLauncherUpdate is set, unlike the other callbacks.
        mSLPUIManager.updateModelSlpCardView(false);
    }

    @Override
    public boolean isScrollingAllowed() {
        return true;
    }
}
