/*
 * Runs the left-page interface inside a launcher activity. A single shared instance, built by
 * getInstanceInit, inflates the main view and fills it with card views taken from the stored card
 * configuration. It also animates between the card list and either an in-page search view or an
 * external search activity. A pull gesture on the nested scroll view and a tap on the search bar
 * both enter search mode, which is tracked by mIsSearch and mCurrentSearchDisplay; endSearchMode,
 * onBackPressed, leaveSLP and onHide read that pair to undo it. Registered listeners hear about
 * show, back and leave events, and network listeners get a boolean on each connectivity broadcast.
 * getMainView must run before any method that touches mSLPMainView, such as onShow, onHide or
 * hideSLPItemData.
 */
package com.bravimex.smartleftpage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.PushItem;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.QueryHelper;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.AppLaunchingView;
import com.bravimex.smartleftpage.ui.SLPNestedScrollView;
import com.bravimex.smartleftpage.ui.dialog.PolicyDialog;
import com.bravimex.smartleftpage.ui.slp.SLPCalendarEvent;
import com.bravimex.smartleftpage.ui.slp.SLPCardview;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewNews;
import com.bravimex.smartleftpage.ui.slp.SLPConfigurationCardItem;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.bravimex.smartleftpage.ui.slp.SLPMainView;
import com.bravimex.smartleftpage.ui.slp.SLPSettingsView;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.bravimex.smartleftpage.utils.DemoOneTown;
import com.bravimex.smartleftpage.utils.JsonUtils;
import com.cyratra.android.global_components.TaboolaContextManager;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.telmera.slp.app.ApplicationLauncher;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.utils.ResourceUtils;
import com.telmera.slp.web.GoogleChromeProvider;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.manager.ConfigSLPLibrary;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.manager.SyncManager;
import com.telmera.smartleftpage.library.provider.SLPSettingsProvider;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.smartleftpage.library.provider.contact.Contact;
import com.telmera.smartleftpage.library.provider.contact.ContactProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.utils.LogUtil;
import com.telmera.utils.NavigationBarUtils;
import com.telmera.utils.PermissionUtils;
import com.telmera.wikotracking.TrackingUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared manager for the page; as a scroll listener it also clears focus from the activity's
 * focused view whenever the main scroll view scrolls.
 */
public class SLPUIManager implements View.OnScrollChangeListener {

    private static final long DELAYED_PUSH_TIME = 50000L;

    /**
     * Gesture progress values: INIT is set when a pull starts, MOVE on every move callback and END
     * once onScrollUpEnd has handled the release. onScrollUpFinish treats a leftover MOVE as a
     * gesture whose release was never handled.
     */
    private static final int SCROLLING_STATE_INIT = 0;
    private static final int SCROLLING_STATE_MOVE = 1;
    private static final int SCROLLING_STATE_END = 2;

    /**
     * Direction of the last drag step. UP and DOWN decide in onScrollUpEnd whether search opens or
     * the cards come back. NOT_INITIALIZED marks a new gesture whose start positions still have to
     * be captured on the first move. NOT_STARTED makes onScrollUpMove ignore moves.
     */
    private static final int SCROLLINGUP_NOT_STARTED = 0;
    private static final int SCROLLINGUP_UP = 1;
    private static final int SCROLLINGUP_DOWN = 2;
    private static final int SCROLLINGUP_NOT_INITIALIZED = -1;

    private static final String TAG = "SLPUIManager";

    /**
     * Preferences file and boolean key read by isGoogleSearchEnable; the key only matters when
     * CMCSupport supplies no search item.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.android.launcher3.prefs";
    private static final String GOOGLE_SEARCH = "HAS_GOOGLE_SEARCH";
    /**
     * Values of mCurrentSearchDisplay: SLP is the in-page search view, GS the global search view,
     * GOOGLE the external search activity, and NO_DISPLAY means the card list is shown.
     */
    private static final int SEARCH_SLP = 1;
    private static final int SEARCH_GS = 2;

    private static final int SEARCH_GOOGLE = 3;
    static final int SEARCH_NO_DISPLAY = 0;
    /**
     * Written only through setCurrentSearchDisplay; endSearchMode, onHide, leaveSLP and
     * isGlobalSearch branch on it.
     */
    private int mCurrentSearchDisplay = SEARCH_NO_DISPLAY;

    /**
     * Intent action started by openGoogleSearch to hand the query to the system's global search
     * activity.
     */
    private static final String SEARCH_GOOGLE_ACTION = "android.search.action.GLOBAL_SEARCH";

    /**
     * mContext inflates views and loads resources. mExternalContext is the launcher's context: its
     * package name becomes mLauncherPackage, and it is handed to the SDK setup in
     * updatedTaboolaSdk.
     */
    private Context mContext;
    private Context mExternalContext;
    private Activity mLauncherActivity;
    private SLPMainView mSLPMainView;
    /**
     * Cached card configuration, replaced on every loadConfigCardItems call; onShow compares it
     * with a fresh read to decide whether the cards must be rebuilt.
     */
    private ArrayList<SLPConfigurationCardItem> mConfigCardItems;
    /**
     * Card views built by the latest updateModelSlpCardView, in configuration order;
     * setExpandedCardView walks this list.
     */
    private ArrayList<SLPCardview> mModelCardview;
    private SLPSettingsView mSettingsView;
    /**
     * Drag distance seen at the previous move; comparing it with the current distance gives the
     * direction stored in mIsScrollingUp.
     */
    private float mLastDeltaScrollingUpY;
    private QueryHelper mContactHelper;
    private ContactProvider mContactProvider;
    private ApplicationProvider mApplicationProvider;
    /**
     * True while any search display is open; displayView, onBackPressed and leaveSLP check it
     * before acting on the card list.
     */
    private boolean mIsSearch;
    /**
     * mCanScroll is false for a gesture that starts less than 500 ms after mLastScroll, the time
     * of the last handled release; move and end callbacks then do nothing.
     */
    private boolean mCanScroll;
    private long mLastScroll;

    private TBNotificationManager mNotificationManager;

    private ArrayList<SLPUIManagerInterface> mListeners;

    /**
     * Top of the cards layout captured at the first move of a gesture; the cards are placed at
     * this value plus the drag distance.
     */
    private float mOriginalPositionScrollingUp;

    /**
     * Resting top of the search results container, captured right after the search view is
     * attached; both end paths put the container back here.
     */
    private float mOriginalPositionLastSearchScrollingDown;

    private int mLastScrollState;

    private static SLPUIManager instance = null;
    private static Object tagSettingView = new Object();

    private String mLauncherPackage;

    private Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds one of the SCROLLINGUP_* values for the current gesture.
     */
    private int mIsScrollingUp;

    // define the listener
    public interface SLPUIManagerInterface {
        // define the listener event.
        public boolean onBackPressed();

        /**
         * Called on every registered listener by leaveSLP, after the search state has been reset.
         */
        public void leaveSLP();

        /**
         * isSearchVisible receives mIsSearch as it stands at the end of onShow; isFromOnResume is
         * onShow's own flag.
         */
        public void onShow(boolean isSearchVisible, boolean isFromOnResume);
    }

    /**
     * Result of initSLPLibrary from the constructor, kept for the life of this instance.
     */
    final ConfigSLPLibrary configSLPLibrary;

    /**
     * With forceInit the current instance is dropped through destroyInstance, which also destroys
     * the search manager, and a new one is built. Otherwise an existing instance is returned and
     * the arguments are ignored. Dial and SMS listening is registered only when a new instance is
     * created.
     */
    public static final SLPUIManager getInstanceInit(Context context, Context launcherContext, Activity mLauncherActivity, boolean forceInit) {
        if (forceInit && SLPUIManager.instance != null) {
            SLPUIManager.destroyInstance();
        }
        if (SLPUIManager.instance == null) {
            SLPUIManager.instance = new SLPUIManager(context, launcherContext, mLauncherActivity);
            SyncManager.getInstance(context).listenDialAndSms(context);
        }
        return SLPUIManager.instance;
    }

