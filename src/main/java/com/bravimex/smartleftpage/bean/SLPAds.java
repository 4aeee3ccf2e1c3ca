/*
 * Holds one ad card as thirteen string fields that map one to one onto the JSON keys declared
 * below. buildFromJSON and toJSONObject convert between the two forms. A key missing from the
 * input becomes null. A null field is left out of the output, because org.json's put removes the
 * key when the value is null. So an object read back from its own output keeps its values.
 * Instances are immutable after construction and are read only through final getters.
 */
package com.bravimex.smartleftpage.bean;

import com.telmera.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SLPAds {
    private static final String JSON_TITLE = "title";
    private static final String JSON_TEXT_DISPLAY = "text_display";
    private static final String JSON_TEXT_DISPLAY_COVER = "text_display_cover";
    private static final String JSON_BG_URL = "bg_url";
    private static final String JSON_ICON_URL = "icon_url";
    private static final String JSON_REDIRECT_URL = "redirect_url";
    private static final String JSON_EXPIRATION_DATE = "expiry_date";
    private static final String JSON_WIKO_DISPLAY_URL = "wiko_display_url";
    private static final String JSON_WIKO_DISPLAY_RULE = "wiko_display_rule";
    private static final String JSON_PARTNER_DISPLAY_URL = "partner_display_url";
    private static final String JSON_PACKAGE_NAME = "package_name";
    private static final String JSON_SLP_CARD_TITLE = "slp_card_title";
    private static final String JSON_CLICK_ACTION = "click_action";
    private String mTitle;
    private String mTextDisplay;
    private String mTextDisplayCover;
    private String mBgUrl;
    private String mIconUrl;
    private String mRedirectUrl;
    private String mExpirationDate;
    private String mWikoDisplayUrl;
    private String mWikoDisplayRule;
    private String mPartnerDisplayUrl;
    private String mPackageName;
    private String mSLPCardTitle;
    private String mClickAction;

    /**
     * The parameter order differs from the field declaration order: expirationDate comes after
     * packageName. Callers that pass positional arguments must follow this signature.
     */
    public SLPAds(String title, String textDisplay, String textDisplayCover, String bgUrl, String iconUrl,
            String redirectUrl, String wikoDisplayUrl, String wikoDisplayRule, String partnerDisplayUrl,
            String packageName, String expirationDate, String SLPCardTitle, String clickAction) {
        mTitle = title;
        mTextDisplay = textDisplay;
        mTextDisplayCover = textDisplayCover;
        mBgUrl = bgUrl;
        mIconUrl = iconUrl;
        mRedirectUrl = redirectUrl;
        mWikoDisplayUrl = wikoDisplayUrl;
        mWikoDisplayRule = wikoDisplayRule;
        mPartnerDisplayUrl = partnerDisplayUrl;
        mPackageName = packageName;
        mExpirationDate = expirationDate;
        mSLPCardTitle = SLPCardTitle;
        mClickAction = clickAction;
    }

    /**
     * Each key is read with a null default, so absent keys do not fail the build. A JSONException
     * from JSONUtils is logged and yields null rather than a partly built object.
     */
    public static final SLPAds buildFromJSON(JSONObject json) {
        try {
            return new SLPAds(
                    JSONUtils.getString(json, JSON_TITLE, null),
                    JSONUtils.getString(json, JSON_TEXT_DISPLAY, null),
                    JSONUtils.getString(json, JSON_TEXT_DISPLAY_COVER, null),
                    JSONUtils.getString(json, JSON_BG_URL, null),
                    JSONUtils.getString(json, JSON_ICON_URL, null),
                    JSONUtils.getString(json, JSON_REDIRECT_URL, null),
                    JSONUtils.getString(json, JSON_WIKO_DISPLAY_URL, null),
                    JSONUtils.getString(json, JSON_WIKO_DISPLAY_RULE, null),
                    JSONUtils.getString(json, JSON_PARTNER_DISPLAY_URL, null),
                    JSONUtils.getString(json, JSON_PACKAGE_NAME, null),
                    JSONUtils.getString(json, JSON_EXPIRATION_DATE, null),
                    JSONUtils.getString(json, JSON_SLP_CARD_TITLE, null),
                    JSONUtils.getString(json, JSON_CLICK_ACTION, null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always returns an object; if a put fails, the keys already written stay and the remaining
     * ones are skipped.
     */
    public final JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_TITLE, mTitle);
            json.put(JSON_TEXT_DISPLAY, mTextDisplay);
            json.put(JSON_TEXT_DISPLAY_COVER, mTextDisplayCover);
            json.put(JSON_BG_URL, mBgUrl);
            json.put(JSON_ICON_URL, mIconUrl);
            json.put(JSON_REDIRECT_URL, mRedirectUrl);
            json.put(JSON_WIKO_DISPLAY_URL, mWikoDisplayUrl);
            json.put(JSON_WIKO_DISPLAY_RULE, mWikoDisplayRule);
            json.put(JSON_PARTNER_DISPLAY_URL, mPartnerDisplayUrl);
            json.put(JSON_PACKAGE_NAME, mPackageName);
            json.put(JSON_EXPIRATION_DATE, mExpirationDate);
            json.put(JSON_SLP_CARD_TITLE, mSLPCardTitle);
            json.put(JSON_CLICK_ACTION, mClickAction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getTextDisplay() {
        return mTextDisplay;
    }

    public final String getTextDisplayCover() {
        return mTextDisplayCover;
    }

    public final String getPackageName() {
        return mPackageName;
    }

    public final String getBgUrl() {
        return mBgUrl;
    }

    public final String getIconUrl() {
        return mIconUrl;
    }

    public final String getRedirectUrl() {
        return mRedirectUrl;
    }

    public final String getExpirationDate() {
        return mExpirationDate;
    }

    public final String getWikoDisplayUrl() {
        return mWikoDisplayUrl;
    }

    public final String getWikoDisplayRule() {
        return mWikoDisplayRule;
    }

    public final String getPartnerDisplayUrl() {
        return mPartnerDisplayUrl;
    }

    public final String getSLPCardTitle() {
        return mSLPCardTitle;
    }

    public final String getClickAction() {
        return mClickAction;
    }

    /**
     * Exact, case-sensitive match against "web"; a null or any other click action returns false.
     */
    public final boolean isClickActionWeb() {
        return CLICK_ACTION_WEB.equals(mClickAction);
    }

    /**
     * The known click_action values; only the web value is checked here.
     */
    private static final String CLICK_ACTION_INSTALL = "app";
    private static final String CLICK_ACTION_WEB = "web";
}
