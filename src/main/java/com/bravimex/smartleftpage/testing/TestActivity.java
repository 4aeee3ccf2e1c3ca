/*
 * Shows a page view supplied by another package and sets up push notifications. onCreate inflates
 * the layout, then addCustomContentToLeft gets a LeftPageProxy, places its main view in the root
 * layout and wraps the proxy in CustomContentCallbacks. onResume and onPause drive those callbacks
 * as onShow(true) and onHide. When the current city has push configuration, initTaboolaSdkPlus
 * starts TaboolaPlus asynchronously, and its success callback installs click handling and enables
 * notifications. Notification taps arriving in the launch intent or through onNewIntent go to
 * TBNotificationManager.handleClick.
 */
package com.bravimex.smartleftpage.testing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.TaboolaPushItem;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.api.TaboolaOnClickListener;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.telmera.utils.LogUtil;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity {

    private static final String TAG = "TestActivity";

    private Context mContext;

    private RelativeLayout mRootView;

    /**
     * Null when the proxy could not be created or the target returned no view.
     */
    private View mCustomLeftView;

    /**
     * Set only when a proxy was created. The lifecycle methods check it for null because a missing
     * remote package leaves it unset.
     */
    private CustomContentCallbacks mCustomContentCallbacks;

    private TBNotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handled only on a fresh launch. After recreation savedInstanceState is non-null, so the
        // same launch intent is not handled a second time.
        if (savedInstanceState == null) {
            TBNotificationManager.handleClick(getIntent(), this);
        }

        mContext = getApplicationContext();

        // Must run before addCustomContentToLeft, because addToCustomContentPage adds views to
        // mRootView.
        setContentView(R.layout.activity_test);
        mRootView = (RelativeLayout) findViewById(R.id.root_view);

        addCustomContentToLeft();
        initTaboolaSdkPlus();
    }

    private void initTaboolaSdkPlus() {
        //initial Taboola plus
        if (CMCSupport.isPushSupportCurrentCity(mContext)) {
            // A null configuration skips initialisation, and so does a city without push support.
            TaboolaPushItem item = CMCSupport.getTaboolaPlusConf(mContext);
            if (item != null) {
                TaboolaPlus.init(item.publisherName,
                                 item.configid,
                                 new TaboolaPlus.TaboolaPlusRetrievedCallback() {
                                     @Override
                                     public void onTaboolaPlusRetrieved(TaboolaPlus taboolaPlus) {

                                         // Runs only once TaboolaPlus has been retrieved, so the
                                         // click listener and notification settings are applied
                                         // after init succeeds and never on failure.
                                         initNotificationClickHandling();
                                         mNotificationManager = taboolaPlus
                                                 .getNotificationManager();
                                         // Notifications are enabled before the categories are
                                         // set, with the single category given in the list below.
                                         mNotificationManager.enable();
                                         List<String> categories = new ArrayList<>();
                                         categories.add("general"); // instead of using "general", please send the article specific category
                                         mNotificationManager.setCategories(categories);

                                         LogUtil.i(TAG, "onTaboolaPlusRetrieved");
                                     }
                                 },
                                 new TaboolaPlus.TaboolaPlusRetrieveFailedCallback() {
                                     @Override
                                     public void onTaboolaPlusRetrieveFailed(Throwable throwable) {
                                         LogUtil.i(TAG, "onTaboolaPlusRetrieveFailed");
                                     }
                                 });

            }
        }
    }

    private void initNotificationClickHandling() {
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
        // Handles taps that reach an existing instance, which the savedInstanceState check in
        // onCreate does not cover.
        TBNotificationManager.handleClick(intent, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCustomContentCallbacks != null) {
            // Tells the remote page it is open each time the activity becomes visible.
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
     * Loads the remote page class, puts its main view in the root layout and keeps callbacks bound
     * to it. If the proxy is null, nothing is added and the callbacks stay null. The anonymous
     * callbacks capture proxy, which works because that local is effectively final.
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
            // Any exception from loading the remote class or building its view is reported here
            // instead of crashing onCreate.
            TrackingUtils.getInstance()
                    .logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    // Components can add their content views to left page via this interface.
    public void addToCustomContentPage(View contentView, String entranceTitle) {
        // A null view leaves the root layout untouched. Otherwise every existing child is removed
        // first, so the root holds only this view, which fills it.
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
                // addView throws IllegalStateException when the view already has a parent;
                // detaching it from that parent lets the second addView succeed.
                ViewGroup contentParent = (ViewGroup) contentView.getParent();
                if (contentParent != null) {
                    contentParent.removeView(contentView);
                }
                mRootView.addView(contentView, layoutParams);
            }
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, TestActivity.class));
    }

    /**
     * Decouples the activity's lifecycle hooks from LeftPageProxy, so onResume and onPause only
     * need a null check.
     */
    public interface CustomContentCallbacks {
        void onShow(boolean isOpen);

        void onHide();

        void onScrollProgressChanged(float scrollX);

        boolean isScrollingAllowed();
    }


}