    /**
     * Returns null until getInstanceInit has run, and again after destroyInstance.
     */
    public static SLPUIManager getInstance() {
        return instance;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * Order matters here. The library and the search manager are initialised first because
     * getSearchView and the sync methods rely on them. The listener list is created before any
     * caller can add to it. The receiver, whose field initialiser has already run, is registered
     * on the application context, so its lifetime follows the application rather than the
     * activity.
     */
    private SLPUIManager(Context context, Context launcherContext, Activity launcherActivity) {
        LogUtil.w(TAG, "new sidnaisdnaisd");
        mContext = context;
        LogUtil.i(TAG, "Context PackageName:" + mContext.getPackageName());
        mExternalContext = launcherContext;
        LogUtil.i(TAG, "External Context PackageName:" + mExternalContext.getPackageName());
        mLauncherActivity = launcherActivity;
        LogUtil.i(TAG, "Launcher Activity PackageName:" + mLauncherActivity.getPackageName());
        mLauncherPackage = launcherContext.getPackageName();
        LogUtil.d(TAG, "SLPLibraryManager getVersion() = " + SLPLibraryManager.getVersion());
        // The library gets the launcher activity, this package, the launcher package and the
        // notification listener class names; the returned configuration is stored in
        // configSLPLibrary.
        configSLPLibrary = SLPLibraryManager.initSLPLibrary(mLauncherActivity, "com.bravimex.smartleftpage",
                mLauncherPackage, "com.telmera.slp",
                "com.telmera.slp.notification.NotificationListener",
                "com.telmera.notification.WikoNotificationListener", "Wiko Launcher");

        SLPSearchManager.getInstanceInit(mContext, mExternalContext, mLauncherActivity);
        if (DemoMode.getInstance().isEnabled()) {
            DemoOneTown.setDemo();
        }
        mListeners = new ArrayList<SLPUIManagerInterface>();
        // All three actions wake the receiver, but only CONNECTIVITY_ACTION leads to listener
        // calls; the Wi-Fi actions are only logged.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);
        updatedTaboolaSdk();
        CMCSupport.refreshCMC(mContext,null);
    }

    /**
     * Network listeners receive true or false from the receiver below on each connectivity
     * broadcast until they are removed.
     */
    public void addNetworkListener(NetworkListener args) {
        mNetworkListeners.add(args);
    }

    public void removeNetworkListener(NetworkListener args) {
        mNetworkListeners.remove(args);
    }

    /**
     * Field initialisers run before the constructor body in Java, so this list and the receiver
     * below already exist when the constructor registers the receiver.
     */
    private List<NetworkListener> mNetworkListeners = new ArrayList<>();
    /**
     * Listeners get true only when an active network exists, is connected and is Wi-Fi or mobile.
     * A missing network, a disconnected one or any other transport gives false; for example, a
     * connected Ethernet link reports false.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.i(TAG, "receiver : " + intent.getAction());
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {

                        boolean isWifiOrMobile = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                                || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
                        if (isWifiOrMobile) {
                            for (NetworkListener task : mNetworkListeners) {
                                task.onChanged(true);
                            }
                        } else {
                            for (NetworkListener task : mNetworkListeners) {
                                task.onChanged(false);
                            }
                        }
                    } else {
                        for (NetworkListener task : mNetworkListeners) {
                            task.onChanged(false);
                        }
                    }
                } else {
                    for (NetworkListener task : mNetworkListeners) {
                        task.onChanged(false);
                    }
                }
            }
        }
    };

    /**
     * Also destroys the search manager's instance, so the next getInstanceInit rebuilds both.
     */
    protected static final void destroyInstance() {
        SLPSearchManager.getInstance().destroyInstance();
        SLPUIManager.instance = null;
    }

    /**
     * Inflation and the pull-gesture callback are set up only on the first call. Every call,
     * however, resets mIsSearch, re-creates the providers, rebuilds the cards and rebinds the
     * click listeners.
     */
    public SLPMainView getMainView() {
        LogUtil.v(TAG, "getMainView()");
        if (mSLPMainView == null) {
            mSLPMainView = (SLPMainView) SLPUtils.getInflater(mContext).inflate(R.layout.slp_mainview_layout,
                    null);
            // The placeholder status bar is sized to the real status bar so that the content
            // starts below it.
            mSLPMainView.findViewById(R.id.fake_main_status_bar)
                    .getLayoutParams().height = ResourceUtils.getStatusBarHeight(
                    mContext);

            View slpContainerLayout = mSLPMainView.findViewById(R.id.slp_scrollview_container_layout);
            // Bottom padding equals the navigation bar height only when a soft navigation bar
            // exists; onShow repeats this step each time the page is shown.
            if (NavigationBarUtils.hasSoftNavigationBar(mLauncherActivity)) {
                slpContainerLayout.setPadding(slpContainerLayout.getPaddingStart(),
                        ResourceUtils.getStatusBarHeight(mContext),
                        slpContainerLayout.getPaddingEnd(),
                        com.telmera.utils.NavigationBarUtils.getNavigationBarHeight(mContext));
            } else {
                slpContainerLayout.setPadding(slpContainerLayout.getPaddingStart(),
                        ResourceUtils.getStatusBarHeight(mContext),
                        slpContainerLayout.getPaddingEnd(),
                        0);
            }

            final SLPNestedScrollView nestedScrollView = (SLPNestedScrollView) mSLPMainView
                    .findViewById(R.id.slp_scrollview);
            // The crossfade into search starts once the cards have been pulled down by a third of
            // the window's decor view height, measured here once.
            final int deltaYStartScrollAnimation = mLauncherActivity.getWindow().getDecorView()
                    .getHeight() / 3;

            nestedScrollView.setSmoothScrollingEnabled(true);

            final ViewGroup layoutSearchView = (ViewGroup) mSLPMainView
                    .findViewById(R.id.slp_search_view);
            final View viewSearchBarMainLayout = mSLPMainView.findViewById(R.id.search_bar);
            // Gap between cards, used as the distance the search results container slides through
            // during the pull.
            float search_layout_margins = mContext.getResources().getDimension(
                    R.dimen.slp_margin_between_cards);
            nestedScrollView.setCallBack(new SLPNestedScrollView.SLPNestedScrollViewCallback() {
                // True when getSearchView returned null, meaning the external search activity was
                // chosen; it decides what the release does.
                boolean mOpenGoogleSearch = false;

                @Override
                public void onScrollUpStart() {
                    // Debounce example: with a release at t=1000 ms, a new pull at t=1300 ms sets
                    // mCanScroll false and the whole gesture is ignored; a pull at or after t=1500
                    // ms is handled.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mLastScroll < 500) {
                        SLPUIManager.this.mCanScroll = false;
                        return;
                    } else {
                        SLPUIManager.this.mCanScroll = true;
                    }
                    // A fresh gesture makes the first positive move capture start positions and
                    // attach the search view.
                    SLPUIManager.this.mIsScrollingUp = SCROLLINGUP_NOT_INITIALIZED;
                    SLPUIManager.this.mLastScrollState = SCROLLING_STATE_INIT;
                }

                @Override
                public void onScrollUpMove(float deltaY) {
                    LogUtil.d(TAG, "onScrollUpMove");
                    // Set before the early returns, so onScrollUpFinish still sees a moved gesture
                    // even when the move itself is ignored.
                    SLPUIManager.this.mLastScrollState = SLPUIManager.SCROLLING_STATE_MOVE;
                    try {
                        if (!SLPUIManager.this.mCanScroll) {
                            return;
                        }
                        if (SLPUIManager.this.mIsScrollingUp == SLPUIManager.SCROLLINGUP_NOT_STARTED) {
                            return;
                        }
                        // Only downward pulls, with a positive deltaY, move the cards.
                        if (deltaY <= 0) {
                            return;
                        }
                        // First useful move of the gesture. getSearchView also sets mIsSearch and
                        // the display mode as a side effect, so search state is entered here,
                        // before the release.
                        if (SLPUIManager.this.mIsScrollingUp == SLPUIManager.SCROLLINGUP_NOT_INITIALIZED) {
                            SLPUIManager.this.mOriginalPositionScrollingUp = SLPUIManager.this.mSLPMainView.findViewById(R.id.cards_layout).getTop();
                            SLPUIManager.this.mLastDeltaScrollingUpY = 0;
                            View searchView = getSearchView(false);
                            mOpenGoogleSearch = (searchView == null);
                            if (!mOpenGoogleSearch) {
                                // A view can have only one parent, so the search view is detached
                                // from any previous container; if addView still throws
                                // IllegalStateException, the container is emptied and the add is
                                // retried.
                                if (searchView.getParent() != null) {
                                    ((ViewGroup) searchView.getParent()).removeView(searchView);
                                }
                                try {
                                    layoutSearchView.addView(searchView);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                    layoutSearchView.removeAllViews();
                                    layoutSearchView.addView(searchView);
                                }
                                // Captured after attaching, so it is the laid-out top of the
                                // results container inside the search view.
                                SLPUIManager.this.mOriginalPositionLastSearchScrollingDown = searchView.findViewById(R.id.slp_search_layout_container_cards).getTop();
                            }

                        }
                        View viewCardsLayout = SLPUIManager.this.mSLPMainView.findViewById(R.id.cards_layout);
                        // The cards follow the finger: their new top is the captured top plus the
                        // drag distance.
                        float positionY = SLPUIManager.this.mOriginalPositionScrollingUp + deltaY;
                        viewCardsLayout.setY(positionY);
                        // Example: a distance of 120 after 100 gives UP, a continuing pull; 90
                        // after 100 gives DOWN, the finger moving back.
                        float deltaValue = (deltaY - SLPUIManager.this.mLastDeltaScrollingUpY);
                        SLPUIManager.this.mIsScrollingUp = (deltaValue > 0) ? SLPUIManager.SCROLLINGUP_UP : SLPUIManager.SCROLLINGUP_DOWN;
                        SLPUIManager.this.mLastDeltaScrollingUpY = deltaY;
                        // progress = (positionY - threshold) / (half the scroll view height -
                        // threshold). With a threshold of 600 and a scroll view 1800 high the
                        // divisor is 300, so positionY 750 gives 0.5 and cards, search bar and
                        // search layout are all at alpha 0.5. Past progress 1 nothing is updated
                        // and the last values stay.
                        if (positionY > deltaYStartScrollAnimation) {
                            float progressValue = (positionY - deltaYStartScrollAnimation) / (nestedScrollView.getHeight() / 2 - deltaYStartScrollAnimation);
                            if (progressValue <= 1) {
                                float inverseProgressValue = (1 - progressValue);
                                viewCardsLayout.setAlpha(inverseProgressValue);
                                layoutSearchView.setAlpha(progressValue);
                                viewSearchBarMainLayout.setAlpha(inverseProgressValue);

                                View viewSLPLayoutContainerCards = SLPUIManager.this.mSLPMainView.findViewById(R.id.slp_search_layout_container_cards);

                                // The container slides from one margin above its resting top down
                                // to it: y = rest - margin + margin * progress.
                                viewSLPLayoutContainerCards.setY(SLPUIManager.this.mOriginalPositionLastSearchScrollingDown - search_layout_margins + search_layout_margins * progressValue);
                                layoutSearchView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Above the threshold again, so the card list is fully restored and
                            // the search layout is hidden, with the container held one margin
                            // above rest.
                            viewCardsLayout.setAlpha(1);
                            viewSearchBarMainLayout.setAlpha(1);
                            layoutSearchView.setAlpha(0);
                            layoutSearchView.setVisibility(View.GONE);

                            View mSLPLayoutContainerCards = SLPUIManager.this.mSLPMainView.findViewById(R.id.slp_search_layout_container_cards);

                            if (mSLPLayoutContainerCards != null) {
                                mSLPLayoutContainerCards.setY(SLPUIManager.this.mOriginalPositionLastSearchScrollingDown - search_layout_margins);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScrollUpEnd() {
                    LogUtil.d(TAG, "onScrollUpEnd");
                    try {
                        if (!SLPUIManager.this.mCanScroll) {
                            return;
                        }
                        SLPUIManager.this.mLastScrollState = SLPUIManager.SCROLLING_STATE_END;
                        // Start of the 500 ms debounce window checked in onScrollUpStart.
                        mLastScroll = System.currentTimeMillis();
                        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                        switch (SLPUIManager.this.mIsScrollingUp) {
                            case SLPUIManager.SCROLLINGUP_UP:
                                layoutSearchView.setVisibility(View.VISIBLE);
                                viewSearchBarMainLayout.animate().setInterpolator(decelerateInterpolator).alpha(0);
                                layoutSearchView.animate().setInterpolator(decelerateInterpolator).alpha(1).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layoutSearchView.setAlpha(1);
                                        // The main search bar stays visible only when the external
                                        // search activity opened; it is hidden under the in-page
                                        // search.
                                        viewSearchBarMainLayout.setVisibility((mOpenGoogleSearch) ? View.VISIBLE : View.INVISIBLE);
                                        viewSearchBarMainLayout.setAlpha(1);
                                        // Focus and the soft keyboard are requested only after the
                                        // fade ends, once the search field is fully shown.
                                        EditText editText = getSearchEditText();
                                        if (editText != null) {
                                            editText.requestFocus();
                                            InputMethodManager imm = (InputMethodManager) mContext
                                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    }
                                });

                                View mSLPLayoutContainerCards = SLPUIManager.this.mSLPMainView.findViewById(R.id.slp_search_layout_container_cards);

                                if (mSLPLayoutContainerCards != null) {
                                    // Animating translationY to 0 returns the container to its
                                    // laid-out position, undoing the setY offsets applied during
                                    // the drag.
                                    mSLPLayoutContainerCards.animate().setInterpolator(decelerateInterpolator).translationY(0);
                                }

                                // The cards fade out and slide down by the whole main view height,
                                // which takes them off screen.
                                SLPUIManager.this.mSLPMainView.findViewById(R.id.cards_layout).animate().setInterpolator(decelerateInterpolator).alpha(0)
                                        .translationY(SLPUIManager.this.mSLPMainView.getHeight());

                                if (mOpenGoogleSearch) {
                                    openGoogleSearch();
                                } else {
                                    SLPUIManager.this.mIsSearch = true;
                                    setCurrentSearchDisplay(SEARCH_SLP);
                                }

                                break;
                            case SLPUIManager.SCROLLINGUP_DOWN:
                                SLPUIManager.this.mSLPMainView.findViewById(R.id.cards_layout).animate().setInterpolator(decelerateInterpolator).alpha(1)
                                        .translationY(0);
                                viewSearchBarMainLayout.setVisibility(View.VISIBLE);
                                viewSearchBarMainLayout.animate().setInterpolator(decelerateInterpolator).alpha(1);
                                layoutSearchView.animate().setInterpolator(decelerateInterpolator).alpha(0);
                                layoutSearchView.setVisibility(View.GONE);

                                View slpLayoutContainerCards = SLPUIManager.this.mSLPMainView.findViewById(R.id.slp_search_layout_container_cards);

                                // Puts the container back at the top captured when the search view
                                // was attached.
                                slpLayoutContainerCards.setY(SLPUIManager.this.mOriginalPositionLastSearchScrollingDown);

                                // Emptying the container means the next gesture attaches the
                                // search view again from scratch.
                                layoutSearchView.removeAllViews();
                                SLPUIManager.this.mIsSearch = false;

                                setCurrentSearchDisplay(SEARCH_NO_DISPLAY);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScrollUpFinish() {
                    LogUtil.d(TAG, "onScrollUpFinish");
                    if (SLPUIManager.this.mLastScrollState == SLPUIManager.SCROLLING_STATE_MOVE) {
                        endSearchMode();
                    }
                    SLPUIManager.this.mLastScrollState = SCROLLING_STATE_INIT;
                }
            });
        }
        // Every call to getMainView starts from the card list, even when the view was already
        // built.
        mIsSearch = false;
        initWikoSLP();
        updateModelSlpCardView(false);
        initSLPMainView();
        return mSLPMainView;
    }

    /**
     * Reads the boolean through the launcher activity's preferences; false when the key is absent.
     */
    private final boolean isGoogleSearchEnable() {
        return mLauncherActivity.getSharedPreferences(
                SHARED_PREFERENCES_KEY, android.content.Context.MODE_PRIVATE).getBoolean(
                GOOGLE_SEARCH, false);
    }

    /**
     * A search item from CMCSupport takes priority: if its key equals "Google" in any letter case,
     * the external search is chosen and null is returned. With no item, a non-global request and
     * the preference enabled also return null. Otherwise an open in-page search is ended and the
     * search manager's view is returned, so callers must handle null.
     */
    public View getSearchView(boolean isGlobalSearch) {
        AppLogger.i(TAG, "isGlobalSearch:" + isGlobalSearch);
        AppLogger.i(TAG, "isGoogleSearchEnable:" + isGoogleSearchEnable());
        PushItem item = CMCSupport.getSearchItem();
        if (item == null) {
            if (!isGlobalSearch && isGoogleSearchEnable()) {
                mIsSearch = true;
                setCurrentSearchDisplay(SEARCH_GOOGLE);
                AppLogger.i(TAG, "use Google search!");
                return null;
            }
        } else {
            AppLogger.i(TAG, "search item :" + item.toString());
            if (item.key.toLowerCase().equals("Google".toLowerCase())) {
                mIsSearch = true;
                setCurrentSearchDisplay(SEARCH_GOOGLE);
                AppLogger.i(TAG, "use Google search!");
                return null;
            }
        }

        LogUtil.v(TAG, "getSearchView()");
        // Closing an open in-page search first resets its animations and listener before the view
        // is handed out again.
        if (mCurrentSearchDisplay == SEARCH_SLP) {
            endSearchMode();
        }
        mIsSearch = true;
        // Both paths set mIsSearch, so callers are already in search state before the view is
        // shown.
        setCurrentSearchDisplay(isGlobalSearch ? SEARCH_GS : SEARCH_SLP);
        return SLPSearchManager.getInstance().getSearchView(isGlobalSearch);
    }

    /**
     * Created lazily; hideSettingsView nulls it, so the next open builds a fresh settings view.
     */
    private View getSettingsView() {
        LogUtil.v(TAG, "getSettingsView()");
        if (mSettingsView == null) {
            mSettingsView = new SLPSettingsView(mContext);
        }
        return mSettingsView;
    }

    /**
     * Adds the view only when none exists, so a second call while the settings are shown does
     * nothing.
     */
    private void showSettingsView() {
        if (mSettingsView == null) {
            mSLPMainView.addView(getSettingsView());
        }
    }

    public final void hideSettingsView() {
        if (mSettingsView != null) {
            LogUtil.d(TAG, "hideSettingsView");
            mSLPMainView.removeView(mSettingsView);
            mSettingsView = null;
            // Cards are rebuilt on close because the settings may have changed which cards are
            // enabled.
            updateModelSlpCardView(false);
        }
    }


    public final boolean isGlobalSearch() {
        return (mCurrentSearchDisplay == SEARCH_GS);
    }

    /**
     * The provider context is the launcher's context when the library's provider authority matches
     * a launcher package, and this package's context otherwise. Any exception leaves the providers
     * as they were; getApplicationProvider and getContactHelper create fallbacks on demand.
     */
    private final void initWikoSLP() {
        try {
            Log.d(TAG, "context : " +  mContext.getPackageName());
            Log.d(TAG, "external context : " +  mExternalContext.getPackageName());
            Log.d(TAG, "Provider Authority : " + SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority());
            Log.d(TAG, " matches launcher :" + SLPUtils.isLauncherPackage(mContext, SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority().toLowerCase()));

            Context contextProvider = SLPUtils.isLauncherPackage(mContext, SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority().toLowerCase()) ? mExternalContext : mContext;
            Log.d(TAG, "choosen : " + contextProvider.getPackageName());

            mContactProvider = new ContactProvider(contextProvider);
            mApplicationProvider = new ApplicationProvider(contextProvider);
            mApplicationProvider.initializeApps();
            mContactHelper = new QueryHelper(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A tap on the search bar starts search only while the settings view is closed. The configure
     * icon and the update footer both open settings and send a tracking broadcast.
     */
    private void initSLPMainView() {
        mSLPMainView.findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SLPUIManager.this.mSettingsView == null) {
                    startSearchMode();
                }
            }
        });

        View.OnClickListener mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingsView();
                Bundle bundle = new Bundle();
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_open_settings));
                getInstance().sendWikoTracking(bundle);

            }
        };
        View.OnClickListener mOnClickListenerUpdate = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSettingsView();
                Bundle bundle = new Bundle();
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_open_settings));
                getInstance().sendWikoTracking(bundle);
            }
        };
        mSLPMainView.findViewById(R.id.search_bar_icon_configure).setOnClickListener(mOnClickListener);
        mSLPMainView.findViewById(R.id.slp_footer_update_layout)
                .setOnClickListener(mOnClickListenerUpdate);
    }

    @SuppressLint("StringFormatInvalid")
    public void updateModelSlpCardView(boolean onlyNewsView) {
        Log.d(TAG, "update model");
        if (mModelCardview == null) {
            mModelCardview = new ArrayList<SLPCardview>();
        } else {
            mModelCardview.clear();
        }
        boolean cardDisplayed = false;
        // loadConfigCardItems re-reads the stored configuration and replaces mConfigCardItems as a
        // side effect.
        for (SLPConfigurationCardItem item : loadConfigCardItems(false)) {
            if (item.isEnable()) {
                SLPCardview cardView = SLPUtils.getSLPCardviewFromType(mContext, item.getType());
                if (cardView != null) {
                    mModelCardview.add(cardView);
                }
            }
        }
        LinearLayout layout = (LinearLayout) mSLPMainView.findViewById(R.id.cards_layout);
        if (!onlyNewsView) {
            layout.removeAllViews();
        }
        SLPCardviewNews cardNews = null;
        int positionCardNews = 0;
        // Finds the first news card and its index; for a model of weather, news and calendar, the
        // index is 1.
        for (int i = 0; i < mModelCardview.size(); i++) {
            SLPCardview card = mModelCardview.get(i);
            if (card instanceof SLPCardviewNews) {
                cardNews = (SLPCardviewNews) card;
                positionCardNews = i;
                break;
            }
        }
        if (onlyNewsView) {
            if (cardNews != null) {
                // Insertion at the model index assumes the layout already holds the cards that
                // come before it.
                layout.addView(cardNews, positionCardNews);
                cardDisplayed = true;
            }
        } else {
            for (SLPCardview mCardview : mModelCardview) {
                layout.addView(mCardview);
                cardDisplayed = true;
            }
        }
        // True only if at least one view was added, so an empty model shows the empty state even
        // when onlyNewsView is false.
        if (cardDisplayed) {
            layout.setVisibility(View.VISIBLE);
            mSLPMainView.findViewById(R.id.slp_layout_empty_states_no_card).setVisibility(View.GONE);
            mSLPMainView.findViewById(R.id.slp_footer_disable_slp).setVisibility(View.GONE);
        } else {
            mSLPMainView.findViewById(R.id.slp_layout_empty_states_no_card).setVisibility(View.VISIBLE);
            try {
                ((TextView) mSLPMainView.findViewById(R.id.slp_textview_empty_states_no_card_description)).setText(
                        mContext.getString(
                                R.string.slp_empty_states_no_card_description,
                                mContext.getString(R.string.app_name)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSLPMainView.findViewById(R.id.slp_footer_disable_slp).setVisibility(View.VISIBLE);
            mSLPMainView.findViewById(R.id.slp_footer_disable_slp).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLauncherSettings(v.getContext());
                        }
                    });
            layout.setVisibility(View.GONE);
            // The delay lets the views be measured first. The empty-state minimum height is the
            // scroll view height minus the disable footer height minus the configure footer's top
            // and bottom padding; for example, 1800 - 150 - (24 + 24) = 1602.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                int heightForEmptyCards =
                        0 + mSLPMainView.findViewById(R.id.slp_layout_footer_configure)
                        .getPaddingTop()
                        + mSLPMainView.findViewById(R.id.slp_layout_footer_configure)
                        .getPaddingBottom();
                heightForEmptyCards =
                        mSLPMainView.findViewById(R.id.slp_scrollview).getHeight()
                        - mSLPMainView.findViewById(R.id.slp_footer_disable_slp).getHeight()
                        - heightForEmptyCards;
                mSLPMainView.findViewById(R.id.slp_layout_empty_states_no_card)
                        .setMinimumHeight(heightForEmptyCards);
            }, 123);
        }
    }

    /**
     * Collapses every card whose class differs from the expanded one, so cards of the same class
     * are left alone; it relies on mModelCardview from the last updateModelSlpCardView.
     */
    public final void setExpandedCardView(SLPCardview cardViewExpanded) {
        final Class<? extends SLPCardview> cardViewClass = cardViewExpanded.getClass();
        for (SLPCardview cardView : mModelCardview) {
            if (!cardViewClass.equals(cardView.getClass())) {
                cardView.showExpand(false);
            }
        }
    }


    /**
     * Returns the first item with a matching type, or null; the configuration is re-read on each
     * call.
     */
    public SLPConfigurationCardItem loadConfigCardItem(int type) {
        for (SLPConfigurationCardItem item : loadConfigCardItems(false)) {
            if (type == item.getType()) {
                return item;
            }
        }
        return null;
    }

    public final void onStop() {
        AppLogger.i(TAG, "onStop()");

    }

    /**
     * Listeners are cleared before the receiver is unregistered from the application.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * should run once per registration.
     */
    public final void onDestroy(Activity activity) {
        clearDependencies(activity);
        activity.getApplication().unregisterReceiver(mBroadcastReceiver);
    }

    private void clearDependencies(Activity activity) {
        ApplicationManager.unregisterReceiver(activity);
        if (mListeners != null) {
            mListeners.clear();
        }
    }

    /**
     * While search is open the main view's visibility is left unchanged.
     */
    public final void displayView() {
        if (!mIsSearch) {
            mSLPMainView.findViewById(R.id.slp_main_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the SDK class up by name and invokes its static setApplicationContext with the
     * launcher context, then sets the same context on the context manager. Any Throwable,
     * including a missing class, is printed and ignored.
     */
    private void updatedTaboolaSdk() {
        try {
            Class clazz = Class.forName("com.cyratra.android.plus.TaboolaPlus");
            Method method = clazz.getDeclaredMethod("setApplicationContext", Context.class);
            method.setAccessible(true);
            method.invoke(null, mExternalContext);
            TaboolaContextManager.getInstance().setApplicationContext(mExternalContext);

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @SuppressLint("RestrictedApi")
    public final void onShow(boolean fromResume) {
        AppLogger.i(TAG, "onShow from Resume : " + fromResume);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("private", mContext.MODE_PRIVATE);
        int policy = sharedPreferences.getInt("private_policy", 0);
        int firstShowPolicy = sharedPreferences.getInt("private_policy_first_show", 0);
        AppLogger.i(TAG, "firstShowPolicy:" + firstShowPolicy);
        AppLogger.i(TAG, "policy:" + policy);
        // The dialog appears only when both stored values are 0. The first-show flag is written
        // before showing, so it appears once even if dismissed. Its callback rebuilds the cards
        // when the clicked view's tag is 1.
        if (policy == 0 && firstShowPolicy == 0) {
            sharedPreferences.edit().putInt("private_policy_first_show", 1).apply();
            //show private policy
            PolicyDialog.show(mContext, mSLPMainView, (v) -> {
                if ((int) v.getTag() == 1) {
                    updateModelSlpCardView(false);
                }
            });
        }
        PushInitService.start(mContext);
        // A fresh show closes search state; when the show comes from a resume, an open search
        // stays open.
        if (!fromResume) {
            mIsSearch = false;
            setCurrentSearchDisplay(SEARCH_NO_DISPLAY);
        }
        View slpContainerLayout = mSLPMainView.findViewById(R.id.slp_scrollview_container_layout);
        if (NavigationBarUtils.hasSoftNavigationBar(mLauncherActivity)) {
            slpContainerLayout.setPadding(slpContainerLayout.getPaddingStart(),
                    ResourceUtils.getStatusBarHeight(mContext), slpContainerLayout.getPaddingEnd(),
                    com.telmera.utils.NavigationBarUtils.getNavigationBarHeight(mContext));
        } else {
            slpContainerLayout.setPadding(slpContainerLayout.getPaddingStart(),
                    ResourceUtils.getStatusBarHeight(mContext), slpContainerLayout.getPaddingEnd(),
                    0);
        }
        mLauncherActivity.getWindow().setNavigationBarColor(mContext.getColor(R.color.slp_navigation_bar));
        // Configuration changes are checked only after the configuration has been loaded once, as
        // getMainView does through updateModelSlpCardView.
        if (mConfigCardItems != null) {
            boolean shouldUpdateModelSlpCardView = false;
            ArrayList<SLPConfigurationCardItem> configCardItem = SLPUtils.getConfig(mLauncherActivity);
            if (configCardItem.size() != mConfigCardItems.size()) {
                shouldUpdateModelSlpCardView = true;
            }

            // The last seen acceptance state is kept in its own preferences so that a change
            // between shows can be detected.
            SharedPreferences prefs = mLauncherActivity.getSharedPreferences("slp_shared_prefs", Context.MODE_PRIVATE);
            boolean slp_last_state_wiko_services = prefs.getBoolean("slp_last_state_wiko_services", false);
            boolean hasAcceptedWikoServices = hasAcceptedWikoServices();

            // The callback from patchDisplayCardAds is told once that card ads must not show while
            // acceptance is missing, then dropped so it never fires twice.
            if (mCallbackPatchDisplayCardAds != null && !hasAcceptedWikoServices) {
                mCallbackPatchDisplayCardAds.cardAdsShouldNotBeenDisplayedBecauseOfWikoServices();
                mCallbackPatchDisplayCardAds = null;
            }

            // Runs only on the change from not accepted to accepted, so a card the user disables
            // later is not re-enabled on later shows.
            if (!slp_last_state_wiko_services && hasAcceptedWikoServices) {
                // enable the first card of type 8
                for (SLPConfigurationCardItem item : configCardItem) {
                    if (8 == item.getType()) {
                        item.setEnable(true);
                        SLPUtils.saveConfig(mLauncherActivity, configCardItem);
                        shouldUpdateModelSlpCardView = true;
                        break;
                    }
                }
            }

            // Written only when the value changed, which avoids a preferences write on every show.
            if (slp_last_state_wiko_services != hasAcceptedWikoServices) {
                prefs.edit().putBoolean("slp_last_state_wiko_services", hasAcceptedWikoServices).apply();
            }

            if (!shouldUpdateModelSlpCardView) {
                // Sizes are equal here, because a size mismatch has already set the flag. Items
                // are compared by position on type and enabled state; for example, A on and B off
                // against A on and B on triggers a rebuild.
                for (int i = 0, size = configCardItem.size(); i < size; i++) {
                    SLPConfigurationCardItem item = mConfigCardItems.get(i);
                    SLPConfigurationCardItem item_new = configCardItem.get(i);
                    if (item.getType() != item_new.getType()
                            || item.isEnable() != item_new.isEnable()) {
                        shouldUpdateModelSlpCardView = true;
                        break;
                    }
                }
            }
            if (shouldUpdateModelSlpCardView) {
                mConfigCardItems = configCardItem;
                updateModelSlpCardView(false);
            }
        }
        // Listeners receive mIsSearch after the possible reset above.
        notifyOnShow(fromResume);
    }

    private void notifyOnShow(boolean fromResume) {
        for (SLPUIManagerInterface task : mListeners) {
            task.onShow(mIsSearch, fromResume);
        }
    }

    /**
     * A global search is closed here. endSearchMode does not animate in that mode and leaves the
     * mode set to GS, but it does clear mIsSearch and drop the search manager listener. Settings
     * are then closed and the reveal layer is hidden after a delay.
     */
    public final void onHide() {
        AppLogger.i(TAG, "onHide()");
        if (mCurrentSearchDisplay == SEARCH_GS) {
            LogUtil.d(TAG, "onHide - EndSearchMode");
            endSearchMode();
        }
        hideSettingsView();
        clearAnimationLayer();
        CMCSupport.refreshCMC(mContext,null);
    }


    public final void clearTransitionCommunicationAppSLP() {
        clearAnimationLayer();
    }

    /**
     * The reveal overlay left visible by startAppWithAnimation is hidden 2000 ms later, and only
     * if it is still visible.
     */
    private final void clearAnimationLayer() {
        final View revealView = (View) mSLPMainView.findViewById(R.id.animation_layer);
        if (revealView != null) {
            if (revealView.getVisibility() == View.VISIBLE) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        revealView.setVisibility(View.INVISIBLE);
                    }
                }, 2000);
            }
        }
    }


    /**
     * Exceptions from the launcher are logged and swallowed, so a failed launch leaves the page as
     * it is.
     */
    public final void openCommunicationApp(LogContactEntity logContact, String packageName) {
        try {
            ApplicationLauncher.getInstance(mLauncherActivity).openCommunicationApp(logContact,
                    ApplicationLauncher.CommunicationType.Chat, packageName);
        } catch (Exception e) {
            LogUtil.d(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    public final void openCommunicationApp(ArrayList<Contact> contacts, String packageName) {
        try {
            ApplicationLauncher.getInstance(mLauncherActivity).openCommunicationApp(contacts,
                    ApplicationLauncher.CommunicationType.Chat, packageName);
            if (contacts.size() == 1) {
                boolean isGroup = contacts.get(0).isGroup;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a 500 ms circular reveal from the touch point (x, y), growing from radius 0 to the
     * larger of the layer's width and height, and opens the app when it ends. A detached layer
     * returns early because the platform refuses to start a reveal on a detached view. The layer
     * stays visible until clearAnimationLayer runs.
     */
    public final void startAppWithAnimation(int x, int y, final LogContactEntity logContact,
            final String packageName) {

        try {
            final AppLaunchingView revealView = (AppLaunchingView) mSLPMainView
                    .findViewById(R.id.animation_layer);

            if (!revealView.isAttachedToWindow()) {
                return;
            }

            revealView.setPackgeName(packageName);
            Animator animator;
            animator = ViewAnimationUtils.createCircularReveal(revealView, x, y, 0,
                    Math.max(revealView.getWidth(), revealView.getHeight()));

            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());

            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    revealView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Goes through getInstance, so the launch uses the current shared instance.
                    SLPUIManager.getInstance().openCommunicationApp(logContact, packageName);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            animator.start();
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        }
    }

    /**
     * Same reveal as the overload above, but opens the app for a list of contacts.
     */
    public final void startAppWithAnimation(int x, int y, final ArrayList<Contact> contacts,
            final String packageName) {

        try {
            final AppLaunchingView revealView = (AppLaunchingView) mSLPMainView
                    .findViewById(R.id.animation_layer);

            if (!revealView.isAttachedToWindow()) {
                return;
            }

            revealView.setPackgeName(packageName);
            Animator animator;
            animator = ViewAnimationUtils.createCircularReveal(revealView, x, y, 0,
                    Math.max(revealView.getWidth(), revealView.getHeight()));

            animator.setDuration(500);
            animator.setInterpolator(new DecelerateInterpolator());

            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    revealView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    SLPUIManager.getInstance().openCommunicationApp(contacts, packageName);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            animator.start();
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        }

    }

    /**
     * With an action set, the action is started, and made explicit when both package and class are
     * given. Without one, the settings SubSettings activity is started with the fragment name, an
     * argument bundle holding the key, and the screen title. A missing activity is only logged.
     */
    public final void openSetting(SearchSettings settings) {
        if (!TextUtils.isEmpty(settings.action)) {
            Intent intent = new Intent(settings.action);
            if (!TextUtils.isEmpty(settings.packageName) && !TextUtils.isEmpty(settings.className)) {
                intent.setComponent(new ComponentName(settings.packageName, settings.className));
            }
            intent.putExtra(":settings:fragment_args_key", settings.key);
            try {
                mLauncherActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.d(TAG, e.toString());
            }
        } else {
            Bundle bundle = new Bundle();
            String fragment_args_key = settings.key;
            bundle.putString(":settings:fragment_args_key", fragment_args_key);

            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.SubSettings");
            intent.putExtra(":settings:show_fragment", settings.fragName);
            intent.putExtra(":settings:show_fragment_args", bundle);
            intent.putExtra(":settings:show_fragment_title_res_package_name", (String) null);
            intent.putExtra(":settings:show_fragment_title_resid", -1);
            intent.putExtra(":settings:show_fragment_title", settings.screenTitle);
            intent.putExtra(":settings:show_fragment_as_shortcut", false);
            try {
                mLauncherActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.d(TAG, e.toString());
            }
        }
    }

    /**
     * getSearchView decides the mode. Only an in-page search needs both a view and the container;
     * the external search continues with neither. Both paths fade the main search bar over 400 ms.
     */
    private final void startSearchMode() {
        final ViewGroup layoutSearch = (ViewGroup) mSLPMainView.findViewById(R.id.slp_search_view);
        boolean openGoogleSearch;
        final View searchView = getSearchView(false);
        // Read from the state that getSearchView has just set, not from the null view, because
        // null alone does not tell which case applies.
        openGoogleSearch = (mCurrentSearchDisplay == SEARCH_GOOGLE);

        if (((searchView == null) || (layoutSearch == null)) && !openGoogleSearch) {
            return;
        }

        if (!openGoogleSearch) {
            // The same detach and retry as in the pull gesture, because the search view may still
            // belong to an older container.
            if (searchView.getParent() != null) {
                ((ViewGroup) searchView.getParent()).removeView(searchView);
            }
            try {
                layoutSearch.addView(searchView);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                layoutSearch.removeAllViews();
                layoutSearch.addView(searchView);
            }
        }
        DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();
        final View viewSearchBarMainLayout = mSLPMainView.findViewById(R.id.search_bar);
        viewSearchBarMainLayout.animate().setDuration(400).setInterpolator(mDecelerateInterpolator).alpha(0);
        if (!openGoogleSearch) {
            layoutSearch.setVisibility(View.VISIBLE);
            layoutSearch.animate().setDuration(400).setInterpolator(mDecelerateInterpolator).alpha(1).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutSearch.setAlpha(1);
                    viewSearchBarMainLayout.setVisibility(View.INVISIBLE);
                    viewSearchBarMainLayout.setAlpha(1);
                    // Focus and the soft keyboard are requested after the fade, as in the pull
                    // gesture.
                    EditText editText = getSearchEditText();
                    if (editText != null) {
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });

            View mSLPLayoutContainerCards = mSLPMainView.findViewById(R.id.slp_search_layout_container_cards);

            View mSearchBarSearch = mSLPMainView.findViewById(R.id.search_bar_search);

            if (mSearchBarSearch == null) {
                return;
            }

            // The container starts just under the in-page search bar, then its translationY
            // animates to 0. For example, bar y 100 + height 160 - bottom padding 16 - container
            // top padding 8 gives a start y of 236.
            mSLPLayoutContainerCards.setY(mSearchBarSearch.getY() + mSearchBarSearch.getHeight() -
                    mSearchBarSearch.getPaddingBottom() - mSLPLayoutContainerCards.getPaddingTop());
            mSLPLayoutContainerCards.animate().setDuration(400).setInterpolator(mDecelerateInterpolator)
                    .translationY(0);

            mSLPMainView.findViewById(R.id.cards_layout).animate().setDuration(400).setInterpolator(mDecelerateInterpolator).alpha(0)
                    .translationY(mSLPMainView.getHeight());
            mIsSearch = true;
            setCurrentSearchDisplay(SEARCH_SLP);
        } else {
            mSLPMainView.findViewById(R.id.cards_layout).animate().setDuration(400).setInterpolator(mDecelerateInterpolator).alpha(0)
                    .translationY(mSLPMainView.getHeight());
            // The external search starts 200 ms later, once the cards have begun sliding away; the
            // handler is bound to the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openGoogleSearch();
                }
            }, 200);
        }

    }

    /**
     * The only place mCurrentSearchDisplay is written.
     */
    private void setCurrentSearchDisplay(int openType) {
        mCurrentSearchDisplay = openType;
        LogUtil.d(TAG, "currentSearchDisplay : " + mCurrentSearchDisplay);

    }

    public int getCurrentSearchDisplay() {
        Log.d(TAG, "mCurrentSearchDisplay (get) : " + mCurrentSearchDisplay);
        return mCurrentSearchDisplay;
    }

    /**
     * Animates back only from SLP or GOOGLE mode. It always clears mIsSearch and removes the
     * search manager as a listener. The mode is reset unless it is GS, so a global search display
     * survives this call.
     */
    public final void endSearchMode() {
        if ((mCurrentSearchDisplay == SEARCH_SLP) || (mCurrentSearchDisplay == SEARCH_GOOGLE)) {

            DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();
            mSLPMainView.findViewById(R.id.cards_layout).animate().setInterpolator(mDecelerateInterpolator).alpha(1)
                    .translationY(0);

            final View searchBarMainLayout = mSLPMainView.findViewById(R.id.search_bar);
            searchBarMainLayout.setVisibility(View.VISIBLE);

            searchBarMainLayout.animate().setInterpolator(mDecelerateInterpolator).alpha(1);

            if (mCurrentSearchDisplay == SEARCH_SLP) {
                final View mSLPLayoutContainerCards = mSLPMainView.findViewById(R.id.slp_search_layout_container_cards);

                final ViewGroup layoutSearchView = (ViewGroup) mSLPMainView.findViewById(R.id.slp_search_view);

                if (mSLPLayoutContainerCards != null && layoutSearchView != null) {
                    // The container fades and rises by one margin while the search layout fades.
                    // When the fade ends, alpha, position and the captured container top are
                    // restored and the search views are removed, so the next open starts clean.
                    mSLPLayoutContainerCards.animate().setInterpolator(mDecelerateInterpolator)
                            .alpha(0)
                            .translationY(-mContext.getResources().getDimension(R.dimen.margin_eight));
                    layoutSearchView.animate().setInterpolator(mDecelerateInterpolator).alpha(0)
                            .setListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    layoutSearchView.setVisibility(View.GONE);
                                    layoutSearchView.setAlpha(1);
                                    layoutSearchView.setY(0);
                                    mSLPLayoutContainerCards.setAlpha(1);
                                    mSLPLayoutContainerCards
                                            .setY(mOriginalPositionLastSearchScrollingDown);
                                    layoutSearchView.removeAllViews();
                                    searchBarMainLayout.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }
                            });
                }
            }
        }
        mIsSearch = false;
        removeSLPUIManagerListener(SLPSearchManager.getInstance());
        if (mCurrentSearchDisplay != SEARCH_GS) {
            setCurrentSearchDisplay(SEARCH_NO_DISPLAY);
        }

    }

    /**
     * Re-reads the configuration from the launcher activity on each call and caches it; the
     * returned list is that cache, so edits made to it are written by saveConfigCardItems().
     */
    public final ArrayList<SLPConfigurationCardItem> loadConfigCardItems(boolean onlyFromSharedPreferences) {
        mConfigCardItems = SLPUtils.getConfig(mLauncherActivity);
        return mConfigCardItems;
    }

    /**
     * Does nothing until a configuration has been loaded.
     */
    public final void saveConfigCardItems() {
        if (mConfigCardItems != null) {
            SLPUtils.saveConfig(mLauncherActivity, mConfigCardItems);
        }

    }

    /**
     * Replaces the cache, so later comparisons in onShow use the saved list.
     */
    public final void saveConfigCardItems(
            ArrayList<SLPConfigurationCardItem> updatedConfigCardItems) {
        mConfigCardItems = updatedConfigCardItems;
        SLPUtils.saveConfig(mLauncherActivity, mConfigCardItems);
    }

    /**
     * Disables items of the given type and stops once a disabled item and another enabled item
     * have both been seen. For example, hiding type 5 with 3 on and 5 on disables 5, keeps the
     * list and changes no views. Hiding type 5 with 5 on and 3 off shows the empty state. With no
     * cached configuration, the empty state is shown.
     */
    public final void hideSLPItemData(int type) {
        boolean displayEmptyStates = true;
        if (mConfigCardItems != null) {
            boolean remainingFound = false;
            boolean disableFound = false;
            for (SLPConfigurationCardItem item : mConfigCardItems) {
                if (type == item.getType()) {
                    item.setEnable(false);
                    if (remainingFound) {
                        break;
                    }
                    disableFound = true;
                } else if (item.isEnable()) {
                    remainingFound = true;
                    displayEmptyStates = false;
                    if (disableFound) {
                        break;
                    }
                }
            }
        }
        saveConfigCardItems();
        LogUtil.d(TAG, "displayEmptyStates = " + displayEmptyStates);
        // Only when no other enabled card remains is the card layout cleared and replaced by the
        // empty state; otherwise the layout is left untouched.
        if (displayEmptyStates) {
            LinearLayout layout = (LinearLayout) mSLPMainView.findViewById(R.id.cards_layout);
            layout.removeAllViews();
            mSLPMainView.findViewById(R.id.slp_layout_empty_states_no_card).setVisibility(View.VISIBLE);
            ((TextView) mSLPMainView.findViewById(R.id.slp_textview_empty_states_no_card_description)).setText(
                    mContext.getString(R.string.slp_empty_states_no_card_description,
                            mContext.getString(R.string.app_name)));
            mSLPMainView.findViewById(R.id.slp_footer_disable_slp).setVisibility(View.VISIBLE);
            mSLPMainView.findViewById(R.id.slp_footer_disable_slp).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLauncherSettings(v.getContext());
                        }
                    });
            layout.setVisibility(View.GONE);
            // Same height rule as in updateModelSlpCardView: scroll view height minus disable
            // footer height minus configure footer padding.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    int heightForEmptyCards =
                            0 + mSLPMainView.findViewById(R.id.slp_layout_footer_configure)
                                    .getPaddingTop() + mSLPMainView
                                    .findViewById(R.id.slp_layout_footer_configure)
                                    .getPaddingBottom();
                    heightForEmptyCards =
                            mSLPMainView.findViewById(R.id.slp_scrollview).getHeight() - mSLPMainView
                                    .findViewById(R.id.slp_footer_disable_slp).getHeight()
                                    - heightForEmptyCards;
                    mSLPMainView.findViewById(R.id.slp_layout_empty_states_no_card)
                            .setMinimumHeight(heightForEmptyCards);
                }
            }, 123);

        }
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getLauncherActivity() {
        return mLauncherActivity;
    }

    public Context getExternalContext() {
        return mExternalContext;
    }

    public final ContactProvider getContactProvider() {
        return mContactProvider;
    }

    /**
     * Created on demand when the setup above failed to build it.
     */
    public final QueryHelper getContactHelper() {
        if (mContactHelper == null) {
            mContactHelper = new QueryHelper(mContext);
        }
        return mContactHelper;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only scrolling of the main scroll view clears focus; other views using this listener are
        // ignored.
        if (v == mSLPMainView.findViewById(R.id.slp_scrollview)) {
            View view = mLauncherActivity.getCurrentFocus();
            if (view != null) {
                view.clearFocus(); // Dismiss keyboard
            }
        }
    }

    public View getFakeView(Context context) {
        return new FakeView(context);
    }

    /**
     * Placeholder view that inflates the update layout. Its footer listeners are bound on attach,
     * and the update listener is released on detach.
     */
    static class FakeView extends RelativeLayout {

        public FakeView(Context context) {
            super(context);
            View updateLauncherView = SLPUtils.getInflater(context).inflate(R.layout.update_launcher_view, null);
            addView(updateLauncherView);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            findViewById(R.id.slp_footer_update_layout)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(
                                    "https://play.google.com/store/apps/details?id=com.telmera.launcher"));
                            // NEW_TASK lets the store page start from a view's context, which need
                            // not be an activity.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(i);
                        }
                    });

            findViewById(R.id.slp_footer_disable_slp).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLauncherSettings(v.getContext());
                        }
                    });
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            findViewById(R.id.slp_footer_update_layout)
                    .setOnClickListener(null);
        }

    }

    /**
     * Launchers that report a version below 20000 get a broadcast; newer ones get the application
     * preferences activity in the launcher package, started as a new task.
     */
    public static void openLauncherSettings(Context context) {
        if (MainViewProxy.getLauncherVersion(context) < 20000) {
            Intent intent = new Intent("com.telmera.launcher.broadcast.slp.settings");
            context.sendBroadcast(intent);
        } else {
            Intent intent =
                    new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(
                            context.getString(R.string.launcherpackage));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Listeners are kept in insertion order and a listener added twice is called twice.
     */
    public final void addSLPUIManagerListener(SLPUIManagerInterface task) {
        mListeners.add(task);
    }

    public final void removeSLPUIManagerListener(SLPUIManagerInterface task) {
        mListeners.remove(task);
    }

    /**
     * Back closes search first, then a visible settings view. Otherwise every listener is asked,
     * and |= makes sure all are called even after one consumes the event; the result is true if
     * any listener consumed it.
     */
    public final boolean onBackPressed() {
        if (mIsSearch) {
            endSearchMode();
            return true;
        }
        if (mSettingsView != null && mSettingsView.getVisibility() == View.VISIBLE) {
            hideSettingsView();
            return true;
        }

        boolean hasConsumedEvent = false;
        for (SLPUIManagerInterface task : mListeners) {
            hasConsumedEvent |= task.onBackPressed();
        }

        return hasConsumedEvent;

    }

    /**
     * A global search display only has its state reset here, while other modes are animated back
     * through endSearchMode. Listeners are then told and the scroll view returns to the top. In
     * demo mode, the stored configuration row is deleted from the settings provider and the cards
     * are rebuilt.
     */
    public final void leaveSLP() {
        if (mIsSearch) {
            if (mCurrentSearchDisplay != SEARCH_GS) {
                endSearchMode();
            }
            mIsSearch = false;
            removeSLPUIManagerListener(SLPSearchManager.getInstance());
            setCurrentSearchDisplay(SEARCH_NO_DISPLAY);
        }

        for (SLPUIManagerInterface task : mListeners) {
            task.leaveSLP();
        }

        mSLPMainView.findViewById(R.id.slp_scrollview).scrollTo(0, 0);
        if (com.telmera.slp.Constants.demoMode.isEnabled()) {
            Log.d(TAG, "Rebuild cards because demo mode ");
            mLauncherActivity.getContentResolver().delete(SLPSettingsProvider.CONTENT_URI,
                    "SLPSettings_KEY = ?",
                    new String[] { "slp_config_prefs" });
            updateModelSlpCardView(false);
        }
    }

    /**
     * Reads the secure setting for the default SMS app and falls back to the messaging package
     * when it is unset; if reading throws, null is returned.
     */
    public String getDefaultAppSMS() {
        String packageName = null;
        try {
            packageName =
                    Settings.Secure.getString(mLauncherActivity.getApplicationContext()
                            .getContentResolver(), "sms_default_application");
            if (packageName == null) {
                packageName = "com.google.android.apps.messaging";
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        }
        return packageName;
    }

    /**
     * Parses the "Events" array from the bundled asset. Start and end share one try, so an
     * unparsable start leaves both at 0. Any other error stops the loop, and the events parsed so
     * far are returned.
     */
    public ArrayList<SLPCalendarEvent> getFakeCalendarEvents() {
        ArrayList<SLPCalendarEvent> events = new ArrayList<SLPCalendarEvent>();
        try {
            String jsonLoaded = JsonUtils.loadJSONFromAsset("events.json");

            JSONObject obj = new JSONObject(jsonLoaded);
            JSONArray arrayEvents = obj.getJSONArray("Events");

            for (int i = 0; i < arrayEvents.length(); i++) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH);
                JSONObject eventJson = arrayEvents.getJSONObject(i);

                int id = eventJson.getInt("Id");
                String title = eventJson.getString("Title");
                long start = 0;
                long end = 0;
                try {
                    start = sdf.parse(eventJson.getString("Start")).getTime();
                    end = sdf.parse(eventJson.getString("End")).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String location = eventJson.getString("Location");
                String description = eventJson.getString("Description");
                boolean isAllDay = eventJson.getBoolean("IsAllDay");
                SLPCalendarEvent event =
                        new SLPCalendarEvent(id, title, description, location, start, end, isAllDay);

                events.add(event);

                Log.d(TAG, event.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Returns null when calendar permission is missing, so callers must tell null apart from an
     * empty list. Rows are kept only when visible is 1, the owner account lacks the group-calendar
     * suffix and the title is non-empty. The selection drops events whose start is not after now.
     */
    public final ArrayList<SLPCalendarEvent> getCalendarEvents(String searchQuery) {
        if (PermissionUtils.needPermissions(getInstance().getLauncherActivity(),
                new String[] { "android.permission.READ_CALENDAR" })) {
            return null;
        }
        ArrayList<SLPCalendarEvent> events = new ArrayList<SLPCalendarEvent>();
        String[] projection = { "event_id", "title", "begin", "end", "eventLocation", "description",
                "allDay", "visible", "ownerAccount" };
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // Instances from now until one month later, filtered by the query when one is given
        Uri.Builder builder = (searchQuery == null ? CalendarContract.Instances.CONTENT_URI
                : CalendarContract.Instances.CONTENT_SEARCH_URI).buildUpon();
        // Instances URIs take the begin and end times in milliseconds as path segments, in that
        // order; the search URI then takes the query as a further segment.
        ContentUris.appendId(builder, now);
        calendar.add(Calendar.MONTH, 1);
        ContentUris.appendId(builder, calendar.getTimeInMillis());
        if (searchQuery != null) {
            builder.appendPath(searchQuery);
        }
        Uri uri = builder.build();
        Cursor cursor = mContext.getContentResolver().query(uri, projection, "begin>?",
                new String[] { Long.toString(now) }, "begin ASC");
        try {
        while (cursor.moveToNext()) {
            boolean visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
            String ownerAccount = cursor.getString(cursor.getColumnIndex("ownerAccount"));
            // skip hidden calendars and shared group calendars
            if (visible && !ownerAccount.endsWith("@group.v.calendar.google.com")) {
                int id = cursor.getInt(cursor.getColumnIndex("event_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long start = cursor.getLong(cursor.getColumnIndex("begin"));
                long end = cursor.getLong(cursor.getColumnIndex("end"));
                String location = cursor.getString(cursor.getColumnIndex("eventLocation"));
                String description = cursor.getString(cursor.getColumnIndex("description"));
                boolean isAllDay = cursor.getInt(cursor.getColumnIndex("allDay")) == 1;
                if (title != null && title.length() > 0) {
                    events.add(new SLPCalendarEvent(id, title, description, location, start, end, isAllDay));
                }
            }
        }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * Checks through ApplicationProvider whether the named package is installed.
     */
    public final boolean isLanradexInstalled() {
        return ApplicationProvider.isAppInstalled("app.lanradex.locator",
                mContext);
    }

    public final EditText getSearchEditText() {
        return SLPSearchManager.getInstance().getSearchEditText();
    }

    /**
     * The broadcast is limited to the launcher package and carries the event bundle plus the
     * launcher package name; failures are logged and reported.
     */
    public final void sendWikoTracking(Bundle bundle) {
        try {
            Intent intent = new Intent("com.telmera.smartleftpage.library.TRACKING");
            intent.putExtra("com.telmera.smartleftpage.TRACKING_ARG", bundle);
            intent.putExtra("com.telmera.smartleftpage.library.packagename", mLauncherPackage);
            intent.setPackage(mLauncherPackage);
            LogUtil.d(TAG, "setPackage : " + mLauncherPackage);
            mLauncherActivity.sendBroadcast(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendWikoTracking" + e.getMessage());
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        }

    }

    /**
     * A null or empty URL is dropped without a broadcast.
     */
    public final void sendWikoTrackingOffer(String trackingUrl, boolean isLauncher) {
        if (trackingUrl == null || trackingUrl.length() == 0) {
            return;
        }

        try {
            Intent intent = new Intent("com.telmera.smartleftpage.library.TRACKING_OFFER");
            intent.putExtra("com.telmera.smartleftpage.library.packagename", mLauncherPackage);
            intent.putExtra("com.telmera.smarttleftpage.library.TRACKING_OFFER.tracking_url", trackingUrl);
            intent.putExtra("com.telmera.smartleftpage.library.TRACKING_OFFER.launcher_url", isLauncher);
            intent.setPackage(mLauncherPackage);
            mLauncherActivity.sendBroadcast(intent);
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP,
                    "1.1.0.74");
        }
    }

    /**
     * When the launcher uses the library, the launcher-specific action goes to the launcher
     * package. Otherwise the library action goes to this package, carrying the caller's package
     * name. The contacts, apps and files variants below follow the same pattern.
     */
    public final void synchronizeData() {
        try {
            Intent intent;
            if (SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                intent = new Intent("com.telmera.slp.PROVIDER_SYNC_LAUNCHER_DATA");
                intent.setPackage(mLauncherPackage);
            }else{
                intent = new Intent("com.telmera.smartleftpage.library.PROVIDER_SYNC_DATA");
                intent.putExtra("com.telmera.smartleftpage.library.packagename", mContext.getPackageName());
                intent.setPackage("com.bravimex.smartleftpage");
            }
            mLauncherActivity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void synchronizeContacts() {
        try {
            Intent intent;
            if (SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                intent = new Intent("com.telmera.slp.PROVIDER_SYNC_LAUNCHER_CONTACTS");
                intent.setPackage(mLauncherPackage);
            }else{
                intent = new Intent("com.telmera.smartleftpage.library.PROVIDER_SYNC_CONTACTS");
                intent.putExtra("com.telmera.smartleftpage.library.packagename", mContext.getPackageName());
                intent.setPackage("com.bravimex.smartleftpage");
            }
            mLauncherActivity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void synchronizeApps() {
        try {

            Intent intent;
            if (SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                intent = new Intent(
                        "com.telmera.slp.PROVIDER_SYNC_LAUNCHER_APPS");
                intent.setPackage(mLauncherPackage);
            }else {

                intent = new Intent(
                        "com.telmera.smartleftpage.library.PROVIDER_SYNC_APPS");
                intent.putExtra("com.telmera.smartleftpage.library.packagename", mContext.getPackageName());
                intent.setPackage("com.bravimex.smartleftpage");

            }
            mLauncherActivity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void synchronizeFiles() {
        try {
            Intent intent;
            if (SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                intent = new Intent(
                        "com.telmera.slp.PROVIDER_SYNC_LAUNCHER_FILES");
                intent.setPackage(mLauncherPackage);
            }else {
                intent = new Intent(
                        "com.telmera.smartleftpage.library.PROVIDER_SYNC_FILES");
                intent.putExtra("com.telmera.smartleftpage.library.packagename", mContext.getPackageName());
                intent.setPackage("com.bravimex.smartleftpage");

            }
            mLauncherActivity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the target for each launch type, then sends one tracking broadcast, and only after a
     * successful case. Returns false for a null item, an unknown type, a contact that no longer
     * exists or a failed contact query. Demo mode shows a toast and returns true without tracking.
     */
    public final boolean runHistoryAction(SLPLastSearchItem lastSearchItem) {
        if (lastSearchItem == null) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString(mContext.getResources().getString(R.string.firebase_params_action),
                mContext.getResources().getString(R.string.firebase_value_tap));
        bundle.putString(mContext.getResources().getString(R.string.firebase_params_source),
                mContext.getResources().getString(R.string.firebase_value_search_recent));
        switch (lastSearchItem.getTypeLaunch()) {
            case 1: // application
                ApplicationLauncher.getInstance(mLauncherActivity).openApplication(
                        (String) lastSearchItem.getDataToLaunch().get(0));
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_application));
                break;
            case 2: // contact
                ArrayList<String> contactData = lastSearchItem.getDataToLaunch();
                // The first data value is appended to the contacts URI, and the query checks that
                // the contact still exists before it is opened.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactData.get(0)));
                Cursor cursor = null;
                try {
                    cursor = mContext.getContentResolver().query(lookupUri, null, null, null, null);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A contact that no longer exists is removed from the recent searches, and the
                    // tap reports failure.
                    if (cursor == null || cursor.getCount() == 0) {
                        SLPSearchManager.getInstance().removeLastSearchKeyword(lastSearchItem);
                        return false;
                    } else {
                        intent.setData(lookupUri);
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_contact));
                break;
            case 3: // file
                SLPUtils.openFile(mContext, getInstance().getLauncherActivity(), new File(
                        (String) lastSearchItem.getDataToLaunch().get(0)));
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_file));
                break;
            case 5: // calendar event
                ArrayList<String> calendarData = lastSearchItem.getDataToLaunch();
                // Data holds event id, begin and end, parsed here. For example, "42", "1000" and
                // "2000" give Events/42 with begin 1000 and end 2000. A non-numeric value throws
                // NumberFormatException, which this method does not catch.
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        Integer.parseInt(calendarData.get(0)));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        Long.parseLong(calendarData.get(1)));
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                        Long.parseLong(calendarData.get(2)));
                getInstance().getLauncherActivity().startActivity(intent);
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_calendar));
                break;
            case 6: // web search
                GoogleChromeProvider googleChromeProvider = new GoogleChromeProvider(mContext);
                googleChromeProvider.openSearch(mContext, lastSearchItem.getKeyword());
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_web));
                break;
            case -1: // demo mode
                Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                return true;
            default:
                return false;
        }
        getInstance().sendWikoTracking(bundle);
        return true;
    }

    /**
     * Fallback built on the application context when the providers were not set up during
     * getMainView.
     */
    public final ApplicationProvider getApplicationProvider() {
        if (mApplicationProvider == null) {
            mApplicationProvider = new ApplicationProvider(
                    mLauncherActivity.getApplicationContext());
            Log.d(TAG, "on ne doit pas passer par la ");
        }
        return mApplicationProvider;
    }

    public final String getLauncherPackage() {
        return mLauncherPackage;
    }

    /**
     * Starts the global search activity; a missing handler is reported. Whether or not it started,
     * endSearchMode runs 456 ms later, so the cards return behind the external search.
     */
    private final void openGoogleSearch() {
        try {
            Intent intent = new Intent();
            intent.setAction(SEARCH_GOOGLE_ACTION);
            mLauncherActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TrackingUtils.getInstance().logException(e);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                endSearchMode();
            }
        }, 456);
    }

    /**
     * Reads the CGU_ACCEPTED boolean from the launcher preferences; false when absent.
     */
    public final boolean hasAcceptedWikoServices() {
        SharedPreferences prefs = mLauncherActivity.getSharedPreferences(SLPUIManager.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        return prefs.getBoolean("CGU_ACCEPTED", false);
    }

    /**
     * Held until it fires once, either from onShow or from the dialog's negative or failed
     * positive path; a null value makes dialog clicks do nothing.
     */
    private CallbackPatchDisplayCardAds mCallbackPatchDisplayCardAds = null;

    public interface CallbackPatchDisplayCardAds {
        void cardAdsShouldNotBeenDisplayedBecauseOfWikoServices();
    }

    /**
     * Stores the callback and shows a dialog that cannot be cancelled. The positive button opens
     * accessibility settings with the component name as the fragment key, plus a toast 500 ms
     * later on versions below O. The negative button, or a failure to start settings, fires the
     * callback. The dialog's strings come from this package's resources.
     */
    public final void patchDisplayCardAds(CallbackPatchDisplayCardAds callback) {
        mCallbackPatchDisplayCardAds = callback;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mCallbackPatchDisplayCardAds == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        ComponentName launchModuleComponentName = new ComponentName("com.telmera.wikosetupwizard",
                                "com.telmera.wikosetupwizard.service.SUWWikoServices");
                        Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        intent.putExtra(":settings:fragment_args_key", launchModuleComponentName.flattenToString());
                        mLauncherActivity.startActivity(intent);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(mLauncherActivity,
                                            com.telmera.utils.ResourceUtils.getResourcesFromPackage(mLauncherActivity, "com.bravimex.smartleftpage").getString(R.string.slp_activate_wiko_services_toast_prio_oreo),
                                            Toast.LENGTH_LONG).show();
                                }
                            }, 500);
                        }

                    } catch (Exception e) {
                        mCallbackPatchDisplayCardAds.cardAdsShouldNotBeenDisplayedBecauseOfWikoServices();
                        TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
                    }
                } else {
                    mCallbackPatchDisplayCardAds.cardAdsShouldNotBeenDisplayedBecauseOfWikoServices();
                }
            }
        };

        Resources res = com.telmera.utils.ResourceUtils.getResourcesFromPackage(mLauncherActivity, "com.bravimex.smartleftpage");

        new AlertDialog.Builder(mLauncherActivity)
                .setTitle(res.getString(R.string.slp_activate_wiko_services_title))
                .setMessage(res.getString(R.string.slp_activate_wiko_services_message))
                .setPositiveButton(res.getString(R.string.slp_activate_wiko_services_positive_button), onClickListener)
                .setNegativeButton(res.getString(R.string.slp_activate_wiko_services_negative_button), onClickListener)
                .setCancelable(false)
                .create().show();
    }
}
