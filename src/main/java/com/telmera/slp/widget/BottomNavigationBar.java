/*
 * Builds a horizontal bottom bar of icon-and-label items from BottomNavigationBarItem objects,
 * styled by XML attributes or by defaults. The views are created in onMeasure on the first measure
 * pass, guarded by isBuild; rebuild clears that flag so the next layout pass recreates them. A
 * touch on an item goes through onItemSelected, which records the index, notifies the
 * OnItemSelected callback and posts updateItemsSelection to recolour, lift and scale the items.
 * With the Bar ripple type, a circular reveal runs on a background layer from the touched item and
 * fades after release. Registered RecyclerViews shift the bar's bottom margin as they scroll, and
 * displayBar brings it back.
 */
package com.telmera.slp.widget;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomNavigationBar extends RelativeLayout {


    /**
     * Values are compared by ordinal against mRippleType, so the integer from the item_ripple_type
     * attribute must follow this order: 0 None, 1 Item, 2 Bar. None is never tested directly; any
     * value other than Item or Bar leaves both ripple paths off.
     */
    public enum RippleType {
        None,
        Item,
        Bar
    }

    private static final String TAG = BottomNavigationBar.class.getSimpleName();
    private OnItemSelected mCallback;
    private Context mContext;

    private ArrayList<BottomNavigationBarItem> mItems;

    /**
     * Guards the view construction in onMeasure; it becomes true after the first measure pass and
     * is cleared only by rebuild.
     */
    private boolean isBuild;

    private ArrayList<ItemLinearLayout> mItemLayouts;

    private LinearLayout mLinearLayout;
    private RelativeLayout mBackgroundRippleLayout;

    /**
     * Starts at 0, matching item 0 being flagged selected at build time; selectItem before the
     * first layout changes only this value, and the build then applies it through
     * updateItemsSelection.
     */
    private int mSelectedIndex = 0;
    /**
     * Zero, the default, turns off both ripple styles, since every ripple path first checks that
     * this is non-zero.
     */
    private int mItemRippleColor;
    private int mItemTextColor;
    private int mLineColor;
    private boolean mLineEnabled;
    private int mItemTextColorSelected;
    private int mItemIconColor;
    private int mRippleType;
    private boolean rippleInProgress;
    private boolean mNavigationBarTranslucent;
    private int mItemIconColorSelected;
    private Animator mBackgroundAnimator;
    private int mItemAnimationDuration;
    private int mItemRippleDuration;
    private ViewPropertyAnimator mBackgroundViewPropertyAnimator;
    private String mItemFontFamily;
    private String mItemFamilySelected;
    private float mItemTextSizeSelected;
    private float mItemTextSize;
    /**
     * True between ACTION_DOWN and ACTION_UP on an item; the reveal animator's end and cancel
     * handlers read it to keep the coloured layer while the finger is still down.
     */
    private boolean hasTouchDown;
    /**
     * Keyed by the id passed to setRecyclerView, but looked up by item index when an item is
     * re-selected, so the id must be the item's position for scroll-to-top to work.
     */
    private HashMap<Integer,RecyclerView> mRecyclerViews;
    private float mAnimationSpeedFactor;
    /**
     * Bottom margin in pixels, shared by the scroll listener and displayBar; the listener keeps it
     * between minus the bar height and 0.
     */
    private int mBottomMargin;

    public BottomNavigationBar(Context context) {
        super(context);
        initialize(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }




    /**
     * A change triggers a rebuild so that onMeasure recomputes the bar height with or without the
     * extra translucent height; setting the same value does nothing.
     */
    public void setNavigationBarTranslucent(boolean navigationBarTranslucent) {
        if (navigationBarTranslucent != this.mNavigationBarTranslucent) {
            this.mNavigationBarTranslucent = navigationBarTranslucent;
            this.requestLayout();
            this.rebuild();
        }
    }

    public interface OnItemSelected {
        void itemSelected(int position, BottomNavigationBarItem bottomBarItem);
    }

    /**
     * Defaults are set before the XML attributes are read, so any attribute missing from the
     * layout keeps these values; the icon colours stay 0, which means untinted.
     */
    private void initialize(Context context, AttributeSet attributeSet) {
        mContext = context;
        this.mItemFontFamily = mContext.getString(R.string.bottom_navigation_bar_text_family_inactive);
        this.mItemFamilySelected = mContext.getString(R.string.bottom_navigation_bar_text_family_active);
        this.mItemTextColor = Color.GRAY;
        this.mItemTextColorSelected = Color.BLACK;
        this.mItemTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_text_size_inactive);
        this.mItemTextSizeSelected = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_text_size_active);

        this.mItemRippleColor = 0x00000000;
        this.mRippleType = RippleType.Item.ordinal();
        this.mNavigationBarTranslucent = false;
        this.mAnimationSpeedFactor = 1;
        this.mItemAnimationDuration = 250;
        this.mItemRippleDuration = 500;
        this.mLineColor = Color.GRAY;
        this.mLineEnabled = true;
        setAttributes(attributeSet);
    }

    /**
     * Walks only the attributes actually present in the layout (getIndexCount/getIndex), so the
     * defaults from initialize survive for all others. Text sizes are read with getFloat and later
     * applied as pixel sizes. The TypedArray is recycled after the loop.
     */
    private void setAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = mContext.obtainStyledAttributes(attributeSet, R.styleable.BottomNavigationBar);
            int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.BottomNavigationBar_item_font_family) {
                    this.mItemFontFamily = typedArray.getString(attr) != null ? typedArray.getString(attr) : mContext.getString(R.string.bottom_navigation_bar_text_family_inactive);
                }
                if (attr == R.styleable.BottomNavigationBar_item_font_family_selected) {
                    this.mItemFamilySelected = typedArray.getString(attr) != null ? typedArray.getString(attr) : mContext.getString(R.string.bottom_navigation_bar_text_family_active);
                }
                if (attr == R.styleable.BottomNavigationBar_item_text_color) {
                    this.mItemTextColor = typedArray.getInt(attr, Color.GRAY);
                }
                if (attr == R.styleable.BottomNavigationBar_item_text_color_selected) {
                    this.mItemTextColorSelected = typedArray.getInt(attr, Color.BLACK);
                }
                if (attr == R.styleable.BottomNavigationBar_item_text_size) {
                    this.mItemTextSize = typedArray.getFloat(attr, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_text_size_inactive));
                }
                if (attr == R.styleable.BottomNavigationBar_item_text_size_selected) {
                    this.mItemTextSizeSelected = typedArray.getFloat(attr, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_text_size_active));
                }
                if (attr == R.styleable.BottomNavigationBar_item_icon_color) {
                    this.mItemIconColor = typedArray.getInt(attr, Color.GRAY);
                }
                if (attr == R.styleable.BottomNavigationBar_item_icon_color_selected) {
                    this.mItemIconColorSelected = typedArray.getInt(attr, Color.BLACK);
                }
                if (attr == R.styleable.BottomNavigationBar_item_ripple_color) {
                    this.mItemRippleColor = typedArray.getInt(attr, 0x00000000);
                }
                if (attr == R.styleable.BottomNavigationBar_item_ripple_type) {
                    this.mRippleType = typedArray.getInt(attr, RippleType.Item.ordinal());
                }
                if (attr == R.styleable.BottomNavigationBar_item_navigation_bar_translucent) {
                    this.mNavigationBarTranslucent = typedArray.getBoolean(attr, false);
                }
                if (attr == R.styleable.BottomNavigationBar_item_animation_speed_factor) {
                    this.mAnimationSpeedFactor = typedArray.getFloat(attr, 1);
                }
                if (attr == R.styleable.BottomNavigationBar_item_animation_duration) {
                    this.mItemAnimationDuration = typedArray.getInt(attr, 250);
                }
                if (attr == R.styleable.BottomNavigationBar_item_ripple_duration) {
                    this.mItemRippleDuration = typedArray.getInt(attr, 500);
                }
                if (attr == R.styleable.BottomNavigationBar_item_line_enabled) {
                    this.mLineEnabled = typedArray.getBoolean(attr, true);
                }
                if (attr == R.styleable.BottomNavigationBar_item_line_color) {
                    this.mLineColor = typedArray.getInt(attr, Color.GRAY);
                }
            }
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Items are built only when they exist and isBuild is false; the old children are removed
        // first so that a rebuild does not stack a second set of views.
        if (mItems != null && !isBuild) {
            this.removeAllViews();

            // The full-size ripple layer is added first so that it draws behind the item row; it
            // exists only for the Bar type with a non-zero ripple colour.
            if (mItemRippleColor != 0 && mRippleType == RippleType.Bar.ordinal()) {
                mBackgroundRippleLayout = new RelativeLayout(mContext);
                mBackgroundRippleLayout.setVisibility(VISIBLE);
                mBackgroundRippleLayout.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mBackgroundRippleLayout.setLayoutParams(rlp);
                this.addView(mBackgroundRippleLayout);
            }

            mLinearLayout = new LinearLayout(mContext);
            mLinearLayout.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mLinearLayout.setLayoutParams(lllp1);
            mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The weight sum equals the item count and each item has weight 1, so the width splits
            // equally: 4 items on 1080px get 270px each.
            mLinearLayout.setWeightSum(mItems.size());
            this.addView(mLinearLayout);

            mItemLayouts = new ArrayList<>();
            for (int i = 0; i < mItems.size(); i++) {
                ItemLinearLayout item = buildItem(mItems.get(i), i);
                // Item 0 is flagged selected before updateItemsSelection runs, so
                // setItemHasSelected treats it as already raised. With mSelectedIndex 0 it skips
                // item 0's lift and scale animations; with another index it animates item 0 back
                // to rest.
                if (i == 0) item.isSelected = true;
                mItemLayouts.add(item);
                mLinearLayout.addView(item);
            }

            // Added last and with no position rules, the line sits at the top edge of the bar,
            // over the items, with the height of the line dimension.
            View vLine = new View(mContext);
            RelativeLayout.LayoutParams rlpLine = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_line));
            vLine.setLayoutParams(rlpLine);
            vLine.setBackgroundColor(mLineColor);
            this.addView(vLine);

            updateItemsSelection();
        }
        // Runs even when no items are set yet, so isBuild still becomes true and items added later
        // appear only after rebuild. The height is the bar height dimension, plus the translucent
        // dimension when translucent; the layout request from setLayoutParams finds isBuild true
        // and skips this block.
        if (!isBuild) {
            RelativeLayout.LayoutParams lp = (LayoutParams) this.getLayoutParams();
            if (lp != null) {
                int statusBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
                int actionBarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_translucent_nav_bar);
                if (this.mNavigationBarTranslucent) {
                    lp.height = statusBarHeight + actionBarHeight;
                } else {
                    lp.height = statusBarHeight;
                }
                this.setLayoutParams(lp);
            }
            isBuild = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     *! For this change to take effect, this must be called immediately after changing any of the BottomNavigationBar attributes.
     */
    public void rebuild() {
        // Clearing the flag and requesting layout makes the next onMeasure discard and recreate
        // every child and recompute the height.
        isBuild = false;
        this.requestLayout();
    }

    /**
     * The bar's own background serves as both content and mask, so a background must be set on the
     * bar, since getBackground returns null without one; mutate keeps the ripple's changes off the
     * shared drawable state.
     */
    private RippleDrawable getRipple() {
        Drawable maskDrawableBG = this.getBackground().mutate();
        return new RippleDrawable(ColorStateList.valueOf(mItemRippleColor), maskDrawableBG, maskDrawableBG);
    }

    private ItemLinearLayout buildItem(BottomNavigationBarItem item, final int i) {
        ItemLinearLayout itemLinearLayout = new ItemLinearLayout(mContext);

        itemLinearLayout.setOrientation(LinearLayout.VERTICAL);
        itemLinearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Returning true consumes every event, so the item's own click handling never runs. Only
        // DOWN and UP are acted on, and selection happens on ACTION_UP wherever the finger lifts.
        itemLinearLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    hasTouchDown = false;
                    onItemSelected(i);
                    // If the reveal has already ended, this fades it out now; if it is still
                    // running, its end handler fades it instead, because hasTouchDown is now
                    // false.
                    dismissRippleBackground();
                } else if (action == MotionEvent.ACTION_DOWN) {
                    hasTouchDown = true;
                    if (mItemRippleColor != 0 && mRippleType == RippleType.Bar.ordinal()) {
                        startBackgroundRippleAnimation(i);
                    }
                }
                return true;
            }
        });

        // With the Item type each item gets its own RippleDrawable; the Bar type uses the shared
        // background layer instead.
        if (mItemRippleColor != 0 && mRippleType == RippleType.Item.ordinal()) {
            itemLinearLayout.setBackground(getRipple());
        }


        LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lllp1.weight = 1;
        itemLinearLayout.setLayoutParams(lllp1);

        itemLinearLayout.imageViewIcon = new ImageView(mContext);

        itemLinearLayout.addView(itemLinearLayout.imageViewIcon);

        LinearLayout.LayoutParams iconLllp = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_icon_size), mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_icon_size));
        iconLllp.gravity = Gravity.CENTER_HORIZONTAL;

        iconLllp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_item_padding),
                mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_padding_top),
                mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_item_padding),
                0);

        itemLinearLayout.imageViewIcon.setLayoutParams(iconLllp);
        // The icon is set directly, then tinted by setIconColor, which does nothing for colour 0.
        // mItemIconColor stays 0 unless item_icon_color is set.
        itemLinearLayout.imageViewIcon.setImageDrawable(item.getIcon());
        setIconColor(itemLinearLayout.imageViewIcon, mItemIconColor, item.getIcon());
        // The top margin is applied again after the drawable is set; the icon rests padding_top
        // below the item top, and setItemHasSelected lifts it from there.
        LinearLayout.LayoutParams tempLp = (LinearLayout.LayoutParams) itemLinearLayout.imageViewIcon.getLayoutParams();
        tempLp.setMargins(tempLp.leftMargin, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_padding_top), tempLp.rightMargin, tempLp.bottomMargin);
        itemLinearLayout.imageViewIcon.setLayoutParams(tempLp);

        itemLinearLayout.textViewLabel = new TextView(mContext);

        itemLinearLayout.textViewLabel.setText(item.getLabel());
        itemLinearLayout.textViewLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The label starts in the inactive style; selection later swaps the family and colour but
        // never the text size, only the scale.
        itemLinearLayout.textViewLabel.setTypeface(Typeface.create(mItemFontFamily, Typeface.NORMAL));
        itemLinearLayout.textViewLabel.setTextColor(mItemTextColor);
        itemLinearLayout.textViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,mItemTextSize);


        itemLinearLayout.addView(itemLinearLayout.textViewLabel);

        // The label spans the full item width so that centred alignment centres it under the icon.
        LinearLayout.LayoutParams tvllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvllp.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_item_padding),0, mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_item_padding), mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_padding_bottom));
        tvllp.gravity = Gravity.CENTER_HORIZONTAL;
        itemLinearLayout.textViewLabel.setLayoutParams(tvllp);
        return itemLinearLayout;
    }

    /**
     * Creates the list on first use; items added after the first build appear only after rebuild.
     */
    public void addItem(BottomNavigationBarItem item) {
        if (mItems == null) {
            mItems = new ArrayList<BottomNavigationBarItem>();
        }
        mItems.add(item);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list are seen by
     * updateItemsSelection and the touch handlers.
     */
    public void setItems(ArrayList<BottomNavigationBarItem> items) {
        this.mItems = items;
    }

    /**
     * Follows the same path as a tap, including the callback and the scroll-to-top on
     * re-selection, but with no ripple.
     */
    public void selectItem(int index) {
        onItemSelected(index);
    }

    /**
     * The index is stored before the range check, and the callback fires only for an index inside
     * mItems whose item is non-null. Posting updateItemsSelection with zero delay moves the
     * restyling to a later turn of the looper, so the callback runs before the visuals change.
     */
    private void onItemSelected(int selectedIndex) {
        if (this.mSelectedIndex != selectedIndex) {
            this.mSelectedIndex = selectedIndex;
            if(mItems != null && mItems.size() > selectedIndex) {
                final BottomNavigationBarItem item = mItems.get(selectedIndex);
                if(item != null) {
                    final int index = selectedIndex;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateItemsSelection();
                        }
                    }, 0);
                    if (mCallback != null)
                        mCallback.itemSelected(index, item);
                }
            }
        }else{
            // Re-selecting the current item scrolls its list back to the top
            if(mRecyclerViews != null) {
                RecyclerView rv = mRecyclerViews.get(selectedIndex);
                if(rv != null) {
                    rv.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * createCircularReveal cannot start on a detached view, hence the attachment check. Example:
     * width 1080 and 4 items give itemWidth 270, so index 2 gives cx = 540 + 135 = 675. cy is half
     * the bar height dimension, excluding the translucent extra, so the centre stays on the item
     * row. With height 150 the radius is 1080.
     */
    private void startBackgroundRippleAnimation(final int selectedIndex) {
        try {
            if(mItems != null && mBackgroundRippleLayout != null) {
                if(!mBackgroundRippleLayout.isAttachedToWindow()){
                    return;
                }
                int items = mItems.size();
                int itemWidth = this.getWidth() / items;
                int cx = selectedIndex * itemWidth + itemWidth / 2;
                int cy = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height) / 2;
                int finalRadius = Math.max(this.getWidth(), this.getHeight());
                // Any running reveal and fade are cancelled before restarting; the cancelled
                // reveal's onAnimationCancel sees hasTouchDown already true and leaves the layer
                // alone.
                if (mBackgroundAnimator != null)
                    mBackgroundAnimator.cancel();
                if (mBackgroundViewPropertyAnimator != null)
                    mBackgroundViewPropertyAnimator.cancel();
                // Alpha goes back to 1 because a cancelled fade may have left the layer partly
                // transparent.
                mBackgroundRippleLayout.setAlpha(1);
                mBackgroundRippleLayout.setBackgroundColor(mItemRippleColor);
                mBackgroundAnimator = ViewAnimationUtils.createCircularReveal(mBackgroundRippleLayout, cx, cy, 0, finalRadius);
                Log.d(TAG, "cx=" + cx + " cy" + cy + "finalRadius=" + finalRadius);
                mBackgroundAnimator.setDuration(this.mItemRippleDuration);
                mBackgroundAnimator.setInterpolator(new DecelerateInterpolator());
                mBackgroundAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        rippleInProgress = true;

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rippleInProgress = false;
                        if (!hasTouchDown) {
                            dismissRippleBackground();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        rippleInProgress = false;
                        if (!hasTouchDown) {
                            dismissRippleBackground();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                mBackgroundAnimator.start();
            }
        }catch (Exception e){
            // Any exception from the reveal is reported through TrackingUtils rather than thrown
            // out of the touch listener.
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    /**
     * Fades the layer over mItemAnimationDuration; the end action sets a transparent colour with
     * alpha 1, so the layer stays invisible but opaque for the next reveal. A cancelled fade skips
     * its end action, so only a fade that finishes resets the colour.
     */
    private void dismissRippleBackground() {
        if (mBackgroundViewPropertyAnimator != null) {
            mBackgroundViewPropertyAnimator.cancel();
        }
        // The ripple layout only exists for the Bar ripple type
        if (mBackgroundRippleLayout == null) {
            return;
        }
        mBackgroundViewPropertyAnimator = mBackgroundRippleLayout.animate();
        mBackgroundViewPropertyAnimator.alpha(0).setDuration(this.mItemAnimationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                mBackgroundRippleLayout.setBackgroundColor(Color.TRANSPARENT);
                mBackgroundRippleLayout.setAlpha(1);
            }
        }).start();
    }

    /**
     * Does nothing until onMeasure builds mItemLayouts, which must have the same size as mItems.
     */
    private void updateItemsSelection() {
        if (mItemLayouts == null) return;
        for (int index = 0; index < mItems.size(); index++) {
            setItemHasSelected(index, index == this.mSelectedIndex);
        }
    }

    /**
     * Example: inactive 12px and active 14px give 12/14 = 0.857, which rounds to 0.86, so
     * rateSelected is 1.14. The label is scaled by about 14/12 instead of being laid out again at
     * the larger size. The icon moves up by padding_top minus padding_top_selected.
     */
    private void setItemHasSelected(int index, boolean selected) {
        BottomNavigationBarItem item = mItems.get(index);
        ItemLinearLayout ll = mItemLayouts.get(index);
        int offset = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_padding_top) - mContext.getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_padding_top_selected);
        float rate = Math.round(mItemTextSize / mItemTextSizeSelected * 100) / 100.0f;
        float rateSelected = 2 - rate;
        // Colour and typeface are applied on every call, but the animations run only when
        // ll.isSelected changes, so repeated calls don't restart them.
        if (selected) {
            setIconColor(ll.imageViewIcon, mItemIconColorSelected, item.getIcon());
            ll.textViewLabel.setTextColor(mItemTextColorSelected);
            ll.textViewLabel.setTypeface(Typeface.create(mItemFamilySelected, Typeface.NORMAL));

            if (!ll.isSelected) {
                ll.imageViewIcon.animate().setDuration(mItemAnimationDuration).translationY(-offset).start();
                ll.textViewLabel.animate().setDuration(mItemAnimationDuration).scaleX(rateSelected).scaleY(rateSelected).start();

            }
            ll.isSelected = true;
        } else {
            setIconColor(ll.imageViewIcon, mItemIconColor, item.getIcon());
            ll.textViewLabel.setTextColor(mItemTextColor);
            ll.textViewLabel.setTypeface(Typeface.create(mItemFontFamily, Typeface.NORMAL));
            if (ll.isSelected) {
                ll.imageViewIcon.animate().setDuration(mItemAnimationDuration).translationY(0).start();
                ll.textViewLabel.animate().setDuration(mItemAnimationDuration).scaleX(1).scaleY(1).start();
            }
            ll.isSelected = false;
        }
    }

    public void setOnItemSelected(OnItemSelected callback) {
        this.mCallback = callback;
    }

    /**
     * Tints a new copy made from the drawable's constant state, so the item's original icon is
     * never tinted, and each call starts from the untinted source instead of stacking tints.
     * MULTIPLY multiplies the icon's pixels by the colour. Without a passed drawable it uses the
     * ImageView's current one. Failures, such as getConstantState returning null, are printed and
     * leave the icon unchanged.
     */
    private void setIconColor(ImageView icon, int color, Drawable droidDrawable) {
        if (icon != null) {
            if(color!=0) {
                try {
                    Drawable drawable = null;
                    if(droidDrawable != null) {
                        drawable = droidDrawable;
                    }else{
                        drawable = icon.getDrawable();
                    }
                    if(drawable != null) {
                        drawable = drawable.getConstantState().newDrawable().mutate();
                        drawable.setTintMode(PorterDuff.Mode.MULTIPLY);
                        drawable.setTint(color);
                        icon.setImageDrawable(drawable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One item's column; isSelected records whether the lift and scale are currently applied, so
     * setItemHasSelected animates only on a change.
     */
    private class ItemLinearLayout extends LinearLayout {
        public boolean isSelected;
        public ImageView imageViewIcon;
        public TextView textViewLabel;

        public ItemLinearLayout(Context context) {
            super(context);
        }

        public ItemLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ItemLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public ItemLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }

    /**
     * With a bottomMargin of -60, animates translationY to -60 over mItemRippleDuration, then in
     * one step sets mBottomMargin, the margin and the translation to 0. Does nothing when the
     * margin is not negative or the layout params are null.
     */
    public void displayBar(){
        final LayoutParams layoutParams = (LayoutParams) this.getLayoutParams();
        if(layoutParams != null){
            if(layoutParams.bottomMargin< 0){
                float y = layoutParams.bottomMargin;
                final ViewPropertyAnimator animator = animate();
                animator.translationY(y).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(mItemRippleDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mBottomMargin = 0;
                        animator.translationY(0).setDuration(0).start();
                        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, mBottomMargin);
                        setLayoutParams(layoutParams);
                    }
                }).start();
            }
        }
    }

    /**
     * Example with height 150 and factor 1: margin 0 and dy 40 give -40; then dy 200 gives -240,
     * clamped to -150; further dy > 0 is ignored there; then dy -50 gives -100. With factor 1.5,
     * dy 5 gives 0 - 7.5, and the compound assignment truncates that to -7.
     */
    public void setRecyclerView(RecyclerView recyclerView, int id){
        if(recyclerView!= null){
            if(mRecyclerViews == null){
                mRecyclerViews = new HashMap<>();
            }
            mRecyclerViews.put(id,recyclerView);
            // Slides the bar out of view when scrolling down and back in when scrolling up
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                    if(dy < 0 && mBottomMargin < 0 || dy > 0 && mBottomMargin <=0 && mBottomMargin > -1*layoutParams.height) {
                        mBottomMargin -= dy * mAnimationSpeedFactor;
                        if (mBottomMargin > 0) mBottomMargin = 0;
                        if (mBottomMargin < -1 * layoutParams.height)
                            mBottomMargin = -1 * layoutParams.height;
                        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, mBottomMargin);
                        setLayoutParams(layoutParams);
                    }
                }
            });
        }
    }
}
