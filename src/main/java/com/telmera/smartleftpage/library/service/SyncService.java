/*
 * Started service that runs one synchronous SyncManager pass on every start command and asks,
 * through START_NOT_STICKY, not to be recreated if the system kills it. onBind returns null, so
 * clients cannot bind.
 */
package com.telmera.smartleftpage.library.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telmera.smartleftpage.library.manager.SyncManager;

public class SyncService extends Service {

    public SyncService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Any exception from getting or running the manager is printed and swallowed, so the
            // start command still returns normally.
            SyncManager  mSyncManager = SyncManager.getInstance(getApplicationContext());
            mSyncManager.synchronize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Service.START_NOT_STICKY;
    }
}
