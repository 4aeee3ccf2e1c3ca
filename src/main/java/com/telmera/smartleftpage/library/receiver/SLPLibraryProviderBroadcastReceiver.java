/*
 * Receives broadcasts aimed at the library's provider and turns each one into a single static call
 * on SLPLibraryManager, handing over the application context rather than the receiver's
 * short-lived one wherever a context is needed. A broadcast must carry this app's own package name
 * in the package-name extra, compared without regard to case, or it is dropped before its action
 * is examined. The action string then selects one sync, file-launch or tracking branch. An unknown
 * action matches no branch and does nothing.
 */
package com.telmera.smartleftpage.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telmera.smartleftpage.library.manager.SLPLibraryManager;
import com.telmera.utils.LogUtil;

public class SLPLibraryProviderBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SLPLibraryProviderBroadcastReceiver.class.getSimpleName();

    /**
     * Action strings a sender must use; each one selects exactly one branch in onReceive.
     */
    public static final String ACTION_SYNC_DATA =
            "com.telmera.smartleftpage.library.PROVIDER_SYNC_DATA";
    public static final String ACTION_SYNC_CONTACTS =
            "com.telmera.smartleftpage.library.PROVIDER_SYNC_CONTACTS";
    public static final String ACTION_SYNC_APPS =
            "com.telmera.smartleftpage.library.PROVIDER_SYNC_APPS";
    public static final String ACTION_SYNC_FILES =
            "com.telmera.smartleftpage.library.PROVIDER_SYNC_FILES";
    public static final String ACTION_LAUNCH_FILE = "com.telmera.smartleftpage.library.LAUNCH_FILES";
    public static final String ACTION_TRACKING = "com.telmera.smartleftpage.library.TRACKING";
    public static final String ACTION_TRACKING_OFFER =
            "com.telmera.smartleftpage.library.TRACKING_OFFER";
    /**
     * Extra key holding the target package name, which onReceive checks against this app's own
     * package.
     */
    public static final String ARG_SLP_LIBRARY_PACKAGE_NAME =
            "com.telmera.smartleftpage.library.packagename";
    public static final String ARG_LAUNCH_FILE_PATH =
            "com.telmera.smartleftpage.library.LAUNCH_FILES.path";
    public static final String ARG_TRACKING_OFFER_LAUNCH_URL =
            "com.telmera.smartleftpage.library.TRACKING_OFFER.launcher_url";
    public static final String ARG_TRACKING_OFFER_URL
            = "com.telmera.smarttleftpage.library.TRACKING_OFFER.tracking_url";

    public static final String ARG_CUSTOM_EVENT = "com.telmera.smartleftpage.TRACKING_ARG";
    public static final String EVENT_NAME = "com.telmera.smartleftpage.TRACKING_EVENT_NAME";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "on receive : " + intent);

        // Ignore broadcasts that are not addressed to this package
        String callerPackage = context.getPackageName();
        // getStringExtra returns null when the extra is absent, and equalsIgnoreCase(null) is
        // false, so a broadcast with no package name is ignored just like one that names another
        // package.
        if (!callerPackage.equalsIgnoreCase(intent.getStringExtra(ARG_SLP_LIBRARY_PACKAGE_NAME))) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_SYNC_DATA.equals(action)) {
            SLPLibraryManager.synchronizeData(context.getApplicationContext());
        } else if (ACTION_SYNC_CONTACTS.equals(action)) {
            SLPLibraryManager.synchronizeContacts(context.getApplicationContext());
        } else if (ACTION_SYNC_APPS.equals(action)) {
            SLPLibraryManager.synchronizeApps(context.getApplicationContext());
        } else if (ACTION_SYNC_FILES.equals(action)) {
            SLPLibraryManager.synchronizeFiles(context.getApplicationContext());
        } else if (ACTION_LAUNCH_FILE.equals(action)) {
            // The path is passed on exactly as read, so it is null if the sender left the extra
            // out.
            String path = intent.getStringExtra(ARG_LAUNCH_FILE_PATH);
            SLPLibraryManager.openFile(context.getApplicationContext(), path);
        } else if (ACTION_TRACKING.equals(action)) {
            // The tracking payload travels as a nested Bundle under ARG_CUSTOM_EVENT and is
            // forwarded without any context.
            Bundle bundle = intent.getBundleExtra(ARG_CUSTOM_EVENT);
            SLPLibraryManager.sendTracking(bundle);
        } else if (ACTION_TRACKING_OFFER.equals(action)) {
            String url = intent.getStringExtra(ARG_TRACKING_OFFER_URL);
            // Read as a boolean under the ARG_TRACKING_OFFER_LAUNCH_URL key, defaulting to false
            // when absent, and passed on as isAppMode.
            boolean isAppMode = intent.getBooleanExtra(ARG_TRACKING_OFFER_LAUNCH_URL, false);
            SLPLibraryManager.sendTrackingOffer(context.getApplicationContext(), url, isAppMode);
        }
    }
}
