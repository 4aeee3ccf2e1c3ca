package com.telmera.smartleftpage.library.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.telmera.smartleftpage.library.activity.OpenFileActivitySLPLib;
import com.telmera.wikotracking.TrackingUtils;

/**
 * SLPLibraryManager - use for get and configure {@link ConfigSLPLibrary}
 * Library use.
 *
 */
public class SLPLibraryManager {
    
    /**
     * Static and shared by the whole process; every call to initSLPLibrary replaces it.
     */
    private static ConfigSLPLibrary configSLPLibrary;
    
    /**
     * Get configuration object to parameterize SLP Library. Methode
     * {@link SLPLibraryManager#initSLPLibrary(Context, String, String, String, String, String, String)}
     * must be call before this methode.
     * 
     * @return Return configSLPLibrary current instance.
     */
    public static final ConfigSLPLibrary getConfigSLPLibrary() {
        // Throws rather than returning null, so a missing initialisation fails at its first use.
        if (configSLPLibrary == null) {
            throw new IllegalStateException(
                    "ConfigSLPLibrary object not initialized. Please use SLPLibraryManager.initSLPLibrary() to init configuration");
        }
        return configSLPLibrary;
    }
    
    /**
     * Initialise SLP Library with parameters to facilitate the communication (
     * Provider authority ID ...)
     * 
     * @param context
     *            Context application that want use.
     * @param pkgProviderAuthority
     *            Define the package authority of the manifest file.
     * @param smartDBAuthorityId
     *            Define the authority ID for SmartDB datas.
     * @param keyTrackingCustomEventName
     *            Key for extra field that contains event name.
     * @param smartDBAuthKeyTag
     *            SmartDB authentication key tag.
     * @param smartDBAuthValueTag
     *            SmartDB authentication value tag.
     * @param smartDBDevicePlatform
     *            SmartDB device platform.
     * @return Return configSLPLibrary object initialise.
     */
    public final static ConfigSLPLibrary initSLPLibrary(Context context, String pkgProviderAuthority,
            String smartDBAuthorityId, String keyTrackingCustomEventName, String smartDBAuthKeyTag,
            String smartDBAuthValueTag, String smartDBDevicePlatform) {
        configSLPLibrary = ConfigSLPLibrary.initConfigSLPLibrary(context, pkgProviderAuthority, smartDBAuthorityId,
                keyTrackingCustomEventName, smartDBAuthKeyTag, smartDBAuthValueTag, smartDBDevicePlatform);
        return configSLPLibrary;
    }
    
    /**
     * This method enable manual launch contacts and applications synchronisation.
     * 
     * @param context
     */
    public final static void synchronizeData(Context context) {
        SyncManager.getInstance(context).synchronize();
    }
    
    /**
     * This method enable manual launch contacts synchronisation.
     * 
     * @param context
     */
    public final static void synchronizeContacts(Context context) {
        SyncManager.getInstance(context).synchronizeContacts(null);
    }
    
    /**
     * This method enable manual launch applications synchronization.
     * 
     * @param context
     */
    public final static void synchronizeApps(Context context) {
        SyncManager.getInstance(context).synchronizeApps(null);
    }
    
    /**
     * This method enable manual launch files synchronization.
     * 
     * @param context
     */
    public final static void synchronizeFiles(Context context) {
        SyncManager.getInstance(context).synchronizeFiles(null);
    }
    
    /**
     * Open a file with default application on device, through
     * {@link OpenFileActivitySLPLib}
     * 
     * @param ctx
     * @param path
     */
    public final static void openFile(Context ctx, String path) {
        if (path == null) {
            return;
        }
        try {
            Intent intent = new Intent(ctx, OpenFileActivitySLPLib.class);
            // Required when ctx is not an activity, since starting an activity from such a context
            // needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Key under which the path is passed to OpenFileActivitySLPLib. A null path returns
            // early, and start failures are only printed.
            intent.putExtra("iefp", path);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Send tracking event to tracking server
     * 
     * @param input
     */
    public static void sendTracking(Bundle input) {
        // The event name travels inside the bundle and is removed before the rest is sent as event
        // parameters. This changes input in place, and input must not be null.
        String eventname = input.getString("com.telmera.smartleftpage.TRACKING_EVENT_NAME");
        input.remove("com.telmera.smartleftpage.TRACKING_EVENT_NAME");
        TrackingUtils.getInstance().logEventCustom(new TrackingUtils.CustomEvent(eventname, input));
    }
    
    /**
     * A null or empty URL does nothing. Without showResultActivity the redirects are still
     * followed but nothing is opened. With it, the final URL is opened through ACTION_VIEW from
     * the redirect thread, using ctx as given.
     */
    public final static void sendTrackingOffer(final Context ctx, final String trackingUrl, boolean showResultActivity) {
        if (trackingUrl != null && trackingUrl.length() > 0) {
        	OfferTracker offer = new OfferTracker(ctx);
            OfferTracker.ICallback callback = null;
            if (showResultActivity) {
                callback = new OfferTracker.ICallback() {
                    @Override
                    public void onResult(String transactionId, boolean isFinished, Exception exception, String urlModify) {
                        if(!TextUtils.isEmpty(urlModify)){
                            Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                            redirectIntent.setData(Uri.parse(urlModify));
                            redirectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                ctx.startActivity(redirectIntent);
                            } catch (Exception e) {
                                TrackingUtils.getInstance().logException(e);
                            }
                        }
                    }
                };
            }
            offer.executeTrackingURL(trackingUrl, callback);
        }
    }
    
    /**
     * Return the version of the current SLP library
     *
     * @return {@link String} containing the formated version of the library
     */
    public static final String getVersion() {
        // Fixed string, not read from the build.
        return "1.0.15.23(101523)";
    }
}
