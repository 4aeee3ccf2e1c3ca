/*
 * Chooses the promotional card shown on the page and keeps it fresh from a per-country JSON file
 * on a server. getCurrentSLPAds answers at once with the ad cached in the slp_shared_prefs
 * preferences, or with a default built on the store app. When no request time is stored, or the
 * stored one is over 24 hours old, it also starts a Volley fetch. The fetch listener checks expiry
 * and installation, saves the new ad and hands it to the callback. The keys slp_ads_last_save and
 * slp_ads_last_request are cleared together whenever an ad expires or its app is installed, which
 * forces a new fetch on the next call. A separate tracking method stores per-URL send times in the
 * same preferences to rate-limit display tracking by rule.
 */
package com.bravimex.smartleftpage.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.bean.SLPAds;
import com.bravimex.smartleftpage.utils.Security;
import com.telmera.utils.NetworkUtils;
import com.telmera.utils.PackageManagerOptimizer;
import com.telmera.utils.Utils;
import com.telmera.wikotracking.TrackingUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SLPAdsManager {

    private static final boolean TEST_CYRIL = false;

    /**
     * That is 86,400,000 ms. It is also the minimum gap between tracking sends under every rule
     * except ALL and ONE_TIME.
     */
    private static final long DELAY_REQUEST = 1000 * 3600 * 24;  // 24 hours

    public static final String PACKAGE_NAME_PLAY_STORE = "com.android.vending";

    /**
     * %1$s is filled with the value of Utils.getUserCountry, giving one file per country.
     */
    private static final String SLP_ADS_SERVER_URL = "https://cdn-prod.ads-host.example/slp/slp_ads_%1$s.json";

    /**
     * Expiration dates are parsed with this pattern in the device's default locale and time zone,
     * so the cutoff is in local time.
     */
    private static final String SLP_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Rules read by the tracking method: ALL sends on every call, ONE_TIME sends once, and DAILY
     * sends at most once per DELAY_REQUEST. Any other text behaves like DAILY.
     */
    private static final String WIKO_DISPLAY_RULE_ALL = "ALL";
    private static final String WIKO_DISPLAY_RULE_DAILY = "DAILY";
    private static final String WIKO_DISPLAY_RULE_ONE_TIME = "ONE_TIME";

    /**
     * Receives a fetched ad only after it has been saved. It is not called when the fetch is
     * skipped or fails, or when the ad is expired, already installed or unchanged.
     */
    public interface SLPAdsManagerCallback {
        public void onSLPAdsReady(SLPAds slpAds);
    }

    // Singleton
    private static SLPAdsManager instance;

    /**
     * Created on first use and then shared, so every fetch goes through the same lazily built
     * request queue.
     */
    public static final SLPAdsManager getInstance() {
        if (SLPAdsManager.instance == null) {
            SLPAdsManager.instance = new SLPAdsManager();
        }
        return instance;
    }

    private SLPAdsManager() {}

    /**
     * Returns synchronously and may also start a fetch whose result arrives later through the
     * callback. Callers get the cached or default ad now and possibly a newer one afterwards. The
     * ad returned here is also passed to the fetch as the baseline for its change check.
     */
    public final SLPAds getCurrentSLPAds(
            Context context,
            SLPAdsManagerCallback slpAdsManagerCallback) {

        // Get last Ads sent from the server
        SLPAds slpAds = getLastAds(context);

        // Check if we need to display the Ads (not installed) or the default Ads
        if ((null == slpAds) ||
            (slpAds != null &&
                packageIsInstalled(context, slpAds.getPackageName()))) {
            // Having no cached ad, an expired one (getLastAds returns null) or one whose package
            // is installed all lead to the default ad.
            slpAds = getDefaultAds(context);
        }

        // Get SharedPreferences
        SharedPreferences preferences =
                context.getSharedPreferences(
                    "slp_shared_prefs", 0);

        // Check if we have to refresh Ads from the server
        long lastRequest = preferences.getLong(
                "slp_ads_last_request", 0);

        // Refresh when no request time is stored or the last one is more than 24 hours old.
        // getLastAds runs first and deletes the request time when the cached ad has expired, so an
        // expiry found above also forces a fetch here. Example: last request at 08:00 and now
        // 09:00 the next day gives 25 h > 24 h, so a fetch starts.
        if (lastRequest == 0 ||
                (System.currentTimeMillis() - lastRequest > DELAY_REQUEST)) {

            // Get latest Ads from the server
            getAdsFromServer(context, slpAdsManagerCallback, slpAds);
        }

        return slpAds;
    }

    /**
     * Rebuilds the ad saved by the fetch listener. Returns null when nothing is saved, the JSON is
     * malformed or the ad has expired; expiry also deletes both cached keys.
     */
    public final SLPAds getLastAds(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            "slp_shared_prefs", 0);
        String slpAdsJSON = preferences.getString(
                "slp_ads_last_save", null);
        if (null != slpAdsJSON) {
            try {
                JSONObject jsonObject = new JSONObject(slpAdsJSON);
                SLPAds slpAds = SLPAds.buildFromJSON(jsonObject);
                if (null != slpAds) {
                    String dateExpirationString = slpAds.getExpirationDate();
                    if (dateExpirationString != null) {
                        // 2016-02-16 08:00
                        // Create a date formatter for parsing the expiration date
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                SLP_DATE_FORMAT , Locale.getDefault());
                        try {
                            Date dateExpiration = formatter.parse(dateExpirationString);
                            long diffExpiration = System.currentTimeMillis() -
                                    dateExpiration.getTime();
                            // A positive difference means the expiration moment has passed; a date
                            // still ahead, or exactly now, keeps the ad. Example: expiration at
                            // 08:00 and now 08:01 gives 60,000 ms > 0, so the ad is removed.
                            if (diffExpiration > 0) {
                                // Date expired => remove cached data
                                preferences.edit()
                                        .remove("slp_ads_last_request")
                                        .remove("slp_ads_last_save")
                                        .apply();
                                return null;
                            }
                        } catch (ParseException e) {
                            // An unparsable date is logged, and the ad is kept as if it had no
                            // expiration.
                            TrackingUtils.getInstance().logException(e);
                        }
                    }
                }
                return slpAds;
            } catch (JSONException e) {
                // Malformed saved JSON is printed and gives null, so the caller uses the default
                // ad. The bad string stays stored.
                e.printStackTrace();
            }

            return null;
        }

        return null;
    }

    /**
     * Builds a card whose title and description come from string resources, with the description
     * filled with the label of the PACKAGE_NAME_PLAY_STORE app. The remaining eleven constructor
     * arguments are null.
     */
    public final SLPAds getDefaultAds(Context context) {

        // Get Google Play Store application info
        ApplicationInfo applicationInfo = PackageManagerOptimizer.getInstance(context)
                .getApplicationInfo(SLPAdsManager.PACKAGE_NAME_PLAY_STORE, 0);

        // Get application name
        String applicationName = (String) context.getPackageManager()
                .getApplicationLabel(applicationInfo);

        // Create SLPAds
        SLPAds defaultSLPAds = new SLPAds(
                context.getString(R.string.slp_cardview_ads_google_playstore_title),
                context.getString(R.string.slp_cardview_ads_google_playstore_description,
                        applicationName),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);

        return defaultSLPAds;
    }

    /**
     * Starts a GET for the country file and returns at once, since all the work happens in the
     * Volley listener. With no connection it returns without touching the preferences, so the
     * stored request time is unchanged and the next getCurrentSLPAds call tries again.
     */
    public final void getAdsFromServer(
            final Context context,
            final SLPAdsManagerCallback slpAdsManagerCallback,
            final SLPAds lastSLPAds) {

        if (!NetworkUtils.isInternetConnected(context)) {
            return;
        }

        String url = String.format(
                SLP_ADS_SERVER_URL,
                Utils.getUserCountry(context));

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,

            // The Listener overrides the method onResponse() and
            // receives the JSONObject response
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    SLPAds slpAds = SLPAds.buildFromJSON(response);
                    // A response that SLPAds cannot build from is dropped with no change to stored
                    // state.
                    if (null == slpAds) {
                        return;
                    }

                    // Get SharedPreferences
                    SharedPreferences preferences = context.getSharedPreferences(
                            "slp_shared_prefs", 0);

                    // Check if the Ads is valid (not expired)
                    String dateExpirationString = slpAds.getExpirationDate();
                    if (dateExpirationString != null) {
                        // 2016-02-16 08:00
                        // Create a date formatter for parsing the expiration date
                        String DATE_FORMAT = SLP_DATE_FORMAT;
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                DATE_FORMAT, Locale.getDefault());
                        try {
                            Date dateExpiration = formatter.parse(dateExpirationString);
                            long diffExpiration = System.currentTimeMillis() - dateExpiration.getTime();
                            // Same expiry rule as getLastAds. An ad that has already expired on
                            // arrival clears the cache and is never saved or passed to the
                            // callback.
                            if (diffExpiration > 0) {
                                // Date expired => remove cached data
                                preferences.edit()
                                        .remove("slp_ads_last_request")
                                        .remove("slp_ads_last_save")
                                        .apply();
                                return;
                            }

                            // Check if the advertised app is already installed, then
                            // we have to hide the SLP Ads
                            if(packageIsInstalled(context, slpAds.getPackageName())) {

                                // Remove cached data (do not refresh for this time) and
                                // hide the Ads)
                                preferences.edit()
                                        .remove("slp_ads_last_request")
                                        .remove("slp_ads_last_save")
                                        .apply();
                                // Clearing slp_ads_last_request as well as the saved ad means the
                                // next getCurrentSLPAds call fetches again instead of waiting 24
                                // hours. This installed check runs only when an expiration date is
                                // present and parses. Ads without a date are checked for
                                // installation when getCurrentSLPAds reads them.
                                return;
                            }
                        } catch (ParseException e) {
                            // A bad date is logged, and the ad goes on to be saved without the
                            // installed check above.
                            TrackingUtils.getInstance().logException(e);
                        }
                    }

                    // Save last request
                    preferences.edit()
                        .putLong("slp_ads_last_request",
                                System.currentTimeMillis())
                        .apply();

                    // Skip if the Ads did not change
                    if (lastSLPAds != null) {

                        // Calculate JSON hash
                        String previousAds = lastSLPAds.toJSONObject().toString();
                        String newAds = slpAds.toJSONObject().toString();

                        // Ads are compared by the MD5 of their JSON text. lastSLPAds may be the
                        // default ad from getCurrentSLPAds, in which case the hashes differ and
                        // the fetched ad is saved.
                        String hashPrevAds = Security.digestMD5(previousAds);
                        String hashNewAds = Security.digestMD5(newAds);

                        // The request time was stored above, before this comparison, so an
                        // unchanged ad still restarts the 24-hour wait even though there is no
                        // save and no callback.
                        if (hashPrevAds.equals(hashNewAds)) {
                            return;
                        }
                    }

                    // Batch both edits in a single apply()
                    SharedPreferences.Editor editor = preferences.edit();

                    // New ads is different => update displayed ads
                    editor.putString("slp_ads_last_save",
                            slpAds.toJSONObject().toString());

                    // if different ID => stop to display the old tracking
                    if (lastSLPAds != null) {
                        // The tracking method keeps each display URL's last send time under a
                        // preference key that is the URL itself, so deleting the old ad's key
                        // resets its rule state. This runs whenever the ad changed, even if the
                        // URL stayed the same.
                        String previousWikoId = lastSLPAds.getWikoDisplayUrl();
                        if (previousWikoId != null && previousWikoId.length() > 0) {
                            editor.remove(previousWikoId);
                        }
                    }

                    // Commit
                    editor.apply();

                    // Called without a null check, so a caller that can trigger a fetch must
                    // supply a callback.
                    slpAdsManagerCallback.onSLPAdsReady(slpAds);
                }
            },

            // The final parameter overrides the method onErrorResponse() and passes VolleyError
            // as a parameter
            new Response.ErrorListener() {
                // Errors are ignored. Since no request time was saved, the next getCurrentSLPAds
                // call retries.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

        getRequestQueue(context).add(jsObjRequest);
    }

    private RequestQueue mRequestQueue;

    /**
     * Built once from the first Context passed in and reused for all later requests.
     */
    private final RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }

    /**
     * An app counts as installed only if it has a launch intent and at least one activity resolves
     * that intent with MATCH_DEFAULT_ONLY. An installed app with no launch intent reads as not
     * installed.
     */
    private final boolean packageIsInstalled(Context context, String packageName) {

        // Check if the application is already installed
        PackageManager pm = context.getPackageManager();
        Intent contactsIntent = pm.getLaunchIntentForPackage(packageName);
        if (contactsIntent == null) {
            return false;
        }

        // Check if this intent is possible => the app is installed or not
        int contacIntentSize = pm.queryIntentActivities(
                contactsIntent, PackageManager.MATCH_DEFAULT_ONLY).size();
        if (contacIntentSize > 0) {
            return true;
        }
        return false;
    }

    /**
     * Rate-limits sends for a display URL by rule, keyed in slp_shared_prefs by the URL itself. A
     * null or empty URL or rule does nothing.
     */
    public final void trackWikoDisplayURLUsingRule(
            Context context,
            String wikoDisplayURL,
            String wikoDisplayRule) {

        if (wikoDisplayURL == null || wikoDisplayURL.length() == 0 ||
            wikoDisplayRule == null || wikoDisplayRule.length() == 0) {
            return;
        }

        // Get Last Tracking time
        SharedPreferences preferences = context.getSharedPreferences(
                "slp_shared_prefs", 0);
        // A value of 0 means this URL has never been sent, or its entry was removed when the ad
        // changed.
        long lastTracking = preferences.getLong(wikoDisplayURL, 0);

        // Check the current time
        long currentTime = System.currentTimeMillis();

        // Check the tracking rule
        if (lastTracking != 0 && !wikoDisplayRule.equals(WIKO_DISPLAY_RULE_ALL)) {

            // This rule = once per live
            if (wikoDisplayRule.equals(WIKO_DISPLAY_RULE_ONE_TIME)) {
                // Under ONE_TIME, once a time is stored, later calls never send.
                return; // Disable per default
            }

            // Compare the time
            if (currentTime - lastTracking > DELAY_REQUEST) {

                // DAILY or other rules
                SLPUIManager.getInstance().sendWikoTrackingOffer(
                    wikoDisplayURL, false);

                // Store last tracking time
                preferences.edit()
                        .putLong(wikoDisplayURL, currentTime)
                        .apply();
            }
            // DAILY and other rules stop here whether they sent or not. Example: a time stored at
            // 10:00 and a call at 09:00 the next day is 23 h, so nothing is sent; a call at 10:01
            // is over 24 h, so it sends and stores the new time.
            return;
        }

        // ALL rule or it's the first time
        SLPUIManager.getInstance().sendWikoTrackingOffer(
                wikoDisplayURL, false);

        // ALL sends on every call but stores the time only on the first, so the stored value stays
        // the first send time. The first call under any rule also lands here and stores it.
        if (lastTracking == 0) {
            // Store last tracking time
            preferences.edit()
                    .putLong(wikoDisplayURL, currentTime)
                    .apply();
        }
    }
}
