/*
 * Card that presents a store offer; it registers with SLPUIManager as a listener while attached
 * and removes itself on detach. initView sets the toolbar icon and the default footer.
 * displayGooglePlayStore fills the toolbar and an ad layout with the label and icon of the
 * com.android.vending package, falling back to bundled text and icon, and shows the text from
 * mAds. openStoreOnPackage uses the installed launcher's version code and the network state to
 * choose whether to open the store for a package, send ad and offer tracking, or do both.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.bean.SLPAds;
import com.bravimex.smartleftpage.utils.PackageUtils;
import com.telmera.utils.NetworkUtils;
import com.telmera.utils.PackageManagerOptimizer;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SLPCardviewUpdateLauncher extends SLPCardview {
    private final static String TAG = SLPCardviewUpdateLauncher.class.getSimpleName();
    /**
     * Launcher version code below which openStoreOnPackage takes the branch that both opens the
     * store and sends tracking.
     */
    private static final int MIN_LAUNCHER_VERSION_FOR_TRACKING_OFFER_BUG_FIX = 0;
    private SLPAds mAds;
    private View mLayout;

    public SLPCardviewUpdateLauncher(Context context) {
        super(context, false);
    }

    @Override
    public void initView() {
        super.initView();


        setToolbarIcon(R.drawable.ic_weekly);
        setDefaultFooterAction();

        new ArrayList<>();
    }

    private final void displayGooglePlayStore() {
        ApplicationInfo appInfo = PackageManagerOptimizer.getInstance(mContext).getApplicationInfo("com.android.vending", 0);
        PackageManager packageManager = mContext.getPackageManager();

        String app_name = (String) packageManager.getApplicationLabel(appInfo);
        Drawable icon = appInfo.loadIcon(packageManager);

        // A label that is null, empty or shaped like a package name (letters, at least one dot,
        // then letters and dots, for example "com.android.vending") is replaced by the default
        // title and the bundled store icon, so that a package-like label is not displayed.
        if (null == app_name || 0 == app_name.length() || (Pattern.compile("^([a-z]*\\.{1,}[a-z\\.]*)$", Pattern.CASE_INSENSITIVE).matcher(app_name)).matches()) {
            app_name = mContext.getString(R.string.slp_cardview_ads_default_title);
            icon = mContext.getDrawable(R.drawable.ic_playstore);
        }

        setToolbarTitle(app_name);
        // The see-more control takes the place of the text footer for this layout.
        showSeeMoreVisible(true);
        showTextViewFooterAction(false);

        ImageView ad_thumb = (ImageView) mLayout.findViewById(R.id.ads_app_icon);
        ad_thumb.setImageDrawable(icon);

        TextView ad_title = (TextView) mLayout.findViewById(R.id.ads_app_title);
        ad_title.setText(app_name);

        TextView ad_desc = (TextView) mLayout.findViewById(R.id.ads_app_description);
        ad_desc.setText(mAds.getTextDisplay());

        // Only the plain app layout is shown; the variant with a cover image is hidden.
        mLayout.findViewById(R.id.ads_app_layout_app_with_cover).setVisibility(View.GONE);
        mLayout.findViewById(R.id.ads_app_layout_app).setVisibility(View.VISIBLE);
    }


    @Override
    public void leaveSLP() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and removing in onDetachedFromWindow keeps the card a manager listener
        // only while it is attached.
        SLPUIManager.getInstance().addSLPUIManagerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SLPUIManager.getInstance().removeSLPUIManagerListener(this);
    }

    @Override
    public boolean onBackPressed() {

        return false;
    }

    @Override
    public void onShow(boolean needRefresh, boolean scrollToFirst) {
        super.onShow(needRefresh, scrollToFirst);
    }

    private final void openStoreOnPackage(String packageName, String urlTrackingOffer) {

        // Stays 0 when the launcher package is not installed, because the NameNotFoundException is
        // only printed.
        int launcherVersionCode = 0;

        try {
            launcherVersionCode = mContext.getPackageManager().getPackageInfo("com.telmera.launcher", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Check for bad launcher version
        if (launcherVersionCode < MIN_LAUNCHER_VERSION_FOR_TRACKING_OFFER_BUG_FIX) {

            // bad launcher version -> deep link always
            PackageUtils.getAppFromMarket(mContext, packageName);

            // Tracking Firebase
            Bundle bundle = new Bundle();
            // Uses the same action, source and event-name keys as the online branch, so both paths
            // report an identical ad-open event.
            bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_open_ads));
            bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
            bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_ads));
            SLPUIManager.getInstance().sendWikoTracking(bundle);

            // Tracking Offer
            SLPUIManager.getInstance().sendWikoTrackingOffer(urlTrackingOffer, true);

        } else {
            // Check for connexion
            boolean internetAvailable = NetworkUtils.isInternetConnected(mContext);
            // Without a connection, the store is opened for the package and no tracking is sent;
            // with one, the ad event and the offer URL are sent.
            if (!internetAvailable) {
                PackageUtils.getAppFromMarket(mContext, packageName);
            } else {

                // Tracking Firebase
                Bundle bundle = new Bundle();
                bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_open_ads));
                bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getResources().getString(R.string.firebase_value_main));
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_ads));
                SLPUIManager.getInstance().sendWikoTracking(bundle);

                // Tracking Offer
                SLPUIManager.getInstance().sendWikoTrackingOffer(urlTrackingOffer, true);

            }
        }

    }
}
