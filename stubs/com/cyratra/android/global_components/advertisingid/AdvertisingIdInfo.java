// Stand-in for the core news SDK's advertising-id cache (com.cyratra.android.global_components),
// written from its callers; it asks Google Play services' AdvertisingIdClient on a worker thread.
package com.cyratra.android.global_components.advertisingid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdInfo {

    public interface AdvertisingIdCallback {
        void onIdRetrieved(String advertisingId);

        void onIdUnavailable();
    }

    /** null: not fetched yet; "": unavailable (no Play services or limited tracking). */
    private volatile String advertisingId;

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void updateAdvertisingIdAsync(final Context context, final AdvertisingIdCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                        id = info.getId();
                    }
                } catch (Throwable t) {
                    id = "";
                }
                advertisingId = id;
                if (callback != null) {
                    if (id.isEmpty()) {
                        callback.onIdUnavailable();
                    } else {
                        callback.onIdRetrieved(id);
                    }
                }
            }
        }, "AdvertisingIdInfo").start();
    }
}
