/*
 * Stand-in for the telmera crash and event reporting library (outside code, not served; it
 * reported to Fabric/Firebase): a plain stand-in that writes each report to the log under the tag
 * "TrackingUtils" and sends nothing anywhere.
 */
package com.telmera.wikotracking;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class TrackingUtils {

    public static final String TAG = "TrackingUtils";

    /** Which program a versioned report comes from. */
    public enum AppVersion {
        SLP
    }

    /** A named event with its parameters. */
    public static class CustomEvent {
        private final String mName;
        private final Bundle mParams;

        public CustomEvent(String name, Bundle params) {
            mName = name;
            mParams = params;
        }

        public String getName() {
            return mName;
        }

        public Bundle getParams() {
            return mParams;
        }
    }

    private static final TrackingUtils INSTANCE = new TrackingUtils();

    private volatile boolean mFabricEnabled = true;
    private volatile boolean mFirebaseEnabled = true;

    public static TrackingUtils getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        Log.i(TAG, "init " + (application != null ? application.getPackageName() : null));
    }

    public void setFabricHasEnabled(boolean enabled) {
        mFabricEnabled = enabled;
    }

    public void setFirebaseHasEnabled(Context context, boolean enabled) {
        mFirebaseEnabled = enabled;
    }

    private boolean enabled() {
        return mFabricEnabled || mFirebaseEnabled;
    }

    public void logException(Throwable throwable) {
        if (enabled()) Log.e(TAG, "exception", throwable);
    }

    public void logExceptionWithVersion(Throwable throwable, AppVersion app, String version) {
        if (enabled()) Log.e(TAG, "exception in " + app + " " + version, throwable);
    }

    /** Writes "event <name> <params>". */
    public void logEventCustom(CustomEvent event) {
        if (event != null && enabled()) {
            Log.i(TAG, "event " + event.getName() + " " + bundleText(event.getParams()));
        }
    }

    private static String bundleText(Bundle bundle) {
        if (bundle == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }
}
