/*
 * Writes info and error logs under one fixed tag, putting the caller's tag in brackets before each
 * message.
 */
package com.bravimex.smartleftpage.utils;

import android.util.Log;

public class AppLogger {

    private final static String TAG = "LeftPage";

    public static void i(String tag, String message) {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    public static void e(String tag, String message) {
        Log.e(TAG, "[" + tag + "] " + message);
    }
}
