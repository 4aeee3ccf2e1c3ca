/*
 * Helpers that turn a recommendation item's extra-data string map into notification text. Each
 * field read is stripped of double quotes and backslashes; a created date becomes a relative time
 * span, the thumbnail becomes a resized image URL, and two keys decide whether the item is
 * sponsored. The instance methods share the context and shared storage given to the constructor.
 * The static onWakePushReceived gets its context, storage and config from the
 * TBNotificationManager instead, and may start the periodic refresh job.
 */
package com.cyratra.android.plus.notification;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.SharedNotificationUtil;
import com.cyratra.android.utils.UrlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TBNotificationUtil {

    private static final String TAG = TBNotificationUtil.class.getSimpleName();
    private static final String GENERAL_NOTIFICATION_CATEGORY = "general";
    /**
     * Keys read from the item's extra data map; their values can carry quotes and backslashes, so
     * every read goes through unescape.
     */
    private static final String TB_ITEM_KEY_TITLE = "name";
    private static final String TB_ITEM_KEY_BRAND = "branding";
    private static final String TB_ITEM_KEY_DATE = "created";
    private static final String TB_ITEM_KEY_THUMBNAIL = "thumbnail";
    private static final String TB_ITEM_KEY_DESCRIPTION = "description";
    private static final String TB_ITEM_KEY_ORIGIN = "origin";
    private static final String TB_ITEM_ORIGIN_VALUE_SPONSORED = "sponsored";
    private static final String TB_ITEM_KEY_DISTRIBUTED_CONTENT = "is-dc";
    /**
     * Compared case-insensitively with the unescaped "is-dc" value.
     */
    private static final String TB_ITEM_BOOLEAN_VALUE_FALSE = "false";

    private final Context context;
    private TBNotificationLocalStore localStore;
    private SharedLocalStorage sharedLocalStorage;

    TBNotificationUtil(Context context, TBNotificationLocalStore localStore, SharedLocalStorage sharedLocalStorage) {
        this.context = context;
        this.localStore = localStore;
        this.sharedLocalStorage = sharedLocalStorage;
    }

    /**
     * Multiplies by the display density and rounds, so 16 dp at density 2.75 gives 44 px.
     */
    int dpToPx(int dp) {
        return Math.round((dp) * context.getResources().getDisplayMetrics().density);
    }

    int getScreenWidth() {
        // Reads the width from the system-wide Resources, not from the stored context.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Does nothing but log when notifications are disabled or the kill switch blocks them.
     * Otherwise it falls back to the "general" category when none are stored. It schedules the
     * refresh job only if it is not already running, so repeated wake pushes never reschedule it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static void onWakePushReceived(TBNotificationManager notificationManager) {
        Context context = notificationManager.getAppContext();
        SharedLocalStorage sharedLocalStorage = notificationManager.getSharedLocalStorage();
        NotificationConfig notificationConfig = notificationManager.getNotificationConfig();
        List<String> categories = sharedLocalStorage.getNotificationCategories();
        boolean isKillSwitchActivated = NotificationRenderRestrictionUtil.isBlockedByKillSwitch(context);
        if (!sharedLocalStorage.isNotificationEnabled() || isKillSwitchActivated) {
            Log.i(TAG, "onWakePushReceived: wake push ignored: either notifications are not enabled or killswitch is activated");
        } else {
            if (categories.isEmpty()) {
                categories.add(GENERAL_NOTIFICATION_CATEGORY);
            }
            if (!TBNotificationRefreshJob.isTaskRunning(context)) {
                Log.i(TAG, "onWakePushReceived: periodic refresh job is not scheduled, scheduling");
                TBNotificationRefreshJob.schedulePeriodicRefresh(context, categories, notificationConfig.getRefreshIntervalMs());
            } else {
                Log.i(TAG, "onWakePushReceived: job is scheduled, no actions needed");
            }
        }
    }

    /**
     * The first non-empty name wins, in this order: the config, the stored name, then the running
     * application's own name. TextUtils.isEmpty treats null and "" alike, so either one moves on
     * to the next source.
     */
    String getApplicationName(NotificationConfig notificationConfig) {
        String applicationName;
        applicationName = notificationConfig.getApplicationName();
        if (!TextUtils.isEmpty(applicationName)) {
            return applicationName;
        }
        applicationName = sharedLocalStorage.getApplicationName();
        if (!TextUtils.isEmpty(applicationName)) {
            return applicationName;
        }
        applicationName = SharedNotificationUtil.getCurrentApplicationName(context);
        return applicationName;
    }

    /**
     * Returns distinct random indices from 0 to itemListSize - 1, at most itemListSize of them.
     * For size 5 and 3 requested, [0..4] might shuffle to [3,0,4,1,2] and give [3,0,4]. The result
     * is a subList view of the shuffled list, and a negative request makes subList throw.
     */
    public static List<Integer> generateTrendingItemIdsList(int itemListSize, int numberOfItemsRequested) {
        if (numberOfItemsRequested > itemListSize) {
            numberOfItemsRequested = itemListSize;
        }
        List<Integer> fullItemsList = new ArrayList<>(itemListSize);
        for (int i = 0; i < itemListSize; i++)
            fullItemsList.add(i);
        Collections.shuffle(fullItemsList);
        return fullItemsList.subList(0, numberOfItemsRequested);
    }

    /**
     * Returns "" when the item has no "created" key, and also when getTimeBetween cannot parse the
     * value.
     */
    String getItemDate(TBRecommendationItem tbRecommendationItem, String justNowText) {
        String itemDate = tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_DATE);
        if (itemDate == null) {
            return "";
        }
        String timeBetween = getTimeBetween(unescape(itemDate), justNowText);
        return timeBetween;
    }

    String getItemTitle(@NonNull TBRecommendationItem tbRecommendationItem) {
        // Returns null when the key is absent, because unescape passes null through.
        return unescape(tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_TITLE));
    }

    /**
     * The thumbnail value is a JSON array string, and only the first element's "url" is used.
     * Returns null when the value is empty, the array is empty, the JSON is malformed or "url" is
     * missing; in the last two cases getString or the JSONArray constructor throws JSONException.
     */
    @Nullable
    static String getItemThumbnailUrl(@NonNull TBRecommendationItem tbRecommendationItem, int originalWidth, int originalHeight) {
        String itemThumbnail;
        try {
            itemThumbnail = tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_THUMBNAIL);
            if (TextUtils.isEmpty(itemThumbnail)) {
                Log.e(TAG, "getItemThumbnailUrl: missing thumbnail url");
                return null;
            }
            JSONArray jsonArray = new JSONArray(itemThumbnail);
            if (jsonArray.length() > 0) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                String urlOriginal = jsonObject.getString("url");

                // Height is passed before width, the reverse of this method's parameter order.
                return UrlUtils.replaceImageSizeInUrl(urlOriginal, originalHeight, originalWidth);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getItemThumbnailUrl: ", e);
        }
        return null;
    }

    String getItemBrand(@NonNull TBRecommendationItem tbRecommendationItem) {
        return unescape(tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_BRAND));
    }

    String getItemDescription(@NonNull TBRecommendationItem tbRecommendationItem) {
        return unescape(tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_DESCRIPTION));
    }

    private String getTimeBetween(@NonNull String itemDate, String justNowText) {
        String dateFormat = "EEE, dd MMM yyyy HH:mm:ss z";
        // Locale.ENGLISH keeps the day and month names parseable whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        Date parsedDate = null;

        try {
            parsedDate = sdf.parse(itemDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        Date now = new Date(System.currentTimeMillis());

        // A timestamp ahead of the device clock would otherwise show as a future span, so it is
        // shown as justNowText.
        if (now.getTime() < parsedDate.getTime()) {
            return justNowText;
        }

        // The span runs from the parsed time to now, for example "2 hours ago".
        return (String) DateUtils.getRelativeTimeSpanString(parsedDate.getTime());
    }

    /**
     * Removes every double quote and backslash anywhere in the string, not just at the ends, so
     * "\"News\\/Today\"" becomes News/Today.
     */
    private String unescape(String str) {
        if (str == null) return null;

        return str.replace("\"", "").
                replace("\\", "");
    }

    //==============================================================================================
    // CONTENT TYPE SIGNALLING
    //==============================================================================================

    boolean hasItemSponsoredContent(@NonNull TBRecommendationItem tbRecommendationItem) {
        // There two ways to identify sponsored content condition
        // 1. 'is-dc' is exist and = False and 'origin' = sponsored.
        // 2. 'is-dc' does not exist and 'origin' = sponsored.
        if (tbRecommendationItem.getExtraDataMap().containsKey(TB_ITEM_KEY_DISTRIBUTED_CONTENT)) {
            // Only the value "false", in any case, counts as not distributed content; any other
            // value makes the item non-sponsored.
            boolean isNotDc = unescape(tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_DISTRIBUTED_CONTENT)).equalsIgnoreCase(TB_ITEM_BOOLEAN_VALUE_FALSE);
            boolean isOriginSponsored = false;
            if (tbRecommendationItem.getExtraDataMap().containsKey(TB_ITEM_KEY_ORIGIN)) {
                isOriginSponsored = unescape(tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_ORIGIN)).equalsIgnoreCase(TB_ITEM_ORIGIN_VALUE_SPONSORED);
            }
            // When "is-dc" is present, both conditions must hold.
            return isNotDc && isOriginSponsored;
        } else {
            boolean isOriginSponsored = false;
            if (tbRecommendationItem.getExtraDataMap().containsKey(TB_ITEM_KEY_ORIGIN)) {
                isOriginSponsored = unescape(tbRecommendationItem.getExtraDataMap().get(TB_ITEM_KEY_ORIGIN)).equalsIgnoreCase(TB_ITEM_ORIGIN_VALUE_SPONSORED);
            }
            // Without "is-dc", the origin alone decides.
            return isOriginSponsored;
        }
    }

}
