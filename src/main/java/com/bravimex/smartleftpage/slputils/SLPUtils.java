/*
 * Builds the ordered list of left-page cards and keeps it in the settings content provider as one
 * JSON array under the slp_config_prefs key. getConfig reads that array and merges it with the
 * built-in model from getModel. It then adds or drops the news card depending on city support, and
 * writes the list back through saveConfig when the stored card count differs from the model's. The
 * static sSLPCardItem and sPervCardItem carry state from getConfig into
 * checkIsNeedRemoveNewsCardItem, so the type set must be refilled before the news check runs. The
 * remaining helpers map card types to views and localized titles, format event countdowns, attach
 * one-shot RecyclerView layout transitions, bold search matches, broadcast file-open requests,
 * keep a push flag in shared preferences and resolve the country code.
 */
package com.bravimex.smartleftpage.slputils;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravimex.smartleftpage.Constants;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.ui.slp.SLPCardview;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewAds;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewApplication;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewCalendarEvent;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewContactV2;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewNews;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewWeather;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewLanradex;
import com.bravimex.smartleftpage.ui.slp.SLPConfigurationCardItem;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.provider.SLPSettingsProvider;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ResourceUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class SLPUtils {

    private static final String TAG = SLPUtils.class.getSimpleName();
    private static final Object mLock = new Object();

    /**
     * Holds the card types of the configuration last built by getConfig. getConfig clears and
     * refills it on each read that finds a stored row; getModel never touches it.
     * checkIsNeedRemoveNewsCardItem reads it to decide whether a news card must be inserted.
     */
    private static HashSet<Integer> sSLPCardItem = new HashSet<>(); // Used to check if the card exists
    /**
     * Holds the last news card removed while news was unsupported for the current city. When
     * support returns, this card is reinserted instead of a fresh one, so its stored fields carry
     * over. It stays null until such a removal happens.
     */
    private static SLPConfigurationCardItem sPervCardItem = null;

    /**
     * Prefers the stored JSON list. When no row is found, or anything in the parse and merge
     * throws, it falls back to getModel(context, true), which also saves the default model as the
     * new stored configuration.
     */
    public static final ArrayList<SLPConfigurationCardItem> getConfig(Context context) {
        AppLogger.i(TAG, "getConfig()");
        String data = null;
        // Selects the single row keyed slp_config_prefs; its value column holds the JSON array
        // string that saveConfig writes.
        final Cursor cursor = context.getContentResolver().query(SLPSettingsProvider.CONTENT_URI, null,
                                                                 "SLPSettings_KEY = ?",
                                                                 new String[]{ "slp_config_prefs" },
                                                                 null);

        if (cursor != null && cursor.moveToFirst()) {
            data = cursor.getString(cursor.getColumnIndex("SLPSettings_VALUE"));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (data != null) {
            // Reset here so the set reflects only the cards parsed below plus those added during
            // the merge and news check.
            sSLPCardItem.clear();
            AppLogger.i(TAG, "data:"+data);
            try {
                ArrayList<SLPConfigurationCardItem> config = new ArrayList<SLPConfigurationCardItem>();
                JSONArray cards = new JSONArray(data);
                int nbItems = cards.length();
                AppLogger.i(TAG, "nbItems:"+nbItems);
                // The model is loaded without saving; it is only a reference for finding which
                // default cards the stored list lacks.
                ArrayList<SLPConfigurationCardItem> newConfig = getModel(context, false);
                AppLogger.i(TAG, "newConfig:"+newConfig.size());
                boolean isNeedUpdateKeyValue = false;
                // A count mismatch is the only trigger for the merge, so a stored list with as
                // many cards as the model but different types is returned without model cards
                // added.
                if (nbItems != newConfig.size()) {
                    isNeedUpdateKeyValue = true;
                }
                for (int i = 0; i < nbItems; i++) {
                    SLPConfigurationCardItem item = SLPConfigurationCardItem.buildFromJSON(cards.getJSONObject(i));
                    // Replace title with localized string
                    String title = getSettingCardTitleFromType(context, item.getType());
                    if (title != null) {
                        item.setTitle(title);
                    }
                    config.add(item);
                    sSLPCardItem.add(item.getType());
                    if (isNeedUpdateKeyValue) {
                        int size = newConfig.size();
                        // Nulls out the matching model slot, scanning from the end, so after the
                        // loop newConfig holds only the model cards the stored list lacks.
                        // Example: stored [CONTACTS, WEATHER] against the six-card model leaves
                        // APPLICATIONS, ADS, EVENTS and NEWS_PUSH at indexes 1, 2, 4 and 5.
                        for (int index = size - 1; index >= 0; index--) {
                            if (newConfig.get(index) != null && item.getType() == newConfig.get(index).getType()) {
                                newConfig.set(index, null);
                                break;
                            }
                        }
                    }
                }
                // Runs after sSLPCardItem is fully filled, because the news decision reads that
                // set.
                checkIsNeedRemoveNewsCardItem(context, config);
                if (isNeedUpdateKeyValue) {
                    // Insert the model cards missing from the stored configuration at their model position
                    // (at the end when the list is shorter)
                    int size = newConfig.size();
                    for (int index = 0; index < size; index++) {
                        SLPConfigurationCardItem item = newConfig.get(index);
                        if (item != null) {
                            // Continuing the example, if the news check left [CONTACTS, WEATHER]
                            // unchanged: APPLICATIONS goes in at 1, giving [CONTACTS,
                            // APPLICATIONS, WEATHER]; ADS at 2, giving [CONTACTS, APPLICATIONS,
                            // ADS, WEATHER]; EVENTS at min(4, 4) = 4 and NEWS_PUSH at 5 are
                            // appended.
                            config.add(Math.min(index, config.size()), item);
                            sSLPCardItem.add(item.getType());

                        }
                    }
                    // Applies the news rule again to the merged list before it is saved. Because
                    // the first call already recorded NEWS in the type set when it inserted one,
                    // this pass adds no second news card.
                    checkIsNeedRemoveNewsCardItem(context, config);
                    saveConfig(context, config);
                }
                AppLogger.i(TAG, "size end:"+config.size());
                return config;
            } catch (JSONException e) {
                // Parse errors and any other exception drop out of this block and end at the model
                // fallback below.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getModel(context, true);
    }

    /**
     * Keeps the news card in step with city support. When news is unsupported, it removes every
     * NEWS card from config and remembers the last one removed. When supported and the type set
     * has no NEWS, it inserts the remembered card, or a new one, at index 3 and records the type.
     * The caller must fill sSLPCardItem beforehand.
     */
    private static void checkIsNeedRemoveNewsCardItem(Context context, ArrayList<SLPConfigurationCardItem> config) {
        Resources r = ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage");
        if (!CMCSupport.isNewsSupportCurrentCity(context)) {
            // Iterates over an array copy so that removing items from config inside the loop does
            // not disturb the iteration.
            Object[] objects = Objects.requireNonNull(config.toArray());
            for (Object object : objects) {
                SLPConfigurationCardItem item = (SLPConfigurationCardItem) object;
                if (item.getType() == Constants.SLP_CARDVIEW_TYPE_NEWS) {
                    config.remove(item);
                    sPervCardItem = item;
                }
            }
        } else {
            AppLogger.i(TAG, "support city:" + SLPUtils.getCountry(context));
            if (!sSLPCardItem.contains(Constants.SLP_CARDVIEW_TYPE_NEWS)) {
                if (sPervCardItem == null) {
                    // Index 3 puts the news card right after the first three cards of the list.
                    config.add(3, new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_NEWS,
                                    r.getString(R.string.slp_settings_news_title),
                                    true));
                } else {
                    config.add(3, sPervCardItem);
                }
                sSLPCardItem.add(Constants.SLP_CARDVIEW_TYPE_NEWS);
                AppLogger.i(TAG, "not remove news item. return:" + config.size());
            } else {
                AppLogger.i(TAG, "checkIsNeedRemoveNewsCardItem:" + SLPUtils.getCountry(context));
            }
        }
    }

    /**
     * Stores the default model through getModel(context, true) and discards the returned list.
     */
    public static void initModelConfigCard(Context context) {
        getModel(context, true);
    }

    // ATTENTION !!! Do not modify the model because it is used to retrieve the old configuration already stored in database
    private static ArrayList<SLPConfigurationCardItem> getModel(Context context, boolean isNeedSave) {
        // The add order sets the default card order and the positions at which getConfig inserts
        // missing cards. The third constructor argument is true for every card. The model contains
        // NEWS_PUSH but no NEWS card; news is handled only by checkIsNeedRemoveNewsCardItem.
        ArrayList<SLPConfigurationCardItem> model = new ArrayList<>();
        Resources r = ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage");
        model.add(new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_CONTACTS,
                                               r.getString(R.string.slp_settings_contacts_title),
                                               true));
        model.add(new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_APPLICATIONS,
                                               r.getString(R.string.slp_settings_applications_title),
                                               true));
        model.add(new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_ADS,
                                               r.getString(R.string.slp_cardview_ads_title_app_of_the_week),
                                               true));
        model.add(new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_WEATHER,
                                               r.getString(R.string.slp_settings_weather_title),
                                               true));
        model.add(new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_EVENTS,
                                               r.getString(R.string.slp_settings_events_title),
                                               true));
        model.add(new SLPConfigurationCardItem(Constants.SLP_CARDVIEW_TYPE_NEWS_PUSH,
                                               r.getString(R.string.slp_cardview_title_app_news_notification),
                                               true));

        // getConfig passes false when it only needs the model as a reference, so a read never
        // overwrites the stored list by itself.
        if (isNeedSave) {
            saveConfig(context, model);
        }
        return model;
    }

    /**
     * Serializes each card with toJSONObject into one JSON array and inserts it under the same key
     * getConfig queries. Example: an empty list is stored as "[]"; getConfig then parses zero
     * items against six model cards and merges all six back in.
     */
    public static final void saveConfig(Context context, ArrayList<SLPConfigurationCardItem> config) {
        JSONArray cards = new JSONArray();
        for (SLPConfigurationCardItem slpConfigurationCardItem : config) {
            cards.put(slpConfigurationCardItem.toJSONObject());
        }
        String convertString = cards.toString();
        final ContentValues values = new ContentValues();
        values.put("SLPSettings_KEY", "slp_config_prefs");
        values.put("SLPSettings_VALUE", convertString);
        context.getContentResolver().insert(SLPSettingsProvider.CONTENT_URI, values);
    }

    /**
     * Builds a new view on each call. NEWS_PUSH and unknown types fall to the default branch and
     * return null, so callers must handle null.
     */
    public static SLPCardview getSLPCardviewFromType(Context context, int type) {
        switch (type) {
            case Constants.SLP_CARDVIEW_TYPE_NEWS:
                return new SLPCardviewNews(context);
            case Constants.SLP_CARDVIEW_TYPE_APPLICATIONS:
                return new SLPCardviewApplication(context, false);
            case Constants.SLP_CARDVIEW_TYPE_CONTACTS:
                return new SLPCardviewContactV2(context, false);
            case Constants.SLP_CARDVIEW_TYPE_EVENTS:
                return new SLPCardviewCalendarEvent(context, false);
            case Constants.SLP_CARDVIEW_TYPE_WEATHER:
                return new SLPCardviewWeather(context);
            case Constants.SLP_CARDVIEW_TYPE_NEARBY_CONTACTS:
                return new SLPCardviewLanradex(context);
            case Constants.SLP_CARDVIEW_TYPE_ADS:
                return new SLPCardviewAds(context);
            default:
                return null;
        }
    }

    /**
     * Covers NEWS_PUSH and every type that getSLPCardviewFromType handles. Unknown types return
     * null, which getConfig treats as "keep the stored title".
     */
    public static final String getSettingCardTitleFromType(Context context, int type) {
        switch (type) {
            case Constants.SLP_CARDVIEW_TYPE_NEWS:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_settings_news_title);
            case Constants.SLP_CARDVIEW_TYPE_APPLICATIONS:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_settings_applications_title);
            case Constants.SLP_CARDVIEW_TYPE_CONTACTS:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_settings_contacts_title);
            case Constants.SLP_CARDVIEW_TYPE_EVENTS:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_settings_events_title);
            case Constants.SLP_CARDVIEW_TYPE_WEATHER:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_settings_weather_title);
            case Constants.SLP_CARDVIEW_TYPE_NEARBY_CONTACTS:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_settings_nearby_contacts_title);
            case Constants.SLP_CARDVIEW_TYPE_ADS:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_cardview_ads_title_app_of_the_week);
            case Constants.SLP_CARDVIEW_TYPE_NEWS_PUSH:
                return ResourceUtils.getResourcesFromPackage(context, "com.bravimex.smartleftpage").getString(R.string.slp_cardview_title_app_news_notification);
            default:
                return null;
        }
    }

    public static final LayoutInflater getInflater(Context context) {
        // Returns a clone bound to the given context instead of the inflater that
        // LayoutInflater.from caches for it.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        return inflater;
    }

    /**
     * Case-insensitive linear match against a string-array resource; an empty array gives false.
     */
    public static final boolean isSLPorLauncherPackage(Context context, String packageName) {
        String[] packageNames = context.getResources().getStringArray(R.array.packageNameSLPorLauncher);
        for (String item : packageNames) {
            if (packageName.equalsIgnoreCase(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same matching as isSLPorLauncherPackage, but against the launcher-only array.
     */
    public static final boolean isLauncherPackage(Context context, String packageName) {
        String[] packageNames = context.getResources().getStringArray(R.array.packageNameLauncher);
        for (String item : packageNames) {
            if (packageName.equalsIgnoreCase(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the coarsest unit that fits: minutes under 60, then hours under 24, then calendar days
     * counted from today's midnight. Example: an event 90 minutes away gives mins 90 and hours 1,
     * so the one-hour plural is returned.
     */
    public static final String getRemainingTime(Context context, long endTime) {
        // Date Time [00:00] of today
        Calendar today = Calendar.getInstance(Locale.getDefault());
        // Sets the time to midnight today, so that days counts calendar days rather than full
        // 24-hour spans.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);

        // Time difference
        long delta = endTime - System.currentTimeMillis();

        // Minutes
        int mins = (int) TimeUnit.MILLISECONDS.toMinutes(delta);
        // toMinutes truncates, so anything under a full minute reads as "now".
        if (mins < 60) {
            if (mins == 0) {
                return context.getString(R.string.slp_calendar_event_remaining_now);
            } else {
                return context.getResources().getQuantityString(R.plurals.slp_calendar_event_remaining_mins, mins, mins);
            }
        }

        // Hours
        int hours = (int) TimeUnit.MILLISECONDS.toHours(delta);
        if (hours < 24) {
            return context.getResources().getQuantityString(R.plurals.slp_calendar_event_remaining_hours, hours, hours);
        }

        // Days
        int days = (int) TimeUnit.MILLISECONDS.toDays(endTime - today.getTimeInMillis());
        if (days == 1) {
            return context.getString(R.string.slp_calendar_event_remaining_tomorrow);
        } else if (days < 7) {
            today.setTimeInMillis(endTime);
            // Gives the weekday name, in the default locale, for events two to six calendar days
            // ahead.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            return sdf.format(new Date(endTime));
        }

        // Seven or more days use the day-count plural.
        return context.getResources().getQuantityString(R.plurals.slp_calendar_event_remaining_days, days, days);
    }

    /**
     * Installs a LayoutTransition that animates only changes to existing children, since appearing
     * and disappearing are disabled. The transition detaches itself when the first transition
     * ends, so only the next layout change is animated.
     */
    public static void startRecyclerLayoutTransition(final RecyclerView recyclerView) {
        if (recyclerView== null) {
            return;
        }
        LogUtil.d(TAG, "setTransition "+recyclerView.getAdapter().toString());
        final LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup viewGroup, View view, int i) {
                LogUtil.d(TAG, "transition started "+recyclerView.getAdapter().toString()+" transition Type "+i);
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup viewGroup, View view, int i) {
                LogUtil.d(TAG, "transition end "+recyclerView.getAdapter().toString()+" transition Type "+i);
                // Removing both the listener and the transition is what makes this one-shot; left
                // attached, it would animate every later layout change.
                layoutTransition.removeTransitionListener(this);
                recyclerView.setLayoutTransition(null);
                LogUtil.d(TAG, "unsetTransition "+recyclerView.getAdapter().toString());
            }
        });

        recyclerView.setLayoutTransition(layoutTransition);
    }

    /**
     * Same one-shot setup as startRecyclerLayoutTransition, but with a fixed 300 ms duration.
     */
    public static void setExpandCollapseAnimation(final RecyclerView recyclerView) {
        if (recyclerView== null) {
            return;
        }

        final LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.setDuration(300);
        layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup viewGroup, View view, int i) {
                LogUtil.d(TAG, "start Transition "+recyclerView.getAdapter().toString());
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup viewGroup, View view, int i) {
                LogUtil.d(TAG, "end Transition "+recyclerView.getAdapter().toString());
                layoutTransition.removeTransitionListener(this);
                recyclerView.setLayoutTransition(null);
            }
        });

        recyclerView.setLayoutTransition(layoutTransition);
    }

    /**
     * Finds the key in the title with accents removed and case ignored, then bolds that range in
     * the original text. The offsets come from the accent-free copy, and the span length is
     * searchKey's length. Example: if removeAccents leaves "Paris" and "par" unchanged, the match
     * is at 0 and characters 0 to 3 are bolded.
     */
    public static final SpannableString getSpannableBoldWithoutAccent(Context context, String originTitle, String searchKey) {
        final String searchTitleClone = SearchUtils.removeAccents(context, originTitle);
        final String searchKeyClone = SearchUtils.removeAccents(context, searchKey);

        int converedIdx = searchTitleClone.toLowerCase().indexOf(searchKeyClone.toLowerCase());
        SpannableString SS = new SpannableString(originTitle);
        // When there is no match, the text is returned without styling.
        if (converedIdx >= 0) {
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            SS.setSpan(bss, converedIdx, converedIdx + searchKey.length(), 0);
        }
        return SS;
    }

    /**
     * The broadcast goes to the launcher when it hosts the SLP library, otherwise to
     * com.bravimex.smartleftpage with the caller's package name. Any exception is printed and
     * swallowed.
     */
    public static void openFile(Context context, Activity activity, File file) {
        try {
            Intent intent;
            // The library config picks the action, the extra keys and the target package; both
            // branches put the file's absolute path in an extra.
            if(SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                intent = new Intent("com.telmera.slp.LAUNCH_FILES");
                intent.putExtra("com.telmera.slp.LAUNCH_FILES.path", file.getAbsolutePath());
                intent.setPackage(SLPUIManager.getInstance().getLauncherPackage());
            } else {
                 intent = new Intent("com.telmera.smartleftpage.library.LAUNCH_FILES");
                 intent.putExtra("com.telmera.smartleftpage.library.packagename", context.getPackageName());
                 intent.putExtra("com.telmera.smartleftpage.library.LAUNCH_FILES.path", file.getAbsolutePath());
                 intent.setPackage("com.bravimex.smartleftpage");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously to the private shared_local_storage file that getPushStatus
     * reads.
     */
    public static void savePushStatus(Context context, boolean pushStateEnabled) {
        SharedPreferences shared = context.getApplicationContext().getSharedPreferences("shared_local_storage", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = shared.edit();
        mEditor.putBoolean("tb_push_enabled",pushStateEnabled);
        mEditor.commit();
    }

    public static boolean getPushStatus(Context context) {
        SharedPreferences shared = context.getApplicationContext().getSharedPreferences("shared_local_storage", Context.MODE_PRIVATE);
        // Defaults to true when no value has been saved yet.
        return shared.getBoolean("tb_push_enabled", true);
    }

    /**
     * Returns the lowercase SIM country ISO code. When the SIM gives null or an empty string, or
     * the lookup throws, it uses the default locale's country instead.
     */
    public static String getCountry(Context context) {
        String language = null;
        try {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            language = tm.getSimCountryIso();
            AppLogger.i(TAG, "getSimCountryIso:"+language);
            if (language == null || "".equals(language)) {
                // No SIM country, fall back to the locale
                Locale locale = Locale.getDefault();
                language = locale.getCountry();
                AppLogger.i(TAG, "getDefault:"+language);
            }
        } catch (Exception e) {
            Locale locale = Locale.getDefault();
            language = locale.getCountry();
        }
        AppLogger.i(TAG, "getCountry:"+language);

        // An empty locale country yields an empty string here.
        return language.toLowerCase();
    }

}
