package com.beltara.hoood.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the geofencing PendingIntent: hands each transition to the transitions service.
 */
public class BeltaraGeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BeltaraGeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
