/*
 * Settings screen that lists the configuration cards in a RecyclerView, where they can be switched
 * on or off and reordered by dragging through an ItemTouchHelper. Each time the view is attached,
 * it loads the cards from SLPUIManager into the adapter and keeps a separate copy of them. Each
 * time it is detached, it saves the adapter's cards and compares them with that copy to build a
 * tracking bundle. A fake snackbar is shown whenever no card is enabled: on attach, and whenever
 * the adapter reports that every switch is off. It is hidden when a switch comes back on.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPSettingsCardsAdapter;
import com.bravimex.smartleftpage.ui.ItemTouchHelperCallback;
import com.telmera.utils.ResourceUtils;
import com.telmera.utils.NavigationBarUtils;

import java.util.ArrayList;

public class SLPSettingsView extends LinearLayout {

    private static final String TAG = SLPSettingsView.class.getSimpleName();

    /**
     * Length in milliseconds of both the slide-in and slide-out animations of the fake snackbar.
     */
    private static final long FAKE_SNACKBAR_ANIM_DURATION = 300;

    private SLPSettingsCardsAdapter mAdapter;
    /**
     * Copy of the cards as loaded on attach, built from new objects so it is separate from the
     * adapter's list; manageTracking compares the two.
     */
    private ArrayList<SLPConfigurationCardItem> mModelForTracking;
    private Context mContext;

    public SLPSettingsView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void initView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.slp_settings_layout, this);
        rootView.setVisibility(View.VISIBLE);

        // The fake status bar spacer takes the real status bar height by changing its existing
        // layout params object in place.
        int sbHeight = ResourceUtils.getStatusBarHeight(mContext);
        View fakeStatusBar = findViewById(R.id.fake_setting_status_bar);
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) fakeStatusBar.getLayoutParams();
        params.height = sbHeight;

        findViewById(R.id.slp_settings_back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back only asks SLPUIManager to hide this view; saving and tracking happen
                // later, in onDetachedFromWindow.
                SLPUIManager.getInstance().hideSettingsView();
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.slp_settings_recycler);
        recyclerView.setVisibility(View.VISIBLE);

        //Use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false));

        //Specify adapter
        mAdapter = new SLPSettingsCardsAdapter(mContext,
                new SLPSettingsCardsAdapter.SwitchListener() {
                    // A true argument means every switch is now off, so the snackbar slides in;
                    // false slides it back out.
                    public void onAllSwitchOff(boolean switchOff) {
                        if (switchOff) {
                            displayFakeSnackbar();
                        } else {
                            hideFakeSnackbar();
                        }
                    }
                });
        recyclerView.setAdapter(mAdapter);

        // ItemTouchHelperCallback wraps the adapter so that drag gestures on the list are passed
        // to it.
        ItemTouchHelper.Callback callback =
                new ItemTouchHelperCallback(mAdapter);
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The adapter can start a drag itself for a given holder; itemTouchHelper is final so this
        // anonymous listener can use it.
        mAdapter.setOnDragListener(new SLPSettingsCardsAdapter.OnDragListenerInterface() {
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                itemTouchHelper.startDrag(holder);
            }
        });
        mModelForTracking = new ArrayList<>();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The adapter is refilled on every attach, so changes saved elsewhere appear the next time
        // the view is shown.
        mAdapter.updateModel(SLPUIManager.getInstance().loadConfigCardItems(true));

        // This model is used to know if a change has been made in settings.
        mModelForTracking.clear();
        // oneEnabled stays false for an empty list or when every card is disabled; in both cases
        // the snackbar is shown at once. Example: three cards, all disabled, leave it false.
        boolean oneEnabled = false;
        for (SLPConfigurationCardItem item : mAdapter.getModel()) {
            mModelForTracking.add(new SLPConfigurationCardItem(item.getType(), item.getTitle(), item.isEnable()));
            oneEnabled = oneEnabled || item.isEnable();
        }

        if (!oneEnabled) {
            this.displayFakeSnackbar();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The cards are saved before tracking runs, and manageTracking reads the adapter model
        // without changing it.
        super.onDetachedFromWindow();

        // Get card items, only enabled items
        SLPUIManager.getInstance().saveConfigCardItems(mAdapter.getModel());

        // Tracking
        manageTracking();
    }

    /**
     * Builds three flags from the adapter list and the attach-time copy. hasMove compares types at
     * the same index: a copy of [A, B, C] against [B, A, C] differs at index 0, so hasMove becomes
     * true. hasShow and hasHide compare each card's enabled state with the copy's entry of the
     * same type. This method needs the copy to be at least as long as the adapter list, or get(i)
     * throws.
     */
    private final void manageTracking() {
        ArrayList<SLPConfigurationCardItem> modelFromAdapter = mAdapter.getModel();
        int size = modelFromAdapter.size();

        boolean hasMove = false;
        boolean hasShow = false;
        boolean hasHide = false;

        for (int i = 0; i < size; i++) {
            SLPConfigurationCardItem item = modelFromAdapter.get(i);
            SLPConfigurationCardItem itemTracked = mModelForTracking.get(i);

            // Compute "moved" (only one is necessary) and "enabled"
            if (!hasMove) {
                // One mismatch is enough, so this check is skipped once hasMove is true.
                if (item.getType() != itemTracked.getType()) {
                    hasMove = true;
                }
            }
            // Once both hasShow and hasHide are true, the search by type is skipped because
            // nothing more can change.
            if (!hasHide || !hasShow) {
                for (SLPConfigurationCardItem itemTrackedOnSameType : mModelForTracking) {
                    if (itemTrackedOnSameType.getType() == item.getType()) {
                        if (item.isEnable() != itemTrackedOnSameType.isEnable()) {
                            if (item.isEnable()) {
                                hasShow = true;
                            } else {
                                hasHide = true;
                            }
                        }
                        // The search stops at the first entry of the same type, so with duplicate
                        // types only the first entry is compared.
                        break;
                    }
                }
            }
        }

        // Each flag is sent as the string "1" or "0" under a key read from resources, and the
        // event name goes under a fixed key.
        Bundle bundle = new Bundle();
        bundle.putString(mContext.getResources().getString(R.string.firebase_params_has_move), hasMove ? "1" : "0");
        bundle.putString(mContext.getResources().getString(R.string.firebase_params_has_show), hasShow ? "1" : "0");
        bundle.putString(mContext.getResources().getString(R.string.firebase_params_has_hide), hasHide ? "1" : "0");
        bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", this.mContext.getString(R.string.firebase_settings));

        SLPUIManager.getInstance().sendWikoTracking(bundle);
    }

    /**
     * Moves the snackbar above a soft navigation bar when there is one, sets its message and
     * slides it up into place. The message is formatted with the app name as its argument. The
     * slide starts at twice the view's current height below its position; if the view has not been
     * measured yet, its height is 0 and there is no visible slide.
     */
    @SuppressLint("StringFormatInvalid")
    private final void displayFakeSnackbar() {
        final View b = findViewById(R.id.fake_snackbar_layout);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)b.getLayoutParams();
        if(NavigationBarUtils.hasSoftNavigationBar(SLPUIManager.getInstance().getLauncherActivity()) ) {
            relativeParams.bottomMargin = NavigationBarUtils.getNavigationBarHeight(mContext); // discounting navbar space at bottom
        } else {
            relativeParams.bottomMargin = 0;
        }
        b.setLayoutParams(relativeParams);

        TextView text = (TextView) this.findViewById(R.id.fake_snackbar_text);
        text.setText(mContext.getString(R.string.slp_settings_disable, mContext.getString(R.string.app_name)));
        b.setVisibility(View.VISIBLE);

        Animation anim = new TranslateAnimation(0f,0f,b.getHeight() * 2,0f);
        anim.setDuration(FAKE_SNACKBAR_ANIM_DURATION);
        b.startAnimation(anim);

        ObjectAnimator objectAnimator =
                ObjectAnimator.ofFloat(b, "translationY", -b.getHeight(), 0);
        objectAnimator.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
    }

    /**
     * Slides the snackbar down by twice its height. It is set to GONE only when the animation
     * ends, so it stays visible while moving out.
     */
    private final void hideFakeSnackbar() {
        final View b = this.findViewById(R.id.fake_snackbar_layout);

        Animation anim = new TranslateAnimation(0f,0f,0f,b.getHeight() * 2);
        anim.setDuration(FAKE_SNACKBAR_ANIM_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                b.setVisibility(View.GONE);
            }
        });
        b.startAnimation(anim);
    }
}
