package com.bravimex.smartleftpage.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.slp.file.DirectoryObserver;

/**
 * Watches the external storage and passes file creations, deletions and moves to the file index
 * (through the SLP library's DirectoryObserver) while the service runs.
 */
public class FileObserverService extends Service {

    private static final String TAG = "FileObserverService";

    private DirectoryObserver mDirectoryObserver;

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, FileObserverService.class));
        } catch (Exception e) {
            AppLogger.e(TAG, "start: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDirectoryObserver = new DirectoryObserver(getApplicationContext(),
                Environment.getExternalStorageDirectory().getAbsolutePath());
        mDirectoryObserver.startWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mDirectoryObserver != null) {
            mDirectoryObserver.stopWatching();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
