/*
 * Shows installed apps as a four-column grid card, either the user's favorite or recent apps
 * (persisted as type 0 or 1) or, in search mode, apps matching the typed query. updateModel and
 * search fetch a full list on a background handler thread through ThreadBlock.addSingleTask and
 * drop results that a newer call has superseded. setModelSize then runs an AsyncTask that cuts
 * that list to 4 or 12 entries and diffs it by package against the adapter, reporting removals and
 * additions through CallBackUpdate. When no apps are known, the card asks SLPUIManager to
 * synchronize and reloads once the sync-done broadcast arrives.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPApplicationAdapter;
import com.bravimex.smartleftpage.comparator.ComparatorApps;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.ApplicationUtils;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.slp.app.ApplicationLauncher;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.provider.application.ApplicationEntry;
import com.telmera.utils.LayoutUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.MyHandler;
import com.telmera.utils.ResourceUtils;
import com.telmera.utils.ThreadBlock;
import com.telmera.wikotracking.TrackingUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SLPCardviewApplication extends SLPCardview {

    private static final String TAG = "SLPCardviewApplication";

    /**
     * Full favorite or recent list from the last accepted updateModel, up to 50 entries;
     * setModelSize shows only its first mSizeModel entries.
     */
    private ArrayList<ApplicationEntry> mApplicationModel;
    /**
     * Result list of the last accepted search; setModelSize reads it instead of mApplicationModel
     * whenever it is given a non-null search string.
     */
    private ArrayList<ApplicationEntry> mSearchApplicationModel;
    private View mLayout;
    private View mLayoutEmptyStates;
    private RecyclerView mRecyclerView;
    private SLPApplicationAdapter mAdapter;
    /**
     * Number of grid entries to show: 4 when collapsed, 12 when expanded; onShow and search reuse
     * it, so a refresh keeps the current expansion.
     */
    private int mSizeModel;

    /**
     * Stamp of the latest updateModel call; each call's background work compares its own captured
     * stamp with this field to discard results of older calls.
     */
    private long mTimestampUpdateModel;

    private Thread mThreadUpdateModel;
    /**
     * Static, so every instance of this card shares one handler and thread; both are passed to
     * ThreadBlock.addSingleTask and replaced by the pair it returns.
     */
    private static MyHandler mThreadUpdateApplicationModelHandler;
    private static HandlerThread mThreadUpdateApplicationModelHandlerThread;
    private static final String UPDATEAPPLICATIONSLP = "update_application_slp_thread";

    private Thread mThreadSearch;
    private static MyHandler mThreadSearchHandler;
    private static HandlerThread mThreadSearchHandlerThread;
    private static final String SEARCH_HANDLER = "search_slp_thread";

    private BroadcastReceiver mLocalBroadcastReceiverSyncApp;

    private SLPMenuItemCallback mSLPMenuItemCallback;

    /**
     * 0 means favorites and 1 means recent; stored in shared preferences under
     * SLP_APPLICATION_MODEL_TYPE and also picks the toolbar title and menu.
     */
    private int mTypeModel;
    private static final String SLP_APPLICATION_MODEL_TYPE = "slp_application_model_type";
    private static final String menuFavorite = "slp_menu_application_favorite";
    private static final String menuRecent = "slp_menu_application_recent";
    private static final String menuHide = "slp_menu_application_hide";

    /**
     * Created lazily by delayActionExpand and reused on later calls.
     */
    private Handler mHandlerDelayActionExpand;
    private Runnable mRunnableDelayActionExpand;

    public SLPCardviewApplication(Context context, boolean isSearch) {
        super(context, isSearch);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow.
        SLPUIManager.getInstance().addSLPUIManagerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.d(TAG, "onDetachedFromWindow");
        // A NullPointerException here is logged to tracking rather than allowed to break
        // detaching.
        try {
            SLPUIManager.getInstance().removeSLPUIManagerListener(this);
        } catch (NullPointerException e) {
            TrackingUtils.getInstance().logException(e);
        }

        // The sync receiver can still be registered if the sync-done broadcast never arrived;
        // unregistering fails when it is not registered, and that exception is only logged.
        if (mLocalBroadcastReceiverSyncApp != null) {
            try {
                SLPUIManager.getInstance().getLauncherActivity().unregisterReceiver(mLocalBroadcastReceiverSyncApp);
            } catch (Exception e) {
                TrackingUtils.getInstance().logException(e);
            }
        }
    }

    @Override
    public void initView() {
        super.initView();
        // Starts collapsed: 4 entries, one row of the 4-column grid.
        mSizeModel = 4;
        mApplicationModel = new ArrayList();
        mSearchApplicationModel = new ArrayList();
        // Favorite and recent persist the new type, reload with the current size, then post a menu
        // rebuild offering the other type plus hide; hide shows a spinner and removes this card
        // one second later.
        mSLPMenuItemCallback = new SLPMenuItemCallback() {
            @Override
            public void menuItemClicked(SLPMenuItem item) {
                if (menuFavorite.equals(item.getId())) {

                    updateTypeModel(0);

                    updateModel(mSizeModel);

                    // The menu and title swap is posted to the main looper with a 123 ms delay, so
                    // it runs after this click callback has returned.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<SLPMenuItem> itemPopupMenu = new ArrayList<>();

                            itemPopupMenu.add(new SLPMenuItem(menuRecent, mContext.getString(R.string.bottom_tab_recents)));
                            itemPopupMenu.add(new SLPMenuItem(menuHide, mContext.getString(R.string.slp_cardview_menu_hide)));

                            setToolbarMenu(itemPopupMenu, mSLPMenuItemCallback);

                            setToolbarTitle(R.string.apps_favorite);
                        }

                    }, 123);

                    // Tracking bundles here and below record the source (main or search), the
                    // action, and the application event name.
                    Bundle bundle = new Bundle();
                    if (!mIsSearch) {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_main));
                    } else {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_search));
                    }
                    bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                            .getString(R.string.firebase_value_sort_favorites));
                    bundle.putString(
                            "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                            mContext.getString(R.string.firebase_application));
                    SLPUIManager.getInstance().sendWikoTracking(bundle);

                } else if (menuRecent.equals(item.getId())) {

                    updateTypeModel(1);

                    updateModel(mSizeModel);

                    Bundle bundle = new Bundle();
                    if (!mIsSearch) {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_main));
                    } else {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_search));
                    }
                    bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                            .getString(R.string.firebase_value_sort_recent));
                    bundle.putString(
                            "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                            mContext.getString(R.string.firebase_application));
                    SLPUIManager.getInstance().sendWikoTracking(bundle);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<SLPMenuItem> itemPopupMenu = new ArrayList<>();

                            itemPopupMenu.add(new SLPMenuItem(menuFavorite, mContext.getString(R.string.bottom_tab_favorites)));
                            itemPopupMenu.add(new SLPMenuItem(menuHide, mContext.getString(R.string.slp_cardview_menu_hide)));

                            setToolbarMenu(itemPopupMenu, mSLPMenuItemCallback);

                            setToolbarTitle(R.string.apps_recent);
                        }

                    }, 123);

                } else if (menuHide.equals(item.getId())) {

                    showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.slp_loader_hide));

                    Bundle bundle = new Bundle();
                    if (!mIsSearch) {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_main));
                    } else {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_search));
                    }
                    bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                            .getString(R.string.firebase_value_hide));
                    bundle.putString(
                            "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                            mContext.getString(R.string.firebase_application));
                    SLPUIManager.getInstance().sendWikoTracking(bundle);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The card may already be detached, in which case getParent is null
                            // and nothing is removed.
                            View parent = (View) getParent();
                            if(parent != null) {
                                ((ViewGroup) parent).removeView(SLPCardviewApplication.this);
                            }

                            showToolbarLoadingProgressbar(false);
                            // Called after the card is removed, once the 1000 ms delay has
                            // elapsed.
                            SLPUIManager.getInstance().hideSLPItemData(1);
                        }

                    }, 1000);
                }
            }
        };
        // With no saved value the type defaults to 0, so favorites show on first use.
        mTypeModel = SLPUIManager.getInstance().getLauncherActivity().getSharedPreferences("slp_shared_prefs", Context.MODE_PRIVATE).getInt(SLP_APPLICATION_MODEL_TYPE, 0);
        // Search cards get no popup menu; only the main card can switch type or hide.
        if (!mIsSearch) {
            ArrayList<SLPMenuItem> itemPopupMenu = new ArrayList<>();
            // The menu offers only the type that is not active; a stored value other than 0 or 1
            // leaves only the hide entry.
            if (mTypeModel == 0) {
                itemPopupMenu.add(new SLPMenuItem(menuRecent, mContext.getString(R.string.bottom_tab_recents)));
            } else if (mTypeModel == 1) {
                itemPopupMenu.add(new SLPMenuItem(menuFavorite, mContext.getString(R.string.bottom_tab_favorites)));
            }
            itemPopupMenu.add(new SLPMenuItem(menuHide, mContext.getString(R.string.slp_cardview_menu_hide)));
            setToolbarMenu(itemPopupMenu, mSLPMenuItemCallback);
        }
        // Inflated without a parent, added to the container below, and kept hidden until the first
        // list is displayed.
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout, null);
        mLayout.setVisibility(GONE);
        mRecyclerView = (RecyclerView) mLayout.findViewById(R.id.recyclerView);

        // getDimension returns pixels as a float; the int cast truncates any fraction.
        int greatMarginLeftOrRight = (int) mContext.getResources().getDimension(R.dimen.margin_four);
        int greatMarginTop = (int) mContext.getResources().getDimension(R.dimen.margin_ten);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(
                greatMarginLeftOrRight, 0, greatMarginLeftOrRight, greatMarginTop));
        // Predictive animations are off and the item animator is removed below, so list changes
        // are animated only by the layout transition that startTransition sets up.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setItemAnimator(null);
        // The adapter starts empty and is filled only by itemAdded calls from the diff in
        // SetModelSizeAsyncTask.
        mAdapter = new SLPApplicationAdapter(mContext, new ArrayList<ApplicationEntry>(), new SLPApplicationAdapter.SLPApplicationOnClickInterface() {
            @Override
            public void onApplicationClick(ApplicationEntry entry, View view) {
                // A tap in search mode is saved as a last-search item with the app title, its icon
                // as a bitmap and its package.
                if (mIsSearch) {
                    ArrayList<String> packageNames = new ArrayList<String>();
                    packageNames.add(entry.packageName);
                    SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(
                            entry.title,
                            ResourceUtils.drawableToBitmap(ApplicationUtils.getPackageIcon(mContext,
                                    entry.packageName, null)),
                            1,
                            packageNames,
                            false));
                }
                // The launch is logged to ApplicationManager and tracked only when openApplication
                // accepted the entry.
                if (openApplication(SLPUIManager.getInstance().getLauncherActivity(), entry)) {
                    ApplicationManager.getInstance(SLPUIManager.getInstance().getLauncherActivity()).storeLogApplication(mContext, entry);
                    Bundle bundle = new Bundle();
                    if(mIsSearch ) {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_search));
                    } else {
                        bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                                .getString(R.string.firebase_value_main));
                    }
                    bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                            .getString(R.string.firebase_value_tap));
                    bundle.putString(
                            "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                            mContext.getString(R.string.firebase_application));
                    SLPUIManager.getInstance().sendWikoTracking(bundle);
                }
            }

            @Override
            public void onApplicationLongClick(ApplicationEntry entry) {
                ApplicationUtils.showAppMenu(mContext, SLPUIManager.getInstance().getLauncherActivity(), entry);
                Bundle bundle = new Bundle();
                if(mIsSearch) {
                    bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getString(R.string.firebase_value_search));
                } else {
                    bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                            .getString(R.string.firebase_value_main));
                }
                bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                        .getString(R.string.firebase_value_long_press));
                bundle.putString(
                        "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_application));
                SLPUIManager.getInstance().sendWikoTracking(bundle);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mContainerView.addView(mLayout);

        // The main card shows an empty-state image while apps sync; onPostExecute fades it out
        // once the first list arrives.
        if (!mIsSearch) {
            mLayoutEmptyStates = LayoutInflater.from(mContext).inflate(R.layout.slp_text_info, null);
            mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(GONE);
            ImageView img = (ImageView) mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img);
            img.setImageResource(R.drawable.img_empty_apps);
            img.setVisibility(VISIBLE);
            mContainerView.addView(mLayoutEmptyStates);
            // The sync spinner and title stay until onPostExecute sets the favorite or recent
            // title.
            showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.wizard_sync_apps));
            setToolbarTitle(R.string.wizard_sync_apps);
        }

        setToolbarIcon(R.drawable.ic_applications);

        setFooterTVText(R.string.slp_footer_action_expand);
        setFooterActionListener(new SLPCardviewFooterActionInterface() {
            @Override
            public void onClickAction() {
                Bundle bundle = new Bundle();
                if (!mIsSearch) {
                    bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                            .getString(R.string.firebase_value_main));
                } else {
                    bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                            .getString(R.string.firebase_value_search));
                }
                // The tracked action reflects the state before the toggle: expand when currently
                // collapsed, collapse when expanded.
                if (!mIsExpand) {
                    bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                            .getString(R.string.firebase_value_expand));
                } else {
                    bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                            .getString(R.string.firebase_value_collapse));
                }
                bundle.putString(
                        "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_application));
                SLPUIManager.getInstance().sendWikoTracking(bundle);

                // showExpand reloads the grid with 12 or 4 entries.
                showExpand(!mIsExpand);
            }
        });

        // Disabled until data arrives; onPostExecute and search re-enable it.
        setLayoutEnable(false);
        // Only the main card loads at creation; a search card loads when search is called.
        if (!mIsSearch) {
            updateModel(mSizeModel);
        }
    }

    /**
     * Both run and onTerminate compare their captured stamp with mTimestampUpdateModel, so only
     * the latest call's list reaches the grid. Example: calls stamped 100 and then 105; when the
     * first finishes, 100 does not equal 105, so its list is dropped and the second one wins.
     */
    private final void updateModel(final int sizeModel) {

        final long timestampUpdateModel = mTimestampUpdateModel = System.currentTimeMillis();

        mSizeModel = sizeModel;

        // The pair returned, when non-null, is written back into the static fields so later calls
        // reuse that handler and thread.
        Pair<HandlerThread, MyHandler> handlerPair = ThreadBlock.addSingleTask(mThreadUpdateApplicationModelHandler, mThreadUpdateApplicationModelHandlerThread, UPDATEAPPLICATIONSLP, mContext, true, new ThreadBlock.OnThread() {
            @Override
            public ArrayList run() {
                ArrayList<ApplicationEntry> newEntries;
                if (mIsSearch) {
                    // Search mode takes every launchable app; the main card asks for up to 50
                    // entries of the current type.
                    newEntries = SLPSearchManager.getInstance().getApplicationManager().getListLaunchableApps(SLPSearchManager.getInstance().getLauncherActivity().getApplicationContext());
                } else {
                    final Activity activity = SLPUIManager.getInstance().getLauncherActivity();
                    newEntries = ApplicationManager.getInstance(activity).getApplications(activity.getApplicationContext(), mTypeModel, 50);
                }
                if (newEntries == null || timestampUpdateModel != mTimestampUpdateModel) {
                    return null;
                }
                return newEntries;
            }

            @Override
            public void onTerminate(Object result, Exception e) {
                if (result == null || timestampUpdateModel != mTimestampUpdateModel) {
                    return;
                }

                mApplicationModel = (ArrayList<ApplicationEntry>) result;

                // A non-empty list means no sync is needed, so a still-registered sync receiver is
                // removed; the IllegalArgumentException thrown when it is not registered is
                // ignored.
                if (mApplicationModel.size() > 0) {
                    setModelSize(mSizeModel, null);
                    if (mLocalBroadcastReceiverSyncApp != null) {
                        try {
                            SLPUIManager.getInstance().getLauncherActivity().unregisterReceiver(mLocalBroadcastReceiverSyncApp);
                        } catch (IllegalArgumentException e1) {

                        }
                    }
                } else {
                    // Empty list: show the sync spinner, start an app sync and wait for the
                    // sync-done broadcast, whose receiver reloads the main card.
                    SLPCardviewApplication.this.showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.wizard_sync_apps));
                    SLPUIManager.getInstance().synchronizeApps();
                    SLPUIManager.getInstance().getLauncherActivity().registerReceiver(SLPCardviewApplication.this.getLocalBroadcastReceiverSyncApp(), new IntentFilter("com.telmera.smartleftpage.library.sync.app.done"));
                }
            }
        });

        if (handlerPair != null) {
            mThreadUpdateApplicationModelHandler = handlerPair.second;
            mThreadUpdateApplicationModelHandlerThread = handlerPair.first;
        }
    }

    /**
     * Static with a weak reference, so a pending task does not keep the card alive. doInBackground
     * takes the first sizeModel entries; onPostExecute removes adapter entries whose package is
     * missing from that slice, then adds slice entries whose package is not yet shown. Example:
     * shown A,B,C,D and slice A,C,E,F remove B and D, then add E and F.
     */
    private static class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<ApplicationEntry>> {

        private final WeakReference<SLPCardviewApplication> mWeakCardView;
        private final CallBackUpdate callBackUpdate;
        private final boolean expand;
        private int sizeModel;
        private String search;

        public SetModelSizeAsyncTask(WeakReference<SLPCardviewApplication> newWeakRef, boolean expand, int sizeModel, String search, CallBackUpdate callBackUpdate) {
            this.sizeModel = sizeModel;
            this.search = search;
            this.mWeakCardView = newWeakRef;
            this.callBackUpdate = callBackUpdate;
            this.expand = expand;
        }

        @Override
        protected ArrayList<ApplicationEntry> doInBackground(Void... params) {
            LogUtil.d(TAG, "start Async setModelSize");
            SLPCardviewApplication view = mWeakCardView.get();
            // An empty list is returned when the card is gone or has no adapter or model.
            ArrayList<ApplicationEntry> newListToShow = new ArrayList<ApplicationEntry>(sizeModel);
            if (view == null) {
                return newListToShow;
            }
            // Records the requested size on the card so later reloads use it.
            view.mSizeModel = sizeModel;
            if (view.mAdapter == null || view.mApplicationModel == null) {
                return newListToShow;
            }
            // Copies at most sizeModel entries: with size 4, a 10-entry list gives 4 and a 2-entry
            // list gives 2.
            if (search != null) {
                for (int i = 0, size = view.mSearchApplicationModel.size(); i < size && i < sizeModel; i++) {
                    newListToShow.add(view.mSearchApplicationModel.get(i));
                }
            } else {
                for (int i = 0, size = view.mApplicationModel.size(); i < size && i < sizeModel; i++) {
                    newListToShow.add(view.mApplicationModel.get(i));
                }
            }
            return newListToShow;
        }

        @Override
        protected void onPostExecute(final ArrayList<ApplicationEntry> applicationEntries) {
            // Any exception in this step, including one from a card that has been
            // garbage-collected, is logged to tracking.
            try {

            SLPApplicationAdapter.ApplicationEntries newEntries = new SLPApplicationAdapter.ApplicationEntries(applicationEntries);
            // Snapshot of what the adapter shows now; entries in both lists are left where they
            // are.
            SLPApplicationAdapter.ApplicationEntries currentEntries = new SLPApplicationAdapter.ApplicationEntries(mWeakCardView.get().mAdapter.getModel());

            ArrayList<ApplicationEntry> arrayToRemove = new ArrayList<ApplicationEntry>();

            // Called once before any removal or addition in this step.
            callBackUpdate.startTransition();

            for (ApplicationEntry currentEntry : currentEntries) {
                if (!newEntries.hasAppWithSamePackage(currentEntry)) {
                    arrayToRemove.add(currentEntry);
                }
            }

            // Removals run before additions.
            for (ApplicationEntry entry : arrayToRemove) {
                callBackUpdate.itemRemoved(entry);
            }

            for (ApplicationEntry newEntry : newEntries) {
                if (!currentEntries.hasAppWithSamePackage(newEntry)) {
                    callBackUpdate.itemAdded(newEntry);
                }
            }

            // The main card updates its footer, title, menu and visibility; a search card only
            // shows the grid and updates its footer text.
            if (!mWeakCardView.get().mIsSearch) {
                if(expand) {
                    // A zero-delay post runs these footer updates after the item changes of this
                    // step.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // See-more shows when expanded, or when every loaded app fits: 4 shown
                            // of 4 loaded gives true, 4 of 10 gives false; the footer action
                            // appears only when more than 4 apps are loaded.
                            mWeakCardView.get().showSeeMoreVisible(expand ? true :
                                    applicationEntries.size() == mWeakCardView.get().mApplicationModel.size());
                            mWeakCardView.get().setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
                            mWeakCardView.get().showFooterAction(mWeakCardView.get().mApplicationModel.size() > 4);
                        }
                    }, 0);
                } else {
                    mWeakCardView.get().showSeeMoreVisible(expand ? true : applicationEntries.size() == mWeakCardView.get().mApplicationModel.size());
                    mWeakCardView.get().setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
                    mWeakCardView.get().showFooterAction(mWeakCardView.get().mApplicationModel.size() > 4);
                }

                mWeakCardView.get().setLayoutEnable(true);
                mWeakCardView.get().showToolbarLoadingProgressbar(false);
                // Type 0 shows the favorites title; any other value shows the recent title.
                mWeakCardView.get().setToolbarTitle(mWeakCardView.get().mTypeModel == 0 ? R.string.apps_favorite : R.string.apps_recent);

                if (!mWeakCardView.get().mIsSearch) {
                    // Rebuilt here so the menu offers whichever type is not active, as in
                    // initView.
                    ArrayList<SLPMenuItem> itemPopupMenu = new ArrayList<>();

                    if (mWeakCardView.get().mTypeModel == 0) {
                        itemPopupMenu.add(new SLPMenuItem(menuRecent, mWeakCardView.get().mContext.getString(R.string.bottom_tab_recents)));
                    } else if (mWeakCardView.get().mTypeModel == 1) {
                        itemPopupMenu.add(new SLPMenuItem(menuFavorite, mWeakCardView.get().mContext.getString(R.string.bottom_tab_favorites)));
                    }
                    itemPopupMenu.add(new SLPMenuItem(menuHide, mWeakCardView.get().mContext.getString(R.string.slp_cardview_menu_hide)));

                    mWeakCardView.get().setToolbarMenu(itemPopupMenu, mWeakCardView.get().mSLPMenuItemCallback);
                }
                // While the empty-state view is visible, the grid is revealed by LayoutUtils' fade
                // animation over 150 ms; otherwise it is simply made visible.
                if (mWeakCardView.get().mLayoutEmptyStates != null && mWeakCardView.get().mLayoutEmptyStates.getVisibility() == View.VISIBLE) {
                    LayoutUtils.startFadeInOutCardViewAnimation(150L, mWeakCardView.get().mLayout, mWeakCardView.get().mLayoutEmptyStates, null, View.INVISIBLE);
                } else {
                    mWeakCardView.get().mLayout.setVisibility(VISIBLE);
                }
            } else {
                mWeakCardView.get().mLayout.setVisibility(VISIBLE);
                mWeakCardView.get().setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
            }
            }catch (Exception e){
                TrackingUtils.getInstance().logException(e);

            }
        }
    }

    /**
     * Captures mIsExpand at call time. Tasks run on the thread pool and may overlap, but each
     * onPostExecute diffs against the adapter's contents at that moment on the main thread, so the
     * adapter ends up matching the last task to finish.
     */
    private final void setModelSize(final int sizeModel, final String search) {
        new SetModelSizeAsyncTask(new WeakReference<>(this), mIsExpand, sizeModel, search
                , new CallBackUpdate() {

            @Override
            public void startTransition() {
                // Posted to this view's message queue, so the transition is set up after the
                // current main-thread step.
                post(new Runnable() {
                    @Override
                    public void run() {
                        SLPUtils.startRecyclerLayoutTransition(mRecyclerView);
                    }
                });
            }

            @Override
            public void itemRemoved(final ApplicationEntry entry) {
                LogUtil.d(TAG, "remove item :" + entry);
                // The adapter changes and is notified in the same step on the main thread, so no
                // layout pass sees the new count before the notification.
                final int pos = mAdapter.remove(entry);
                LogUtil.d(TAG, "notify remove item :" + String.valueOf(entry));
                // Uses the position returned by remove, so the notification matches the row that
                // was actually dropped.
                mAdapter.notifyItemRemoved(pos);

            }

            @Override
            public void itemAdded(final ApplicationEntry entry) {
                LogUtil.d(TAG, "add item :" + entry.packageName);
                // addItem picks the insertion position; the notification uses the position it
                // returns.
                final int pos = mAdapter.addItem(entry);
                LogUtil.d(TAG, "notify add item :" + entry.packageName);
                mAdapter.notifyItemInserted(pos);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onShow(boolean isscrolling, boolean isShowing) {
        super.onShow(isscrolling, isShowing);

        // The main card refreshes each time it is shown, but not while scrolling, keeping the
        // current size.
        if (!mIsSearch && !isscrolling) {
            updateModel(mSizeModel);
        }
    }

    @Override
    public void leaveSLP() {
        if (!mIsSearch) {
            // Leaving the page collapses the main card back to 4 entries.
            this.showExpand(false);
        }
    }

    @Override
    public void seeMoreAction() {
        // Opens the full app list, then records a see-more event.
        ApplicationUtils.openLauncherAllDetail(mContext);
        Bundle bundle = new Bundle();
        if (!mIsSearch) {
            bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                    .getString(R.string.firebase_value_main));
        } else {
            bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources()
                    .getString(R.string.firebase_value_search));
        }
        bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources()
                .getString(R.string.firebase_value_see_more));
        bundle.putString(
                "com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                mContext.getString(R.string.firebase_application));
        SLPUIManager.getInstance().sendWikoTracking(bundle);
    }

    @Override
    public void displaySearchResult() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean shouldWaitForSearchResult() {
        // Only a search card waits for a search result; it reports a count through
        // updateCardSearchHasResult.
        return mIsSearch;
    }

    @Override
    public void search(final String search) {
        super.search(search);

        // A null or empty query hides the card and reports zero results.
        if (search == null || search.length() < 1) {
            setVisibility(GONE);
            SLPSearchManager.getInstance().updateCardSearchHasResult(search, 0);
            return;
        }

        // search runs on a background thread
        Pair<HandlerThread, MyHandler> searchPair = ThreadBlock.addSingleTask(mThreadSearchHandler, mThreadSearchHandlerThread, SEARCH_HANDLER, mContext, false, new ThreadBlock.OnThread() {
            @Override
            public ArrayList run() {
                // Matches are sorted by ComparatorApps built from the lowercased query.
                ArrayList<ApplicationEntry> result = (ArrayList<ApplicationEntry>) SearchUtils.getAppsWithKeyWords(mContext, search, new ComparatorApps(mContext, search.toLowerCase()), -1);
                // Both here and in onTerminate the query is compared with mSearch, so a result for
                // an outdated query is dropped. Example: typing "ca" then "cam" discards the "ca"
                // result if it finishes after mSearch becomes "cam".
                if (search.equals(mSearch)) {
                    return result;
                }
                return null;
            }

            @Override
            public void onTerminate(Object result, Exception e) {
                if (result == null || !search.equals(mSearch)) {
                    return;
                }

                mSearchApplicationModel = (ArrayList<ApplicationEntry>) result;

                SLPSearchManager.getInstance().updateCardSearchHasResult(search, mSearchApplicationModel.size());

                // With matches the card shows the first mSizeModel of them, a title with the match
                // count, and the footer only when there are more than 4.
                if (mSearchApplicationModel.size() > 0) {
                    setModelSize(mSizeModel, search);
                    setVisibility(VISIBLE);
                    setToolbarTitle(mContext.getString(R.string.slp_applications_search_title, mSearchApplicationModel.size()));
                    setLayoutEnable(true);
                    showFooterAction(mSearchApplicationModel.size() > 4);
                } else {
                    setVisibility(GONE);
                }
            }
        });

        if (searchPair != null) {
            mThreadSearchHandler = searchPair.second;
            mThreadSearchHandlerThread = searchPair.first;
        }
    }

    /**
     * One receiver is created lazily and reused for every registration. On the sync-done action it
     * unregisters itself, stops the spinner and calls onShow with isscrolling set to mIsSearch,
     * which reloads only the main card.
     */
    private final BroadcastReceiver getLocalBroadcastReceiverSyncApp() {
        if (mLocalBroadcastReceiverSyncApp == null) {
            mLocalBroadcastReceiverSyncApp = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.telmera.smartleftpage.library.sync.app.done".equals(intent.getAction())) {
                        try {
                            SLPUIManager.getInstance().getLauncherActivity().unregisterReceiver(mLocalBroadcastReceiverSyncApp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SLPCardviewApplication.this.showToolbarLoadingProgressbar(false);
                        onShow(mIsSearch, false);
                    }
                }
            };
        }
        return mLocalBroadcastReceiverSyncApp;
    }

    private final void updateTypeModel(int typeModel) {
        mTypeModel = typeModel;
        // apply saves asynchronously; initView reads the value back the next time the card is
        // built.
        SLPUIManager.getInstance().getLauncherActivity().getSharedPreferences("slp_shared_prefs", Context.MODE_PRIVATE).edit().putInt(SLP_APPLICATION_MODEL_TYPE, mTypeModel).apply();
    }

    private final void delayActionExpand() {
        if (mHandlerDelayActionExpand == null) {
            // Handler() binds to the looper of the thread that first calls this method.
            mHandlerDelayActionExpand = new Handler();
        }
        if (mRunnableDelayActionExpand == null) {
            mRunnableDelayActionExpand = new Runnable() {
                @Override
                public void run() {
                    SLPUtils.setExpandCollapseAnimation(mRecyclerView);
                    // Reloads with 12 entries when expanded, otherwise 4.
                    setModelSize(mIsExpand ? 12 : 4, mSearch);
                }
            };
        }
        mHandlerDelayActionExpand.postDelayed(mRunnableDelayActionExpand, 0);
    }

    /**
     * Returns true only when the entry is non-null and has a non-empty package name, after handing
     * it to ApplicationLauncher.
     */
    public boolean openApplication(Activity activity, ApplicationEntry entry) {
        AppLogger.i(TAG, "entry.packageName:" + entry.packageName);

        if (entry != null && !TextUtils.isEmpty(entry.packageName)) {
            ApplicationLauncher.getInstance(activity).openApplication(entry);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showExpand(boolean showExpand) {
        super.showExpand(showExpand);

        // The base class updates the expansion state first; then the grid is reloaded with 12 or 4
        // entries.
        setModelSize(showExpand ? 12 : 4, mSearch);
    }

    /**
     * Links SetModelSizeAsyncTask to the card: onPostExecute calls startTransition once, then
     * itemRemoved for each entry dropped and itemAdded for each entry new in the slice.
     */
    public interface CallBackUpdate {
        void startTransition();

        void itemRemoved(ApplicationEntry applicationEntry);

        void itemAdded(ApplicationEntry applicationEntry);
    }
}
