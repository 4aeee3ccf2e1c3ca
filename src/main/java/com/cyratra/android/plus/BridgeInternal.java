package com.cyratra.android.plus;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.cyratra.android.SdkCore;
import com.cyratra.android.global_components.advertisingid.AdvertisingIdInfo;
import com.cyratra.android.monitor.TBSdkFeature;
import com.cyratra.android.plus.content.ContentConfig;
import com.cyratra.android.plus.content.LanguagesConfig;
import com.cyratra.android.plus.notification.TBNotificationAnalyticsManager;
import com.cyratra.android.plus.push_notifications.PushNotificationsAnalyticsManager;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.plus.shared.network.SdkPlusNetworkManager;

import java.util.Map;

/**
 * Public static bridge into TaboolaPlus's package-private statics, for the SDK's sub-packages and
 * for the core SDK, which hands its context, core and network manager over through the setters.
 */
public class BridgeInternal {

    public static void setApplicationContext(@NonNull Context context) {
        TaboolaPlus.setApplicationContext(context);
    }

    public static void setSdkCore(SdkCore sdkCore) {
        TaboolaPlus.setSdkCore(sdkCore);
    }

    public static void setNetworkManager(SdkPlusNetworkManager networkManager) {
        TaboolaPlus.setNetworkManager(networkManager);
    }

    public static void setSdkFeatures(SparseArray<TBSdkFeature> sdkFeatures) {
        TaboolaPlus.setSdkFeatures(sdkFeatures);
    }

    public static void restore(@NonNull TaboolaPlus.TaboolaPlusRetrievedCallback successfulCallback,
                               @Nullable TaboolaPlus.TaboolaPlusRetrieveFailedCallback failedCallback) {
        TaboolaPlus.restore(successfulCallback, failedCallback);
    }

    public static void reInit(@NonNull TaboolaPlus.TaboolaPlusRetrievedCallback successfulCallback,
                              @Nullable TaboolaPlus.TaboolaPlusRetrieveFailedCallback failedCallback) {
        TaboolaPlus.reInit(successfulCallback, failedCallback);
    }

    public static void initTaboolaApi(SharedLocalStorage sharedLocalStorage, Context context,
                                      @NonNull ContentConfig contentConfig, @NonNull LanguagesConfig languagesConfig,
                                      @Nullable Map<String, String> taboolaPlusExtraProps) {
        TaboolaPlus.initTaboolaApi(sharedLocalStorage, context, contentConfig, languagesConfig, taboolaPlusExtraProps);
    }

    @Nullable
    public static Context getApplicationContext() {
        return TaboolaPlus.getApplicationContext();
    }

    /**
     * TaboolaPlus keeps its storage per instance; SharedLocalStorage is a stateless wrapper over the
     * same preferences file, so a new one over the application context reads the same values.
     */
    public static SharedLocalStorage getSharedLocalStorage() {
        return new SharedLocalStorage(TaboolaPlus.getApplicationContext());
    }

    public static SdkPlusNetworkManager getNetworkManager() {
        return TaboolaPlus.getNetworkManager();
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo() {
        return TaboolaPlus.getAdvertisingIdInfo();
    }

    public static boolean isSdkMonitorEnabled() {
        return TaboolaPlus.isSdkMonitorEnabled();
    }

    @Nullable
    public static Pair<String, String> getConfigUrlsFromMonitor() {
        return TaboolaPlus.getConfigUrlsFromMonitor();
    }

    public static TBNotificationAnalyticsManager getTBNotificationAnalyticsManager() {
        return TaboolaPlus.getTBNotificationAnalyticsManager();
    }

    public static PushNotificationsAnalyticsManager getPushNotificationsAnalyticsManager() {
        return TaboolaPlus.getPushNotificationsAnalyticsManager();
    }
}
