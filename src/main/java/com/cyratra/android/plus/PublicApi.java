package com.cyratra.android.plus;

import java.util.List;

/**
 * The public surface of the SDK, implemented by TaboolaPlus and TBNotificationManager.
 */
public interface PublicApi {

    interface PublicTaboolaPlus {
    }

    interface PublicTBNotificationManager {
        PublicTBNotificationManager setNotificationIcon(int icon);

        PublicTBNotificationManager enable();

        PublicTBNotificationManager disable();

        boolean isEnabled();

        PublicTBNotificationManager setIsWifiOnlyMode(boolean wifiOnlyMode);

        PublicTBNotificationManager setApplicationName(String applicationName);

        PublicTBNotificationManager setCategories(List<String> newCategories);
    }
}
