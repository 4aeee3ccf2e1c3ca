/*
 * Stand-in for the telmera utility library's LogUtil (outside code, not served): a switchable
 * wrapper over android.util.Log. Written from its callers in this tree.
 */
package com.telmera.utils;

import android.util.Log;

public final class LogUtil {

    private static boolean sBuildConfigDebug = true;
    private static boolean sForceLog = false;

    private LogUtil() {
    }

    /** The app passes its BuildConfig.DEBUG; when false, only a forced log still writes. */
    public static void setBuildConfigDebug(boolean debug) {
        sBuildConfigDebug = debug;
    }

    /** When true, messages are written even in a non-debug build. */
    public static void setForceLog(boolean force) {
        sForceLog = force;
    }

    private static boolean enabled() {
        return sBuildConfigDebug || sForceLog;
    }

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg) {
        if (enabled()) Log.v(tag, text(msg));
    }

    public static void d(String tag, String msg) {
        if (enabled()) Log.d(tag, text(msg));
    }

    public static void i(String tag, String msg) {
        if (enabled()) Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled()) Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        if (enabled()) Log.e(tag, text(msg));
    }
}
