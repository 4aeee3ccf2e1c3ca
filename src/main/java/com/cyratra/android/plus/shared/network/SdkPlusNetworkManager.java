/*
 * Creates the three network handlers and gives each of them the single HttpManager taken from the
 * shared NetworkManager, so all their requests go through one HTTP stack. A MonitorManager is
 * attached to every handler only when one is supplied. Callers then reach each handler through its
 * getter; the handlers are built once and never replaced.
 */
package com.cyratra.android.plus.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyratra.android.MonitorManager;
import com.cyratra.android.global_components.network.NetworkManager;
import com.cyratra.android.plus.shared.network.handlers.ConfigHandler;
import com.cyratra.android.plus.shared.network.handlers.KibanaHandler;
import com.cyratra.android.plus.shared.network.handlers.KustoHandler;
import com.cyratra.lightnetwork.protocols.http.HttpManager;

public class SdkPlusNetworkManager {
  private final KibanaHandler mKibanaHandler;
  private final KustoHandler mKustoHandler;
  private final ConfigHandler mConfigHandler;
  private final NetworkManager mNetworkManager;

  public SdkPlusNetworkManager(@NonNull NetworkManager networkManager, @Nullable MonitorManager monitorManager) {
    mNetworkManager = networkManager;

    mKibanaHandler = new KibanaHandler();
    mKustoHandler = new KustoHandler();
    mConfigHandler = new ConfigHandler();

    // Each handler builds its request service inside setHttpManager, so this wiring must happen
    // before any handler sends a request.
    final HttpManager httpManager = mNetworkManager.getHttpManager();
    mKibanaHandler.setHttpManager(httpManager);
    mKustoHandler.setHttpManager(httpManager);
    mConfigHandler.setHttpManager(httpManager);

    // If this is skipped, the handlers keep a null MonitorManager, and
    // BaseHandler.sendUrlToMonitor then does nothing.
    if (monitorManager != null) {
      mKibanaHandler.setMonitorManager(monitorManager);
      mKustoHandler.setMonitorManager(monitorManager);
      mConfigHandler.setMonitorManager(monitorManager);
    }
  }

  public KibanaHandler getKibanaHandler() {
    return mKibanaHandler;
  }

  public KustoHandler getKustoHandler() {
    return mKustoHandler;
  }

  public ConfigHandler getConfigHandler() {
    return mConfigHandler;
  }
}
