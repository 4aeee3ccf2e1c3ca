/*
 * Builds a card from a shared layout with three parts: a toolbar, a content frame that subclasses
 * fill, and a footer. The toolbar shows an icon or a loading spinner, a title, an optional
 * dash-formatted subtitle and an optional popup menu; the footer has an action and a see-more
 * link. Clicks on the footer action go to the current footer listener, which by default toggles
 * the expanded state. showExpand registers the card with the search manager singleton or the UI
 * manager singleton, depending on the search flag. The popup menu is built on the first
 * setToolbarMenu call, and the menu icon does nothing until then.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPMenuAdapter;
import com.bravimex.smartleftpage.manager.SLPSearchManager;
import com.telmera.utils.DisplayUtils;

import java.util.ArrayList;

/**
 * Base class for SLPCardview.
 */
@SuppressLint("ViewConstructor")
public class SLPCardview extends LinearLayout implements SLPUIManager.SLPUIManagerInterface {
    private final static String TAG = SLPCardview.class.getSimpleName(); // TAG should be less than 23 characters

    /**
     * Listener that footer action clicks are routed to. It is replaced by setFooterActionListener
     * and reset by setDefaultFooterAction; while it is null, clicks on both footer views, see more
     * included, do nothing.
     */
    private SLPCardviewFooterActionInterface mSLPCardviewFooterActionInterface;
    /**
     * Built once in initView; it toggles mIsExpand through showExpand.
     */
    private SLPCardviewFooterActionInterface mSLPCardviewDefaultFooterActionInterface;
    private ImageView mToolbarIcon;
    private TextView mToolbarTitle;
    private TextView mToolbarSubTitle;
    private View mLoadingProgress;
    protected TextView mTVAction;
    private TextView mTVSeeMoreAction;
    protected Context mContext;
    protected boolean mIsSearch;
    protected String mSearch;
    /**
     * Set to false in the constructor and not changed in this class; subclasses may set it, and
     * shouldWaitForSearchResult returns it.
     */
    protected boolean mWaitForSearchResult;
    private View mFooterLayout;
    protected FrameLayout mContainerView;
    protected boolean mIsExpand;
    /**
     * Created by the first setToolbarMenu call and null until then, which keeps the menu icon
     * click a no-op.
     */
    private PopupWindow mPopupMenu;
    private View mLayoutPopupMenu;
    private SLPMenuAdapter mSLPMenuAdapter;
    /**
     * Caller's callback; the adapter's own callback forwards to it, so setToolbarMenu can swap it
     * without rebuilding the popup.
     */
    private SLPMenuItemCallback mSLPMenuItemCallback;

    public interface SLPCardviewFooterActionInterface {
        void onClickAction();
    }

    public SLPCardview(Context context, boolean isSearch) {
        this(context, null, isSearch);
    }

    public SLPCardview(Context context, AttributeSet attrs, boolean isSearch) {
        this(context, attrs, 0, isSearch);
    }

    /**
     * initView runs at the end of this constructor, so mContext and mIsSearch are already set when
     * views are inflated. A subclass override of initView would run before that subclass's own
     * field initializers.
     */
    public SLPCardview(Context context, AttributeSet attrs, int defStyle,
                       boolean isSearch) {
        super(context, attrs, defStyle);
        mContext = context;
        mIsSearch = isSearch;
        mWaitForSearchResult = false;
        initView();
    }

