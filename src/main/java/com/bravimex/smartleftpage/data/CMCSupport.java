/*
 * Fetches a remote config through NWConfigs2 and parses its card, feed, push and query JSON
 * sections into static lists and lowercased city sets, which the lookup methods read. getPushData
 * and refreshCMC share one flow: clear everything, then fill the state from the RemoteData result,
 * or from the built-in default sections when the callback delivers no RemoteData. Until one of
 * them has filled the state, every lookup returns false or null. The getters hand out the live
 * static collections, so a later load empties and refills what callers already hold.
 */
package com.bravimex.smartleftpage.data;

import android.content.Context;

import com.bravimex.networkconfig.BaseConfigs;
import com.bravimex.networkconfig.NWConfigs2;
import com.bravimex.smartleftpage.bean.RemoteData;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.utils.AppLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the remote config lists in static state shared by the whole process. Each fetch replaces
 * the item lists and the city sets.
 */
public class CMCSupport {
    private final static String TAG = "CMCSupport";

    /**
     * Notified by refreshCMC after every config callback, whether or not the state changed.
     */
    public interface Listener {
        public void onListener();
    }

    /**
     * Receives the static push-city set itself, not a copy, so its contents change on the next
     * load.
     */
    public interface DataArrive {
        public void onListener(Set<String> listCity);
    }

    private static boolean sInit;
    /**
     * Fallback sections, parsed only when the callback yields no RemoteData; each uses the array
     * key its parser reads.
     */
    private final static String DEFAULT_CARD_LIST = "{\"cardlist\":[{\"city\":\"TH\",\"domain\":\"publisher.minusone.thailand\",\"Placement\":\"Editorial Thumbnails Finite\"},{\"city\":\"FR\",\"domain\":\"publisher.minusone.france\",\"Placement\":\"Editorial Thumbnails Finite\"}]}";
    private final static String DEFAULT_FEED_LIST = "{\"morelist\":[{\"city\":\"TH\",\"domain\":\"publisher.minusone.thailand\",\"Placement\":\"Editorial Thumbnails\"},{\"city\":\"FR\",\"domain\":\"publisher.minusone.france\",\"Placement\":\"Editorial Thumbnails\"}]}";
    private final static String DEFAULT_PUSH_LIST = "{\"list\":[{\"city\":\"TH\",\"publisherName\":\"publisher-notification-network\",\"id\":\"conf1\"},{\"city\":\"FR\",\"publisherName\":\"publisher-notification-network\",\"id\":\"conf1\"}]}";
    private final static String DEFAULT_QUERY_LIST = "{\"list\":[{\"key\":\"google\",\"domain\":\"http://www.google.com/#q=\",\"enable\":\"1\"}]}";

    /**
     * City codes are stored lowercased. These sets are cleared and refilled together with the
     * item lists on every fetch.
     */
    private final static HashSet<String> sSupportNewsCity = new HashSet<>();
    /**
     * Filled only by the push parser; news cities come from the card and feed sections.
     */
    private final static HashSet<String> sSupportPushCity = new HashSet<>();

    /**
     * These list objects are never reassigned; each load clears and refills them in place.
     */
    private static List<TaboolaPushItem> sSupportPushItems = new ArrayList<>();
    private static List<TaboolaNewsItem> sSupportCardItems = new ArrayList<>();
    private static List<TaboolaNewsItem> sSupportFeedItems = new ArrayList<>();
    /**
     * Query entries, read by getSearchItem and getPushChannelItems.
     */
    private static List<PushItem> sChannelPushItems = new ArrayList<>();

    public final static String SEARCH_KEY_GOOGLE = "Google";
    public final static String SEARCH_KEY_BIYING = "Biying";

