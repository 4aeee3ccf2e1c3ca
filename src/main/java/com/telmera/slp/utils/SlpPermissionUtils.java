package com.telmera.slp.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.telmera.utils.LogUtil;

/**
 * Notification access for the SLP's own listener.
 */
public class SlpPermissionUtils {

    private static final String TAG = SlpPermissionUtils.class.getSimpleName();

    /** The secure setting that lists the enabled notification listeners, ':'-separated. */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Adds packageName/className to the enabled notification listeners when it is not there yet.
     * Writing the setting needs WRITE_SECURE_SETTINGS (a preinstalled app holds it); without it
     * nothing changes and the user grants access in the system settings.
     */
    public static void enableNotificationListener(Context context, String packageName, String className) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            return;
        }
        String component = new ComponentName(packageName, className).flattenToString();
        String enabled = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(enabled)) {
            for (String item : enabled.split(":")) {
                ComponentName name = ComponentName.unflattenFromString(item);
                if (name != null && component.equals(name.flattenToString())) {
                    return;
                }
            }
        }
        String value = TextUtils.isEmpty(enabled) ? component : enabled + ":" + component;
        try {
            Settings.Secure.putString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS, value);
        } catch (SecurityException e) {
            LogUtil.w(TAG, "notification access not granted: " + e.getMessage());
        }
    }
}