    public void initView() {
        // Inflates the layout into this LinearLayout itself, so the findViewById calls below
        // search this card's own children.
        inflate(mContext, R.layout.slp_cardview, this);
        mToolbarIcon = (ImageView) findViewById(R.id.slp_cardview_toolbar_icon);
        mToolbarTitle = (TextView) findViewById(R.id.slp_cardview_toolbar_title);
        mToolbarSubTitle = (TextView) findViewById(R.id.slp_cardview_toolbar_subtitle);
        mLoadingProgress = findViewById(R.id.slp_cardview_toolbar_loader);
        mTVAction = (TextView) findViewById(R.id.slp_cardview_footer_action);
        mTVSeeMoreAction = (TextView) findViewById(R.id.slp_cardview_footer_see_more_action);
        mFooterLayout = findViewById(R.id.slp_cardview_layout_action);
        mContainerView = (FrameLayout) findViewById(R.id.slp_cardview_container);
        mSLPCardviewDefaultFooterActionInterface = new SLPCardviewFooterActionInterface() {

            @Override
            public void onClickAction() {
                // Toggle expand state
                showExpand(!mIsExpand);
            }
        };

        // One listener serves both footer views and dispatches on the clicked view id. The
        // see-more view calls seeMoreAction directly rather than the footer listener, but only
        // when a footer listener is set.
        OnClickListener footerActionListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSLPCardviewFooterActionInterface != null) {
                    if (R.id.slp_cardview_footer_action == v.getId()) {
                        mSLPCardviewFooterActionInterface.onClickAction();
                    } else if (R.id.slp_cardview_footer_see_more_action == v.getId()) {
                        seeMoreAction();
                    }
                }
            }
        };

        mTVAction.setOnClickListener(footerActionListener);
        mTVSeeMoreAction.setOnClickListener(footerActionListener);
        // Installs the toggle as the initial footer listener; it must come after the default
        // listener is created above.
        setDefaultFooterAction();
        findViewById(R.id.slp_cardview_toolbar_menu_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupMenu != null) {

                    // Measures the detached popup layout with no constraints to get its natural
                    // width before showing it.
                    mLayoutPopupMenu.measure(View.MeasureSpec.UNSPECIFIED,
                            View.MeasureSpec.UNSPECIFIED);
                    // The x offset is 4dp minus the popup's measured width, and the y offset is
                    // -28dp. For example, at density 2 with a 200px-wide popup, the x offset is 8
                    // - 200 = -192px and the y offset is -56px.
                    final int marginLeft = (int) (DisplayUtils.convertDpToPixel(4, getContext())
                            - mLayoutPopupMenu.getMeasuredWidth());
                    mPopupMenu.showAsDropDown(v, marginLeft, (int) DisplayUtils
                            .convertDpToPixel(-28, getContext()), Gravity.TOP | Gravity.END);
                }
            }
        });
    }

    /**
     * Restores the default footer action {@link SLPCardviewFooterActionInterface},
     * which toggles the expanded state.
     */
    public final void setDefaultFooterAction() {
        mSLPCardviewFooterActionInterface = mSLPCardviewDefaultFooterActionInterface;
    }

    /**
     * Stores the search input string.
     */
    public void search(String text) {
        mSearch = text;
    }

    /**
     * Empty hook for subclasses.
     */
    public void displaySearchResult() {
    }

    public boolean shouldWaitForSearchResult() {
        return mWaitForSearchResult;
    }

    @Override
    public void leaveSLP() {
    }

    /**
     * Showing the icon hides the spinner; here and in showToolbarLoadingProgressbar, exactly one
     * of the two is visible.
     */
    protected final void setToolbarIcon(int resId) {
        mToolbarIcon.setImageResource(resId);
        mToolbarIcon.setVisibility(View.VISIBLE);
        mLoadingProgress.setVisibility(View.GONE);
    }

    protected final void showToolbarLoadingProgressbar(boolean show) {
        if (show) {
            mLoadingProgress.setVisibility(View.VISIBLE);
            mToolbarIcon.setVisibility(View.GONE);
        } else {
            mToolbarIcon.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    protected final void showToolbarLoadingSpinnerWithTitle(boolean show, String title) {
        setToolbarTitle(title);
        showToolbarLoadingProgressbar(show);
    }

    protected final void setToolbarTitle(String title) {
        mToolbarTitle.setText(title);
    }

    /**
     * A null subtitle hides the view; any other value is formatted through the dash string
     * resource and shown.
     */
    protected final void setToolbarSubTitle(String subtitle) {
        if (subtitle == null) {
            mToolbarSubTitle.setVisibility(View.GONE);
            return;
        }
        mToolbarSubTitle.setText(mContext.getString(R.string.dash, subtitle));
        mToolbarSubTitle.setVisibility(View.VISIBLE);
    }

    /**
     * A resource id of 0 hides the subtitle, matching the null case of the String overload.
     */
    protected final void setToolbarSubTitle(int resId) {
        if (resId == 0) {
            mToolbarSubTitle.setVisibility(View.GONE);
            return;
        }
        mToolbarSubTitle.setText(mContext.getString(R.string.dash,
                mContext.getString(resId)));
        mToolbarSubTitle.setVisibility(View.VISIBLE);
    }

    protected final void setToolbarTitle(int textId) {
        mToolbarTitle.setText(textId);
    }

    /**
     * The first call builds the popup, recycler and adapter once; later calls only replace the
     * callback and the model. A null or empty list hides the menu icon and leaves the adapter's
     * previous model in place.
     */
    protected final void setToolbarMenu(ArrayList<SLPMenuItem> menus,
                                        SLPMenuItemCallback callback) {
        if (mSLPMenuAdapter == null) {
            mLayoutPopupMenu = LayoutInflater.from(mContext).inflate(R.layout.slp_menu_layout, null);
            final RecyclerView recyclerView = (RecyclerView) mLayoutPopupMenu
                    .findViewById(R.id.slp_menu_recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(
                    mContext, LinearLayoutManager.VERTICAL, false));
            mSLPMenuAdapter = new SLPMenuAdapter(mContext);
            recyclerView.setAdapter(mSLPMenuAdapter);

            mPopupMenu = new PopupWindow(mLayoutPopupMenu,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside touches and focus let the popup close when the user taps elsewhere; the
            // transparent background keeps the menu layout's own appearance.
            mPopupMenu.setOutsideTouchable(true);
            mPopupMenu.setFocusable(true);
            mPopupMenu.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));

            mSLPMenuAdapter
                    .setSLPMenuItemCallback(new SLPMenuItemCallback() {

                        @Override
                        public void menuItemClicked(SLPMenuItem item) {
                            if (mSLPMenuItemCallback != null) {
                                mSLPMenuItemCallback.menuItemClicked(item);
                            }
                            mPopupMenu.dismiss();
                        }
                    });
        }
        mSLPMenuItemCallback = callback;
        if (menus == null || menus.size() == 0) {
            findViewById(R.id.slp_cardview_toolbar_menu_icon).setVisibility(View.GONE);
        } else {
            mSLPMenuAdapter.setModel(menus);
            findViewById(R.id.slp_cardview_toolbar_menu_icon).setVisibility(View.VISIBLE);
        }
    }

    protected void setFooterTVText(int resId) {
        mTVAction.setText(resId);
    }

    protected final void setFooterTVText(String text) {
        mTVAction.setText(text);
    }

    protected final void showTextViewFooterAction(boolean show) {
        mTVAction.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected final void setFooterActionListener(SLPCardviewFooterActionInterface
                                                         listener) {
        mSLPCardviewFooterActionInterface = listener;
    }

    protected final void showFooterAction(boolean show) {
        mFooterLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Affects the footer container and the action text only; the see-more text keeps its enabled
     * state.
     */
    protected final void setLayoutEnable(boolean enable) {
        mFooterLayout.setEnabled(enable);
        mTVAction.setEnabled(enable);
    }

    protected final void showSeeMoreVisible(boolean show) {
        mTVSeeMoreAction.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Only expanding notifies a manager; collapsing just clears the flag. If the chosen singleton
     * is null, the flag is still set but nothing is registered.
     */
    public void showExpand(boolean isExpand) {
        this.mIsExpand = isExpand;
        if (mIsExpand) {
            if (mIsSearch) {
                if (SLPSearchManager.getInstance() == null) {
                    return;
                }
                SLPSearchManager.getInstance().setExpandedCardView(this);
            } else {
                if (SLPUIManager.getInstance() == null) {
                    return;
                }
                SLPUIManager.getInstance().setExpandedCardView(this);
            }
        }
    }

    /**
     * Animates a view's height from (from - top) to (to - top) over the duration in the
     * anim_duration integer resource.
     */
    public class CarviewAnimation extends Animation {
        private float mOldBottomHeight;
        private float mNewBottomHeight;
        private float mTopHeight;
        private View mView;

        public CarviewAnimation(View v, float top, float from, float to) {
            mTopHeight = top;
            mOldBottomHeight = from;
            mNewBottomHeight = to;
            mView = v;
            setDuration(mContext.getResources().getInteger(R.integer.anim_duration));
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float height;
            // Both branches work out to (from - top) + (to - from) * t. With top 100, from 300 and
            // to 500, the height goes 200, 300, 400 at t = 0, 0.5 and 1. Swapping from and to
            // gives 400, 300, 200.
            if (mOldBottomHeight < mNewBottomHeight) {
                height = mOldBottomHeight - mTopHeight + (mNewBottomHeight - mOldBottomHeight) * interpolatedTime;
            } else {
                height = mOldBottomHeight - mTopHeight - (mOldBottomHeight - mNewBottomHeight) * interpolatedTime;
            }

            // The new height is written into the layout params and a layout is requested on every
            // frame; willChangeBounds returning true marks the animation as one that changes
            // bounds.
            mView.getLayoutParams().height = (int) height;
            mView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Dismisses the toolbar menu popup when the card is shown.
     */
    @Override
    public void onShow(boolean repeated, boolean success) {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mIsSearch) {
            showExpand(false);
        }
    }

    /**
     * Empty hook reached from the see-more footer text; subclasses override it.
     */
    public void seeMoreAction() {

    }
}
