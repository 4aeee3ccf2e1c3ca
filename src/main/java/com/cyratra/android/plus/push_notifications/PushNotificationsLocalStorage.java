package com.cyratra.android.plus.push_notifications;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyratra.android.plus.shared.AbstractLocalStorage;

public class PushNotificationsLocalStorage extends AbstractLocalStorage {

    private static final String SHARED_PREFS_FILE_NAME = "push_notifications_local_storage";

    /**
     * The public constructor always uses this fixed name. The protected constructor lets a
     * subclass supply its own name.
     */
    public PushNotificationsLocalStorage(Context appContext) {
        super(appContext, SHARED_PREFS_FILE_NAME);
    }

    /**
     * @param appContext     - the application context.
     * @param sharedPrefName - a unique name for the local storage to save.
     */
    protected PushNotificationsLocalStorage(@NonNull Context appContext, @NonNull String sharedPrefName) {
        super(appContext, sharedPrefName);
    }

}
