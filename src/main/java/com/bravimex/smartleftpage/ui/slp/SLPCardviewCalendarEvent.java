/*
 * Shows a calendar card on the launcher side page, either as the main card with upcoming events or
 * as a search card with events matching a query. initView builds the menu, the empty-state and
 * list layouts and the footer action, then either loads events or shows an empty state.
 * updateModel and search load lists on two static background handler threads and store them in
 * mModel or mSearchModel from onTerminate. setModelSize then slices the first N items in a
 * SetModelSizeAsyncTask and hands them to the adapter. Stale results are dropped by comparing a
 * request timestamp or the current query.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPCalendarEventAdapter;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.utils.LayoutUtils;
import com.telmera.utils.MyHandler;
import com.telmera.utils.PermissionUtils;
import com.telmera.utils.ResourceUtils;
import com.telmera.utils.ThreadBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The list shows 1 event collapsed and 3 expanded on the main card, and 3 collapsed and 10
 * expanded on the search card.
 */
@SuppressLint("ViewConstructor")
public class SLPCardviewCalendarEvent extends SLPCardview {

    private static final String TAG = "SLPCardviewCalendarEvent";

    /**
     * Static, so every instance shares them; updateModel and search pass them to
     * ThreadBlock.addSingleTask and store the returned pair, so later calls reuse the thread that
     * the first call created.
     */
    private static HandlerThread mThreadUpdateModelHandlerThread;
    private static final String CALENDAR_UPDATE = "calendar-update-thread";
    private static MyHandler mThreadUpdateModelHandler;
    private static HandlerThread mThreadSearchHandlerThread;
    private static final String CALENDAR_SEARCH = "calendar-search-thread";
    private static MyHandler mThreadSearchHandler;

    /**
     * getEmptyStates only ever yields NONE or NEED_PERMISSION; NO_DATA is set only when a load
     * returns an empty list.
     */
    private static final int EMPTY_STATES_NONE = 0;
    private static final int EMPTY_STATES_NEED_PERMISSION = 1;
    private static final int EMPTY_STATES_NO_DATA = 2;

    /**
     * Ids matched against SLPMenuItem.getId() in the toolbar menu callback.
     */
    private static final String menuCreate = "slp_menu_event_create";
    private static final String menuHide = "slp_menu_event_hide";

    /**
     * mModel holds the full result of updateModel and mSearchModel the result for the current
     * query; neither is shown directly, only the slice built by SetModelSizeAsyncTask.
     */
    private ArrayList<SLPCalendarEvent> mModel;
    private ArrayList<SLPCalendarEvent> mSearchModel;
    private RecyclerView mRecyclerView;
    private SLPCalendarEventAdapter mEventAdapter;
    private int mEmptyStates;
    private View mLayout;
    private View mLayoutEmptyStates;
    /**
     * Number of items the next slice should hold; it starts at 1 (main) or 3 (search) and changes
     * on expand and collapse.
     */
    private int mSizeModel;
    /**
     * Stamp of the latest updateModel request; a load whose captured stamp no longer matches is
     * ignored, so an older load that finishes late cannot overwrite a newer one.
     */
    private long mTimestampUpdateModel;

    public SLPCardviewCalendarEvent(Context context, boolean isSearch) {
        super(context, isSearch);
    }

