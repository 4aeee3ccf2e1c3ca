/*
 * Runs the search screen: it builds one reusable search view holding a fixed stack of result cards
 * and feeds each typed keyword to every card. A single instance is created through
 * getInstanceInit, and getSearchView inflates the layout on first use, then sets up providers,
 * cards and listeners in that order. Text edits, keyboard actions and history taps all go through
 * updateSearch, which re-runs the cards only when the keyword changes. Cards that wait for results
 * report back through updateCardSearchHasResult, and the shared counters there decide when to swap
 * the web-search button for the web-search card. Touch and keyboard-layout listeners decide when
 * the search ends.
 */
package com.bravimex.smartleftpage.manager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.bean.SearchMessages;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.slp.SLPCardview;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewApplication;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewCalendarEvent;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewContactV2;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewFileSearch;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewLastSearch;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewMessageSearch;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewSearchOnWeb;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewSettingSearch;
import com.bravimex.smartleftpage.ui.slp.SLPLastSearchItem;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.plattysoft.leonids.ParticleSystem;
import com.telmera.slp.Constants;
import com.telmera.utils.ResourceUtils;
import com.telmera.slp.web.GoogleChromeProvider;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;
import com.telmera.utils.LogUtil;
import com.telmera.utils.NavigationBarUtils;
import com.telmera.utils.PermissionUtils;
import com.telmera.wikotracking.TrackingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SLPSearchManager implements SLPUIManager.SLPUIManagerInterface {
    private static final String TAG = SLPSearchManager.class.getSimpleName();

    /**
     * Only the first getInstanceInit call creates it, so later arguments are ignored; it is null
     * before that call and again after destroyInstance.
     */
    private static SLPSearchManager instance = null;

    private ParticleSystem mParticleSystem;

    private TextWatcher mSearchTextWatcher;

    private KeyboardLayoutListener mKeyboardLayoutListener;

    private ApplicationManager mApplicationManager;
    private SettingsSearchManager mSettingSearchManager;

    private Context mContext;
    private Context mExternalContext;
    private Activity mLauncherActivity;
    private View mSearchView;
    /**
     * Keyword currently applied to the cards, which updateSearch compares case-insensitively.
     * Results reported for any other keyword are ignored.
     */
    private String mLastSearch;
    private ArrayList<SLPCardview> mModelCardviewSearch;
    private SLPCardviewLastSearch mLastSearchCardview;
    private SLPCardviewSearchOnWeb mSearchOnWebCardview;

    /**
     * Caches package contexts by package name; a failed lookup stores null, so later calls return
     * null without retrying.
     */
    private Map<String, Context> mContextMap = new HashMap<String, Context>();
    /**
     * Number of cards still expected to report through updateCardSearchHasResult for the current
     * keyword.
     */
    private int mNbCardSearch;
    /**
     * Sum of result counts reported for the current keyword.
     */
    private int mNbSearchResult;

    private View mFooterView;

    public static SLPSearchManager getInstanceInit(Context context, Context externalContext, Activity launcherActivity) {
        if (instance == null) {
            instance = new SLPSearchManager(context, externalContext, launcherActivity);
        }
        return instance;
    }

    public static final SLPSearchManager getInstance() {
        return instance;
    }

    private SLPSearchManager(Context context, Context externalContext,
                             Activity launcherActivity) {
        // If a context is null, its getPackageName log call throws; the exception is sent to
        // tracking and the fields after it stay unassigned.
        try {
            this.mContext = context;
            LogUtil.i(TAG, "Context :" + this.mContext.getPackageName());

            this.mExternalContext = externalContext;
            LogUtil.i(TAG, "External Context PackageName:" + this.mExternalContext.getPackageName());

            this.mLauncherActivity = launcherActivity;
            LogUtil.i(TAG, "Launcher Activity PackageName:" + this.mLauncherActivity.getPackageName());

        } catch (Exception ex) {
            TrackingUtils.getInstance().logExceptionWithVersion(ex, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    public final void destroyInstance() {
        instance = null;
    }

    public final View getSearchView(boolean isGlobalSearch) {
        // Reset before the cards are refreshed so every card searches the empty keyword and the
        // later setText("") counts as no change.
        mLastSearch = "";

        // The layout is inflated and wired once; later calls only refresh the cards, and they
        // rebind the search bar only for a global search.
        if (mSearchView == null) {
            mSearchView = SLPUtils.getInflater(mContext).inflate(R.layout.slp_search_layout, null);
            initSearchCardViewModel();
            initSearchBarLayoutView(mSearchView, isGlobalSearch);
        } else {
            updateSearchCardViewModel(mLastSearch);
            if (isGlobalSearch) {
                initSearchBarLayoutView(mSearchView, isGlobalSearch);
            }
        }
        EditText editText = getSearchEditText();
        if (editText != null) {
            // This goes through the text watcher into updateSearch with an empty keyword, which
            // hides both web-search entries.
            editText.setText("");
        }

        SLPUIManager.getInstance().addSLPUIManagerListener(this);

        updateFooterVisibility();

        View container = mSearchView.findViewById(R.id.slp_search_scrollview_container_layout);
        // Top padding clears the status bar; bottom padding clears the navigation bar only when it
        // is a soft one, otherwise zero.
        container.setPadding(container.getPaddingStart(), ResourceUtils.getStatusBarHeight(mContext),
                container.getPaddingEnd(), NavigationBarUtils.hasSoftNavigationBar(mLauncherActivity) ?
                        NavigationBarUtils.getNavigationBarHeight(mContext) : 0);

        mSearchView.setAlpha(1.0f);
        return mSearchView;
    }

    private final void initProviders() {
        mApplicationManager = ApplicationManager.getInstance(mLauncherActivity.getApplicationContext());
        LogUtil.d(TAG, "initProvider : [getApplicationContextPacakge] : "
                + mLauncherActivity.getApplicationContext().getPackageName());
        mSettingSearchManager = SettingsSearchManager.getInstance(mLauncherActivity);
        // Loads the settings search data with the flag false before any card runs a search.
        mSettingSearchManager.importDatabase(false);
    }

    private void initSearchView() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hide the keyboard as soon as the results area is touched
        View scrollView = mSearchView.findViewById(R.id.slp_search_scroll_layout);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the scroll view still handle the same touch after the
                // keyboard is hidden.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        View searchOnWebButton = mSearchView.findViewById(R.id.slp_search_on_web_button_layout);
        searchOnWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (new GoogleChromeProvider(mContext)).openSearch(mContext, mLastSearch);
                // Web searches are stored in history with the history icon, so they show up in the
                // last-search card.
                getInstance().saveLastSearchKeyword(new SLPLastSearchItem(mLastSearch,
                        com.telmera.utils.ResourceUtils.drawableToBitmap(mContext.getDrawable(R.drawable.ic_history_search_image))
                        , 6, null, false));
            }
        });

        // Needs mModelCardviewSearch and mLastSearchCardview, so it must run after
        // initModelSlpCardViewSearch.
        updateSearchCardViewModel(mLastSearch);
    }

    public final void initSearchBarLayoutView(View searchView, final boolean isGlobalSearch) {
        final EditText editText = (EditText) searchView.findViewById(R.id.slp_search_edittext);
        editText.setText("");
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AppLogger.i(TAG, "actionId:" + actionId);
                // The search key applies the trimmed text right away and consumes the event; the
                // done key opens a web search for the keyword already applied and returns false so
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    updateSearch(new SLPLastSearchItem(editText.getText().toString().trim(), null,
                            0, null, false), false);
                    PackageUtils.hideVirtualKeyboard(mContext, editText);
                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    (new GoogleChromeProvider(mContext)).openSearch(mContext, mLastSearch);
                    getInstance().saveLastSearchKeyword(new SLPLastSearchItem(mLastSearch,
                            com.telmera.utils.ResourceUtils.drawableToBitmap(mContext.getDrawable(R.drawable.ic_history_search_image))
                            , 6, null, false));
                    return false;
                }
                return false;
            }
        });

        TextWatcher textWatcher = getSearchTextWatcher();
        // The watcher is one shared instance, so removing it first keeps repeat calls for a global
        // search from registering it twice and running each search twice.
        editText.removeTextChangedListener(textWatcher);
        editText.addTextChangedListener(textWatcher);

        final View clearImage = searchView.findViewById(R.id.clear_edit_text);
        // The first tap clears the text, which resets the cards through the watcher; a tap on an
        // empty field closes the search.
        clearImage.setOnClickListener((View v) -> {
            if (editText.getText().toString().trim().length() > 0) {
                editText.setText("");
            } else {
                endSearch(SLPUIManager.getInstance().isGlobalSearch());
            }
        });

        RelativeLayout layout = (RelativeLayout) mSearchView.findViewById(R.id.slp_search_view_layout);
        KeyboardLayoutListener keyboardLayoutListener = getKeyboardLayoutListener(layout);
        // Same remove-then-add pattern as the watcher, since getKeyboardLayoutListener hands back
        // the one shared listener.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        // Returning true claims the whole gesture so MOVE and UP reach this listener; the largest
        // pointer count seen during the gesture decides whether it counts as one-finger.
        layout.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;
            private int pointerCount;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap or a one-finger swipe up ends the search
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        pointerCount = event.getPointerCount();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int moveFingerCount = event.getPointerCount();
                        if (moveFingerCount > pointerCount) {
                            pointerCount = moveFingerCount;
                        }
                        break;

                    case MotionEvent.ACTION_UP: {
                        if (pointerCount != 1) {
                            // If the movement was with 2 fingers or more,
                            // then do nothing.
                            break;
                        }
                        float deltaX = (startX - event.getX());
                        float deltaY = (startY - event.getY());

                        // Zero movement is a tap. It hides the keyboard if it is up, and only ends
                        // the search if the keyboard is already hidden.
                        if ((deltaX == 0) && (deltaY == 0)) {
                            if (getKeyboardLayoutListener(v).keyboardIsVisible()) {
                                PackageUtils.hideVirtualKeyboard(mContext, layout);
                            } else {
                                try {
                                    endSearch(SLPUIManager.getInstance().isGlobalSearch());
                                } catch (Exception ex) {
                                    TrackingUtils.getInstance().logException(ex);
                                }
                            }
                        } else {
                            // Horizontal tolerance for a swipe, taken from a dimension resource
                            // and scaled by the launcher's density ratio.
                            float swipe_up_settings_delta_x_max = mContext.getResources()
                                    .getDimension(R.dimen.swipe_up_settings_delta_x_max)
                                    * PackageUtils.getDensityRatio(mLauncherActivity.getApplicationContext());

                            // deltaY is start minus end, so a positive value means the finger
                            // moved up. Example: down at (100,500), up at (110,300) gives deltaX
                            // -10 and deltaY 200, which ends the search if the tolerance exceeds
                            // 10.
                            if ((Math.abs(deltaY) > 0) &&
                                    Math.abs(deltaX) < swipe_up_settings_delta_x_max &&
                                    (deltaY >= 0)) {
                                try {
                                    endSearch(SLPUIManager.getInstance().isGlobalSearch());
                                } catch (Exception ex) {
                                    TrackingUtils.getInstance().logException(ex);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });

        View hangoutIcon = searchView.findViewById(R.id.search_bar_icon);
        hangoutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the mode captured when the bar was bound, whereas the clear button and tap
                // handler ask SLPUIManager for the current mode.
                endSearch(isGlobalSearch);
            }
        });
    }

    /**
     * Rebuilds the card list and the layout together, so the stack order matches the list order.
     * The last-search and web cards are kept in fields for later visibility changes.
     */
    private void initModelSlpCardViewSearch() {
        if (mModelCardviewSearch == null) {
            mModelCardviewSearch = new ArrayList<SLPCardview>();
        } else {
            mModelCardviewSearch.clear();
        }

        mLastSearchCardview = new SLPCardviewLastSearch(mContext);
        mModelCardviewSearch.add(mLastSearchCardview);
        mModelCardviewSearch.add(new SLPCardviewApplication(mContext, true));
        mModelCardviewSearch.add(new SLPCardviewContactV2(mContext, true));
        mModelCardviewSearch.add(new SLPCardviewMessageSearch(mContext));
        mModelCardviewSearch.add(new SLPCardviewSettingSearch(mContext));
        mModelCardviewSearch.add(new SLPCardviewFileSearch(mContext));
        mModelCardviewSearch.add(new SLPCardviewCalendarEvent(mContext, true));
        mSearchOnWebCardview = new SLPCardviewSearchOnWeb(mContext);
        mModelCardviewSearch.add(mSearchOnWebCardview);

        LinearLayout layout = (LinearLayout) mSearchView.findViewById(R.id.search_cards_layout);
        // Clearing first keeps a rebuild from adding each card a second time.
        layout.removeAllViews();

        for (SLPCardview cardview : mModelCardviewSearch) {
            layout.addView(cardview);
        }

        // Update footer visibility
        updateFooterVisibility();
    }

    /**
     * Collapses every card whose class differs from the expanded one, so the expanded card and any
     * card of the same class are left unchanged. It does nothing before the cards exist.
     */
    public final void setExpandedCardView(SLPCardview expandedCard) {
        if (mModelCardviewSearch == null) return;

        Class<? extends SLPCardview> expandedCardClass = expandedCard.getClass();

        for (SLPCardview cardview : mModelCardviewSearch) {
            if (!expandedCardClass.equals(cardview.getClass())) {
                cardview.showExpand(false);
            }
        }
    }

    private final void initSearchCardViewModel() {
        LogUtil.d(TAG, "init searchcards , before initProviders");

        // Order matters: providers load first, the cards are built next, then the search view
        // wiring refreshes those cards.
        initProviders();
        initModelSlpCardViewSearch();
        initSearchView();
    }

    private final void updateSearchCardViewModel(String keyword) {

        // Counters restart for each keyword; stale reports are filtered out in
        // updateCardSearchHasResult by keyword.
        mNbCardSearch = 0;
        mNbSearchResult = 0;

        for (SLPCardview cardview : mModelCardviewSearch) {
            if (cardview.shouldWaitForSearchResult()) {
                // The count goes up before search() is called, so a card that reports
                // synchronously from inside search() still finds its slot counted.
                mNbCardSearch++;
            }
            cardview.search(keyword);
        }

        // With no keyword, the empty state shows only when the last-search card is hidden and demo
        // mode is off.
        if (keyword.length() == 0) {
            boolean show = mLastSearchCardview.getVisibility() == View.VISIBLE
                    || Constants.demoMode.isEnabled();
            showEmptyStates(!show);
        } else {
            showEmptyStates(false);
        }
    }

    public final void showEmptyStates(boolean show) {
        if (mSearchView == null) return;

        View layoutSearch = mSearchView.findViewById(R.id.slp_search_layout_container_cards);
        View layoutEmptySearch = mSearchView.findViewById(R.id.slp_search_empty_states);
        if (layoutSearch != null) {
            layoutSearch.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (layoutEmptySearch != null) {
            layoutEmptySearch.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Synchronized because cards may report from several threads while sharing the two counters.
     */
    public final synchronized void updateCardSearchHasResult(String keyword, int nbResult) {
        // Reports for an empty or outdated keyword leave the counters unchanged, but the threshold
        // check below still runs.
        if (keyword != null && keyword.length() > 0 && keyword.equals(mLastSearch)) {
            mNbCardSearch--;
            mNbSearchResult += nbResult;
        }

        // Once every waiting card has reported, results decide between the two web entries.
        // Example: three waiting cards reporting 2, 0, 0 leave the counter at 0 and the total at
        // 2, so the button shows and the card hides.
        if (mNbCardSearch <= 0) {
            try {
                if (mSearchView != null) {
                    View searchOnWebButton = mSearchView.findViewById(R.id.slp_search_on_web_button_layout);
                    searchOnWebButton.setVisibility(mNbSearchResult > 0 ? View.VISIBLE : View.GONE);
                }
                mSearchOnWebCardview.setVisibility(mNbSearchResult <= 0 ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                TrackingUtils.getInstance().logExceptionWithVersion(ex, TrackingUtils.AppVersion.SLP, "1.1.0.74");
            }
        }
    }

    public final void updateSearch(SLPLastSearchItem itemSearch, boolean bSaveKeyword) {
        String keyword = itemSearch.getKeyword();
        // Case-insensitive, so going from "Foo" to "foo" does not re-run the cards.
        if (keyword != null && (mLastSearch == null || !keyword.equalsIgnoreCase(mLastSearch))) {
            mLastSearch = keyword;
            updateSearchCardViewModel(keyword);
            wtf(keyword);
            EditText searchText = getSearchEditText();
            // Updating the field only when it differs stops a loop: setText fires the watcher,
            // which calls back here with an equal keyword and stops at the check above.
            // setSelection then puts the cursor after the text.
            if (searchText != null && !searchText.getText().toString().trim().equalsIgnoreCase(keyword)) {
                searchText.setText(keyword);
                searchText.setSelection(keyword.length());
            }
        }

        // Assumes the search view and web card already exist, which holds once getSearchView has
        // run.
        if (keyword == null || keyword.length() == 0) {
            // If no keyword, hide search on web button
            View searchOnWebButton = mSearchView.findViewById(R.id.slp_search_on_web_button_layout);
            searchOnWebButton.setVisibility(View.GONE);
            mSearchOnWebCardview.setVisibility(View.GONE);
        }

        if (bSaveKeyword) {
            saveLastSearchKeyword(itemSearch);
        }
    }

    /**
     * One lazily created instance, so removeTextChangedListener can find the same object it added
     * earlier.
     */
    private final TextWatcher getSearchTextWatcher() {
        if (mSearchTextWatcher == null) {
            mSearchTextWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    AppLogger.i(TAG, "111111111 : " + s.toString());
                    // Every edit becomes a trimmed keyword and is not saved to history.
                    updateSearch(new SLPLastSearchItem(s.toString().trim(), null, 0, null, false), false);
                }

            };
        }
        return mSearchTextWatcher;
    }

    public final void saveLastSearchKeyword(SLPLastSearchItem itemSearch) {
        // History is left unchanged in demo mode and before the cards are built.
        if (!Constants.demoMode.isEnabled() && mLastSearchCardview != null && itemSearch != null) {
            mLastSearchCardview.addKeywordIntoModel(itemSearch);
        }
    }

    public final void removeLastSearchKeyword(SLPLastSearchItem itemSearch) {
        if (itemSearch != null) {
            // Requires the card list to be built; it is not checked for null the way
            // saveLastSearchKeyword checks it.
            mLastSearchCardview.removeKeywordFromModel(itemSearch);
        }
    }

    public final ApplicationManager getApplicationManager() {
        return mApplicationManager;
    }

    public final void openMessageActivity(SearchMessages message, String keyword) {
        try {
            String address;
            // Group messages join every recipient with a trailing ';', so ["a","b"] becomes
            // "a;b;".
            if (message.recipients == null) {
                address = message.address;
            } else {
                StringBuilder addressBuilder = new StringBuilder("");
                for (String recipient : message.recipients) {
                    addressBuilder.append(recipient);
                    addressBuilder.append(";");
                }
                address = addressBuilder.toString();
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("smsto", address, null));

            intent.putExtra("thread_id", message.threadId);
            intent.putExtra("highlight", keyword);
            intent.putExtra("select_id", message.rowId);
            // Needed because mContext need not be an Activity. If no app handles the intent, the
            // error is only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            LogUtil.e(TAG, ex.toString());
        }
    }

    public final SettingsSearchManager getSettingsSearchManager() {
        return mSettingSearchManager;
    }

    public final Context getContextFromPackageName(String packageName) {
        Context context = mContextMap.get(packageName);
        if (context == null) {
            try {
                // createPackageContext with flags 0 returns a context for another installed
                // package's resources.
                context = createContextFromPackageName(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e(TAG, "Cannot create Context for package: " + packageName);
            }
            mContextMap.put(packageName, context);
        }
        return context;
    }

    public final Context createContextFromPackageName(String packageName) throws PackageManager.NameNotFoundException {
        return mLauncherActivity.createPackageContext(packageName, 0);
    }

    public final ArrayList<File> getAllFiles() {
        // Sets the exclude-directory flag on the shared provider before listing, so the listing
        // uses that setting.
        FileSearchProvider.getInstance(mLauncherActivity).setExludeDirectory(true);
        return FileSearchProvider.getInstance(mLauncherActivity).getAllFiles();
    }

    @Override
    public void onShow(boolean animation, boolean isSearch) {
        // Rechecks storage permissions each time the page is shown, since they may have changed
        // while it was hidden.
        updateFooterVisibility();
    }

    @Override
    public void leaveSLP() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private final void updateFooterVisibility() {
        // The footer is looked up and given its click handler only once. It needs mSearchView,
        // which getSearchView inflates before its first call.
        if (mFooterView == null) {
            mFooterView = mSearchView.findViewById(R.id.slp_footer_update_layout);
            mFooterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionUtils.checkPermissions(mLauncherActivity, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }
            });
        }

        // The footer stays visible while either storage permission is still needed; tapping it
        // requests both with request code 0.
        mFooterView.setVisibility(PermissionUtils.needPermissions(mLauncherActivity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}) ? View.VISIBLE : View.GONE);
    }

    public final Activity getLauncherActivity() {
        return mLauncherActivity;
    }

    private void wtf(String keyword) {
        // Runs only for this exact keyword, compared case-insensitively.
        if (keyword == null || !keyword.equalsIgnoreCase("#unicorn")) return;
        try {
            if (mParticleSystem == null) {
                Drawable unicornIcon = com.telmera.utils.ResourceUtils.getDrawableFromApplication(mContext,
                        "com.bravimex.smartleftpage", R.drawable.ic_unicorn);
                // Built once with up to 50 particles and a 20000 ms lifetime; cancel() stops any
                // running burst before a new one of 50 starts from the edit text.
                mParticleSystem = new ParticleSystem(mLauncherActivity, 50,
                        unicornIcon,
                        20000L);
                mParticleSystem.setRotationSpeed(100);
                mParticleSystem.setSpeedRange(0.1f, 0.4f);
            }
            mParticleSystem.cancel();
            mParticleSystem.oneShot(mSearchView.findViewById(R.id.slp_search_edittext), 50);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a single listener. When asked for another view it unregisters from the old view's
     * observer and retargets, and callers then register it on the new view.
     */
    private final KeyboardLayoutListener getKeyboardLayoutListener(View view) {
        if (mKeyboardLayoutListener == null) {
            mKeyboardLayoutListener = new KeyboardLayoutListener(view);
        } else if (view != mKeyboardLayoutListener.getView()) {
            mKeyboardLayoutListener.getView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(mKeyboardLayoutListener);
            mKeyboardLayoutListener.setView(view);
        }
        return mKeyboardLayoutListener;
    }

    private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private boolean mKeyboardIsVisible;
        private View mView;

        KeyboardLayoutListener(View view) {
            mView = view;
            mKeyboardIsVisible = false;
        }

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mView.getWindowVisibleDisplayFrame(r);

            int heightView = mView.getRootView().getHeight();
            // The gap between the root height and the bottom of the visible frame is taken as the
            // keyboard. Example: root 2000 with frame bottom 1200 gives 800, above 300 (15%), so
            // it counts as visible; bottom 1900 gives 100, so it does not.
            int heightDiff = heightView - (r.bottom);

            if (heightDiff > heightView * 0.15) {
                mKeyboardIsVisible = true;
            } else {
                mKeyboardIsVisible = false;
            }

        }

        boolean keyboardIsVisible() {
            return mKeyboardIsVisible;
        }

        View getView() {
            return mView;
        }

        void setView(View view) {
            mView = view;
        }
    }

    private final void endSearch(boolean isGlobalSearch) {
        // A global search ends through the launcher's back handling; otherwise SLPUIManager leaves
        // search mode. Either way the last-search card's icons are reset afterwards.
        if (isGlobalSearch) {
            mLauncherActivity.onBackPressed();
        } else {
            SLPUIManager.getInstance().endSearchMode();
        }
        mLastSearchCardview.initSearchIcons();
    }

    public final EditText getSearchEditText() {
        // Returns null until the layout is inflated, so callers check for null.
        return mSearchView == null ? null : (EditText) mSearchView.findViewById(R.id.slp_search_edittext);
    }
}
