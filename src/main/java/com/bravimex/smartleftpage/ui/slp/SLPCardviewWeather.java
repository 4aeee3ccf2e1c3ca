/*
 * Shows a weather card on the left page, switching between a weather layout and an empty-state
 * layout that share one container. initView inflates both layouts, then picks a state: if none of
 * three weather packages is installed, the card asks the user to install one. Otherwise
 * updateModel reads the weather and city name from WeatherManager, and falls back to a no-data
 * state when the city is empty. onShow repeats that check on each show, so the state can move
 * either way. The footer click, the layout tap and see-more all read mEmptyStates to choose
 * between opening a store page, opening the installed weather app and toggling expansion.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.manager.WeatherManager;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.provider.application.ApplicationProvider;
import com.telmera.utils.LayoutUtils;
import com.telmera.wikotracking.TrackingUtils;

import java.util.ArrayList;

public class SLPCardviewWeather extends SLPCardview {

    private static final String TAG = "SLPCardviewWeather";

    /**
     * The three values of mEmptyStates; INSTALL_APP comes only from the install check, and NO_DATA
     * is set only by updateModel when WeatherManager reports no city.
     */
    private static final int EMPTY_STATES_NONE = 0;
    private static final int EMPTY_STATES_INSTALL_APP = 1;
    private static final int EMPTY_STATES_NO_DATA = 2;

    /**
     * Both layouts are added to mContainerView once, and the update methods keep one shown and the
     * other hidden.
     */
    private View mLayoutEmptyStates;
    private View mLayout;

    /**
     * The footer listener reads this at click time, so it must be current before the user can act;
     * initView and onShow both recompute it.
     */
    private int mEmptyStates;

    public SLPCardviewWeather(Context context) {
        super(context, false);
    }

    @Override
    public void initView() {
        super.initView();

        setToolbarIcon(R.drawable.ic_weather);
        setToolbarTitle(R.string.slp_cardview_weather_title);

        // These must run before the state is applied below, because updateModel and
        // updateViewEmptyStates use mLayout and mLayoutEmptyStates without null checks.
        initViewEmptyStates();
        initViewWeather();

        setFooterActionListener(new SLPCardviewFooterActionInterface() {
            @Override
            public void onClickAction() {
                // With INSTALL_APP the footer opens a weather app's store page in a new task, and
                // any failure is only printed; with NO_DATA it opens the installed app as see-more
                // does; with a working card it toggles expansion.
                switch (mEmptyStates) {
                    case EMPTY_STATES_INSTALL_APP:
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.bravimex.weatherlive"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            SLPUIManager.getInstance().getLauncherActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case EMPTY_STATES_NO_DATA:
                        seeMoreAction();
                        break;
                    case EMPTY_STATES_NONE:
                    default:
                        showExpand(!mIsExpand);
                }
            }
        });

        // For example, with any one of the three packages installed the state is NONE, and
        // updateModel may still lower it to NO_DATA.
        mEmptyStates = getEmptyStates();
        if (mEmptyStates == EMPTY_STATES_NONE) {
            updateModel();
        } else {
            updateViewEmptyStates();
        }

        ArrayList<SLPMenuItem> menuItemList = new ArrayList<>();
        SLPMenuItem hideSLPItem = new SLPMenuItem("slp_menu_weather_hide",
                mContext.getString(R.string.slp_cardview_menu_hide));
        menuItemList.add(hideSLPItem);
        setToolbarMenu(menuItemList, new SLPMenuItemCallback() {
            @Override
            public void menuItemClicked(SLPMenuItem item) {
                // Hiding first shows a loading title and sends a hide event, then waits before
                // removing the card.
                showToolbarLoadingSpinnerWithTitle(true, mContext.getString(R.string.slp_loader_hide));
                // Track users who hide the Weather item
                Bundle bundle = new Bundle();
                bundle.putString(mContext.getString(R.string.firebase_params_action), mContext.getResources().getString(R.string.firebase_value_hide));
                bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getString(R.string.firebase_value_main));
                bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_weather));
                SLPUIManager.getInstance().sendWikoTracking(bundle);

                // After 1000 ms on the main thread the card removes itself from its parent if it
                // still has one, stops the spinner and passes 6 to hideSLPItemData; a card with no
                // parent skips only the removal.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View cardviewContainer = (View) getParent();
                        if (cardviewContainer != null) {
                            ((ViewGroup) cardviewContainer).removeView(SLPCardviewWeather.this);
                        }
                        showToolbarLoadingProgressbar(false);
                        SLPUIManager.getInstance().hideSLPItemData(6);
                    }
                }, 1000);
            }
        });
    }

    /*
     * Weather status,
     * EMPTY_STATES_INSTALL_APP means no supported weather app is installed
     * EMPTY_STATES_NONE means a supported weather app is installed
     */
    private int getEmptyStates() {
        // Only installation is checked here; whether there is data to show is decided later in
        // updateModel.
        if (!ApplicationProvider.isAppInstalled("com.bravimex.weather3", mContext)
                && !ApplicationProvider.isAppInstalled("com.bravimex.weathergo", mContext)
                && !ApplicationProvider.isAppInstalled("com.bravimex.weatherlive", mContext)) {
            return EMPTY_STATES_INSTALL_APP;
        }

        return EMPTY_STATES_NONE;
    }

    private void initViewEmptyStates() {
        // The text part of the shared layout is hidden, so only the empty-weather image shows and
        // the subtitle and footer carry the message.
        mLayoutEmptyStates = LayoutInflater.from(mContext).inflate(R.layout.slp_text_info, null);
        mLayoutEmptyStates.setVisibility(VISIBLE);
        ((ImageView) mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img)).setImageResource(
                R.drawable.img_empty_weather);
        ((ImageView) mLayoutEmptyStates.findViewById(R.id.slp_fake_card_img)).setVisibility(VISIBLE);
        mLayoutEmptyStates.findViewById(R.id.slp_text_info_layout).setVisibility(GONE);
        mContainerView.addView(mLayoutEmptyStates);
    }

    private void updateViewEmptyStates() {
        // NONE has no case, so it would leave subtitle and footer text unchanged; every caller
        // reaches this only with INSTALL_APP or NO_DATA.
        switch (mEmptyStates) {
            case EMPTY_STATES_INSTALL_APP:
                setToolbarSubTitle(R.string.weather_first_time);
                setFooterTVText(R.string.button_intall);
                break;
            case EMPTY_STATES_NO_DATA:
                setToolbarSubTitle(R.string.slp_empty_states_no_data);
                setFooterTVText(R.string.weather_not_set);
                break;
        }

        // When the weather layout is showing, the switch goes through the LayoutUtils card
        // animation with both layouts; otherwise the empty state is simply made visible.
        if (mLayout.getVisibility() == VISIBLE) {
            LayoutUtils.startFadeInOutCardViewAnimation(150, mLayoutEmptyStates, mLayout, null, GONE);
        } else {
            mLayoutEmptyStates.setVisibility(VISIBLE);
        }

        // The footer shows its text action, which the click listener maps to install or open, and
        // see-more is hidden.
        showFooterAction(true);
        showTextViewFooterAction(true);
        showSeeMoreVisible(false);
    }

    private final void initViewWeather() {
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.slp_weather, null);
        // Starts hidden; updateModel reveals it once a city name is available.
        mLayout.setVisibility(GONE);
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In demo mode a tap only shows a toast and sends no tracking event.
                if (!DemoMode.getInstance().isEnabled()) {
                    openWeatherApp(mContext.getString(R.string.firebase_value_tap));
                } else {
                    Toast.makeText(mContext, R.string.demo_mode_toast, Toast.LENGTH_LONG).show();
                }
            }
        });
        mContainerView.addView(mLayout);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal on detach, so the manager holds this card only while
        // it is in a window.
        SLPUIManager.getInstance().addSLPUIManagerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SLPUIManager.getInstance().removeSLPUIManagerListener(this);
    }

    @Override
    public void onShow(boolean isShow, boolean fromLauncher) {
        super.onShow(isShow, fromLauncher);

        int oldEmptyStates = mEmptyStates;
        // Recomputing on every show picks up an app being installed or removed, or a city
        // appearing, without recreating the card.
        mEmptyStates = getEmptyStates();
        if (mEmptyStates != EMPTY_STATES_NONE) {
            updateViewEmptyStates();
        } else {
            updateModel();
        }
    }

    private final void updateModel() {
        // Accepting NO_DATA here lets a no-data card retry, though both current callers reach this
        // only with NONE.
        if (mEmptyStates == EMPTY_STATES_NONE || mEmptyStates == EMPTY_STATES_NO_DATA) {
            // The weather is fetched before the city check, so a missing city still costs this
            // call.
            WeatherManager.Weather weather = WeatherManager.getInstance(mContext).getWeather();
            String cityName = WeatherManager.getInstance(mContext).getCurrentCityName();
            if (cityName == null || cityName.length() == 0) {
                // No city available, show the no-data empty state
                mEmptyStates = EMPTY_STATES_NO_DATA;
                updateViewEmptyStates();
                return;
            }
            // With data, the footer switches from its text action to see-more.
            showFooterAction(true);
            showSeeMoreVisible(true);
            showTextViewFooterAction(false);

            ((ImageView) mLayout.findViewById(R.id.slp_weather_img)).setImageResource(weather.getIconResId());
            int temperature = weather.getTemperature();
            // Integer.MAX_VALUE is treated as no temperature and shows the invalid-degree string;
            // otherwise, for example, 21 is passed into the weather_temperature_degree format.
            if (temperature == Integer.MAX_VALUE) {
                ((TextView) mLayout.findViewById(R.id.slp_weather_temperature)).setText(mContext.getString(
                        R.string.weather_temperature_degree_invalid));
            } else {
                ((TextView) mLayout.findViewById(R.id.slp_weather_temperature)).setText(mContext.getString(
                        R.string.weather_temperature_degree, Integer.valueOf(temperature)));
            }
            ((TextView) mLayout.findViewById(R.id.slp_weather_city)).setText(cityName);
            ((TextView) mLayout.findViewById(R.id.slp_weather_status)).setText(weather.getTextResId());
            // Clearing the subtitle drops any empty-state message left from an earlier state.
            setToolbarSubTitle(null);
            // Unlike updateViewEmptyStates, the layout being replaced here is passed INVISIBLE
            // rather than GONE.
            if (mLayoutEmptyStates.getVisibility() == VISIBLE) {
                LayoutUtils.startFadeInOutCardViewAnimation(150, mLayout, mLayoutEmptyStates, null, View.INVISIBLE);
            } else {
                mLayout.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void leaveSLP() {
        WeatherManager.getInstance(mContext).destoryWeather3();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled by this card.
        return false;
    }

    @Override
    public void seeMoreAction() {
        // The NO_DATA footer also lands here, so both send the see-more value.
        openWeatherApp(mContext.getResources().getString(R.string.firebase_value_see_more));
    }

    private final void openWeatherApp(String valueEvent) {
        try {
            String packageName = WeatherManager.getInstance(mContext).getPackageNameWeatherInstalled();
            // Without an installed weather package the call returns quietly and sends no event.
            if (packageName == null) {
                return;
            }

            // Open the detail screen of the installed weather app
            Intent intent = new Intent();
            // The target activity is the package name plus ".DetailActivity", e.g.
            // "com.bravimex.weatherlive" gives "com.bravimex.weatherlive.DetailActivity".
            intent.setComponent(new ComponentName(packageName, packageName + ".DetailActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Track users who open the Weather item
            Bundle bundle = new Bundle();
            // The event is sent before startActivity, so it is recorded even when the launch then
            // fails.
            bundle.putString(mContext.getString(R.string.firebase_params_action), valueEvent);
            bundle.putString(mContext.getString(R.string.firebase_params_source), mContext.getString(R.string.firebase_value_main));
            bundle.putString("com.telmera.smartleftpage.TRACKING_EVENT_NAME", mContext.getString(R.string.firebase_weather));
            SLPUIManager.getInstance().sendWikoTracking(bundle);

            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught and logged through TrackingUtils; any other
            // exception from this block reaches the caller.
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }
}
