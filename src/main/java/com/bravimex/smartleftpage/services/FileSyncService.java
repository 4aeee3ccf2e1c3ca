package com.bravimex.smartleftpage.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.smartleftpage.library.manager.SyncManager;
import com.telmera.smartleftpage.library.provider.file.FileSearchProvider;

/**
 * Refreshes the file index through the SLP library's file synchronisation, then stops.
 */
public class FileSyncService extends Service {

    private static final String TAG = "FileSyncService";

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, FileSyncService.class));
        } catch (Exception e) {
            AppLogger.e(TAG, "start: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        SyncManager.getInstance(getApplicationContext()).synchronizeFiles(new FileSearchProvider.IFileSynchronize() {
            @Override
            public void onFinish() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
