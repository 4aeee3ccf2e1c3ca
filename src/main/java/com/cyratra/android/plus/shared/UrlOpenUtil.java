/*
 * Opens web addresses for the app. Every public entry point funnels into openUrl, which drops
 * empty input and then chooses between a Custom Tab pinned to the Chrome package and a plain
 * ACTION_VIEW intent, based on OnClickHelper.areChromeCustomTabsSupported. Both launch paths add
 * new-task flags when the caller's Context is not an Activity. openBreakingUrl also reports an
 * analytics event through the given manager after the open attempt.
 */
package com.cyratra.android.plus.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;

import com.cyratra.android.plus.push_notifications.PushNotificationsAnalyticsManager;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.utils.OnClickHelper;

public class UrlOpenUtil {
    private static final String TAG = "UrlOpenUtil";


    private static final String CHROME_PACKAGE = "com.android.chrome";


    /**
     * Builds the address from the country code of the current configuration's locale, so a device
     * set to en_US opens a path ending in /US. A locale with no country leaves the path ending in
     * a bare slash.
     */
    public static void handleAttributionClick(@NonNull final Context context) {
        String popupUrl = "https://popup.vendor.example/" + context.getResources().getConfiguration().locale.getCountry();
        openUrl(context, popupUrl);
    }

    public static void openBreakingUrl(@NonNull PushNotificationsAnalyticsManager pushNotificationsAnalyticsManager,
                                       @NonNull BreakingNotificationContent content,
                                       @NonNull Context context,
                                       @Nullable String url) {
        Log.i(TAG, "openBreakingUrl: trying to open breaking url and report event ");
        openUrl(context, url);
        // This runs after openUrl returns, so the event is reported even when url is empty and
        // openUrl only logs and returns without opening anything.
        pushNotificationsAnalyticsManager.sendPushBreakingOpenedSuccessfullyEvent(content);
    }

    public static void openUrl(@NonNull Context context, @Nullable String url) {
        Log.i(TAG, "openUrl: try to open url");
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "openUrl: empty url");
            return;
        }

        if (OnClickHelper.areChromeCustomTabsSupported(context)) {
            openUrlInChromeTab(context, url);
        } else {
            openUrlInBrowser(context, url);
        }
    }

    /**
     * Opens the url with an ACTION_VIEW intent, handled by a browser application.
     *
     * @param url string
     */
    private static void openUrlInBrowser(@NonNull Context context, @NonNull String url) {
        Log.i(TAG, "openUrl: open url in browser");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity from a non-Activity Context, such as a service or the application,
        // requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK only takes effect together with NEW_TASK and
        // clears any existing task of the target before it starts.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(i);
    }

    private static void openUrlInChromeTab(@NonNull Context context, @NonNull String url) {
        Log.i(TAG, "openUrlInChromeTab: open url in custom tab");
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        // Pins the intent to that package so the tab opens there, rather than in whichever browser
        // would otherwise resolve the intent.
        intent.intent.setPackage(CHROME_PACKAGE);
        if (!(context instanceof Activity)) {
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.launchUrl(context, Uri.parse(url));
    }
}
