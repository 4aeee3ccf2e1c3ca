/*
 * Configures a TaboolaWidget for the device's country from remote config. cardOf and moreOf create
 * a widget, pass it to of with type 1 or 2, and return null when its publisher reads "-1".
 * Otherwise they return the widget. of requests a RemoteData from NWConfigs2, and its listener
 * rebuilds the static card list, feed list and supported-city set from the JSON. It then copies
 * placement and page URL from the matching entry into the widget. These static collections are
 * shared by all calls and replaced on every callback. Whether the widget is already configured
 * when cardOf or moreOf checks the publisher depends on when NWConfigs2 invokes the listener.
 */
package com.bravimex.smartleftpage.bean;

import android.content.Context;

import com.bravimex.networkconfig.BaseConfigs;
import com.bravimex.networkconfig.NWConfigs2;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.cyratra.android.TaboolaWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaboolaNewsInfo {
    /**
     * Same string that of writes as the widget publisher for an unsupported country, and that
     * cardOf and moreOf test for.
     */
    public static final String NOT_SUPPORT_CITY = "-1";
    private static final String TAG = "TaboolaNewsInfo";
    private static final List<TaboolaNewsInfo> sCardTaboolaNewsInfos = new ArrayList<>();
    private static final List<TaboolaNewsInfo> sFeedTaboolaNewsInfos = new ArrayList<>();
    private static final ConcurrentHashMap<String, List<TaboolaNewsInfo>> HASH_MAP = new ConcurrentHashMap<>();
    private static final HashSet<String> sSupportCity = new HashSet<>();

    private static final String TYPE_7CARDS = "7Cards";
    private static final String TYPE_FEED = "Feed";

    public static final String FR = "FR";
    public static final String TH = "TH";

    /**
     * Type 1 selects the card list; a widget whose publisher is "-1" is reported to the caller as
     * null.
     */
    public static TaboolaWidget cardOf(final Context context) {
        AppLogger.i(TAG, context.toString());
        final TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        final int ofType = 1;//TYPE_7CARDS
        of(taboolaWidget, context, ofType);
        if ("-1".equals(taboolaWidget.getPublisher())) {
            AppLogger.i(TAG, "return null");
            return null;
        } else {
            return taboolaWidget;
        }
    }

    /**
     * Same as cardOf but uses type 2, the feed list.
     */
    public static TaboolaWidget moreOf(final Context context) {
        final TaboolaWidget taboolaWidget = new TaboolaWidget(context);
        of(taboolaWidget, context, 2);
        if ("-1".equals(taboolaWidget.getPublisher())) {
            return null;
        } else {
            return taboolaWidget;
        }
    }

    /**
     * One config entry: a country code, the page URL set on the widget, and its placement name.
     */
    public final String city;
    public final String domain;
    public final String Placement;

    private static void of(final TaboolaWidget taboolaWidget, final Context context, final int ofType) {
        // The country value returned here is matched against each entry's city field.
        final String city = SLPUtils.getCountry(context);
        NWConfigs2.setUpateDuring(context, 0L);
        NWConfigs2.getNWConfigs(context, RemoteData.class,
                new NWConfigs2.NWConfigsListener() {
                    @Override
                    public void getConfigFinished(Object config, BaseConfigs.ValueType vtype) {
                        AppLogger.i(TAG, "getNWConfigs :valueFrom:" + vtype.name());
                        // A null config or one of another type leaves the static lists and the
                        // widget untouched.
                        if (config != null && config instanceof RemoteData) {
                            // The lists are cleared before parsing, so entries from an earlier
                            // callback never mix with the new ones.
                            sCardTaboolaNewsInfos.clear();
                            sFeedTaboolaNewsInfos.clear();
                            sSupportCity.clear();
                            RemoteData data = (RemoteData) config;
                            AppLogger.i(TAG, "data:" + data.toString());
                            parserCardData(data);
                            parserFeedData(data);
                            // The supported set is the union of card and feed cities. A code that
                            // appears only in the feed list passes this check, so the card branch
                            // marks the widget unsupported when no card entry matches.
                            if (sSupportCity.contains(city)) {
                                AppLogger.i(TAG, "support city:" + city);
                                // Card mode takes the first matching entry and returns; if none
                                // matches, the publisher is set to "-1" so cardOf returns null.
                                if (ofType == 1) {//parse cardlist and return
                                    for (TaboolaNewsInfo taboolaNewsInfo : sCardTaboolaNewsInfos) {
                                        if (city.equals(taboolaNewsInfo.city)) {
                                            taboolaWidget.setPlacement(taboolaNewsInfo.Placement);
                                            taboolaWidget.setMode("editorial-stream");
                                            taboolaWidget.setPageType("home");
                                            taboolaWidget.setTargetType("mix");
                                            taboolaWidget.setPageUrl(taboolaNewsInfo.domain);
                                            taboolaWidget.setPublisher("tinno-network");
                                            return;
                                        }
                                    }
                                    taboolaWidget.setPublisher("-1");//not support this country
                                } else if (ofType == 2) {
                                    // Feed mode scans every entry without returning, so with
                                    // duplicate cities the last match's placement and page URL
                                    // remain. If none matches, the publisher is left as it was.
                                    for (TaboolaNewsInfo taboolaNewsInfo : sFeedTaboolaNewsInfos) {
                                        if (city.equals(taboolaNewsInfo.city)) {
                                            taboolaWidget.setPlacement(taboolaNewsInfo.Placement);
                                            taboolaWidget.setMode("editorial-stream");
                                            taboolaWidget.setPageType("home");
                                            taboolaWidget.setTargetType("mix");
                                            taboolaWidget.setPageUrl(taboolaNewsInfo.domain);
                                            taboolaWidget.setPublisher("tinno-network");
                                        }
                                    }
                                }
                            } else {
                                AppLogger.e(TAG, "not support city:" + city);
                                taboolaWidget.setPublisher("-1");//not support this country
                            }
                        }
                    }
                });
    }

    /**
     * A null cardlist element adds nothing. Otherwise its value must be a JSON object whose
     * "cardlist" array holds objects with city, domain and Placement keys.
     */
    private static void parserCardData(final RemoteData data) {
        try {
            if (data.getCardlist() == null) {
                return;
            }
            JSONObject jsonCardObject = new JSONObject(data.getCardlist().getValue());
            JSONArray cardlistAry = jsonCardObject.getJSONArray("cardlist");
            // A JSONException ends the loop but keeps the entries already added. E.g. if entry 2
            // of 5 lacks "domain", entries 0 and 1 stay and 2 to 4 are skipped.
            for (int i = 0; i < cardlistAry.length(); i++) {
               final String city = jsonCardObject.getJSONArray("cardlist").getJSONObject(i)
                    .getString("city");
            final String dominCard = jsonCardObject.getJSONArray("cardlist").getJSONObject(i)
                    .getString("domain");
            final String placemtCard = jsonCardObject.getJSONArray("cardlist").getJSONObject(i)
                    .getString("Placement");
                // The city is added to the shared supported set as well as to the card list.
                sSupportCity.add(city);
                sCardTaboolaNewsInfos.add(new TaboolaNewsInfo(city, dominCard, placemtCard));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as the card list, but the array is read from the "morelist" key inside the
     * feedlist value.
     */
    private static void parserFeedData(final RemoteData data) {
        try {
            if (data.getFeedlist() == null) {
                return;
            }
            JSONObject jsonFeedObject = new JSONObject(data.getFeedlist().getValue());
            JSONArray feedlistAry = jsonFeedObject.getJSONArray("morelist");
            for (int i = 0; i < feedlistAry.length(); i++) {
                final String city = jsonFeedObject.getJSONArray("morelist").getJSONObject(i)
                    .getString("city");
                final String dominFeed = jsonFeedObject.getJSONArray("morelist").getJSONObject(i)
                                .getString("domain");
                final String placemtFeed = jsonFeedObject.getJSONArray("morelist").getJSONObject(i)
                        .getString("Placement");
                sSupportCity.add(city);
                // Feed cities go into the same supported set as card cities.
                sFeedTaboolaNewsInfos.add(new TaboolaNewsInfo(city, dominFeed, placemtFeed));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public TaboolaNewsInfo(String city, String domain, String placement) {
        this.city = city;
        this.domain = domain;
        Placement = placement;
    }

    @Override
    public String toString() {
        return "TaboolaNewsInfo{" +
                ", city='" + city + '\'' +
                ", domain='" + domain + '\'' +
                ", Placement='" + Placement + '\'' +
                '}';
    }
}
