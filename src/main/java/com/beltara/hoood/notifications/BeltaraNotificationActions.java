/*
 * Handles the intents fired by notification taps, buttons, deletion and multi-message paging.
 * BeltaraUtils.notification resolves the action, the badge count is adjusted, and a switch then
 * does one or more of these: fires click trackers, opens a URL, cancels the shown notification,
 * reports a click, dismissal or button data through BeltaraUtils, or redraws a multi-message
 * notification through BeltaraNotificationRenderer.
 * BeltaraHoood.notification().isCustomActionButtons() decides between opening URLs with click or
 * dismiss reporting and forwarding the raw "actions" extra. One try block wraps every step, so any
 * exception ends handling after its stack trace is printed.
 */
package com.beltara.hoood.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.webkit.URLUtil;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

public class BeltaraNotificationActions extends BroadcastReceiver {
    public static final String TAG = "BeltaraNotificationActions";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // A null result ends handling here, before the badge or any notification is touched.
            String action = BeltaraUtils.notification(context, intent);

            if (action == null) {
                BeltaraLogUtils.w(TAG, "Intent action not defined");
                return;
            }

            // The id defaults to 0 when the extra is missing, and closeNotification treats 0 as
            // nothing to cancel, so the notification then stays on screen.
            int notificationId = intent.getIntExtra(".BELTARA_NOTIFICATION_ID", 0);
            // Every action that gets past the null check lowers the badge by one before the switch
            // runs, including dismissals, but not paging, where the notification stays.
            if (!action.equals(".BELTARA_NOTIFICATION_ACTION_MULTI_MESSAGE"))
                BeltaraUtils.setBadgeCount(context,
                        BeltaraPrefManager.getNotificationCount() - 1);


            BeltaraLogUtils.d(TAG, String.format("Received intent with action %s", action));

            switch (action) {

                // A content tap fires the trackers first, then opens the object's own URL unless
                // custom action buttons are on. The click is reported in both modes, and the
                // notification is not cancelled here.
                case ".BELTARA_NOTIFICATION_ACTION_CLICK":
                    getClickTracker(intent);

                    if (!BeltaraHoood.notification().isCustomActionButtons()) {
                        openBrowser(context, intent);
                    }
                    BeltaraUtils
                            .sendNotificationClicked(
                                    context,
                                    (BeltaraNotificationObject) intent.getParcelableExtra("beltara_object")
                            );
                    break;

                // The positive button cancels the notification and fires click trackers. It then
                // either opens a URL and reports a click, or, in custom-button mode, forwards only
                // the "actions" extra with no click report.
                case ".BELTARA_NOTIFICATION_BUTTON_ACTION_YES":
                    closeNotification(context, notificationId);
                    getClickTracker(intent);

                    if (!BeltaraHoood.notification().isCustomActionButtons()) {
                        final String url = intent.getStringExtra("url");

                        // A valid "url" extra wins over the object's URL. For example, an extra of
                        // "" or "abc" fails this check, and openBrowser(context, intent) falls
                        // back to the URL inside beltara_object, which is validated again there.
                        if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
                            openBrowser(context, url);
                        } else {
                            openBrowser(context, intent);
                        }
                        BeltaraUtils
                                .sendNotificationClicked(
                                        context,
                                        (BeltaraNotificationObject) intent.getParcelableExtra("beltara_object")
                                );
                    } else {
                        BeltaraUtils
                                .sendBeltaraActionButtons(context,
                                        intent.getStringExtra("actions"));
                    }

                    break;
                // Only reports the dismissal: no trackers fire and nothing is cancelled.
                case ".BELTARA_NOTIFICATION_ACTION_DELETE":

                    BeltaraUtils.sendNotificationDismissed(context);
                    break;

                // The negative and custom buttons share this branch. Unlike YES, it fires no click
                // trackers and has no fallback to the object's URL, and it reports a dismissal
                // rather than a click.
                case ".BELTARA_NOTIFICATION_BUTTON_ACTION_CUSTOM":
                case ".BELTARA_NOTIFICATION_BUTTON_ACTION_NO":

                    closeNotification(context, notificationId);

