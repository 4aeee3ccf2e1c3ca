/*
 * Shows a news card that hosts a TaboolaWidget feed and switches between that feed and an
 * empty-state panel. initView builds the views, picks a starting state from getEmptyStates, and
 * then either calls requestNews or draws the empty-state panel; if no card config exists, the card
 * removes itself after a delay instead. Widget callbacks, which arrive through a receiver
 * registered only while the card is attached, drive onCallbackLoadNewsSuccessful and loadNewsFail.
 * The network listener, onShow and the single footer button all read or write mEmptyStates, so
 * every path that changes what is shown must also set that field before the user can tap.
 * requestNews only fetches once the stored policy flag equals 1.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.TaboolaNewsItem;
import com.bravimex.smartleftpage.manager.PermissionManager;
import com.bravimex.smartleftpage.slputils.NewsUtil;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.MoreNewsActivity;
import com.bravimex.smartleftpage.ui.dialog.PolicyDialog;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.cyratra.android.PublisherInfo;
import com.cyratra.android.Taboola;
import com.cyratra.android.TaboolaWidget;
import com.cyratra.android.globalNotifications.GlobalNotificationReceiver;
import com.cyratra.android.global_components.TaboolaContextManager;
import com.telmera.slp.Constants;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.utils.LayoutUtils;
import com.telmera.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SLPCardviewNews extends SLPCardview {
    private static final String TAG = "SLPCardviewNews";

    private static final String SLP_NEWS_LAST_UPDATE = "slp_news_last_update";
    private static final String ID_MENU_REFRESH = "slp_menu_news_refresh";
    private static final String ID_MENU_HIDE = "slp_menu_news_hide";
    private static final String UPDATE_MODEL = "Thread-updateModel-slp";
    /**
     * Holds the feed container. Its visibility decides which fade updateViewEmptyStates uses when
     * it switches to the empty-state panel.
     */
    private View mContentLayout;
    /**
     * Panel with the placeholder image and the title and info texts. It is shown while loading and
     * in every empty state.
     */
    private View mLayoutEmptyStates;

    private TaboolaWidget mTaboolaWidget;
    /**
     * Placeholder image inside the empty-state panel. It stays null when no card config exists,
     * and the network listener and the refresh menu check that null to skip all work.
     */
    private ImageView mLoadingView;
    /**
     * Created lazily by onCallbackNoPermissions. loadNewsFail reuses it to show the error text, so
     * a failure before the first no-permission state shows no message.
     */
    private TextView mNoPermissionTips;
    /**
     * Container inside the content layout that receives the widget and the tips view. Its height
     * is replaced by changedRootHeight, showExpand and onCallbackLoadNewsSuccessful.
     */
    private RelativeLayout mRoot;

    /**
     * Current state, always one of the constants below. The footer switch, onShow and
     * updateViewEmptyStates branch on it.
     */
    private int mEmptyStates;
    /**
     * NONE means the feed is expected. In this state the footer falls to the default branch of its
     * switch and acts as an expand/collapse toggle.
     */
    private static final int EMPTY_STATES_NONE = 0;
    private static final int EMPTY_STATES_INSTALL_APP = 1;
    private static final int EMPTY_STATES_NEED_PERMISSION = 2;
    private static final int EMPTY_STATES_ASK_GEOLOC = 3;
    private static final int EMPTY_STATES_SET_TOPICS = 4;
    private static final int EMPTY_STATES_NO_NETWORKS = 5;
    private static final int EMPTY_STATES_NO_DATA = 6;
    private static final int EMPTY_STATES_NO_PERMISSIONS = 7;
    /**
     * Collapsed feed height in dp, converted by dip2px; at density 2.0 it gives 700 px.
     */
    private static final int DEFAULT_HEIGHT = 350;

    /**
     * Static handler on the main looper, used to post the delayed removal of the card from its
     * parent.
     */
    private static Handler MAIN_UI_THREAD = new Handler(Looper.getMainLooper());

    private TextView emptyStatesInfo;
    private TextView emptyStatesTitle;
    /**
     * Static, so its value is shared by every instance. It is set false at the start of each fetch
     * and true on receive or resize; showExpand uses it to choose between the fixed height and
     * match-parent.
     */
    private static boolean sIsLoadNewsSuccessful = false;
    public SLPCardviewNews(Context context) {
        super(context,false);
        Log.d(TAG,"constructor ");
    }


    @SuppressLint("RestrictedApi")
    private void initTaboola(Context context) {
        Taboola.getTaboolaImpl().internalGlobalInit(context);
        TaboolaContextManager.getInstance().setApplicationContext(context);
        Taboola.init(new PublisherInfo("tinno-network"));
    }

    /**
     * Gets its listener on attach and loses it on detach. Widget results therefore reach this card
     * only while it is in a window.
     */
    private GlobalNotificationReceiver mGlobalNotificationReceiver = new GlobalNotificationReceiver();
    /**
     * Translates widget events into card state. Receive and resize both count as success, a click
     * is only logged, and a failure forwards its message to loadNewsFail.
     */
    private final GlobalNotificationReceiver.OnGlobalNotificationsListener mOnGlobalNotificationsListener =
            new GlobalNotificationReceiver.OnGlobalNotificationsListener() {

        @Override
        public void taboolaDidReceiveAd(TaboolaWidget taboolaWidget) {
             AppLogger.i(TAG,"taboolaDidReceiveAd");
             onCallbackLoadNewsSuccessful();
        }

        // A resize counts as a successful load too. Every resize reruns the success handling,
        // and an expanded card is then put back into its expanded height and label.
        @Override
        public void taboolaViewResized(TaboolaWidget taboolaWidget, int i) {
             AppLogger.i(TAG,"taboolaViewResized height:"+i);
             onCallbackLoadNewsSuccessful();
             if (mIsExpand) {
                 showExpand(true);
             }
        }

        @Override
        public void taboolaItemDidClick(TaboolaWidget taboolaWidget) {
            AppLogger.i(TAG,"taboolaItemDidClick");
        }

        @Override
        public void taboolaDidFailAd(TaboolaWidget taboolaWidget, String errorMsg) {
            AppLogger.i(TAG,"taboolaDidFailAd:"+errorMsg);
            loadNewsFail(errorMsg);
        }
    };

    /**
     * Switches to the no-network state. It hides the widget, shows the info layout with the
     * no-connection text, and sets the footer label so a tap opens network settings. Because
     * WRAP_CONTENT is -2, changedRootHeight takes its negative branch and gives mRoot a
     * MATCH_PARENT height.
     */
    private void onCallbackNoNetwork() {
        setToolbarSubTitle(null);
        emptyStatesInfo.setText(R.string.no_data_connection);
        mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(VISIBLE);
        mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(INVISIBLE);
        setFooterTVText(R.string.button_enable_network);
        emptyStatesInfo.setVisibility(VISIBLE);
        emptyStatesTitle.setVisibility(VISIBLE);
        mEmptyStates = EMPTY_STATES_NO_NETWORKS;
        setLayoutEnable(true);
        mTaboolaWidget.setVisibility(GONE);
        if(mNoPermissionTips!= null) {
            mNoPermissionTips.setVisibility(GONE);
        }
        changedRootHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void initView() {
        super.initView();
        AppLogger.i(TAG,"registerReceiver network ");
        AppLogger.i(TAG,"initView");
        setToolbarIcon(R.drawable.ic_news);
        // Runs on every connectivity change. It returns early while mLoadingView is null, which
        // means the views were never built. On reconnect it recomputes the state, shows the
        // no-permission state if the policy is not agreed, and fetches otherwise.
        SLPUIManager.getInstance().addNetworkListener(isNetwork -> {
            AppLogger.i(TAG,"isNetwork:"+isNetwork);
            if (mLoadingView == null) {
                return;
            }
            if(!isNetwork){
                   onCallbackNoNetwork();
            }else{
                mEmptyStates = getEmptyStates();
                boolean b1 = isAgreePolicy();
                if(!b1) {
                    mEmptyStates = EMPTY_STATES_NO_PERMISSIONS;
                    emptyStatesInfo.setVisibility(View.GONE);
                    emptyStatesTitle.setVisibility(View.GONE);
                    onCallbackNoPermissions();
                }else{
                    requestNews();
                }
            }
        });
        // Computed before any view exists. In demo mode it is always NONE.
        mEmptyStates = getEmptyStates();
        initTaboola(getContext());
        // Created after initTaboola, which has to run first.
        mTaboolaWidget = new TaboolaWidget(getContext());
       HashMap<String, String> extraProperties = new HashMap<>();
       extraProperties.put("useOnlineTemplate", "true");
       mTaboolaWidget.setExtraProperties(extraProperties);
        ArrayList<SLPMenuItem> toolbarMenuItems = new ArrayList<>();
        toolbarMenuItems.add(new SLPMenuItem(ID_MENU_REFRESH, mContext.getString(R.string.slp_menu_news_refresh)));
        toolbarMenuItems.add(new SLPMenuItem(ID_MENU_HIDE, mContext.getString(R.string.slp_cardview_menu_hide)));
        setToolbarMenu(toolbarMenuItems, new SLPMenuItemCallback() {
            @Override
            public void menuItemClicked(SLPMenuItem item) {
                // Built for every menu click and sent once at the end, whichever item was chosen.
                // Only the hide branch adds an action parameter.
                Bundle bundle = new Bundle();
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_news));
                bundle.putString(mContext.getString(R.string.firebase_params_source),
                        mContext.getString(R.string.firebase_value_main));
                if (ID_MENU_REFRESH.equals(item.getId())) {
                    // Refresh is ignored until the views exist, since requestNews touches
                    // mLoadingView.
                    if (mLoadingView != null) {
                        requestNews();
                    }
                } else if (ID_MENU_HIDE.equals(item.getId())) {
                    showToolbarLoadingSpinnerWithTitle(true,
                            mContext.getString(R.string.slp_loader_hide));
                    // Removal waits 1000 ms so the hide spinner and title are visible first. After
                    // the delay it detaches the card from its parent and calls hideSLPItemData(3).
                    MAIN_UI_THREAD.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View parent = (View) getParent();
                            if (parent != null) {
                                ((ViewGroup) parent).removeView(SLPCardviewNews.this);
                            }
                            showToolbarLoadingProgressbar(false);
                            SLPUIManager.getInstance().hideSLPItemData(3);
                        }
                   }, 1000);
                    bundle.putString(mContext.getString(R.string.firebase_params_action),
                            mContext.getResources().getString(R.string.firebase_value_hide));
                }
                SLPUIManager.getInstance().sendWikoTracking(bundle);

            }
        });
        setToolbarTitle(R.string.slp_menu_news_my_feed);
        // Both layouts are inflated without attaching. They are added to mContainerView only when
        // a config exists.
        mLayoutEmptyStates =  LayoutInflater.from(mContext).inflate(R.layout.slp_text_info, this, false);
        mContentLayout = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout_without_news, this, false);
        mRoot = mContentLayout.findViewById(R.id.content);
        // A null config means the card is not offered. Control then skips the whole block and
        // reaches the delayed self-removal at the end of initView.
        TaboolaNewsItem config = CMCSupport.getTaboolaCardConf(mContext);
        if (config != null) {
            mTaboolaWidget.setPlacement(config.placement);
            mTaboolaWidget.setPageUrl(config.domain);
            mTaboolaWidget.setMode("editorial-stream");
            mTaboolaWidget.setPageType("home");
            mTaboolaWidget.setTargetType("mix");
            mTaboolaWidget.setPublisher("tinno-network");
            // A view can have only one parent, and addView throws IllegalStateException otherwise.
            // For that reason the widget is detached from any previous parent before it is added
            // to mRoot.
            if (mTaboolaWidget.getParent() != null ) {
                ((ViewGroup) mTaboolaWidget.getParent()).removeView(mTaboolaWidget);
            }
            mRoot.addView(mTaboolaWidget);
            mContentLayout.setVisibility(VISIBLE);
            mLayoutEmptyStates.setVisibility(GONE);
            mContainerView.addView(mContentLayout);
            mContainerView.addView(mLayoutEmptyStates);
            mContainerView.setVisibility(VISIBLE);
            // Assigning this field marks the views as ready for the network listener and the
            // refresh menu.
            mLoadingView = mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img);
            mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(GONE);
            emptyStatesTitle = mLayoutEmptyStates.findViewById(R.id.slp_text_title);
            emptyStatesInfo = mLayoutEmptyStates.findViewById(R.id.slp_text_info);
            emptyStatesTitle.setText(R.string.oops);
            mLoadingView.setImageResource(R.drawable.img_empty_news);
            mTaboolaWidget.setProgressBarEnabled(false);
            mTaboolaWidget.setInterceptScroll(false);
            // There is a single footer button. What it does depends on mEmptyStates at the moment
            // of the tap, not at the moment this listener was set.
            setFooterActionListener(new SLPCardviewFooterActionInterface() {
                @Override
                public void onClickAction() {
                    AppLogger.i(TAG,"onClickAction:"+mEmptyStates);
                    switch (mEmptyStates) {
                        case EMPTY_STATES_INSTALL_APP :
                            NewsUtil.openNRInGooglePlay(SLPUIManager.getInstance().getLauncherActivity());
                            break;
                        case EMPTY_STATES_ASK_GEOLOC :
                            PermissionManager.openGpsSettings(SLPUIManager.getInstance().getLauncherActivity());
                            break;
                        case EMPTY_STATES_NEED_PERMISSION :
                            // Ask permission location
                            PermissionManager.requestForNews(SLPUIManager.getInstance().getLauncherActivity());
                            // Requests coarse and fine location with request code 0, right after
                            // the permission manager's own request.
                            PermissionUtils.checkPermissions(SLPUIManager.getInstance().getLauncherActivity(),
                                    new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                            break;
                        // The set-topics state has a label but no footer action.
                        case EMPTY_STATES_SET_TOPICS :
                            break;
                        case EMPTY_STATES_NO_NETWORKS :
                            PermissionManager.openNetworkSettings(SLPUIManager.getInstance().getLauncherActivity());
                            break;
                        case EMPTY_STATES_NO_PERMISSIONS :
                            // The policy flag is re-read here, and the dialog opens only while it
                            // is still 0. The clicked view's tag is read as an int: tag 0 keeps
                            // the no-permission state, and any other value sets NONE. Only tag 1
                            // reveals the feed and fetches. mNoPermissionTips is non-null here
                            // because every path that sets NO_PERMISSIONS also runs
                            // onCallbackNoPermissions.
                            SharedPreferences privateSP = mContext.getSharedPreferences("private", 0);
                            int policy = privateSP.getInt("private_policy", 0);
                            AppLogger.i(TAG,"policy:"+policy);
                            if (policy == 0) {
                               PolicyDialog.show(mContext, (ViewGroup)getParent(), new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       int clickId = (int)(v.getTag());
                                       mEmptyStates = clickId == 0 ? EMPTY_STATES_NO_PERMISSIONS : EMPTY_STATES_NONE;
                                       if(clickId == 1) {
                                           emptyStatesInfo.setVisibility(VISIBLE);
                                           mNoPermissionTips.setVisibility(GONE);
                                           mRoot.setVisibility(View.VISIBLE);
                                          requestNews();
                                       }

                                   }
                               });
                            }
                            break;
                        default:
                            // Covers NONE and NO_DATA. It logs expand or collapse based on the
                            // state before the toggle, then flips mIsExpand through showExpand.
                            Bundle bundle = new Bundle();
                            if (!mIsExpand) {
                                bundle.putString(mContext.getString(R.string.firebase_params_action),
                                        mContext.getResources().getString(R.string.firebase_value_expand));
                            } else {
                                bundle.putString(mContext.getString(R.string.firebase_params_action),
                                        mContext.getResources().getString(R.string.firebase_value_collapse));
                            }
                            bundle.putString(mContext.getString(R.string.firebase_params_source),
                                    mContext.getString(R.string.firebase_value_main));
                            bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_news));
                            SLPUIManager.getInstance().sendWikoTracking(bundle);
                            showExpand(!mIsExpand);
                            break;
                    }

                }
            });
            AppLogger.i(TAG,"statue:"+mEmptyStates);
            // Starting state. NONE shows the syncing title and spinner and disables the layout,
            // unless demo mode is on, and then fetches. requestNews may still redirect to the
            // no-permission state.
            switch (mEmptyStates) {
                case EMPTY_STATES_NONE :
                    if (!Constants.demoMode.isEnabled()) {
                        setToolbarTitle(R.string.slp_news_empty_states_syncing);
                        setToolbarSubTitle(null);
                        showToolbarLoadingProgressbar(true);
                        setLayoutEnable(false);
                    }
                    requestNews();
                    break;
                default :
                    // Any other starting state animates the empty-state panel into view.
                    updateViewEmptyStates(true);
                    break;
            }
            // Returning here skips the self-removal that follows, which is reached only without a
            // config.
            return;
        }
        AppLogger.i(TAG,"current city not support cardNews!" + SLPUtils.getCountry(mContext));
        // Removes the card after 1000 ms when no config is available, the same way the hide menu
        // item does.
        MAIN_UI_THREAD.postDelayed(new Runnable() {
            @Override
            public void run() {
                View parent = (View) getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(SLPCardviewNews.this);
                }
                showToolbarLoadingProgressbar(false);
                SLPUIManager.getInstance().hideSLPItemData(3);
            }
        }, 1000);
    }

    /**
     * Reads the "private" preferences in mode 0. A missing key defaults to 0 and counts as not
     * agreed; only the value 1 counts as agreed.
     */
    private boolean isAgreePolicy() {
        SharedPreferences privateSP = getContext().getSharedPreferences("private", 0);
        int policy = privateSP.getInt("private_policy", 0);
        return policy == 1;
    }

    /**
     * Resets the shared success flag, shows the placeholder with the syncing title, hides the
     * widget, and then calls fetchContent. The result comes back only through the global receiver
     * callbacks, so a fetch started while detached gets no result here.
     */
    private void requestNews() {
        if(isAgreePolicy()) {
            sIsLoadNewsSuccessful = false;
            showSeeMoreVisible(false);
            showToolbarLoadingProgressbar(true);
            setToolbarTitle(R.string.slp_news_empty_states_syncing);
            mTaboolaWidget.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLayoutEmptyStates.setVisibility(View.VISIBLE);
            emptyStatesInfo.setVisibility(View.GONE);
            emptyStatesTitle.setVisibility(View.GONE);
            // WRAP_CONTENT is negative, so mRoot is set to MATCH_PARENT until a load callback sets
            // the 350 dp height.
            changedRootHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            if(mNoPermissionTips!= null) {
                mNoPermissionTips.setVisibility(GONE);
            }
            mTaboolaWidget.fetchContent();
        }else{
            onCallbackNoPermissions();
        }
    }

    /**
     * Can run many times, from onShow, the network listener and requestNews. It builds the tips
     * view once and then reuses it. The padding of 12 and the left margin of 24 are raw pixels,
     * not dp.
     */
    private void onCallbackNoPermissions() {
        mEmptyStates = EMPTY_STATES_NO_PERMISSIONS;
        showToolbarLoadingProgressbar(false);
        showFooterAction(true);
        setFooterTVText(R.string.button_enable_permissions);
        setLayoutEnable(true);
        mLayoutEmptyStates.setVisibility(VISIBLE);
        if(mNoPermissionTips == null) {
            mNoPermissionTips = new TextView(getContext());
        }
        mNoPermissionTips.setPadding(12,12,12,12);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin=24;
        mNoPermissionTips.setLayoutParams(layoutParams);
        mNoPermissionTips.setText(R.string.slp_cardview_news_oops);
        // The view is removed from any earlier parent before it is added to mRoot again. Repeated
        // calls would otherwise make addView throw because the child already has a parent.
        if( mNoPermissionTips.getParent() != null) {
            ((ViewGroup)mNoPermissionTips.getParent()).removeView(mNoPermissionTips);
        }
        mNoPermissionTips.setVisibility(VISIBLE);
        mRoot.addView(mNoPermissionTips);
    }

    /**
     * Fills the empty-state panel for the current state inside a runnable. The instant flag only
     * matters when the content layout is hidden: true runs the runnable through a fade on the
     * panel itself, and false runs it at once and then shows the panel.
     */
    private void updateViewEmptyStates(boolean instant) {
        Runnable runnable = () -> {
            switch (mEmptyStates) {
                case EMPTY_STATES_INSTALL_APP :
                    setToolbarSubTitle(R.string.news_first_time);
                    mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.VISIBLE);
                    mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.GONE);
                    setFooterTVText(R.string.button_intall);
                    setLayoutEnable(true);
                    break;
                case EMPTY_STATES_ASK_GEOLOC :
                // The geolocation and permission states share the same texts and footer label.
                // Their footer taps still take different branches.
                case EMPTY_STATES_NEED_PERMISSION :
                    setToolbarSubTitle(null);
                    emptyStatesInfo.setText(R.string.permission_location);
                    mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.VISIBLE);
                    mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.INVISIBLE);
                    setFooterTVText(R.string.button_enable_gps);
                    setLayoutEnable(true);
                    break;
                case EMPTY_STATES_SET_TOPICS :
                    setToolbarSubTitle(null);
                    emptyStatesInfo.setText(R.string.news_set_desc);
                    mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.VISIBLE);
                    mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.INVISIBLE);
                    setFooterTVText(R.string.news_btn_set_topics);
                    setLayoutEnable(true);
                    break;
                case EMPTY_STATES_NO_NETWORKS :
                    // In demo mode the no-network state leaves the panel unchanged.
                    if (!DemoMode.getInstance().isEnabled()) {
                        setToolbarSubTitle(null);
                        emptyStatesInfo.setText(R.string.no_data_connection);
                        mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.VISIBLE);
                        mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.INVISIBLE);
                        setFooterTVText(R.string.button_enable_network);
                        setLayoutEnable(true);
                    }
                    break;
                case EMPTY_STATES_NO_DATA :
                    setToolbarSubTitle(R.string.slp_empty_states_no_data);
                    mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.VISIBLE);
                    mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.GONE);
                    setLayoutEnable(false);
                    break;
                // The policy dialog opens only when the policy is 0 and the first-show flag is 0.
                // Writing 1 to that flag makes every later call skip the dialog. This case then
                // falls through to default, which does nothing.
                case EMPTY_STATES_NO_PERMISSIONS :
                    setFooterTVText(R.string.button_enable_permissions);
                    SharedPreferences privateSP = mContext.getSharedPreferences("private", 0);
                    int policy = privateSP.getInt("private_policy", 0);
                    int isShowed = privateSP.getInt("private_policy_first_show", 0);
                    AppLogger.i(TAG,"firstShowPolicy:"+isShowed);
                    AppLogger.i(TAG,"policy:"+policy);
                    if (policy == 0 && isShowed == 0) {
                        PolicyDialog.show(mContext, (ViewGroup) getParent(), null);
                        privateSP.edit().putInt("private_policy_first_show", 1).apply();
                    }
                default :

                    break;
            }
        };
        // With the content visible, the runnable is handed to LayoutUtils with the content layout
        // as the second view and GONE as the final visibility. Otherwise the panel itself is
        // passed twice with INVISIBLE.
        if (mContentLayout.getVisibility() == VISIBLE) {
            LayoutUtils.startFadeInOutCardViewAnimation(150L,
                    mLayoutEmptyStates, mContentLayout, runnable, View.GONE);
        } else if(instant) {
            LayoutUtils.startFadeInOutCardViewAnimation(150L,
                    mLayoutEmptyStates, mLayoutEmptyStates, runnable, View.INVISIBLE);
        } else {
            runnable.run();
            mLayoutEmptyStates.setVisibility(VISIBLE);
        }
    }


    @Override
    public void onShow(boolean listening, boolean showing) {
        super.onShow(listening, showing);
        if (mEmptyStates == EMPTY_STATES_NO_PERMISSIONS) {
            onCallbackNoPermissions();
        } else if (mEmptyStates == EMPTY_STATES_NO_NETWORKS) {
            onCallbackNoNetwork();
        } else if (mEmptyStates != EMPTY_STATES_NONE) {
            updateViewEmptyStates(false);
        }
    }

    /**
     * Both negative values, WRAP_CONTENT (-2) and MATCH_PARENT (-1), map to a MATCH_PARENT height.
     * A non-negative value is taken as dp, so 350 at density 3.0 becomes 1050 px. The params read
     * from mRoot are discarded and replaced by new FrameLayout params.
     */
    private void changedRootHeight(int height) {
        if (height < 0) {
            FrameLayout.LayoutParams parent = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
            parent = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mRoot.setLayoutParams(parent);
        } else {
            FrameLayout.LayoutParams parent = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
            parent = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(mContext, height));
            mRoot.setLayoutParams(parent);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void leaveSLP() {
        showExpand(false);
    }

    @Override
    public void showExpand(boolean expand) {
        super.showExpand(expand);
        AppLogger.i(TAG,"showExpand:"+expand);
        AppLogger.i(TAG,"mEmptyStates:"+mEmptyStates);
        setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
        if (!expand && sIsLoadNewsSuccessful) {
            FrameLayout.LayoutParams parent = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
            parent = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(mContext, (float)DEFAULT_HEIGHT));
            mRoot.setLayoutParams(parent);
        }else{
            FrameLayout.LayoutParams parent = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
            parent = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mRoot.setLayoutParams(parent);
        }

    }

    /**
     * Checks run in order: demo mode, then whether the given package is installed, then
     * connectivity. Only NONE, INSTALL_APP and NO_NETWORKS can be returned.
     */
    private int getEmptyStates() {
        if (Constants.demoMode.isEnabled()) {
            return EMPTY_STATES_NONE;
        }
        boolean install = ApplicationProvider.isAppInstalled("com.mobilesrepublic.appy", mContext);
        if (!install) {
            return EMPTY_STATES_INSTALL_APP;
        }
        boolean isConnected = PermissionManager.isConnected(mContext);
        if (!isConnected) {
            return EMPTY_STATES_NO_NETWORKS;
        }
        return EMPTY_STATES_NONE;
    }

    @Override
    public void seeMoreAction() {
        MoreNewsActivity.start(mContext);
    }

    /**
     * Runs on every receive and every resize. It always restores the collapsed height and the
     * expand label, even while expanded; the resize callback then calls showExpand(true) to put
     * the expanded height back.
     */
    private void onCallbackLoadNewsSuccessful() {
        sIsLoadNewsSuccessful = true;
        if(emptyStatesTitle != null) {
            emptyStatesTitle.setVisibility(View.GONE);
        }
        if(emptyStatesInfo != null) {
            emptyStatesInfo.setVisibility(View.GONE);
        }
        if(mNoPermissionTips!= null) {
            mNoPermissionTips.setVisibility(GONE);
        }
        showTextViewFooterAction(false);
        showTextViewFooterAction(true);
        showSeeMoreVisible(true);
        showToolbarLoadingProgressbar(false);
        mTVAction.setEnabled(true);
        setToolbarTitle(R.string.slp_menu_news_my_feed);
        setFooterTVText(R.string.slp_footer_action_expand);
        showFooterAction(true);
        mTaboolaWidget.setVisibility(View.VISIBLE);
        // Sets DEFAULT_HEIGHT directly, without going through showExpand. For example, at density
        // 2.0 mRoot becomes 700 px high.
        FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(mContext, (float)DEFAULT_HEIGHT));
        mRoot.setLayoutParams(parent);
        mLoadingView.setVisibility(View.GONE);
    }


    /**
     * The error text and the hiding of the widget happen only if the tips view already exists.
     * Otherwise only the placeholder, the spinner and the see-more entry are hidden.
     */
    private void loadNewsFail(String msg) {
        mLoadingView.setVisibility(View.GONE);
        showToolbarLoadingProgressbar(false);
        if(mNoPermissionTips != null) {
            mNoPermissionTips.setText(msg);
            mNoPermissionTips.setVisibility(View.VISIBLE);
            mTaboolaWidget.setVisibility(View.GONE);
        }
        showSeeMoreVisible(false);
    }


    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example, 350
     * dp at density 2.625 gives 918.75 + 0.5 = 919.25, which becomes 919 px.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    /**
     * Inverse of dip2px with the same rounding. For example, 919 px at density 2.625 gives 350.1 +
     * 0.5, which becomes 350 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SLPUIManager.getInstance().addSLPUIManagerListener(this);
        // For Taboola
        mGlobalNotificationReceiver.registerNotificationsListener(mOnGlobalNotificationsListener);
        mGlobalNotificationReceiver.registerReceiver(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SLPUIManager.getInstance().removeSLPUIManagerListener(this);
        // For Taboola
        mGlobalNotificationReceiver.unregisterNotificationsListener();
        mGlobalNotificationReceiver.unregisterReceiver(getContext());

    }
}
