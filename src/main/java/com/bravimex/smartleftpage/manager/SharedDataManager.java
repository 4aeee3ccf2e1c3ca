package com.bravimex.smartleftpage.manager;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of app names and icons by package name, for the life of the process.
 */
public class SharedDataManager {

    private static SharedDataManager sInstance;

    private final Map<String, String> mAppNames = new HashMap<>();
    private final Map<String, Drawable> mAppIcons = new HashMap<>();

    public static synchronized SharedDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new SharedDataManager();
        }
        return sInstance;
    }

    private SharedDataManager() {
    }

    /** Null when the name was never cached. */
    public synchronized String getAppName(String packageName) {
        return mAppNames.get(packageName);
    }

    public synchronized void setAppName(String packageName, String name) {
        mAppNames.put(packageName, name);
    }

    /** Null when the icon was never cached. */
    public synchronized Drawable getAppIcon(String packageName) {
        return mAppIcons.get(packageName);
    }

    public synchronized void setAppIcon(String packageName, Drawable icon) {
        mAppIcons.put(packageName, icon);
    }
}