                    if (!BeltaraHoood.notification().isCustomActionButtons()) {
                        final String url = intent.getStringExtra("url");

                        if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
                            openBrowser(context, url);
                        }

                        BeltaraUtils.sendNotificationDismissed(context);
                    } else {
                        BeltaraUtils
                                .sendBeltaraActionButtons(context,
                                        intent.getStringExtra("actions"));
                    }
                    break;

                // Paging keeps both the notification and the badge. The renderer redraws the
                // notification from the bundle nested under beltara_m_m_extras. If either the
                // extras or that nested bundle is missing, it returns early without rendering.
                case ".BELTARA_NOTIFICATION_ACTION_MULTI_MESSAGE":
                    if (intent.getExtras() == null) {
                        BeltaraLogUtils.e(TAG, "Received intent doesn't have extras!");
                        return;
                    }

                    Bundle beltaraMultiMessageBundle = intent.getExtras()
                            .getBundle("beltara_m_m_extras");
                    if (beltaraMultiMessageBundle == null) {
                        BeltaraLogUtils.e(TAG, "Received intent doesn't have set [beltara_m_m_extras] value");
                        return;
                    }

                    // getInt yields 0 when the index key is absent, so such a bundle is rendered
                    // with index 0.
                    int multiMessageId = beltaraMultiMessageBundle
                            .getInt("beltara_m_m_index");
                    BeltaraNotificationRenderer renderer = new BeltaraNotificationRenderer(context);
                    renderer.renderMultiMessageNotification(beltaraMultiMessageBundle, multiMessageId);
                    break;
            }
        } catch (Exception ex) {
            // Any failure ends handling with only this printed trace, including a
            // ClassCastException from the getParcelableExtra casts above. Steps already done, such
            // as the badge change or a cancel, are not undone.
            ex.printStackTrace();
        }
    }

    /**
     * Opens the URL stored in the beltara_object extra. It does nothing when the object is missing
     * or its URL is null, empty or not a valid URL.
     */
    private void openBrowser(Context context, Intent intent) {

        BeltaraNotificationObject notificationObject = intent.getParcelableExtra("beltara_object");
        if (notificationObject == null) {
            BeltaraLogUtils.e(TAG, "openBrowser notificationObject is NULL!");
            return;
        }

        String url = notificationObject.getUrl();
        BeltaraLogUtils.d(TAG, "browserUrl: " + url);
        if (url != null && url.length() > 0 && URLUtil.isValidUrl(url)) {
            openBrowser(context, url);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an Activity from a receiver's non-Activity
     * context. If no app handles ACTION_VIEW for the URI, startActivity throws
     * ActivityNotFoundException, and the catch in onReceive takes it.
     */
    private void openBrowser(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);

    }

    /**
     * Fires BeltaraRequest.getTracker once for each usable click-tracker URL, in list order. A
     * missing object or a null list logs an error and fires nothing.
     */
    private void getClickTracker(Intent intent) {

        final BeltaraNotificationObject notificationObject = intent.getParcelableExtra("beltara_object");

        if (notificationObject == null || notificationObject.getClickTrackerArray() == null) {
            BeltaraLogUtils.e(TAG, "getTrackerObj notificationObject is NULL!");
            return;
        }

        // Each entry is logged, and null, empty or invalid entries are then skipped. For example,
        // a list holding one valid URL, one empty string and "x" sends one request.
        for (int i = 0; i < notificationObject.getClickTrackerArray().size(); i++) {

            String clickTracker = notificationObject.getClickTrackerArray().get(i);

            BeltaraLogUtils.i(TAG, "Click tracker: " + clickTracker);

            if (clickTracker != null && clickTracker.length() > 0
                    && URLUtil.isValidUrl(clickTracker)) {
                BeltaraRequest.getTracker(clickTracker);
            }
        }
    }


    private void closeNotification(Context context, int notificationID) {

        BeltaraLogUtils.d(TAG,
                "closeNotification() called with: context = [" + context + "], notificationId = ["
                        + notificationID + "]");
        // 0 is getIntExtra's default when no id was sent, so it means nothing to cancel. Any other
        // id is cancelled through NotificationManagerCompat without a tag.
        if (notificationID != 0) {
            NotificationManagerCompat.from(context).cancel(notificationID);
        }
    }
}
