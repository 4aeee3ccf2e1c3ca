/*
 * Decides whether a placement's first recommendation item carries every field a notification
 * needs, reading the values from the item's extra data map. isPlacementValid runs the checks in a
 * fixed order: items present, map present, id, thumbnail url, name, created date, click url,
 * branding, origin. At the first failure it logs, sends one invalid-item analytics event with a
 * reason, the offending value and the item id, and returns false. The private helpers strip JSON
 * quoting from the raw map values before testing them.
 */
package com.cyratra.android.plus.shared;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.cyratra.android.api.TBPlacement;
import com.cyratra.android.api.TBRecommendationItem;
import com.cyratra.android.plus.notification.TBNotificationAnalyticsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util which will validate placement:
 * <p>
 * "id": "{valid-string}"
 * "created": "{valid-string}"
 * "name": "{valid-string}"
 * "thumbnail": {"url": "{valid-string}"}
 * "branding": "{valid-string}"
 * "url": "{valid-string}"
 * "origin": "sponsored"
 */
public class PlacementValidationUtil {

    private static final String TAG = PlacementValidationUtil.class.getSimpleName();


    private static final String RECOMMENDATION_ITEM_ID = "id";

    private static final String THUMBNAIL_URL = "thumbnail";
    private static final String ITEM_TITLE = "name";
    private static final String CREATED_DATE = "created";
    private static final String CLICK_URL = "url";
    private static final String BRANDING = "branding";
    private static final String ORIGIN = "origin";
    private static final String SPONSORED_CONST = "sponsored";

    //********************************************************************************************************************************
    //*                                  Public methods  - below                                                                           *
    //********************************************************************************************************************************
    public static boolean isPlacementValid(@NonNull TBPlacement placement, TBNotificationAnalyticsManager notificationAnalyticsManager) {

        // The analytics manager is called on every failure path, so it must be non-null whenever
        // the placement can fail; a valid placement never touches it.
        if (placement.getItems() == null || placement.getItems().isEmpty()) {
            Log.d(TAG, "isPlacementValid: no recommendation items");
            notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("No recommendation items", "", "");
            return false;
        } else {
            // Only the first item is validated; any further items are reported in the log and
            // otherwise ignored.
            if (placement.getItems().size() > 1) {
                Log.w(TAG, "isPlacementValid: placement has more than one item");
            }

            TBRecommendationItem item = placement.getItems().get(0);

            // Validate that all items are as expected
            HashMap<String, String> externalDataMap = item.getExtraDataMap();

            if (externalDataMap == null || externalDataMap.isEmpty()) {
                Log.d(TAG, "isPlacementValid: externalDataMap is empty or missing");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("ExtraDataMap is empty or missing", "", "");
                return false;
            }

            String imageUrl = getThumbnailUrl(externalDataMap.get(THUMBNAIL_URL));
            // The id is cleaned up front so every later event carries it. A raw value "123" stored
            // with its quotes becomes 123, and a missing id becomes "id is empty".
            String itemId = replaceEmptyItem(unescape(externalDataMap.get(RECOMMENDATION_ITEM_ID)), RECOMMENDATION_ITEM_ID);

            // Validate each recommendation item fields
            if (!hasItemId(externalDataMap.get(RECOMMENDATION_ITEM_ID))) {
                Log.d(TAG, "isPlacementValid: recommendation item id is missing or invalid");
                // This event reports the raw id value before unescape, while the thumbnail check
                // below reports the already extracted url.
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid placement id", replaceEmptyItem(externalDataMap.get(RECOMMENDATION_ITEM_ID), RECOMMENDATION_ITEM_ID), itemId);
                return false;
            }

            // Unlike the click url, the thumbnail url is tested as extracted, without unescape.
            if (TextUtils.isEmpty(imageUrl) || !isUrlValid(imageUrl)) {
                Log.d(TAG, "isPlacementValid: thumbnail url invalid");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid thumbnail url", replaceEmptyItem(imageUrl, THUMBNAIL_URL), itemId);
                return false;
            }

            if (!isTitleValid(externalDataMap.get(ITEM_TITLE))) {
                Log.d(TAG, "isPlacementValid: recommendation item name invalid");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid recommendation item name", replaceEmptyItem(externalDataMap.get(ITEM_TITLE), ITEM_TITLE), itemId);
                return false;
            }

            if (!isDateValid(externalDataMap.get(CREATED_DATE))) {
                Log.d(TAG, "isPlacementValid: created date invalid");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid created date", replaceEmptyItem(externalDataMap.get(CREATED_DATE), CREATED_DATE), itemId);
                return false;
            }

            if (!isClickUrlValid(externalDataMap.get(CLICK_URL))) {
                Log.d(TAG, "isPlacementValid: click url is missing or invalid");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid click url", replaceEmptyItem(externalDataMap.get(CLICK_URL), CLICK_URL), itemId);
                return false;
            }

            if (!isBrandValid(externalDataMap.get(BRANDING))) {
                Log.d(TAG, "isPlacementValid: branding item is missing or invalid");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid branding item", replaceEmptyItem(externalDataMap.get(BRANDING), BRANDING), itemId);
                return false;
            }

            if (!hasOriginItem(externalDataMap.get(ORIGIN))) {
                Log.d(TAG, "isPlacementValid: invalid origin value for sponsored content");
                notificationAnalyticsManager.sendInvalidItemInServerResponseEvent("Invalid origin item", replaceEmptyItem(externalDataMap.get(ORIGIN), ORIGIN), itemId);
                return false;
            }

            return true;
        }
    }


