// Stand-in for the core news SDK's logger (com.cyratra.android.utils), written from its callers.
package com.cyratra.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
