/*
 * A full-screen news feed built on a TaboolaWidget inside a pull-to-refresh layout. onCreate
 * initialises the library, creates the widget and asks CMCSupport to refresh. That listener
 * configures the widget when the current city is supported, attaches it to the root and fetches
 * content. Results arrive through a GlobalNotificationReceiver listener, registered in onResume
 * and removed in onPause. Its callbacks hide the spinner, show the feed or an error text, and stop
 * any refresh in progress.
 */
package com.bravimex.smartleftpage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.TaboolaNewsItem;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.cyratra.android.PublisherInfo;
import com.cyratra.android.Taboola;
import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.globalNotifications.GlobalNotificationReceiver;
import com.cyratra.android.global_components.TaboolaContextManager;

public class MoreNewsActivity extends BaseActivity {
    private static final String TAG = MoreNewsActivity.class.getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Button mTop;

    private Context mContext;
    private TaboolaWidget mTaboolaWidget;
    private RelativeLayout mRoot;
    private ProgressBar mProgressBar;
    private TextView mTip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_more_news);
        initTaboola(this);
        // The widget is created here, before the CMC callback, so the scroll and refresh handlers
        // below can be attached at once. It joins the layout only later.
        mTaboolaWidget = new TaboolaWidget(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mTop = (Button) findViewById(R.id.top);
        mRoot = (RelativeLayout) findViewById(R.id.all_content_more);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTip = (TextView) findViewById(R.id.tip);
        mTip.setText("loading...");
        // Apart from pull-to-refresh, this listener holds the only fetchContent call, so nothing
        // loads until CMCSupport calls back.
        CMCSupport.refreshCMC(this, new CMCSupport.Listener() {
            @Override
            public void onListener() {
                // In an unsupported city, or when no feed configuration exists, the widget is
                // still attached and fetched, but without its publisher, placement and URL
                // settings.
                if (CMCSupport.isNewsSupportCurrentCity(mContext)) {
                    TaboolaNewsItem item = CMCSupport.getTaboolaFeedConf(MoreNewsActivity.this.mContext);
                    if (item != null) {
                        AppLogger.i(TAG, "item:" + item.toString());
                        mTaboolaWidget.setPublisher("YOUR_TABOOLA_PUBLISHER_ID");
                        mTaboolaWidget.setMode("editorial-stream");
                        mTaboolaWidget.setPlacement(item.placement);
                        mTaboolaWidget.setPageType("home");
                        mTaboolaWidget.setTargetType("mix");
                        mTaboolaWidget.setPageUrl(item.domain);
                    }
                }else{
                    AppLogger.i(TAG, "current not support city!" + CMCSupport.getSupportNewsCity().size());
                }

                // Detaching the widget from any earlier parent first keeps addView from throwing
                // IllegalStateException if this listener runs more than once.
                if (mTaboolaWidget.getParent() != null) {
                    ((ViewGroup) mTaboolaWidget.getParent()).removeView(mTaboolaWidget);
                }
                mRoot.addView(mTaboolaWidget);

                // The widget's built-in progress bar is turned off. mProgressBar and mTip show the
                // loading state instead, and the callbacks below hide them.
                mTaboolaWidget.setProgressBarEnabled(false);
                mTaboolaWidget.setInterceptScroll(true);
                mTaboolaWidget.fetchContent();
            }
        });

        // Only the new Y is checked.
        mTaboolaWidget.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // pull-to-refresh only while the feed is scrolled to the top
                if(scrollY == 0){
                    mSwipeRefreshLayout.setEnabled(true);
                }else{
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });
        // Context.getColor(int), like View.setOnScrollChangeListener above, needs API level 23.
        mSwipeRefreshLayout.setColorSchemeColors(getColor(R.color.wiko_bleen));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-fetches with the current settings. The spinner is stopped in
                // taboolaViewResized, taboolaDidReceiveAd and taboolaDidFailAd.
                mTaboolaWidget.fetchContent();
            }
        });
        mTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTaboolaWidget.scrollTo(0,0);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Since the listener is only registered while resumed, results that arrive while the
        // screen is in the background are not delivered to it.
        mGlobalNotificationReceiver.registerNotificationsListener(mOnGlobalNotificationsListener);
        mGlobalNotificationReceiver.registerReceiver(this);
    }

    /**
     * Declared after onResume but initialised when the instance is built, so it already exists by
     * the time onCreate runs.
     */
    private GlobalNotificationReceiver mGlobalNotificationReceiver = new GlobalNotificationReceiver();
    private final GlobalNotificationReceiver.OnGlobalNotificationsListener mOnGlobalNotificationsListener = new GlobalNotificationReceiver.OnGlobalNotificationsListener() {
        @Override
        public void taboolaViewResized(TaboolaWidget taboolaWidget, int i) {
            AppLogger.i(TAG, "taboolaViewResized");
            mProgressBar.setVisibility(View.GONE);
            mTip.setVisibility(View.GONE);
            mTaboolaWidget.setVisibility(View.VISIBLE);
            mRoot.setVisibility(View.VISIBLE);
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void taboolaItemDidClick(TaboolaWidget taboolaWidget) {
            Log.i(TAG, "taboolaItemDidClick");

        }

        @Override
        public void taboolaDidFailAd(TaboolaWidget taboolaWidget, String errorMessage) {
            Log.i(TAG, "taboolaDidFailAd");
            mProgressBar.setVisibility(View.GONE);
            mTip.setVisibility(View.VISIBLE);
            mTip.setText("load fail:"+errorMessage);
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void taboolaDidReceiveAd(TaboolaWidget taboolaWidget) {
            AppLogger.i(TAG, "taboolaDidReceiveAd");
            mProgressBar.setVisibility(View.GONE);
            mTip.setVisibility(View.GONE);
            mTaboolaWidget.setVisibility(View.VISIBLE);
            mRoot.setVisibility(View.VISIBLE);
            if(mSwipeRefreshLayout.isRefreshing()){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };


    /**
     * Runs on each onCreate and gives this activity to the library's global context manager as its
     * application context.
     */
    @SuppressLint("RestrictedApi")
    private void initTaboola(Context context) {
        Taboola.getTaboolaImpl().internalGlobalInit(context);
        TaboolaContextManager.getInstance().setApplicationContext(context);
        Taboola.init(new PublisherInfo("YOUR_TABOOLA_PUBLISHER_ID"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGlobalNotificationReceiver.unregisterNotificationsListener();
        mGlobalNotificationReceiver.unregisterReceiver(this);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * activity, such as a service.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, MoreNewsActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }
}
