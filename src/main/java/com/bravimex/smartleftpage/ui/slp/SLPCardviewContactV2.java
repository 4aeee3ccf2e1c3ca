/*
 * Shows a card with a four-column grid of contacts, either as a main-page card ordered by recent
 * or favourite contacts or as a search-result card. updateModel loads up to 12 contacts on a
 * background handler thread, sorts them with favourites first and then by recency, and stores them
 * in the static mContactModel. search does the same for a query and fills the static
 * mSearchContactModel. setModelSize then runs an AsyncTask that takes the first 4 or 12 entries
 * and diffs them against the adapter through CallBackUpdate. Models, size, sort order and handler
 * threads are static, so every instance shares them, and initView must run first because it
 * creates the layouts, adapter and lists.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPContactAdapterV2;
import com.bravimex.smartleftpage.comparator.ComparatorContactsV2;
import com.bravimex.smartleftpage.manager.PermissionManager;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.slputils.SearchUtils;
import com.bravimex.smartleftpage.ui.AppLaunchingView;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.utils.LayoutUtils;
import com.telmera.utils.LogUtil;
import com.telmera.utils.MyHandler;
import com.telmera.utils.PermissionUtils;
import com.telmera.utils.ThreadBlock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The search flag given to the constructor goes to the parent card and is read here as mIsSearch.
 * It decides whether toolbar menus, empty states and model loading apply.
 */
public class SLPCardviewContactV2 extends SLPCardview {
    private static final String TAG = SLPCardviewContactV2.class.getSimpleName();

    /**
     * Key under "slp_shared_prefs" that holds a SortOrderType constant name. initView reads it
     * with Recent as the default, and updateTypeModel writes it.
     */
    private static final String SLP_CONTACT_MODEL_TYPE = "slp_contact_model_type";

    /**
     * Ids matched against SLPMenuItem.getId() in the menu callback. The menu offers either the
     * favourite or the recent id, whichever ordering is not active, always together with hide.
     */
    private static final String menuFavorite = "slp_menu_contact_favorite";
    private static final String menuRecent = "slp_menu_contact_recent";
    private static final String menuHide = "slp_menu_contact_hide";

    /**
     * Names for the two ThreadBlock handler threads, so searching and model loading run on
     * separate threads.
     */
    private static final String SEARCH_CONTACT = "search-contact-thread";
    private static final String UPDATE_CONTACT = "update-contact-thread";

    /**
     * These fields are static, so the main card and the search card share them, and any initView
     * call replaces both lists with empty ones. mContactModel holds the sorted contacts from
     * updateModel, mSearchContactModel holds the last accepted search result, and mSizeModel is
     * the number of cells shown.
     */
    private static DbProvider.SortOrderType mTypeModel;
    private static ArrayList<SLPContactV2> mContactModel;
    private static ArrayList<SLPContactV2> mSearchContactModel;
    private static int mSizeModel;

    /**
     * NONE shows the grid, NEED_PERMISSION turns the footer into a permission request, and NO_DATA
     * shows an image with a no-data subtitle. getEmptyStates never returns NO_DATA; only
     * updateModel sets it, after an empty load.
     */
    private static final int EMPTY_STATES_NONE = 0;
    private static final int EMPTY_STATES_NEED_PERMISSION = 1;
    private static final int EMPTY_STATES_NO_DATA = 2;

    private View mLayoutEmptyStates;
    private View mLayout;
    private RecyclerView mRecyclerView;
    private SLPContactAdapterV2 mContactAdapter;
    private int mEmptyStates;
    /**
     * Stamp of the latest updateModel call. A background load whose captured stamp no longer
     * matches is dropped, so only the newest request reaches the model.
     */
    private long mTimestampUpdateModel;
    private SLPMenuItemCallback mSLPMenuItemCallback;

    /**
     * Favourites sort before non-favourites, and within each group the newest last-contacted time
     * comes first, because the arguments to Long.compare are swapped. Example: favourite A at 10,
     * plain B at 50 and favourite C at 30 sort as C, A, B.
     */
    private static final Comparator<SLPContactV2> mComparator = new Comparator<SLPContactV2>() {
        @Override
        public int compare(SLPContactV2 o1, SLPContactV2 o2) {
            if(o1.isFavorite() && !o2.isFavorite()) {
                return -1;
            }

            if(!o1.isFavorite() && o2.isFavorite()) {
                return 1;
            }

            return Long.compare(o2.getLastTimeContacted(), o1.getLastTimeContacted());
        }
    };

