/*
 * Opens as a 1×1 window in the top-start corner, registers itself with KeepLiveManager, and starts
 * TaboolaPlus push about ten seconds later when the current city supports it. The notification-tap
 * handling and the lifecycle forwarding match TestActivity. onCreate never calls
 * addCustomContentToLeft, so until something does, mCustomContentCallbacks stays null and onResume
 * and onPause forward nothing. initTaboolaSdkPlus logs the country when push is unsupported, which
 * TestActivity does not do.
 */
package com.bravimex.smartleftpage.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.TaboolaPushItem;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.api.TaboolaOnClickListener;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

public class TestActivity2 extends Activity {

    static final String TAG = "TestActivity2";

    /**
     * Package-private; assigned only inside the TaboolaPlus success callback after the delayed
     * init.
     */
    TBNotificationManager mNotificationManager;

    private Context mContext;

    private RelativeLayout mRootView;

    private View mCustomLeftView;

    private CustomContentCallbacks mCustomContentCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh launch handles the launch intent; a recreated activity skips it.
        if (savedInstanceState == null) {
            TBNotificationManager.handleClick(getIntent(), this);
        }

        mContext = getApplicationContext();

        // 1x1 window in the top-start corner
        Window window = this.getWindow();
        // Gravity START|TOP with x and y set to 0 pins the window to the corner. The attributes
        // take effect only once setAttributes is called below.
        window.setGravity(Gravity.START | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = 1;
        params.height = 1;
        window.setAttributes(params);

        // Registered after the window has been shrunk, so the manager receives an activity whose
        // window is already 1×1.
        KeepLiveManager.getInstance().setKeepLiveActivity(this);

        initTaboolaSdkPlus();
    }

    private void initTaboolaSdkPlus() {
        //初始化Taboola Push
        if (CMCSupport.isPushSupportCurrentCity(mContext)) {
            // Declared final so the delayed lambda can capture it.
            final TaboolaPushItem item = CMCSupport.getTaboolaPlusConf(mContext);
            if (item != null) {
                //延缓Taboola初始化10秒
                new Handler().postDelayed(() -> {
                    // The Handler was built on the thread running onCreate, so this runs on that
                    // thread's looper roughly 10000 ms after onCreate.
                    TaboolaPlus.init(item.publisherName,
                                     item.configid,
                                     new TaboolaPlus.TaboolaPlusRetrievedCallback() {
                                         @Override
                                         public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {

                                             // The click listener is installed before
                                             // notifications are enabled, and only after a
                                             // successful retrieval.
                                             initNotificationClickHandling();
                                             mNotificationManager = taboolaPlus
                                                     .getNotificationManager();
                                             mNotificationManager.enable();
                                             List<String> categories = new ArrayList<>();
                                             categories.add("general"); // instead of using "general", please send the article specific category
                                             mNotificationManager.setCategories(categories);

                                             AppLogger.i(TAG, "onTaboolaPlusRetrieved");
                                         }
                                     },
                                     new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
                                         @Override
                                         public void onTaboolaPlusRetrieveFailed(
                                                         Throwable throwable) {
                                             LogUtil.i(TAG,
                                                     "onTaboolaPlusRetrieveFailed");
                                         }
                                     });

                }, 10000);
            }

        } else {
            // Logs the country used for the support check; no initialisation is scheduled in this
            // case.
            AppLogger.e(TAG, "Current city not support taboola Push!:" +
                    SLPUtils.getCountry(mContext));
        }

    }

    /**
     * Package-private and final. For each item click it logs isOrganic and returns its negation,
     * so an organic item yields false.
     */
    final void initNotificationClickHandling() {
        TaboolaApi.getInstance().setOnClickListener(new TaboolaOnClickListener() {
            @Override
            public boolean onItemClick(String itemName, String itemUrl, String itemType,
                                       boolean isOrganic) {
                LogUtil.w(TAG, "isOrganic:" + isOrganic);
                return !isOrganic;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles taps delivered to a running instance, which onCreate's check does not cover.
        TBNotificationManager.handleClick(intent, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCustomContentCallbacks != null) {
            // Does nothing while mCustomContentCallbacks is null, which is the case unless
            // addCustomContentToLeft has run.
            mCustomContentCallbacks.onShow(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCustomContentCallbacks != null) {
            mCustomContentCallbacks.onHide();
        }
    }

    /**
     * Same flow as TestActivity.addCustomContentToLeft: build the proxy, keep its main view, bind
     * callbacks to it and attach the view. A null proxy leaves everything unset.
     */
    @SuppressLint("WrongConstant")
    protected void addCustomContentToLeft() {
        try {
            String remotePkgName = "com.bravimex.smartleftpage";
            String remoteProxyClassName = "com.bravimex.smartleftpage.MainViewProxy";
            LeftPageProxy proxy = LeftPageProxyFactory.createPageProxy(this, remotePkgName,
                    remoteProxyClassName);
            if (proxy != null) {
                mCustomLeftView = proxy.getMainView();
                mCustomContentCallbacks = new CustomContentCallbacks() {
                    @Override
                    public void onShow(boolean isOpen) {
                        proxy.onShow(isOpen);
                    }

                    @Override
                    public void onHide() {
                        proxy.onHide();
                    }

                    @Override
                    public void onScrollProgressChanged(float scrollX) {
                        proxy.onScrollProgressChanged(scrollX);
                    }

                    @Override
                    public boolean isScrollingAllowed() {
                        proxy.isScrollingAllowed();
                        return true;
                    }
                };
                addToCustomContentPage(mCustomLeftView, "My Smart Left Page");
            }
        } catch (Exception e) {
            // Reflection or view errors are reported instead of being thrown to the caller.
            TrackingUtils.getInstance()
                    .logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    // Components can add their content views to left page via this interface.
    public void addToCustomContentPage(View contentView, String entranceTitle) {
        // A null view is ignored. Otherwise the root is cleared and the view is added filling it,
        // with one retry after detaching the view from a previous parent.
        if (contentView != null) {
            mRootView.removeAllViews();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            try {
                mRootView.addView(contentView, layoutParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                ViewGroup contentParent = (ViewGroup) contentView.getParent();
                if (contentParent != null) {
                    contentParent.removeView(contentView);
                }
                mRootView.addView(contentView, layoutParams);
            }
        }
    }

    /**
     * Launches this activity by an explicit intent from the given context.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, TestActivity2.class));
    }

    /**
     * A separate type from TestActivity.CustomContentCallbacks even though its methods are
     * identical, so an implementation of one cannot be assigned to the other.
     */
    public interface CustomContentCallbacks {
        void onShow(boolean isOpen);

        void onHide();

        void onScrollProgressChanged(float scrollX);

        boolean isScrollingAllowed();
    }

}