    /**
     * Loads the config and reports the push-city set; the listener is skipped when a RemoteData
     * arrives from a source other than the network or the cache.
     */
    public static void getPushData(Context context, DataArrive listener) {
        // One day in ms, the unit update_data_dur is read in.
        NWConfigs2.setUpateDuring(context, 60 * 60 * 24 * 1000L);
        NWConfigs2.resetCacheData(context);
        NWConfigs2.getNWConfigs(context, RemoteData.class, new NWConfigs2.NWConfigsListener() {
            @Override
            public void getConfigFinished(Object object, BaseConfigs.ValueType valueFrom) {
                AppLogger.i(TAG, "getNWConfigs valueFrom:" + valueFrom.name());
                AppLogger.i(TAG, "getNWConfigs object:" + object);
                if (null != object && object instanceof RemoteData) {
                    RemoteData remoteData = (RemoteData) object;
                    // Any other source leaves the lists as they were, and no listener call
                    // follows.
                    if (valueFrom == BaseConfigs.ValueType.fromNetwork || valueFrom == BaseConfigs.ValueType.fromCache) {
                        clearSupportLists();
                        AppLogger.i(TAG, "remote data:" + remoteData.toString());
                        parserRemoteData(remoteData);
                        AppLogger.i(TAG, "parser remote config done!");
                        if (listener != null) {
                            listener.onListener(sSupportPushCity);
                        }
                    }
                } else {
                    clearSupportLists();
                    parserCardData(DEFAULT_CARD_LIST);
                    parserFeedData(DEFAULT_FEED_LIST);
                    parserPushData(DEFAULT_PUSH_LIST);
                    parserQueryData(DEFAULT_QUERY_LIST);
                    if (listener != null) {
                        listener.onListener(sSupportPushCity);
                    }
                    AppLogger.i(TAG, "read data for local.");
                }
            }
        });
    }

    /**
     * Same loading flow as getPushData, but the listener fires for every RemoteData result,
     * including one that left the state unchanged.
     */
    public static void refreshCMC(Context context, Listener listener) {
        AppLogger.i(TAG, "request cmc config!");
        NWConfigs2.setUpateDuring(context, 60 * 60 * 24 * 1000L);
        NWConfigs2.resetCacheData(context);
        NWConfigs2.getNWConfigs(context, RemoteData.class, new NWConfigs2.NWConfigsListener() {
            @Override
            public void getConfigFinished(Object object, BaseConfigs.ValueType valueFrom) {
                AppLogger.i(TAG, "getNWConfigs valueFrom:" + valueFrom.name());
                AppLogger.i(TAG, "getNWConfigs object:" + object);
                if (null != object && object instanceof RemoteData) {
                    RemoteData remoteData = (RemoteData) object;
                    if (valueFrom == BaseConfigs.ValueType.fromNetwork || valueFrom == BaseConfigs.ValueType.fromCache) {
                        clearSupportLists();
                        AppLogger.i(TAG, "remote data:" + remoteData.toString());
                        parserRemoteData(remoteData);
                        AppLogger.i(TAG, "parser remote config done!" + System.currentTimeMillis());
                    }
                    // Runs even when the source check above skipped the parse.
                    if (listener != null) {
                        listener.onListener();
                    }
                } else {
                    clearSupportLists();
                    parserCardData(DEFAULT_CARD_LIST);
                    parserFeedData(DEFAULT_FEED_LIST);
                    parserPushData(DEFAULT_PUSH_LIST);
                    parserQueryData(DEFAULT_QUERY_LIST);
                    if (listener != null) {
                        listener.onListener();
                    }
                    AppLogger.i(TAG, "read data for local.");
                }
            }
        });
    }

    /** Empties the item lists and the city sets before a fetch's result or the defaults fill them. */
    private static void clearSupportLists() {
        sSupportCardItems.clear();
        sSupportNewsCity.clear();
        sSupportPushCity.clear();
        sSupportPushItems.clear();
        sSupportFeedItems.clear();
        sChannelPushItems.clear();
    }

    /**
     * Each parser catches its own JSON errors, so a malformed section does not stop the sections
     * after it. A section the config lacks is skipped.
     */
    private static void parserRemoteData(RemoteData remoteData) {
        if (remoteData.getCardlist() != null) parserCardData(remoteData.getCardlist().getValue());
        if (remoteData.getFeedlist() != null) parserFeedData(remoteData.getFeedlist().getValue());
        if (remoteData.getPush() != null) parserPushData(remoteData.getPush().getValue());
        if (remoteData.getQuery() != null) parserQueryData(remoteData.getQuery().getValue());
    }

    /**
     * Exact, case-sensitive lookup in a lowercased set, so it matches only if SLPUtils.getCountry
     * yields a lowercase code: config city "TH" is stored as "th".
     */
    public static boolean isNewsSupportCurrentCity(Context context) {
        String country = SLPUtils.getCountry(context);
        return sSupportNewsCity.contains(country);
    }

    /**
     * The loop only logs the stored cities; the answer comes from the same kind of set lookup as
     * for news.
     */
    public static boolean isPushSupportCurrentCity(Context context) {
        String country = SLPUtils.getCountry(context);
        for (String item : sSupportPushCity) {
            AppLogger.i(TAG, "item:" + item);
        }
        return sSupportPushCity.contains(country);
    }