    /**
     * The card gets manager callbacks only while attached, and removal on detach stops calls into
     * a view that is off screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SLPUIManager.getInstance().addSLPUIManagerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SLPUIManager.getInstance().removeSLPUIManagerListener(this);
    }

    /**
     * Call order matters: both layouts must be added to mContainerView before getEmptyStates
     * decides whether to load or show an empty state.
     */
    @Override
    public void initView() {
        super.initView();
        mModel = new ArrayList<>();
        mSearchModel = new ArrayList<>();

        setToolbarIcon(R.drawable.ic_events);
        // The menu and the empty-state layout exist only on the main card, so mLayoutEmptyStates
        // stays null on a search card; updateViewEmptyStates is therefore only reached when
        // mIsSearch is false.
        if(!mIsSearch) {
            setToolbarTitle(R.string.slp_cardview_event_title);
            ArrayList<SLPMenuItem> arraySLPMenuItem = new ArrayList<>();
            arraySLPMenuItem.add(new SLPMenuItem(menuCreate,mContext.getString(R.string.slp_cardview_menu_new_event)));
            arraySLPMenuItem.add(new SLPMenuItem(menuHide,mContext.getString(R.string.slp_cardview_menu_hide)));
            setToolbarMenu(arraySLPMenuItem,new SLPMenuItemCallback() {
                @Override
                public void menuItemClicked(SLPMenuItem item) {
                    Bundle extras = new Bundle();
                    extras.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_calendar));
                    if(!mIsSearch) {
                        extras.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                    } else {
                        extras.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                    }
                    // If there is no launcher activity the method returns before the tracking
                    // bundle is sent; a missing calendar app is only logged, and the create action
                    // is still tracked.
                    if(menuCreate.equals(item.getId())) {
                        Intent insertIntent = new Intent(Intent.ACTION_INSERT,CalendarContract.Events.CONTENT_URI);
                        try {
                            if(SLPUIManager.getInstance().getLauncherActivity()!= null) {
                                SLPUIManager.getInstance().getLauncherActivity().startActivity(insertIntent);
                            } else {
                                return;
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        extras.putString(mContext.getString(R.string.firebase_params_action),
                                mContext.getResources().getString(R.string.firebase_value_create));
                    } else if(menuHide.equals(item.getId())) {
                        // After 1000 ms the card removes itself from its parent view (if it has
                        // one), stops the spinner and asks the manager to hide its item.
                        showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.slp_loader_hide));
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View parent = (View) getParent();
                                if(parent!=null)
                                    ((ViewGroup)parent).removeView(SLPCardviewCalendarEvent.this);
                                showToolbarLoadingProgressbar(false);
                                SLPUIManager.getInstance().hideSLPItemData(7);
                            }
                        }, 1000);

                        extras.putString(mContext.getString(R.string.firebase_params_action),
                                mContext.getResources().getString(R.string.firebase_value_hide));
                    }
                    SLPUIManager.getInstance().sendWikoTracking(extras);
                }
            });

            initViewEmptyStates();
        }
        initViewCalendar();

        // The footer has two roles: in the NEED_PERMISSION state it requests READ_CALENDAR with
        // request code 0, and otherwise it toggles expand or collapse and records which one
        // happened.
        setFooterActionListener(new SLPCardviewFooterActionInterface() {
            @Override
            public void onClickAction() {
                if(mEmptyStates == EMPTY_STATES_NEED_PERMISSION
                        && SLPUIManager.getInstance() != null) {
                    PermissionUtils.checkPermissions(SLPUIManager.getInstance().getLauncherActivity(),
                            new String[]{Manifest.permission.READ_CALENDAR},
                            0);
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_calendar));
                    if(!mIsExpand) {
                        extras.putString(mContext.getString(R.string.firebase_params_action),
                                mContext.getResources().getString(R.string.firebase_value_expand));
                    } else {
                        extras.putString(mContext.getString(R.string.firebase_params_action),
                                mContext.getResources().getString(R.string.firebase_value_collapse));
                    }
                    if(mIsSearch) {
                        extras.putString(mContext.getString(R.string.firebase_params_source),
                                mContext.getResources().getString(R.string.firebase_value_search));
                    } else {
                        extras.putString(mContext.getString(R.string.firebase_params_source),
                                mContext.getResources().getString(R.string.firebase_value_main));
                    }
                    if(SLPUIManager.getInstance() != null)
                        SLPUIManager.getInstance().sendWikoTracking(extras);
                    showExpand(!mIsExpand);
                }
            }
        });
        // mLayout is still GONE here, so updateViewEmptyStates(true) takes its second branch and
        // fades in the empty-state view; a search card in an empty state shows nothing.
        mEmptyStates = getEmptyStates();
        if(mEmptyStates == EMPTY_STATES_NONE) {
            updateModel();
        } else if(!mIsSearch) {
            updateViewEmptyStates(true);
        }
    }

    /**
     * Resizing only happens when events can be shown. Expanding goes through delayActionExpand,
     * while collapsing resizes at once to 1 item (main) or 3 (search) and keeps the current query.
     */
    @Override
    public void showExpand(boolean isExpand) {
        super.showExpand(isExpand);
        if (mEmptyStates == EMPTY_STATES_NONE) {
            if (isExpand) {
                delayActionExpand();
            } else {
                SLPUtils.setExpandCollapseAnimation(mRecyclerView);
                int nb = mIsSearch ? 3 : 1;
                setModelSize(nb, mSearch);
            }
        }
    }

    /**
     * Only the main card rechecks the permission each time the page is shown. For example, if the
     * permission was granted since the last show, the state changes from NEED_PERMISSION to NONE
     * and events reload; if nothing changed, the empty state is refreshed without animation.
     */
    @Override
    public void onShow(boolean isSearch, boolean isReady) {
        super.onShow(isSearch, isReady);
        if(isSearch == mIsSearch && !isSearch) {
            int oldEmpty = mEmptyStates;
            mEmptyStates = getEmptyStates();
            if (mEmptyStates != EMPTY_STATES_NONE) {
                updateViewEmptyStates(oldEmpty != mEmptyStates);
            } else {
                updateModel();
            }
        }
    }

    /**
     * Leaving the page always collapses the card, so it opens collapsed next time.
     */
    @Override
    public void leaveSLP() {
        showExpand(false);
    }

    @Override
    public void seeMoreAction() {
        PackageUtils.startCalendarApp(mContext);
        Bundle extras = new Bundle();
        if(!mIsSearch) {
            extras.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
        } else {
            extras.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
        }
        extras.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_see_more));
        extras.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_calendar));
        if(SLPUIManager.getInstance() != null)
            SLPUIManager.getInstance().sendWikoTracking(extras);
    }

    /**
     * Demo mode skips the permission check, and a missing UI manager also counts as no empty
     * state.
     */
    private int getEmptyStates() {
        if(DemoMode.getInstance().isEnabled()) {
            return EMPTY_STATES_NONE;
        }
        if(SLPUIManager.getInstance() != null && PermissionUtils.needPermissions(SLPUIManager.getInstance().getLauncherActivity(), new String[]{Manifest.permission.READ_CALENDAR})) {
            return EMPTY_STATES_NEED_PERMISSION;
        }
        return EMPTY_STATES_NONE;
    }

    /**
     * Starts with the text block hidden and the empty-events image shown; updateViewEmptyStates
     * later switches between the two.
     */
    private void initViewEmptyStates(){
        mLayoutEmptyStates = LayoutInflater.from(mContext).inflate(R.layout.slp_text_info,null);
        mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.GONE);
        ImageView imageView = (ImageView) mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img);
        imageView.setImageResource(R.drawable.img_empty_events);
        imageView.setVisibility(View.VISIBLE);
        mContainerView.addView(mLayoutEmptyStates);
    }

    /**
     * The runnable sets the texts and views for the current state. It has no default case, so NONE
     * leaves the views as they are.
     */
    private void updateViewEmptyStates(final boolean animation){
        Runnable runnableEmptyStates = new Runnable() {
            @Override
            public void run() {
                switch (mEmptyStates) {
                    case EMPTY_STATES_NEED_PERMISSION: {
                        ((TextView)mLayoutEmptyStates.findViewById(R.id.slp_text_title)).setText(R.string.slp_calendar_empty_states_title);
                        ((TextView)mLayoutEmptyStates.findViewById(R.id.slp_text_info)).setText(R.string.slp_calendar_empty_states_permission);
                        mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.VISIBLE);
                        mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.INVISIBLE);
                        // In this state the footer becomes the enable-permissions button that the
                        // footer listener handles.
                        setFooterTVText(R.string.button_enable_permissions);
                        setToolbarSubTitle(null);
                        setLayoutEnable(true);
                        showFooterAction(true);
                    }break;
                    case EMPTY_STATES_NO_DATA: {
                        setToolbarSubTitle(R.string.slp_empty_states_no_data);
                        mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.VISIBLE);
                        mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(View.GONE);
                        setLayoutEnable(false);
                    }
                }
            }
        };
        // If the event list is visible it is swapped for the empty-state view; otherwise the
        // empty-state view animates onto itself when animation is asked for, or the runnable is
        // applied and the view shown at once.
        if(mLayout.getVisibility() == View.VISIBLE) {
            LayoutUtils.startFadeInOutCardViewAnimation(150L,mLayoutEmptyStates,mLayout,runnableEmptyStates,View.GONE);
        } else if(animation){
            LayoutUtils.startFadeInOutCardViewAnimation(150L,mLayoutEmptyStates,mLayoutEmptyStates,runnableEmptyStates,View.GONE);
        } else {
            runnableEmptyStates.run();
            mLayoutEmptyStates.setVisibility(View.VISIBLE);
        }
    }

    /**
     * mLayout starts GONE and only SetModelSizeAsyncTask.onPostExecute makes it visible, so the
     * list never shows before its first slice arrives.
     */
    private void initViewCalendar() {
        mSizeModel = mIsSearch ? 3 : 1;
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.recycler_layout_without_margin, null);
        mLayout.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) mLayout.findViewById(R.id.recyclerView);
        //  Define list layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false) {

            // Returning false turns off RecyclerView's predictive item animations for this list.
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);
        // Create instance of adapter
        mEventAdapter = new SLPCalendarEventAdapter(mContext, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_calendar));
                int number = (Integer)view.getTag();
                SLPCalendarEvent calendarEvent = mEventAdapter.getItem(number);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The event id goes into the Events URI, and the begin and end times are passed as
                // extras so the calendar opens the event at its times.
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEvent.getId());
                intent.setData(uri);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarEvent.getDateStart());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarEvent.getDateEnd());
                try {
                    if(SLPUIManager.getInstance() != null)
                        SLPUIManager.getInstance().getLauncherActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                // A tap on a search card also saves the event to the last-search history, with its
                // id, start and end as strings.
                if(mIsSearch) {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(Integer.toString(calendarEvent.getId()));
                    list.add(Long.toString(calendarEvent.getDateStart()));
                    list.add(Long.toString(calendarEvent.getDateEnd()));
                    if(SLPSearchManager.getInstance()!=null)
                        SLPSearchManager.getInstance().saveLastSearchKeyword(new SLPLastSearchItem(calendarEvent.getTitle(),
                                ResourceUtils.drawableToBitmap(mContext.getDrawable(R.drawable.ic_history_events)),
                                5, list, false));
                    extras.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                } else {
                    extras.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                }
                extras.putString(mContext.getString(R.string.firebase_params_action),
                        mContext.getResources().getString(R.string.firebase_value_tap));
                if(SLPUIManager.getInstance() != null)
                    SLPUIManager.getInstance().sendWikoTracking(extras);
            }
        });
        mRecyclerView.setAdapter(mEventAdapter);
        mContainerView.addView(mLayout);
    }

    /**
     * Runs only when events can be shown or the last load was empty. The search card's background
     * run returns null, so its onTerminate does nothing and this card is filled only through
     * search().
     */
    private void updateModel(){
        if (mEmptyStates == EMPTY_STATES_NONE || mEmptyStates == EMPTY_STATES_NO_DATA) {
            // The stamp is captured in a final local so onTerminate can compare it with the field
            // after other requests may have replaced it.
            final long timestamp = mTimestampUpdateModel = System.currentTimeMillis();
            Pair result = ThreadBlock.addSingleTask(mThreadUpdateModelHandler,mThreadUpdateModelHandlerThread,CALENDAR_UPDATE, mContext,false, new ThreadBlock.OnThread() {
                @Override
                public Object run() {
                    if (!mIsSearch && !DemoMode.getInstance().isEnabled() && SLPUIManager.getInstance() != null)
                        return SLPUIManager.getInstance().getCalendarEvents(null);
                    else if (!mIsSearch && DemoMode.getInstance().isEnabled() && SLPUIManager.getInstance() != null) {
                        return SLPUIManager.getInstance().getFakeCalendarEvents();
                    }
                    return null;
                }

                @Override
                public void onTerminate(Object result, Exception exception) {
                    // Example: two calls at t=100 and t=200 leave the field at 200, so the t=100
                    // result is dropped even if it arrives last.
                    if (result != null && timestamp == mTimestampUpdateModel) {
                        mModel = (ArrayList<SLPCalendarEvent>) result;
                        if (mModel.size() > 0) {
                            setToolbarSubTitle(null);
                            setModelSize(mSizeModel, null);
                        } else {
                            // An empty list switches to NO_DATA, which shows the no-data subtitle
                            // and image and disables the layout.
                            mEmptyStates = EMPTY_STATES_NO_DATA;
                            updateViewEmptyStates(true);
                        }
                    }
                }
            });

        /*  Select the OldThread or the new one */
            if(result != null) {
                // The returned pair holds the HandlerThread first and the handler second; storing
                // them keeps the shared thread for the next call.
                mThreadUpdateModelHandler = (MyHandler) result.second;
                mThreadUpdateModelHandlerThread = (HandlerThread) result.first;
            }
        }
    }

    /**
     * Passes a WeakReference and copies of the current flags, and runs on the thread pool executor
     * so it does not queue behind other AsyncTasks on the serial executor.
     */
    private void setModelSize(int size, String search) {
        mSizeModel = size;
        SetModelSizeAsyncTask asyncTask = new SetModelSizeAsyncTask(new WeakReference<>(this),mIsExpand,mSizeModel,search,mIsSearch);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static with a weak reference, so a pending task does not keep a removed card in memory;
     * every step checks whether the card still exists.
     */
    private static class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<SLPCalendarEvent>> {

        private final boolean isSearch;
        private final boolean expand;
        private final WeakReference<SLPCardviewCalendarEvent> mWeakCardView;
        private String search;
        private int sizeModel;

        SetModelSizeAsyncTask(WeakReference<SLPCardviewCalendarEvent> weakCardView, boolean isExpand, int sizeModel, String search, boolean isSearch) {
            this.sizeModel = sizeModel;
            this.search = search;
            this.mWeakCardView = weakCardView;
            this.isSearch = isSearch;
            this.expand = isExpand;
        }

        /**
         * Copies the first min(list size, sizeModel) events, from mSearchModel when a query is
         * given and from mModel otherwise. Example: with 5 events and sizeModel 3, items 0 to 2
         * are copied. If the card is gone, an empty list is returned.
         */
        @Override
        protected ArrayList<SLPCalendarEvent> doInBackground(Void... params) {
            ArrayList<SLPCalendarEvent> listModel = new ArrayList<>(sizeModel);
            SLPCardviewCalendarEvent card = mWeakCardView.get();
            if(card != null && card.mEventAdapter != null && card.mModel!=null) {
                if(search != null) {
                    int size = card.mSearchModel.size();
                    for(int i = 0; i< size && i< sizeModel; i++) {
                        listModel.add(card.mSearchModel.get(i));
                    }
                } else {
                    int size = card.mModel.size();
                    for(int i = 0; i< size && i< sizeModel; i++) {
                        listModel.add(card.mModel.get(i));
                    }
                }
            }
            return listModel;
        }

        /**
         * Runs on the main thread, where the adapter gets the slice along with the query.
         */
        @Override
        protected void onPostExecute(final ArrayList<SLPCalendarEvent> listModel) {
            SLPCardviewCalendarEvent card = mWeakCardView.get();
            if(card == null)
                return;
            if(card.mEventAdapter != null)
                card.mEventAdapter.setModelSearch(listModel, search);
            if(!isSearch) {
                // When expanding, the footer update waits 123 ms and reloads the card from the
                // weak reference, because the card may be gone by then.
                if(expand) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SLPCardviewCalendarEvent cardView = mWeakCardView.get();
                            if(cardView == null)
                                return;
                            // See-more shows when expanded or when the slice holds the whole
                            // model. Example: collapsed with 1 of 1 events shows it, but 1 of 4
                            // hides it. The layout is enabled only if more than one event exists.
                            cardView.showSeeMoreVisible(expand || listModel.size() == cardView.mModel.size());
                            cardView.setFooterTVText(expand?R.string.slp_footer_action_collapse:R.string.slp_footer_action_expand);
                            cardView.setLayoutEnable(cardView.mModel.size() > 1);
                        }
                    }, 123L);
                } else {
                    card.showSeeMoreVisible(expand || listModel.size() == card.mModel.size());
                    card.setFooterTVText(expand?R.string.slp_footer_action_collapse:R.string.slp_footer_action_expand);
                    card.setLayoutEnable(card.mModel.size() > 1);
                }
                // If the empty state is on screen, it is swapped for the list with a fade;
                // otherwise the list is simply shown.
                if(card.mLayoutEmptyStates != null && card.mLayoutEmptyStates.getVisibility() == View.VISIBLE) {
                    LayoutUtils.startFadeInOutCardViewAnimation(150L,card.mLayout,card.mLayoutEmptyStates,null,View.GONE);
                }else {
                    card.mLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // A search card only reveals the list and sets the footer text; see-more and
                // enabling are set in search().
                card.mLayout.setVisibility(View.VISIBLE);
                card.setFooterTVText(expand?R.string.slp_footer_action_collapse:R.string.slp_footer_action_expand);
            }
        }
    }

    /**
     * Returns false so the back press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Created on first use and then reused, so repeated expands post the same runnable to the same
     * handler.
     */
    private Handler mHandlerDelayActionExpand;
    private Runnable mRunnableDelayActionExpand;
    private void delayActionExpand() {
        if(mHandlerDelayActionExpand == null) {
            mHandlerDelayActionExpand = new Handler();
        }
        if(mRunnableDelayActionExpand == null) {
            mRunnableDelayActionExpand = new Runnable() {
                @Override
                public void run() {
                    SLPUtils.setExpandCollapseAnimation(mRecyclerView);
                    int nb = mIsSearch ? 10 : 3;
                    setModelSize(nb, mSearch);
                }
            };
        }
        // With a delay of 0 the resize runs on the handler's looper after the current message, not
        // inside showExpand. It expands to 3 items (main) or 10 (search).
        mHandlerDelayActionExpand.postDelayed(mRunnableDelayActionExpand, 0L);
    }

    /**
     * Queries of 2 or more characters start a background search; shorter or null queries hide the
     * card and report 0 results to the search manager.
     */
    @Override
    public void search(final String search) {
        super.search(search);
        if (search != null && search.length() >= 2) {
            Pair result = ThreadBlock.addSingleTask(mThreadSearchHandler,mThreadSearchHandlerThread,CALENDAR_SEARCH, mContext,false, new ThreadBlock.OnThread() {

                @Override
                public ArrayList<SLPCalendarEvent> run() {
                    // The query is checked against mSearch again on the background thread, so a
                    // query already replaced by a newer one skips the calendar read and returns
                    // null.
                    return search.equals(mSearch) && SLPUIManager.getInstance() != null ? SLPUIManager.getInstance().getCalendarEvents(search) : null;
                }

                @Override
                public void onTerminate(Object result, Exception exception) {
                    /**
                     * Manage the result on UiThread
                     */
                    if(result != null && search.equals(mSearch)) {
                        mSearchModel = (ArrayList<SLPCalendarEvent>) result;
                        if(SLPSearchManager.getInstance() != null)
                            SLPSearchManager.getInstance().updateCardSearchHasResult(search,mSearchModel.size());
                        if (mSearchModel.size() > 0) {
                            // The result is sliced with the current mSizeModel, so a card that is
                            // already expanded keeps showing up to 10 matches. The footer shows
                            // only with more than 3 matches, the collapsed size.
                            setModelSize(mSizeModel, search);
                            setVisibility(View.VISIBLE);
                            setToolbarTitle(mContext.getString(R.string.slp_event_search_title,mSearchModel.size()));
                            setLayoutEnable(true);
                            showFooterAction(mSearchModel.size()>3);
                        } else {
                            setVisibility(View.GONE);
                        }
                    }
                }
            });
        /*
         * Select the OldThread or the new one
         */
            if(result != null) {
                // The pair's order is the same as in updateModel: thread first, handler second.
                mThreadSearchHandler = (MyHandler) result.second;
                mThreadSearchHandlerThread = (HandlerThread) result.first;
            }
        } else {
            setVisibility(View.GONE);
            if(SLPSearchManager.getInstance() != null)
                SLPSearchManager.getInstance().updateCardSearchHasResult(search,0);
        }
    }
}