    /**
     * ThreadBlock.addSingleTask receives these and returns a pair. When the pair is not null it
     * replaces them, so later tasks reuse the same thread.
     */
    private static MyHandler mThreadSearchHandler;
    private static HandlerThread mThreadSearchHandlerThread;
    private static MyHandler mThreadUpdateModelHandler;
    private static HandlerThread mThreadUpdateModelHandlerThread;

    public SLPCardviewContactV2(Context context, boolean search) {
        super(context, search);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (SLPUIManager.getInstance() != null) {
            SLPUIManager.getInstance().addSLPUIManagerListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (SLPUIManager.getInstance() != null) {
            SLPUIManager.getInstance().removeSLPUIManagerListener(this);
        }
    }

    /**
     * Without a manager or launcher activity this returns before any list, layout or adapter is
     * created. The other methods here use those objects, so they rely on this completing.
     */
    public void initView() {
        super.initView();

        SLPUIManager slpui = SLPUIManager.getInstance();
        if(slpui == null) {
            return;
        }
        if(slpui.getLauncherActivity() == null) {
            return;
        }
        setToolbarIcon(R.drawable.ic_contacts);

        mContactModel = new ArrayList<>();
        mSearchContactModel = new ArrayList<>();

        // Enum.valueOf throws IllegalArgumentException when the stored string is not a
        // SortOrderType name.
        String modelType = SLPUIManager.getInstance().getLauncherActivity().getSharedPreferences("slp_shared_prefs", Context.MODE_PRIVATE).getString(SLP_CONTACT_MODEL_TYPE, DbProvider.SortOrderType.Recent.name());
        mTypeModel = DbProvider.SortOrderType.valueOf(modelType);

        // Each sort branch persists the new order and reloads at the current size. After 123 ms it
        // rebuilds the menu so it offers the opposite order plus hide, then sends a tracking
        // bundle. The hide branch shows a spinner and, after 1000 ms, detaches this card and calls
        // hideSLPItemData(2).
        mSLPMenuItemCallback = new SLPMenuItemCallback() {
            @Override
            public void menuItemClicked(SLPMenuItem item) {
                if(menuFavorite.equals(item.getId())) {
                    updateTypeModel(DbProvider.SortOrderType.Favourite);
                    // Passing mSizeModel keeps an expanded card at 12 cells after the reload.
                    updateModel(mSizeModel);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<SLPMenuItem> items = new ArrayList<SLPMenuItem>();
                            items.add(new SLPMenuItem(menuRecent, mContext.getString(R.string.bottom_tab_recents)));
                            items.add(new SLPMenuItem(menuHide, mContext.getString(R.string.slp_cardview_menu_hide)));

                            setToolbarMenu(items, mSLPMenuItemCallback);
                        }
                    }, 123);

                    // The tracking bundle's source is main or search depending on mIsSearch, its
                    // action is the chosen sort, and its event name is the contact card. Every
                    // tracking block in this file builds the same shape.
                    Bundle params = new Bundle();
                    if (!mIsSearch) {
                        params.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                    } else {
                        params.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                    }
                    params.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_sort_favorites));
                    params.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_contact));
                    SLPUIManager.getInstance().sendWikoTracking(params);
                } else if(menuRecent.equals(item.getId())) {
                    updateTypeModel(DbProvider.SortOrderType.Recent);
                    updateModel(mSizeModel);

                    Bundle params = new Bundle();
                    if (!mIsSearch) {
                        params.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                    } else {
                        params.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                    }
                    params.putString(mContext.getResources().getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_sort_recent));
                    params.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_contact));
                    SLPUIManager.getInstance().sendWikoTracking(params);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<SLPMenuItem> items = new ArrayList<SLPMenuItem>();
                            items.add(new SLPMenuItem(menuFavorite, mContext.getString(R.string.bottom_tab_favorites)));
                            items.add(new SLPMenuItem(menuHide, mContext.getString(R.string.slp_cardview_menu_hide)));

                            setToolbarMenu(items, mSLPMenuItemCallback);
                        }
                    }, 123);
                } else if(menuHide.equals(item.getId())) {
                    showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.slp_loader_hide));

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The card may already have lost its parent during the one-second
                            // delay, so the removal is skipped when there is none.
                            final View parent = (View)SLPCardviewContactV2.this.getParent();
                            if (parent != null) {
                                ((ViewGroup)parent).removeView(SLPCardviewContactV2.this);
                            }
                            showToolbarLoadingProgressbar(false);
                            SLPUIManager.getInstance().hideSLPItemData(2);
                        }
                    }, 1000);

                    Bundle params = new Bundle();
                    if (!mIsSearch) {
                        params.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                    } else {
                        params.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                    }
                    params.putString(mContext.getResources().getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_hide));
                    params.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_contact));
                    slpui.sendWikoTracking(params);
                }
            }
        };

        // Only the main card gets a title, sort menu, empty-state layout and custom footer; the
        // search card uses the default footer. mLayoutEmptyStates therefore exists only when
        // mIsSearch is false, and every use of it below is reached only on that path.
        if (!mIsSearch) {
            // Set Toolbar
            setToolbarTitle(mTypeModel == DbProvider.SortOrderType.Favourite ? R.string.conatcts_favorites_title : R.string.conatcts_recent_title);

            ArrayList<SLPMenuItem> menuItems = new ArrayList<SLPMenuItem>();
            // The menu shows whichever order is not active: a card in Recent order offers
            // Favourite, and a card in Favourite order offers Recent.
            if(mTypeModel != DbProvider.SortOrderType.Favourite) {
                menuItems.add(new SLPMenuItem(menuFavorite, mContext.getString(R.string.bottom_tab_favorites)));
            } else if (mTypeModel != DbProvider.SortOrderType.Recent) {
                menuItems.add(new SLPMenuItem(menuRecent, mContext.getString(R.string.bottom_tab_recents)));
            }
            menuItems.add(new SLPMenuItem(menuHide, mContext.getString(R.string.slp_cardview_menu_hide)));
            setToolbarMenu(menuItems, mSLPMenuItemCallback);

            // Create view
            initViewEmptyStates();

            // Set footerAction
            setFooterActionListener(new SLPCardview.SLPCardviewFooterActionInterface() {
                // While permission is missing, the footer requests READ_CONTACTS, going through
                // PermissionManager first when the launcher does not use the library. Otherwise it
                // records expand or collapse and toggles with showExpand.
                @Override
                public void onClickAction() {
                    if(mEmptyStates != EMPTY_STATES_NEED_PERMISSION) {
                        Bundle params = new Bundle();
                        if (!mIsSearch) {
                            params.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                        } else {
                            params.putString(mContext.getResources().getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
                        }
                        if (!mIsExpand) {
                            params.putString(mContext.getResources().getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_expand));
                        } else {
                            params.putString(mContext.getResources().getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_collapse));
                        }
                        params.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_contact));
                        SLPUIManager.getInstance().sendWikoTracking(params);
                        showExpand(!mIsExpand);
                    } else {
                        if (!SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                            PermissionManager.requestForContacts(SLPUIManager.getInstance().getLauncherActivity());
                        }
                        PermissionUtils.checkPermissions(SLPUIManager.getInstance().getLauncherActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
                    }
                }
            });
        } else {
            setDefaultFooterAction();
        }

        // Create view
        initViewContact();

        // Four cells fill exactly one row of the four-column grid when collapsed; expanded,
        // showExpand uses 12, which is three rows.
        mSizeModel = 4;
        // Only the NONE state loads contacts. A search card in a permission state shows nothing
        // here, and a main card shows its empty-state layout without animation.
        mEmptyStates = getEmptyStates();
        if (mEmptyStates == EMPTY_STATES_NONE) {
            updateModel(mSizeModel);
        } else if (!mIsSearch) {
            updateViewEmptyStates(true);
        }
    }

    /**
     * The empty-state layout starts INVISIBLE and sits in the container next to the grid.
     * updateViewEmptyStates later makes it visible.
     */
    private void initViewEmptyStates() {
        mLayoutEmptyStates = LayoutInflater.from(mContext).inflate(R.layout.slp_text_info, null);
        mLayoutEmptyStates.setVisibility(View.INVISIBLE);

        TextView tvTitleEmptyStates = (TextView)mLayoutEmptyStates.findViewById(R.id.slp_text_title);
        tvTitleEmptyStates.setText(R.string.slp_contact_empty_states_title);
        ImageView ivImageEmptyStates = (ImageView)mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img);
        ivImageEmptyStates.setImageResource(R.drawable.img_empty_contacts);

        mContainerView.addView(mLayoutEmptyStates);
    }

    /**
     * The footer is turned on first so the permission button can appear. The state-specific text
     * runs inside updateEmptyStates. If the grid is visible, both views go to the 150 ms fade
     * helper, with the empty layout first and the grid second. If not, the empty layout fades
     * alone when animated, or is updated and shown at once.
     */
    private void updateViewEmptyStates(boolean animated) {
        final TextView emptyStatesTitle = (TextView)mLayoutEmptyStates.findViewById(R.id.slp_text_title);
        final TextView emptyStatesText = (TextView)mLayoutEmptyStates.findViewById(R.id.slp_text_info);
        showFooterAction(true);

        Runnable updateEmptyStates = new Runnable() {
            @Override
            public void run() {
                switch (mEmptyStates) {
                    // The permission state hides the image, shows the title and permission text,
                    // clears the subtitle and sets the footer to the enable-permissions label.
                    case EMPTY_STATES_NEED_PERMISSION:
                        mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.INVISIBLE);
                        emptyStatesTitle.setVisibility(View.VISIBLE);
                        emptyStatesText.setText(R.string.slp_contact_empty_states_permission);
                        emptyStatesText.setVisibility(View.VISIBLE);

                        setFooterTVText(R.string.button_enable_permissions);
                        setToolbarSubTitle(null);
                        setLayoutEnable(true);
                        break;
                    // The no-data state shows only the image, keeps the order-specific title and
                    // puts the no-data text in the subtitle.
                    case EMPTY_STATES_NO_DATA:
                        emptyStatesTitle.setVisibility(View.GONE);
                        emptyStatesText.setVisibility(View.GONE);
                        mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img).setVisibility(View.VISIBLE);

                        setToolbarTitle(mContext.getString(mTypeModel == DbProvider.SortOrderType.Favourite ? R.string.conatcts_favorites_title : R.string.conatcts_recent_title));
                        setToolbarSubTitle(R.string.slp_empty_states_no_data);
                        setLayoutEnable(false);
                        break;
                    case EMPTY_STATES_NONE:
                    default:
                        break;
                }
            }
        };

        if (mLayout.getVisibility() == View.VISIBLE) {
            LayoutUtils.startFadeInOutCardViewAnimation(150, mLayoutEmptyStates, mLayout, updateEmptyStates, View.INVISIBLE);
        } else if (animated) {
            LayoutUtils.startFadeInOutCardViewAnimation(150, mLayoutEmptyStates, mLayoutEmptyStates, updateEmptyStates, View.INVISIBLE);
        } else {
            updateEmptyStates.run();
            mLayoutEmptyStates.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add and remove animations take zero time and predictive animations are off, so the removes
     * and inserts issued by SetModelSizeAsyncTask show at once. The adapter starts empty, so the
     * first diff inserts every entry. The grid stays GONE until onPostExecute shows it.
     */
    private void initViewContact() {
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.slp_contacts_layout, null);
        mLayout.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView)mLayout.findViewById(R.id.contactsRecyclerView);
        mRecyclerView.getItemAnimator().setAddDuration(0);
        mRecyclerView.getItemAnimator().setRemoveDuration(0);

        final int spacingInPixels = (int) mContext.getResources().getDimension(R.dimen.margin_ten);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(0, 0, 0, spacingInPixels));

        // Left and right margins come from default_margin and are applied to the RecyclerView's
        // own layout params.
        int margin = (int)getResources().getDimension(R.dimen.default_margin);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mRecyclerView.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        mRecyclerView.setLayoutParams(params);

        mContactAdapter = new SLPContactAdapterV2(mContext, new ArrayList<SLPContactV2>(), (AppLaunchingView)mLayout.findViewById(R.id.animation_layer), mIsSearch);
        mRecyclerView.setAdapter(mContactAdapter);

        mContainerView.addView(mLayout);
    }

    /**
     * Returns NEED_PERMISSION in two cases: the launcher does not use the library and
     * PermissionManager reports contacts are not ready, or READ_CONTACTS is still needed by the
     * launcher activity. It returns NONE otherwise, including when there is no manager or external
     * context.
     */
    private int getEmptyStates() {
        if (SLPUIManager.getInstance() != null && SLPUIManager.getInstance().getExternalContext() != null) {
            SLPUIManager.getInstance().getExternalContext().getPackageName();
            if (!SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary() && !PermissionManager.readyForContacts(mContext, "com.bravimex.smartleftpage")) {
                return EMPTY_STATES_NEED_PERMISSION;
            } else if (PermissionUtils.needPermissions(SLPUIManager.getInstance().getLauncherActivity(), new String[]{Manifest.permission.READ_CONTACTS})) {
                return EMPTY_STATES_NEED_PERMISSION;
            }
        }
        return EMPTY_STATES_NONE;
    }

    /**
     * Static with a weak reference, so a queued task never keeps the card alive. If the card has
     * been collected by onPostExecute, the task does nothing.
     */
    private static class SetModelSizeAsyncTask extends AsyncTask<Void, Void, ArrayList<SLPContactV2>> {
        private WeakReference<SLPCardviewContactV2> mWeakCardView;
        private CallBackUpdate callBackUpdate;
        private int sizeModel;
        private String search;
        private boolean isSearch;
        private final boolean expand;

        SetModelSizeAsyncTask(WeakReference<SLPCardviewContactV2> weakCardView, boolean expand, String search, int newModelSize, CallBackUpdate callBackUpdate, boolean isSearch) {
            this.search = search;
            this.sizeModel = newModelSize;
            this.callBackUpdate = callBackUpdate;
            this.mWeakCardView = weakCardView;
            this.isSearch = isSearch;
            this.expand = expand;
        }

        @Override
        protected ArrayList<SLPContactV2> doInBackground(Void... params) {
            // Copies at most sizeModel entries, from the search list when a search string was
            // given, otherwise from the main list. Example: with 7 loaded contacts, size 4 takes
            // the first 4 and size 12 takes all 7. Both branches require mContactModel to be
            // non-null.
            final ArrayList<SLPContactV2> contactEntities = new ArrayList<>(sizeModel);

            if (mWeakCardView.get() != null && mContactModel != null) {
                if (search != null) {
                    int sizeCount = mSearchContactModel.size();
                    for (int i = 0; i < sizeCount && i < sizeModel; i++) {
                        contactEntities.add(mSearchContactModel.get(i));
                    }
                } else {
                    int modelCount = mContactModel.size();
                    for (int i = 0; i < modelCount && i < sizeModel; i++) {
                        contactEntities.add(mContactModel.get(i));
                    }
                }
            }
            return contactEntities;
        }

        /**
         * Diffs the new slice against the adapter's current contacts. A layout transition is
         * requested only when the counts differ, every removal is applied before any insertion,
         * and membership is tested with ContactEntries.hasContact.
         */
        protected void onPostExecute(ArrayList<SLPContactV2> finalContactEntities) {
            final SLPCardviewContactV2 card = mWeakCardView.get();
            if (card == null) {
                return;
            }
            SLPContactAdapterV2.ContactEntries newEntries = new SLPContactAdapterV2.ContactEntries(finalContactEntities);
            SLPContactAdapterV2.ContactEntries oldEntries = new SLPContactAdapterV2.ContactEntries(card.mContactAdapter.getContact());
            ArrayList<SLPContactV2> itemsRemoved = new ArrayList<SLPContactV2>();

            if(finalContactEntities.size() != oldEntries.size()){
                callBackUpdate.startTransition();
            }

            for (SLPContactV2 contact : oldEntries) {
                if (!newEntries.hasContact(contact)) {
                    itemsRemoved.add(contact);
                }
            }

            for(SLPContactV2 contact : itemsRemoved) {
                callBackUpdate.itemRemoved(contact);
            }

            for (SLPContactV2 contact : newEntries) {
                if (!oldEntries.hasContact(contact)) {
                    int indexToAdd = 0;
                    // The insert position is the contact's index in the new slice, capped at the
                    // old entry count measured before the removals.
                    if(finalContactEntities.indexOf(contact) > oldEntries.size()) {
                        indexToAdd = oldEntries.size();
                    } else {
                        indexToAdd = finalContactEntities.indexOf(contact);
                    }
                    callBackUpdate.itemInsert(contact, indexToAdd);
                }
            }

            // On the main card, the title follows the sort order. See-more shows when expanded or
            // when the slice holds every loaded contact, and the layout is enabled only above 4
            // contacts. Example: 3 loaded contacts collapsed give a slice of 3, so see-more shows
            // and the layout is disabled.
            if (!isSearch) {
                card.setToolbarTitle(mTypeModel == DbProvider.SortOrderType.Favourite ? R.string.conatcts_favorites_title : R.string.conatcts_recent_title);
                if (expand) {
                    // With zero delay, the footer update runs as a later main-thread message,
                    // after this onPostExecute and any messages already queued.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            card.showSeeMoreVisible(expand || finalContactEntities.size() == mContactModel.size());
                            card.setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
                            card.setLayoutEnable(mContactModel.size() > 4);
                        }
                    }, 0);
                } else {
                    card.setFooterTVText(R.string.slp_footer_action_expand);
                    card.showSeeMoreVisible(expand || finalContactEntities.size() == mContactModel.size());
                    card.setLayoutEnable(mContactModel.size() > 4);
                }
                // If the empty-state layout is showing, it fades out while the grid fades in. The
                // argument roles are the reverse of the call in updateViewEmptyStates.
                if (card.mLayoutEmptyStates.getVisibility() == View.VISIBLE) {
                    LayoutUtils.startFadeInOutCardViewAnimation(150, card.mLayout, card.mLayoutEmptyStates, null, View.INVISIBLE);
                } else {
                    card.mLayout.setVisibility(View.VISIBLE);
                }
            } else {
                card.mLayout.setVisibility(View.VISIBLE);
                card.setFooterTVText(expand ? R.string.slp_footer_action_collapse : R.string.slp_footer_action_expand);
            }
        }
    }

    /**
     * Steps of the diff that onPostExecute reports: startTransition when the size changes, then
     * one itemRemoved per dropped contact, then one itemInsert per new contact with its target
     * index.
     */
    public interface CallBackUpdate {
        void startTransition();
        void itemRemoved(SLPContactV2 contact);
        void itemInsert(SLPContactV2 contact, int index);
        void finishNotify();
    }

    /**
     * Sets the shared size and starts a diff task, one task at a time. Each callback mutates the
     * adapter at once and posts the matching notify to this view's queue.
     */
    private void setModelSize(int newSize, String search) {
        // Stored in the static field so later updateModel, search and showExpand calls reuse the
        // current size.
        mSizeModel = newSize;
        // mIsExpand is captured when the task is created. The footer label and see-more choice
        // follow that snapshot, even if the card is toggled again before the task finishes.
        new SetModelSizeAsyncTask(new WeakReference<>(this), mIsExpand, search, newSize, new CallBackUpdate() {
            @Override
            public void startTransition() {
                // Posting delays the transition until the onPostExecute that called this has
                // returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        SLPUtils.startRecyclerLayoutTransition(mRecyclerView);
                    }
                });
            }

            @Override
            public void itemRemoved(SLPContactV2 contact) {
                // The adapter changes and is notified in the same step on the main thread, so no
                // layout pass sees the new count before the notification.
                final int pos = mContactAdapter.remove(contact);
                mContactAdapter.notifyItemRemoved(pos);
                LogUtil.d(TAG, "notify Item removed");
            }

            @Override
            public void itemInsert(SLPContactV2 contact, final int wantedPos) {
                mContactAdapter.insertItem(contact, wantedPos);
                mContactAdapter.notifyItemInserted(wantedPos);
                LogUtil.d(TAG, "notify Item added");
            }

            @Override
            public void finishNotify() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mContactAdapter.notifyDataSetChanged();
                        LogUtil.d(TAG, "notifydataSetChanged");
                    }
                });
                mContactAdapter.notifyDataSetChanged();
            }
        }, mIsSearch).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The card hides itself and reports zero results for a null query, a query under two
     * characters, or missing permission. Example: "a" is hidden with a count of 0.
     */
    public void search(final String search) {
        super.search(search);

        final SLPSearchManager searchManager = SLPSearchManager.getInstance();
        if(searchManager == null) {
            return;
        }

        LogUtil.d(TAG, "Start search");
        if(search == null || search.length() < 2 || getEmptyStates() != EMPTY_STATES_NONE) {
            setVisibility(View.GONE);
            searchManager.updateCardSearchHasResult(search, 0);
            return;
        }

        final SLPUIManager instance = SLPUIManager.getInstance();
        if(instance == null) {
            return;
        }

        Pair<HandlerThread, MyHandler> handlerThreadMyHandler = ThreadBlock.addSingleTask(mThreadSearchHandler, mThreadSearchHandlerThread, SEARCH_CONTACT, mContext, false, new ThreadBlock.OnThread() {
            @Override
            public ArrayList<SLPContactV2> run() {
                // The query is lowercased once and used both for the lookup and for
                // ComparatorContactsV2. The result is then re-sorted with mComparator, so
                // favourites and recency decide the final order.
                String lowerCaseSearch = search.toLowerCase();
                final ArrayList<SLPContactV2> result;
                // In demo mode the result is null, so onTerminate changes nothing and no count is
                // reported.
                if(!DemoMode.getInstance().isEnabled()) {
                    result = SearchUtils.getAllContactsV2WithKey(instance.getContext(), lowerCaseSearch, new ComparatorContactsV2(mContext, lowerCaseSearch), -1);
                } else {
                    result = null;
                }

                // The query is compared with the card's current mSearch on the worker and again in
                // onTerminate. A result for a query the user has since changed is dropped at
                // either point.
                if (result != null && search.equals(mSearch)) {
                    Collections.sort(result, mComparator);
                    return result;
                }
                return null;
            }

            @Override
            public void onTerminate(Object result, Exception exception) {
                if(result != null && search.equals(mSearch)) {
                    // The result is kept in the shared search list, and its count is reported even
                    // when it is zero.
                    mSearchContactModel = (ArrayList)result;
                    if(SLPSearchManager.getInstance() == null) {
                        return;
                    }
                    // Call search manager to update result
                    SLPSearchManager.getInstance().updateCardSearchHasResult(search, mSearchContactModel.size());

                    // Update contact by search contact
                    if(mSearchContactModel.size() > 0) {
                        // Passing the query makes the diff task read from mSearchContactModel. The
                        // size stays at mSizeModel, so the slice can be smaller than the count in
                        // the title.
                        setModelSize(mSizeModel, search);
                        setVisibility(View.VISIBLE);
                        setToolbarTitle(mContext.getString(R.string.slp_contacts_search_title, mSearchContactModel.size()));
                        setLayoutEnable(true);
                        // The expand footer appears only when there are more than 3 results; for
                        // example, 5 results show it and 3 do not.
                        showFooterAction(mSearchContactModel.size() > 3);
                    } else {
                        setVisibility(View.GONE);
                    }
                }
            }
        });
        // Keeps the thread and handler that ThreadBlock returned, so the next search reuses them.
        if(handlerThreadMyHandler != null) {
            mThreadSearchHandler = handlerThreadMyHandler.second;
            mThreadSearchHandlerThread = handlerThreadMyHandler.first;
        }
    }

    public void displaySearchResult() {
    }

    public void showExpand(boolean expand) {
        // mIsExpand is read after the parent call, and the size is 12 when expanded, 4 otherwise.
        // Passing mSearch makes a non-null query use the search list. No rebuild happens while in
        // an empty state.
        super.showExpand(expand);
        if(mEmptyStates == EMPTY_STATES_NONE) {
            setModelSize(mIsExpand ? 12 : 4, mSearch);
        }
    }

    /**
     * Runs only in the NONE or NO_DATA states. It always fetches 12 contacts, so expanding later
     * only changes the slice without reloading. A search card's worker returns null, so
     * onTerminate ignores it.
     */
    private void updateModel(final int newSizeModel) {
        LogUtil.d(TAG, "updateModel 1");
        if (mEmptyStates == EMPTY_STATES_NONE || mEmptyStates == EMPTY_STATES_NO_DATA ) {
            // Update model
            mTimestampUpdateModel = System.currentTimeMillis();
            final long timestampUpdateModel = mTimestampUpdateModel;

            setToolbarSubTitle(null);

            Pair<HandlerThread, MyHandler> handlerThreadMyHandler = ThreadBlock.addSingleTask(mThreadUpdateModelHandler, mThreadUpdateModelHandlerThread, UPDATE_CONTACT, mContext, false, new ThreadBlock.OnThread() {
                @Override
                public Object run() {
                    if (!mIsSearch) {
                        try {
                            SLPUIManager slpui = SLPUIManager.getInstance();
                            if(slpui == null) {
                                return null;
                            }
                            ArrayList<SLPContactV2> contacts = slpui.getContactHelper().getContactsV2(mTypeModel, 12);
                            // Checked after the fetch, which is the slow part, so a load overtaken
                            // by a newer updateModel is dropped before sorting.
                            if(timestampUpdateModel != mTimestampUpdateModel) {
                                return null;
                            }

                            LogUtil.d(TAG, "updateModel 2");

                            Collections.sort(contacts, mComparator);
                            return contacts;
                        } catch (Exception e) {

                        }
                    }
                    return null;
                }

                @Override
                public void onTerminate(Object result, Exception exception) {
                    // A non-list result, such as null from a missing manager or a caught
                    // exception, is ignored. An empty list switches to NO_DATA with an animated
                    // empty state, and a non-empty list is sliced to the requested size.
                    if(result instanceof ArrayList && timestampUpdateModel == mTimestampUpdateModel) {
                        mContactModel = (ArrayList<SLPContactV2>)result;
                        if(mContactModel.size() > 0) {
                            setModelSize(newSizeModel, null);
                        } else {
                            mEmptyStates = EMPTY_STATES_NO_DATA;
                            updateViewEmptyStates(true);
                        }
                    }
                }
            });
            if(handlerThreadMyHandler != null) {
                mThreadUpdateModelHandler = handlerThreadMyHandler.second;
                mThreadUpdateModelHandlerThread = handlerThreadMyHandler.first;
            }
        }
    }

    /**
     * The static order changes even without a manager, but it is only persisted when a manager
     * exists. apply() writes the preference asynchronously.
     */
    private void updateTypeModel(DbProvider.SortOrderType newTypeModel) {
        mTypeModel = newTypeModel;

        if (SLPUIManager.getInstance() == null) {
            return;
        }
        SLPUIManager.getInstance().getLauncherActivity().getSharedPreferences("slp_shared_prefs", Context.MODE_PRIVATE).edit().putString(SLP_CONTACT_MODEL_TYPE, mTypeModel.name()).apply();
    }

    @Override
    public boolean onBackPressed() {
        // If a view with id applicationsRecyclerView is visible in the container, back hides it
        // with its empty state and separators, restores the order title and consumes the event by
        // returning true.
        final View recyclerView = mContainerView.findViewById(R.id.applicationsRecyclerView);
        if (null != recyclerView && View.VISIBLE == recyclerView.getVisibility()) {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.contactApplicationsEmptyStates).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.sep_top_app_layout).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.sep_top_app_layout_img).setVisibility(View.GONE);
            setToolbarTitle(mContext.getString(mTypeModel == DbProvider.SortOrderType.Favourite ? R.string.conatcts_favorites_title : R.string.conatcts_recent_title));
            return true;
        }
        return false;
    }

    @Override
    public void leaveSLP() {
        if (!mIsSearch) {
            onBackPressed();
            showExpand(false);
        }
    }

    /**
     * Opens the contacts app through PackageUtils and then sends a see-more tracking bundle. The
     * bundle is sent only when a manager exists.
     */
    public void seeMoreAction() {
        PackageUtils.startContactsApp(mContext);

        Bundle params = new Bundle();
        if (!mIsSearch) {
            params.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
        } else {
            params.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_search));
        }
        params.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_see_more));
        params.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_contact));
        if (SLPUIManager.getInstance() != null) {
            SLPUIManager.getInstance().sendWikoTracking(params);
        }
    }

    /**
     * Only search cards ask to wait for results; main cards report false.
     */
    public boolean shouldWaitForSearchResult() {
        return mIsSearch;
    }

    public void onShow(boolean show, boolean animation) {
        super.onShow(show, animation);
        // Continues only when show is false and this is not a search card, so the work happens
        // when a main card is hidden. It then rechecks permission: if an empty state applies, the
        // view animates only when the state changed; otherwise the model reloads at the current
        // size.
        if (show != mIsSearch || show) {
            return;
        }
        int lastEmptyStates = mEmptyStates;
        mEmptyStates = getEmptyStates();
        if (mEmptyStates != EMPTY_STATES_NONE) {
            updateViewEmptyStates(lastEmptyStates != mEmptyStates);
        } else {
            updateModel(mSizeModel);
        }
    }
}