    /**
     * Returns the live set; a later load clears and refills it.
     */
    public static HashSet<String> getSupportNewsCity() {
        return sSupportNewsCity;
    }

    public static HashSet<String> getSupportPushCity() {
        return sSupportPushCity;
    }

    /**
     * Reads the "list" array, and every entry must have city, publisherName and id. A missing key
     * throws, which ends this section while keeping the entries already added. A repeated city
     * appears once in the set but twice in the list, where the lookup returns the first.
     */
    private static void parserPushData(String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                String city = jsonArray.getJSONObject(i).getString("city");
                String publisherName = jsonArray.getJSONObject(i).getString("publisherName");
                String id = jsonArray.getJSONObject(i).getString("id");
                sSupportPushCity.add(city.toLowerCase());
                sSupportPushItems.add(new TaboolaPushItem(city.toLowerCase(), publisherName, id));
            }
            AppLogger.i(TAG, "parser pushData size:" + sSupportPushItems.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void parserCardData(String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
            JSONArray jsonArray = jsonObject.getJSONArray("cardlist");
            for (int i = 0; i < jsonArray.length(); i++) {
                String city = jsonArray.getJSONObject(i).getString("city");
                String domain = jsonArray.getJSONObject(i).getString("domain");
                String placement = jsonArray.getJSONObject(i).getString("Placement");
                // Card and feed parsers both add to this one set, so news support is the union of
                // their cities.
                sSupportNewsCity.add(city.toLowerCase());
                sSupportCardItems.add(new TaboolaNewsItem(city.toLowerCase(), domain, placement));
            }
            AppLogger.i(TAG, "parser cardView size:" + sSupportCardItems.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Query entries carry no city, so no set is touched; enable is stored as the raw string.
     */
    private static void parserQueryData(String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getJSONObject(i).getString("key");
                String domain = jsonArray.getJSONObject(i).getString("domain");
                String enable = jsonArray.getJSONObject(i).getString("enable");
                sChannelPushItems.add(new PushItem(key, domain, enable));
            }
            AppLogger.i(TAG, "parser query size:" + sChannelPushItems.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list that the query parser fills.
     */
    public static List<PushItem> getPushChannelItems() {
        return sChannelPushItems;
    }

    /**
     * Same entry shape as the card section but under the "morelist" key, filling the feed list.
     */
    private static void parserFeedData(String value) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(value);
            JSONArray jsonArray = jsonObject.getJSONArray("morelist");
            for (int i = 0; i < jsonArray.length(); i++) {
                String city = jsonArray.getJSONObject(i).getString("city");
                String domain = jsonArray.getJSONObject(i).getString("domain");
                String placement = jsonArray.getJSONObject(i).getString("Placement");
                sSupportNewsCity.add(city.toLowerCase());
                sSupportFeedItems.add(new TaboolaNewsItem(city.toLowerCase(), domain, placement));
            }
            AppLogger.i(TAG, "parser feed size:" + sSupportFeedItems.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first push entry whose stored city equals the current country, or null when none
     * matches or nothing has loaded yet.
     */
    public static TaboolaPushItem getTaboolaPlusConf(Context context) {
        String country = SLPUtils.getCountry(context);
        for (TaboolaPushItem item : sSupportPushItems) {
            if (item.city.equals(country)) {
                AppLogger.i(TAG, "return TaboolaPushItem:" + item.toString());
                return item;
            }
        }
        return null;
    }

    /**
     * Same first-match rule over the card list; a duplicate city later in the list is never
     * returned.
     */
    public static TaboolaNewsItem getTaboolaCardConf(Context context) {
        String country = SLPUtils.getCountry(context);
        for (TaboolaNewsItem item : sSupportCardItems) {
            if (country.equals(item.city)) {
                AppLogger.i(TAG, "return getTaboolaCardConf:" + item.toString());
                return item;
            }
        }
        return null;
    }

    /**
     * Same first-match rule over the feed list.
     */
    public static TaboolaNewsItem getTaboolaFeedConf(Context context) {
        String country = SLPUtils.getCountry(context);
        for (TaboolaNewsItem item : sSupportFeedItems) {
            if (country.equals(item.city)) {
                AppLogger.i(TAG, "return getTaboolaFeedConf:" + item.toString());
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first query entry whose enable is exactly "1", so "0", "true" and " 1" are
     * skipped; after the defaults load, their single entry qualifies.
     */
    public static PushItem getSearchItem() {
        for (PushItem pushItem : sChannelPushItems) {
            if ("1".equals(pushItem.enable)) {
                return pushItem;
            }
        }
        return null;
    }
}
