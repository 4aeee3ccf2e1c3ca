/*
 * Renders a card that promotes one app supplied by SLPAdsManager, or a generic Play Store entry
 * when the ad has no package name. initView builds the toolbar and its hide menu, then updateModel
 * fetches the current ad and calls updateView. updateView inflates the layout on first use and
 * chooses between a cover layout, an icon-only layout and displayGooglePlayStore. onShow repeats
 * that refresh with display tracking turned on, or removes the card after one second when the
 * services have not been accepted. Clicks lead to openStoreOnPackage or seeMoreAction, which open
 * a store page and send tracking bundles through SLPUIManager; all these paths share mAds and
 * mLayout.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.bean.SLPAds;
import com.bravimex.smartleftpage.manager.SLPAdsManager;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.utils.NetworkUtils;
import com.telmera.utils.PackageManagerOptimizer;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SLPCardviewAds extends SLPCardview {

    private static final String TAG = "SLPCardviewAds";
    /**
     * Launcher version code compared in openStoreOnPackage: installed launchers below it take the
     * direct-market path, and the rest take the network-dependent path.
     */
    private static final int MIN_LAUNCHER_VERSION_FOR_TRACKING_OFFER_BUG_FIX = 201055;

    /**
     * Inflated once by initViewAds and reused on every later updateView; it stays null until the
     * first update.
     */
    private View mLayout;
    /**
     * The ad currently shown. It is replaced both by the synchronous return of getCurrentSLPAds
     * and by its later callback, and may be null.
     */
    private SLPAds mAds;

    public SLPCardviewAds(Context context) {
        super(context, false);
    }

    @Override
    public void initView() {
        super.initView();
        setToolbarIcon(R.drawable.ic_weekly);
        setDefaultFooterAction();

        ArrayList<SLPMenuItem> menu = new ArrayList<>();
        menu.add(new SLPMenuItem("slp_menu_ads_hide",
                mContext.getString(R.string.slp_cardview_menu_hide)));
        // The single menu entry hides the card: it sends a hide tracking event, shows a spinner,
        // and one second later detaches the card and hides the item data.
        setToolbarMenu(menu, new SLPMenuItemCallback() {
            @Override
            public void menuItemClicked(SLPMenuItem item) {
                showToolbarLoadingSpinnerWithTitle(true,
                        mContext.getString(R.string.slp_loader_hide));
                Bundle bundle = new Bundle();
                bundle.putString(mContext.getString(R.string.firebase_params_action),
                        mContext.getResources().getString(R.string.firebase_value_hide));
                bundle.putString(mContext.getString(R.string.firebase_params_source),
                        mContext.getResources().getString(R.string.firebase_value_main));
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_ads));
                SLPUIManager.getInstance().sendWikoTracking(bundle);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The card may already have been removed during the delay, so the parent
                        // is checked before the cast and removal.
                        if (getParent() != null) {
                            ((ViewGroup) getParent()).removeView(SLPCardviewAds.this);
                        }
                        showToolbarLoadingProgressbar(false);
                        SLPUIManager.getInstance().hideSLPItemData(View.GONE);
                    }
                }, 1000);
            }
        });

        // Passing false renders the card without sending display tracking; only the onShow path
        // counts a display.
        updateModel(false);
    }


    private final void initViewAds(){
        // Inflated with no parent so the view can be added to mContainerView below instead of
        // being attached during inflation.
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.slp_ads, null);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode a tap only shows a toast and opens no store page.
                if (DemoMode.getInstance().isEnabled()) {
                    Toast.makeText(mContext,
                            R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                } else {
                    // With a package name the tap opens that app's store page; otherwise it falls
                    // back to the generic store collection used by the see-more action.
                    if (mAds != null && !TextUtils.isEmpty(mAds.getPackageName())) {
                        openStoreOnPackage(mAds.getPackageName(), mAds.getRedirectUrl());
                    } else {
                        seeMoreAction();
                    }
                }
            }
        });
        mContainerView.addView(mLayout);
    }

    /**
     * Requires mContext and mContainerView to be usable, because initViewAds runs here on the
     * first call. For example, an ad with a package name and a non-empty bgUrl gets the cover
     * layout, the same ad with an empty bgUrl gets the icon layout, and an ad with an empty
     * package name gets the Play Store entry.
     */
    private final void updateView(boolean isFromOnShow){
        if (mLayout == null){
            initViewAds();
        }

        if (mAds == null){
            // A missing ad is only logged and leaves whatever the layout showed before.
            TrackingUtils.getInstance().logException(new IllegalArgumentException("SLPCardviewAds updateView with mAds == null, check server file"));
        } else if (mAds.getPackageName() == null || mAds.getPackageName().length() <= 0){
            displayGooglePlayStore();
        } else {
            String coverUrl = mAds.getBgUrl();
            // A non-empty background URL selects the cover layout, whose title embeds the ad title
            // unless a card title is supplied.
            if (coverUrl != null && coverUrl.length() > 0){
                if (TextUtils.isEmpty(mAds.getSLPCardTitle())){
                    setToolbarTitle(mContext.getString(R.string.slp_cardview_ads_title_app_of_the_week_with_cover,
                            mAds.getTitle()));
                } else {
                    setToolbarTitle(mAds.getSLPCardTitle());
                }
                showSeeMoreVisible(false);
                showTextViewFooterAction(true);
                // The application context is passed to Glide so the load is not tied to the card's
                // own context.
                Glide.with(mContext.getApplicationContext()).load(coverUrl).into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        if (resource != null){
                            try {
                                // The cast holds only when Glide delivers a bitmap-backed
                                // drawable; any other drawable type throws, and the catch shows
                                // the unrounded resource instead.
                                Bitmap bitmap = ((GlideBitmapDrawable)resource).getBitmap();
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                circularBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.slp_cardview_radius));
                                ((ImageView)mLayout.findViewById(R.id.ads_app_cover)).setImageDrawable(circularBitmapDrawable);
                            } catch (Exception e){
                                TrackingUtils.getInstance().logException(e);
                                ((ImageView)mLayout.findViewById(R.id.ads_app_cover)).setImageDrawable(resource);
                            }
                        }
                    }
                });
                Glide.with(mContext.getApplicationContext()).load(mAds.getIconUrl()).into(((ImageView)mLayout.findViewById(R.id.ads_app_with_cover_icon)));
                ((TextView) mLayout.findViewById(R.id.ads_app_with_cover_description)).setText(mAds.getTextDisplayCover());
                // isClickActionWeb picks the "open" label over the "install" label; either is
                // upper-cased for the footer.
                setFooterTVText(mAds.isClickActionWeb() ? getContext().getString(R.string.slp_ads_button_open).toUpperCase()
                        : getContext().getString(R.string.button_intall).toUpperCase());
                setFooterActionListener(new SLPCardview.SLPCardviewFooterActionInterface() {
                    @Override
                    public void onClickAction() {
                        // Reads mAds at click time, so it uses the latest ad even if the callback
                        // replaced it after the listener was set.
                        openStoreOnPackage(mAds.getPackageName(), mAds.getRedirectUrl());
                    }
                });
                // Exactly one of the two sub-layouts is visible after each update; the other
                // branch sets the opposite pair.
                mLayout.findViewById(R.id.ads_app_layout_app).setVisibility(View.GONE);
                mLayout.findViewById(R.id.ads_app_layout_app_with_cover).setVisibility(View.VISIBLE);
            } else {
                if (TextUtils.isEmpty(mAds.getSLPCardTitle())){
                    setToolbarTitle(R.string.slp_cardview_ads_title_app_of_the_week);
                } else {
                    setToolbarTitle(mAds.getSLPCardTitle());
                }
                showSeeMoreVisible(false);
                showTextViewFooterAction(true);
                Glide.with(mContext.getApplicationContext()).load(mAds.getIconUrl()).into(((ImageView)mLayout.findViewById(R.id.ads_app_icon)));
                ((TextView) mLayout.findViewById(R.id.ads_app_title)).setText(mAds.getTitle());
                ((TextView) mLayout.findViewById(R.id.ads_app_description)).setText(mAds.getTextDisplay());
                setFooterTVText(mAds.isClickActionWeb() ? getContext().getString(R.string.slp_ads_button_open).toUpperCase()
                        : getContext().getString(R.string.button_intall).toUpperCase());
                setFooterActionListener(new SLPCardview.SLPCardviewFooterActionInterface() {
                    @Override
                    public void onClickAction() {
                        openStoreOnPackage(mAds.getPackageName(), mAds.getRedirectUrl());
                    }
                });
                mLayout.findViewById(R.id.ads_app_layout_app_with_cover).setVisibility(View.GONE);
                mLayout.findViewById(R.id.ads_app_layout_app).setVisibility(View.VISIBLE);
            }

            // Display tracking is sent only on refreshes started from onShow. The partner URL is
            // always reported, and the extra display URL only when the ad provides one.
            if(isFromOnShow){
                SLPUIManager.getInstance().sendWikoTrackingOffer(mAds.getPartnerDisplayUrl(), false);
                if(mAds.getWikoDisplayUrl() != null){
                    SLPAdsManager.getInstance().trackWikoDisplayURLUsingRule(mContext,
                            mAds.getWikoDisplayUrl(), mAds.getWikoDisplayRule());
                }
            }
        }
    }

    /**
     * Shown when the ad has no package name: the toolbar gets the Play Store label and icon, the
     * see-more control is shown and the footer action is hidden. It reads mAds for the
     * description, so it expects a non-null ad, which updateView guarantees.
     */
    private final void displayGooglePlayStore(){
        ApplicationInfo applicationInfo = PackageManagerOptimizer.getInstance(mContext).getApplicationInfo("com.android.vending", 0);
        PackageManager pm = mContext.getPackageManager();
        String title = (String)pm.getApplicationLabel(applicationInfo);
        Drawable icon = applicationInfo.loadIcon(pm);
        // Fall back to the default title and icon when the label is empty or looks like a package name
        Pattern p = Pattern.compile("^([a-z]*\\.{1,}[a-z\\.]*)$", Pattern.CASE_INSENSITIVE);
        if(title == null || title.length() == 0 || p.matcher(title).matches()){
            title = mContext.getString(R.string.slp_cardview_ads_default_title);
            icon = mContext.getDrawable(R.drawable.ic_playstore);
        }

        setToolbarTitle(title);
        showSeeMoreVisible(true);
        showTextViewFooterAction(false);
        ((ImageView) mLayout.findViewById(R.id.ads_app_icon)).setImageDrawable(icon);
        ((TextView) mLayout.findViewById(R.id.ads_app_title)).setText(title);
        ((TextView) mLayout.findViewById(R.id.ads_app_description)).setText(mAds.getTextDisplay());
        mLayout.findViewById(R.id.ads_app_layout_app_with_cover).setVisibility(View.GONE);
        mLayout.findViewById(R.id.ads_app_layout_app).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers with the manager only while attached; the matching removal in
        // onDetachedFromWindow keeps the manager from holding a detached card.
        SLPUIManager.getInstance().addSLPUIManagerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SLPUIManager.getInstance().removeSLPUIManagerListener(this);
    }

    @Override
    public void onShow(boolean animated, boolean firstShow) {
        super.onShow(animated, firstShow);
        // Without accepted services the card removes itself, using the same one-second delayed
        // removal as the hide menu entry.
        if (!SLPUIManager.getInstance().hasAcceptedWikoServices()){
            showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.slp_loader_hide));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getParent() != null) {
                        ((ViewGroup) getParent()).removeView(SLPCardviewAds.this);
                    }
                    showToolbarLoadingProgressbar(false);
                    SLPUIManager.getInstance().hideSLPItemData(View.GONE);
                }
            }, 1000);
        } else {
            // True here, so this refresh counts as a display and sends the display tracking in
            // updateView.
            updateModel(true);
        }
    }

    /**
     * Renders twice when needed. It renders at once with whatever getCurrentSLPAds returns, which
     * may be null, and renders again when the manager delivers an ad through the callback.
     * isFromOnShow is captured so both renders treat tracking the same way.
     */
    private final void updateModel(final boolean isFromOnShow){
        mAds = SLPAdsManager.getInstance().getCurrentSLPAds(mContext,
                new SLPAdsManager.SLPAdsManagerCallback() {
                    @Override
                    public void onSLPAdsReady(SLPAds slpAds) {
                        mAds = slpAds;
                        updateView(isFromOnShow);
                    }
                });
        updateView(isFromOnShow);
    }

    @Override
    public void seeMoreAction() {
        // First tries the market: scheme, which needs an installed store app. If starting that
        // activity throws, it retries with the https form of the same collection, and if that also
        // fails it only logs the error. The tracking event below is sent in every case.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because mContext may not be an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://store/apps/collection/movers_shakers"));
            mContext.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("https://play.google.com/store/apps/collection/movers_shakers"));
                mContext.startActivity(intent);
            } catch (Exception e2) {
                TrackingUtils.getInstance().logExceptionWithVersion(e2, TrackingUtils.AppVersion.SLP, "1.1.0.74");
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString(mContext.getString(R.string.firebase_params_action),
                mContext.getResources().getString(R.string.firebase_value_open_generic_store));
        bundle.putString(mContext.getString(R.string.firebase_params_source),
                mContext.getResources().getString(R.string.firebase_value_main));
        bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                mContext.getString(R.string.firebase_ads));
        SLPUIManager.getInstance().sendWikoTracking(bundle);
    }

    @Override
    public void leaveSLP() {
        //dont do anything on this card
    }

    @Override
    public boolean onBackPressed() {
        // Returns false on every back press; the card takes no action on it.
        return false;
    }

    private final void openStoreOnPackage(String packageName, String redirectURL){
        // Stays 0 when the launcher package is not installed, which is below the threshold and so
        // selects the direct-market branch.
        int launcherVersionCode = 0;
        try {
            launcherVersionCode = mContext.getPackageManager().getPackageInfo("com.telmera.launcher", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Below the threshold the store is opened directly and both tracking calls follow,
        // whatever the network state.
        if (launcherVersionCode < MIN_LAUNCHER_VERSION_FOR_TRACKING_OFFER_BUG_FIX) {
            PackageUtils.getAppFromMarket(mContext, packageName);
            Bundle bundleTracking = new Bundle();
            bundleTracking.putString(mContext.getString(R.string.firebase_params_action),
                    mContext.getResources().getString(R.string.firebase_value_open_ads));
            bundleTracking.putString(mContext.getString(R.string.firebase_params_source),
                    mContext.getResources().getString(R.string.firebase_value_main));
            bundleTracking.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                    mContext.getString(R.string.firebase_ads));
            SLPUIManager.getInstance().sendWikoTracking(bundleTracking);
            SLPUIManager.getInstance().sendWikoTrackingOffer(redirectURL, true);
        } else {
            // At or above the threshold, an online device sends both tracking calls with the
            // redirect URL and this method itself opens no store page. An offline device opens the
            // market for the package and sends no tracking.
            if(NetworkUtils.isInternetConnected(mContext)){
                Bundle bundleTracking = new Bundle();
                bundleTracking.putString(mContext.getString(R.string.firebase_params_action),
                        mContext.getResources().getString(R.string.firebase_value_open_ads));
                bundleTracking.putString(mContext.getString(R.string.firebase_params_source),
                        mContext.getResources().getString(R.string.firebase_value_main));
                bundleTracking.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME",
                        mContext.getString(R.string.firebase_ads));
                SLPUIManager.getInstance().sendWikoTracking(bundleTracking);
                SLPUIManager.getInstance().sendWikoTrackingOffer(redirectURL, true);

            } else {
                PackageUtils.getAppFromMarket(mContext, packageName);
            }
        }
    }
}
