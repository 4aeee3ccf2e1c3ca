// Stand-in for the core news SDK's entry point (com.cyratra.android), written from its callers. Its global
// init creates the core objects once and hands the application context, SdkCore and the network manager
// to the Plus SDK through BridgeInternal, as the core SDK does.
package com.cyratra.android;

import android.content.Context;

import com.cyratra.android.global_components.network.NetworkManager;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.plus.shared.network.SdkPlusNetworkManager;
import com.cyratra.android.utils.MonitorUtils;

public class Taboola {
    private static final TaboolaImpl IMPL = new TaboolaImpl();
    private static volatile PublisherInfo publisherInfo;

    public static TaboolaImpl getTaboolaImpl() {
        return IMPL;
    }

    public static void init(PublisherInfo info) {
        publisherInfo = info;
    }

    public static class TaboolaImpl {
        private SdkCore sdkCore;
        private NetworkManager networkManager;

        public synchronized void internalGlobalInit(Context context) {
            Context applicationContext = context.getApplicationContext();
            if (sdkCore == null) {
                sdkCore = new SdkCore();
                networkManager = new NetworkManager();
                MonitorManager monitorManager = MonitorUtils.isSdkMonitorInstalled(applicationContext)
                        ? new MonitorManager(applicationContext) : null;
                BridgeInternal.setSdkCore(sdkCore);
                BridgeInternal.setNetworkManager(new SdkPlusNetworkManager(networkManager, monitorManager));
            }
            BridgeInternal.setApplicationContext(applicationContext);
        }
    }
}