    //********************************************************************************************************************************
    //*                                  Private methods  - below                                                                           *
    //********************************************************************************************************************************
    private static String unescape(String item) {
        if (item == null) {
            return null;
        }
        // Removes every double quote and backslash anywhere in the value, not only at the ends.
        // For example, "abc" with its quotes becomes abc, and a\"b becomes ab.
        return item.replace("\"", "").replace("\\", "");
    }

    private static String getThumbnailUrl(String s) {
        String imageUrl = "";
        try {
            // The raw value is expected to be a JSON object with one extra character at each end.
            // A quote, an object with a url key, and a quote loses the two quotes, parses, and
            // yields the url key's text. A length of 0 or 1, a missing url key or unparsable text
            // all leave the result empty, which fails the thumbnail check.
            if (!TextUtils.isEmpty(s) && s.length() > 1) {
                s = s.substring(1, s.length() - 1);
                JSONObject jsonObject = new JSONObject(s);
                imageUrl = String.valueOf(jsonObject.get("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    private static boolean hasItemId(String item) {
        if (TextUtils.isEmpty(unescape(item))) {
            return false;
        }
        return true;
    }

    private static boolean hasOriginItem(String item) {
        // The comparison is case-insensitive and runs after unescape, so Sponsored in quotes
        // passes while organic or a missing value fails.
        if (TextUtils.isEmpty(unescape(item)) || !unescape(item).equalsIgnoreCase(SPONSORED_CONST)) {
            return false;
        }
        return true;
    }

    private static boolean isDateValid(String inputDateString) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
        // pattern expects an English day name, day, month name, year, time and zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

        // The length check runs on the raw text. An empty quoted value "" has length 2 and passes
        // here, but it unescapes to empty and then fails to parse.
        if (TextUtils.isEmpty(inputDateString) || inputDateString.length() < 2) {
            return false;
        } else {
            try {
                // parse(String) reads from the start and ignores trailing text after the zone.
                // Because the formatter is lenient by default, out-of-range fields roll over
                // rather than throw.
                dateFormat.parse(unescape(inputDateString));

            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    private static boolean isTitleValid(String item) {
        if (TextUtils.isEmpty(unescape(item))) {
            return false;
        }
        return true;
    }

    private static boolean isClickUrlValid(String url) {
        // The value is unescaped first, so a click url stored with surrounding quotes is checked
        // without them.
        return isUrlValid(unescape(url));
    }

    private static boolean isBrandValid(String item) {
        if (TextUtils.isEmpty(unescape(item))) {
            return false;
        }
        return true;
    }

    private static boolean isUrlValid(String url) {
        if (!TextUtils.isEmpty(url)) {
            // matches requires the whole string to fit the web url pattern, not just a part of it.
            return Patterns.WEB_URL.matcher(url).matches();
        }
        return false;
    }

    private static String replaceEmptyItem(@Nullable String item, String itemName) {
        // Turns null or empty into a readable placeholder for the analytics event; for example, a
        // missing branding becomes "branding is empty".
        if (TextUtils.isEmpty(item)) {
            return itemName + " is empty";
        }
        return item;
    }
}
