/*
 * Shared base for the network handlers. It holds a log tag and an optional MonitorManager, and
 * reports each request address to that monitor only when monitoring is also switched on globally.
 */
package com.cyratra.android.plus.shared.network.handlers;

import android.support.annotation.Nullable;

import com.cyratra.android.MonitorManager;
import com.cyratra.android.plus.BridgeInternal;
import com.cyratra.android.utils.Logger;

import java.net.URLDecoder;
import java.util.Date;

public abstract class BaseHandler {
    private String mTag;
    private MonitorManager mMonitorManager;

    BaseHandler(String tag) {
        this.mTag = tag;
    }

    public void setMonitorManager(@Nullable MonitorManager monitorManager) {
        this.mMonitorManager = monitorManager;
    }

    /**
     * The address is URL-decoded as UTF-8 before it is sent with the current time in milliseconds,
     * so %2F arrives as /. Decoding errors, such as a malformed % escape, are logged and not
     * thrown to the caller.
     */
    void sendUrlToMonitor(String url) {
        if (mMonitorManager != null && BridgeInternal.isSdkMonitorEnabled()) {
            try {
                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                mMonitorManager.sendNetworkCall(new Date().getTime(), decodedUrl);
            } catch (Exception e) {
                Logger.e(mTag, e.getMessage());
            }
        }
    }
}
