// Stand-in for the core news SDK's "suspend monitor" feature (id 2, com.cyratra.android.monitor), written from its callers.
package com.cyratra.android.monitor;

public class TBSuspendMonitorPlus extends TBSdkFeature {
    private final boolean shouldSuspend;

    public TBSuspendMonitorPlus(boolean shouldSuspend) {
        this.shouldSuspend = shouldSuspend;
    }

    public boolean isShouldSuspend() {
        return shouldSuspend;
    }
}
