/*
 * Represents one recent search: a keyword, a bitmap encoded as a string by ResourceUtils, a launch
 * type taken from the TYPE constants, a full-size display flag, and a list of launch-data strings.
 * It round-trips through a JSONObject under short keys. Equality compares only the keyword and the
 * encoded bitmap.
 */
package com.bravimex.smartleftpage.ui.slp;

import android.graphics.Bitmap;

import com.telmera.utils.JSONUtils;
import com.telmera.utils.ResourceUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLPLastSearchItem {

    /**
     * Tags stored in mTypeToLaunch. TYPE_DEMO's value of -1 is also the fallback the JSON
     * constructor uses when the type key is absent.
     */
    public static final int TYPE_DEMO = -1;
    public static final int TYPE_APP = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_MESSAGE = 4;
    public static final int TYPE_EVENT = 5;
    public static final int TYPE_WEB = 6;
    public static final int TYPE_SETTING = 7;

    /**
     * toJSONObject and the JSON constructor share these keys, so a saved entry can only be read
     * back while they match.
     */
    private static final String jsonKeyKeyword          = "kw";
    private static final String jsonKeyBitmap           = "bmp";
    private static final String jsonKeyTypeData         = "type";
    private static final String jsonKeyDisplayFullSize  = "dpl";
    private static final String jsonKeyDataToLaunch     = "data";

    private String mKeyword;
    private String mBitmapEncoded;
    private int mTypeToLaunch;
    private boolean mDisplayFullSize;
    private ArrayList<String> mDataToLaunch;

    public SLPLastSearchItem(String key, Bitmap bm, int type, ArrayList<String> data, boolean fullsize) {
        mKeyword = key;
        // A null bitmap stays null; any other bitmap is encoded once here, so the object holds
        // only the string.
        mBitmapEncoded = null == bm ? null : ResourceUtils.bitmapToString(bm);
        mTypeToLaunch = type;
        mDataToLaunch = data;
        mDisplayFullSize = fullsize;
    }

    /**
     * Missing scalar keys fall back to the defaults passed to JSONUtils: null, -1 and false.
     */
    public SLPLastSearchItem(JSONObject jsonObject) {
        try {
            mKeyword            = JSONUtils.getString (jsonObject, jsonKeyKeyword,       null);
            mBitmapEncoded      = JSONUtils.getString (jsonObject, jsonKeyBitmap,        null);
            mTypeToLaunch       = JSONUtils.getInt    (jsonObject, jsonKeyTypeData,      -1);
            mDisplayFullSize    = JSONUtils.getBoolean(jsonObject, jsonKeyDisplayFullSize, false);

            // The list is created before the array is read, so a missing data key leaves it empty.
            // A JSONException while reading an element ends the loop but keeps the entries already
            // added.
            mDataToLaunch = new ArrayList<String>();
            JSONArray dataToLaunch = JSONUtils.getJSONArray(jsonObject, jsonKeyDataToLaunch);
            if (null != dataToLaunch) {
                final int length = dataToLaunch.length();
                for (int position = 0; position < length; position++) {
                    mDataToLaunch.add(dataToLaunch.getString(position));
                }
            }

        } catch (JSONException ignore) {
        }
    }

    public final JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(jsonKeyKeyword, mKeyword);
            jsonObject.put(jsonKeyBitmap, mBitmapEncoded);
            jsonObject.put(jsonKeyTypeData, mTypeToLaunch);
            jsonObject.put(jsonKeyDisplayFullSize, mDisplayFullSize);
            jsonObject.put(jsonKeyDataToLaunch, new JSONArray(mDataToLaunch));
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
        return jsonObject;
    }

    public final String getKeyword() {
        return mKeyword;
    }

    public final String getBitmapEncoded() {
        return mBitmapEncoded;
    }

    public final int getTypeLaunch() {
        return mTypeToLaunch;
    }

    public final ArrayList<String> getDataToLaunch() {
        return mDataToLaunch;
    }

    public final boolean isDisplayFullSize() {
        return mDisplayFullSize;
    }


    /**
     * Two items are equal when their keywords and encoded bitmaps both match, each being either
     * both null or equal strings. The type, launch data and display flag are ignored, so two
     * "maps" items with null bitmaps and different types are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (null != o && o instanceof SLPLastSearchItem) {
            SLPLastSearchItem comp = ((SLPLastSearchItem) o);
            result = null == mKeyword ? null == comp.getKeyword() : mKeyword.equals(comp.getKeyword());
            if ( result && (((null == mBitmapEncoded && null == comp.getBitmapEncoded())
                    || (null != mBitmapEncoded && null != comp.getBitmapEncoded() && mBitmapEncoded.equals(comp.getBitmapEncoded()))))) {
            } else {
                result = false;
            }
        }
        return result;
    }
}
