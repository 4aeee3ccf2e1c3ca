package com.bravimex.smartleftpage.slputils;

import android.app.Activity;

import com.bravimex.smartleftpage.utils.PackageUtils;

public class NewsUtil {

    private static final String PACKAGE_NEWS_REPUBLIC = "com.mobilesrepublic.appy";

    /** Opens the store page of the news app the news card needs. */
    public static void openNRInGooglePlay(Activity activity) {
        PackageUtils.getAppFromMarket(activity, PACKAGE_NEWS_REPUBLIC);
    }
}
