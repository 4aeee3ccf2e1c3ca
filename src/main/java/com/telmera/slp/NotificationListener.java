/*
 * Receives status-bar notifications, turns each one into a contact entry, stores it and
 * rebroadcasts it inside the app. onCreate builds the context, contact builder and database
 * provider that later callbacks share. The start, stop and running-check methods work from a
 * caller's Context and scan running services for this class's name. Exceptions in these methods
 * are reported through TrackingUtils and not rethrown.
 */
package com.telmera.slp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.smartleftpage.library.provider.DbProvider;
import com.telmera.smartleftpage.library.provider.contact.LogContactBuilder;
import com.telmera.smartleftpage.library.provider.contact.LogContactEntity;
import com.telmera.wikotracking.TrackingUtils;

public class NotificationListener extends NotificationListenerService {

    private static final String TAG = "com.telmera.slp.NotificationListener";
    private Context mContext;
    private DbProvider mDbProvider;
    private LogContactBuilder mBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "libSLP - Start");
        // If construction throws, the fields stay null; later postings then throw inside their own
        // try block and are reported there.
        try {
            mContext = getApplicationContext();
            mBuilder = new LogContactBuilder(mContext);
            mDbProvider = new DbProvider(mContext);

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        Log.i(TAG, "libSLP - Notification Posted");

        try {

            // Checked on every posting before any parsing, so while the launcher reports using the
            // library, nothing is stored or broadcast here.
            if (SLPLibraryManager.getConfigSLPLibrary().isLauncherUsingSLPLibrary()) {
                return;
            }

            LogContactEntity contact = mBuilder.contactFromNotification(sbn);

            // A null result means the notification yielded no contact, and it is dropped silently.
            if (contact != null) {

                contact.log();
                mDbProvider.registerNotification(contact);

                // LocalBroadcastManager delivers only to receivers in this process, never to other
                // apps.
                Intent intent = contact.toIntent();
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i(TAG, "libSLP - Notification Removed");
    }

    public void startService(Context context) {
        try {
            // The running check skips a start when the service already runs. A failed check
            // returns false, so a start is still attempted.
            if (!isMyServiceRunning(context)) {
                context.startService(new Intent(context, NotificationListener.class));
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    public void stopService(Context context) {
        try {
            if (isMyServiceRunning(context)) {
                context.stopService(new Intent(context, NotificationListener.class));
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
    }

    public boolean isMyServiceRunning(Context context) {
        try {
            String serviceName = NotificationListener.class.getName();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, and a match compares the full
            // class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceName.equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logExceptionWithVersion(e, TrackingUtils.AppVersion.SLP, "1.1.0.74");
        }
        // Also reached after an exception, so a failed lookup reads as not running.
        return false;
    }
}
