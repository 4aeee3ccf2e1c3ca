/*
 * Gathers static helpers for a push SDK: reading manifest meta-data, telling the host app about
 * notification events, and querying the device. The broadcasting methods read the receiver class
 * name from the "com.beltara.BeltaraReceiver" meta-data and build an action from that class's
 * package plus a fixed suffix. They then send an explicit broadcast to that class, and
 * notification() strips the same prefix back off an incoming action. Persistent counters for
 * failed offline requests and badge numbers live in BeltaraPrefManager, and some methods read the
 * global context and builder from BeltaraHoood. Most failures are caught and turned into an empty
 * string, false, zero or null, and some are also posted through BeltaraRequest.postCrash.
 */
package com.beltara.hoood.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraNotificationParser;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.notifications.BeltaraNotificationObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The type Beltara utils.
 */
public class BeltaraUtils {

    /**
     * Log tag for every message written here; it resolves to the class's simple name.
     */
    private final static String TAG = BeltaraUtils.class.getSimpleName();

    /**
     * Gets app package name.
     *
     * @param context the context
     * @return the app package name
     */
    @Nullable
    public static String getAppPackageName(Context context) {
        // Falls back to an empty string, not null, when no context is given.
        if (context != null) {
            return context.getPackageName();
        }
        return "";
    }

    /**
     * Gets app version.
     *
     * @param context the context
     * @return the app version
     */
    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details, since only versionName is read; any
            // failure, including a null context, yields an empty string.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Gets api key.
     *
     * @param context the context
     * @return the api key
     */
    public static String getApiKey(Context context) {
        try {

            // Meta-data must be requested with GET_META_DATA, or ApplicationInfo.metaData is not
            // filled in.
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // If the manifest declares no meta-data at all, bundle is null and this call throws,
            // which the generic catch turns into an empty string with a crash report.
            String receiver = bundle.getString("com.beltara.ApiKey");
            if (receiver == null) {
                // A missing key is rethrown as NameNotFoundException so it takes the same logging
                // and crash-report path as a missing package; callers see an empty string in every
                // failure case.
                throw new PackageManager.NameNotFoundException("No api key provided.");
            }
            return receiver;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        }
    }

    /**
     * Gets notification receiver.
     *
     * @param context the context
     * @return the notification receiver
     */
    public static String getNotificationReceiver(Context context) {
        BeltaraLogUtils.d(TAG, "getNotificationReceiver() called.");
        try {

            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            Bundle bundle = applicationInfo.metaData;
            // The value is used as a class name, both as the broadcast target and, through
            // getPackage, as the source of every action prefix.
            String receiver = bundle.getString("com.beltara.BeltaraReceiver");
            // Unlike getApiKey, a missing receiver is only logged and not reported as a crash;
            // every broadcasting method treats the empty result as a reason not to send.
            if (receiver == null) {
                BeltaraLogUtils.e(TAG, "No receiver provided.");
                return "";
            }
            BeltaraLogUtils.d(TAG, "getNotificationReceiver() returned: " + receiver);
            return receiver;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        }
    }

    /**
     * Gets package.
     *
     * @param context the context
     * @return the package
     */
    public static String getPackage(Context context) {
        try {
            ApplicationInfo applicationInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);

            Bundle bundle = applicationInfo.metaData;
            // Reads the same meta-data entry as getNotificationReceiver and keeps only its package
            // part.
            String receiver = bundle.getString("com.beltara.BeltaraReceiver");

            if (receiver == null) {
                BeltaraLogUtils.e(TAG, "No receiver provided.");
                return "";
            }
            BeltaraLogUtils.d(TAG, "getPackage() Receiver: " + receiver);
            // Everything before the last dot is kept, so "org.sample.push.Receiver" gives
            // "org.sample.push". A value without a dot gives lastIndex -1, substring then throws,
            // and the catch below returns an empty string after posting a crash report.
            int lastIndex = receiver.lastIndexOf(".");
            return receiver.substring(0, lastIndex);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
            return "";
        }

    }

    /**
     * Send notification clicked.
     *
     * @param context the context
     * @param object  the object
     */
    public static void sendNotificationClicked(Context context, BeltaraNotificationObject object) {
        BeltaraLogUtils.d(TAG, "sendNotificationClicked() called with: context = [" + context + "], object = [" + object + "]");
        // A null context makes the call a silent no-op; only the debug log above is written.
        if (context != null) {
            String str = getNotificationReceiver(context);
            // An empty string is the failure signal from getNotificationReceiver, so nothing is
            // sent when the receiver meta-data is absent or unreadable.
            if (!str.equals("")) {
                Intent intent = new Intent(getBeltaraNotificationClick(context));
                // The receiver has to read the object back under this exact key.
                intent.putExtra("beltara_object", object);
                BeltaraLogUtils.i(TAG, "sendNotificationClicked: [" + str + "]");
                // The explicit component limits delivery to the named class inside this app's
                // package, so the action string only tells that receiver which event type arrived.
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send notification dismissed.
     *
     * @param context the context
     */
    public static void sendNotificationDismissed(Context context) {
        BeltaraLogUtils.d(TAG, "sendNotificationDismissed() called with: context = [" + context + "]");
        if (context != null) {
            String str = getNotificationReceiver(context);
            if (!str.equals("")) {
                // Dismissal carries no extras; the action alone identifies the event.
                Intent intent = new Intent(getBeltaraNotificationDismissed(context));
                BeltaraLogUtils.i(TAG, "sendNotificationDismissed: [" + str + "]");
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send event token refresh.
     *
     * @param token the token
     */
    public static void sendEventTokenRefresh(String token) {
        BeltaraLogUtils.d(TAG, "sendEventTokenRefresh() called with: context = [" + BeltaraHoood.getContext() + "], token = [" + token + "]");
        // Unlike the other senders, the context comes from the global BeltaraHoood state, so this
        // does nothing until that context has been set.
        Context context = BeltaraHoood.getContext();
        if (context != null) {
            String str = getNotificationReceiver(BeltaraHoood.getContext());
            if (!str.equals("")) {
                Intent intent = new Intent(getTokenRefresh(context));
                // The new token travels under the extra key "token", which the receiver must
                // match.
                intent.putExtra("token", token);
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send beltara message received.
     *
     * @param context the context
     * @param object  the object
     */
    public static void sendBeltaraMessageReceived(Context context, BeltaraNotificationObject object) {
        BeltaraLogUtils.d(TAG, "sendBeltaraMessageReceived() called with: context = [" + context + "], object = [" + object + "]");
        if (context != null) {
            String str = getNotificationReceiver(context);
            if (!str.equals("")) {
                Intent intent = new Intent(getBeltaraNotificationReceived(context));
                intent.putExtra("beltara_object", object);
                BeltaraLogUtils.i(TAG, "sendBeltaraMessageReceived: [" + str + "]");
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send beltara custom action.
     *
     * @param context the context
     * @param data     the data
     */
    public static void sendBeltaraCustomAction(Context context, String data) {
        BeltaraLogUtils.d(TAG, "sendBeltaraCustomAction() called with: context = [" + context + "], object = [" + data + "]");
        if (context != null) {
            String str = getNotificationReceiver(context);
            if (!str.equals("")) {
                Intent intent = new Intent(getBeltaraUserAction(context));
                intent.putExtra("beltara_custom_action", data);
                BeltaraLogUtils.i(TAG, "sendBeltaraCustomAction:[" + str + "]");
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send beltara multi message received.
     *
     * @param context the context
     */
    public static void sendBeltaraMultiMessageReceived(Context context) {
        BeltaraLogUtils.d(TAG, "sendBeltaraMultiMessageReceived() called with: context = [" + context + "]");
        if (context != null) {
            String str = getNotificationReceiver(context);
            if (!str.equals("")) {
                // The multi-message event carries no payload; the receiver only learns that it
                // happened.
                Intent intent = new Intent(getBeltaraNotificationStoryReceived(context));
                BeltaraLogUtils.i(TAG, "sendBeltaraMultiMessageReceived: [" + str + "]");
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send custom message received.
     *
     * @param context the context
     * @param message the message
     */
    public static void sendCustomMessageReceived(Context context, RemoteMessage message) {
        BeltaraLogUtils.d(TAG, "sendCustomMessageReceived() called with: context = [" + context + "], remoteMessage = [" + message + "]");
        if (context != null) {
            String str = getNotificationReceiver(context);
            if (!str.equals("")) {
                Intent intent = new Intent(getCustomNotificationReceived(context));
                // The whole RemoteMessage is attached under its own key, rather than the parsed
                // notification object that the click and received events pass.
                intent.putExtra("beltara_user_notification_object", message);
                BeltaraLogUtils.i(TAG, "sendCustomMessageReceived: [" + str + "]");
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    /**
     * Send beltara action buttons.
     *
     * @param context the context
     * @param data     the data
     */
    public static void sendBeltaraActionButtons(Context context, String data) {
        BeltaraLogUtils.d(TAG, "sendBeltaraActions() called with: context = [" + context + "], object = [" + data + "]");
        if (context != null) {
            String str = getNotificationReceiver(context);
            if (!str.equals("")) {
                Intent intent = new Intent(getBeltaraActionButtons(context));
                // The data string is forwarded as is, with no parsing here.
                intent.putExtra("beltara_action_buttons", data);
                BeltaraLogUtils.i(TAG, "sendBeltaraActionButtons: [" + str + "]");
                intent.setComponent(new ComponentName(context, str));
                context.sendBroadcast(intent);
            } else {
                BeltaraLogUtils.e(TAG, "sendNotificationClicked() error");
            }
        }
    }

    private static String getBeltaraNotificationClick(Context context) {
        // Every action string is built as the receiver's package prefix plus a fixed suffix.
        // Broadcast senders and the receiver must agree on the suffixes in these helpers. For a
        // receiver in "com.example.app", this gives "com.example.app.BELTARA_NOTIFICATION_CLICK".
        return getPackage(context) + ".BELTARA_NOTIFICATION_CLICK";
    }

    /**
     * If getPackage fails and returns an empty string, this and every other action becomes just
     * the suffix with its leading dot, such as ".BELTARA_NOTIFICATION_DISMISSED".
     */
    private static String getBeltaraNotificationDismissed(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_DISMISSED";
    }

    private static String getCustomNotificationReceived(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_USER";
    }

    private static String getBeltaraNotificationReceived(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_RECEIVED";
    }

    private static String getBeltaraUserAction(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_CUSTOM_ACTION";
    }

    private static String getBeltaraNotificationStoryReceived(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_MULTI_MESSAGE_RECEIVED";
    }

    private static String getTokenRefresh(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_TOKEN";
    }

    private static String getBeltaraActionButtons(Context context) {
        return getPackage(context) + ".BELTARA_NOTIFICATION_ACTION_BUTTONS";
    }

    /**
     * Notification string.
     *
     * @param context the context
     * @param intent  the intent
     * @return the string
     */
    public static String notification(Context context, Intent intent) {
        // Reverses the action naming used by the broadcasting methods so callers can compare the
        // result with the fixed suffixes. When getPackage fails and returns an empty string,
        // replacing it changes nothing and the full action comes back.
        String key = getPackage(context);
        String key1 = intent.getAction();
        // A null action returns null rather than an empty string, so callers comparing the result
        // must handle both.
        if (key1 == null) {
            return null;
        }
        // This strips the package prefix from the action but keeps the leading dot. For example,
        // "com.example.app.BELTARA_NOTIFICATION_CLICK" gives ".BELTARA_NOTIFICATION_CLICK".
        // String.replace removes every occurrence of the prefix, not only the leading one.
        return key1.replace(key, "");
    }

    /**
     * Sends the notification message.
     *
     * @param remoteMessage the remote message
     */
    public static void sentNotificationMessage(RemoteMessage remoteMessage) {
        BeltaraLogUtils.d(TAG, "sentNotificationMessage() called with: context = [" + BeltaraHoood.getContext() + "], remoteMessage = [" + remoteMessage + "]");
        // The builder's push switch is checked before the context, so disabled push returns early
        // even when no context exists.
        if (BeltaraHoood.getBuilder().isPushDisabled()) {
            BeltaraLogUtils.w(TAG, "Push is not enabled!");
            return;
        }

        Context context = BeltaraHoood.getContext();
        if (context != null) {
            // A new parser is created for each message with the global context, and all parsing
            // and display work is left to it.
            BeltaraNotificationParser parser = new BeltaraNotificationParser(context);
            parser.parseRemoteMessage(remoteMessage);

        } else {
            BeltaraLogUtils.e(TAG, "Context is null!");
        }
    }

    /**
     * Only the presence of a suitable network is checked, not whether traffic gets through; any
     * exception is swallowed and read as offline.
     */
    private static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // From API 28 the capabilities of the active network are inspected; earlier
                // releases use the NetworkInfo path.
                if (Build.VERSION.SDK_INT >= 28) {
                    Network network = cm.getActiveNetwork();
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        // Only cellular, Wi-Fi or Ethernet transport count. An active network with
                        // none of these, or no active network at all (null capabilities), falls
                        // through to false.
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                            return true;
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                            return true;
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                            return true;
                    }

                } else {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    return (activeNetwork != null && activeNetwork.isConnected());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Count requests.
     *
     * @param e       the e
     * @param context the context
     */
    public static void countRequests(Exception e, Context context) {

        // Both conditions must hold: the device is offline now and the failure text names
        // UnknownHostException. A DNS failure while online is not counted, and neither is an
        // offline failure of another kind.
        if (!isNetworkAvailable(context) && e.toString().contains("java.net.UnknownHostException")) {
            // The counter is persisted through BeltaraPrefManager so sendRequests can replay it
            // later.
            int c = BeltaraPrefManager.getCountRequests();
            c++;
            BeltaraPrefManager.setCountRequests(c);
        }
    }

    /**
     * Sends offline activity items.
     *
     * @param id the activity id
     */
    public static void sendRequests(int id){

        try{

            int c = BeltaraPrefManager.getCountRequests();
            BeltaraLogUtils.i(TAG, "Number: "+c +", Code: "+id);

            // Only counts from 1 to 9 are replayed. For example, after three counted failures c is
            // 3, postActivity(id) runs three times with this call's id, and then the counter
            // returns to 0. A count of 0 does nothing, and a count above 9 is neither replayed nor
            // reset.
            if(c > 0 && c <= 9){
                for(int i = 0; i < c; i++){
                    BeltaraRequest.postActivity(id);
                }
                // The reset comes only after every post call returns; an exception midway skips it
                // and leaves the full count for the next call.
                BeltaraPrefManager.setCountRequests(0);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Gets the available internal memory size.
     *
     * @return the available internal memory size
     */
    public static long getAvailableInternalMemorySize() {
        // Zero doubles as the failure value: any exception while reading file-system stats leaves
        // this at 0.
        long result = 0L;
        try{
            long blockSize = 0;
            long availableBlocks = 0;
            // Measures the partition holding the data directory, not external storage.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());


            // The long getters exist from API 18 (JELLY_BEAN_MR2); older releases only offer the
            // int versions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }else {
                blockSize  = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();

            }

            // Both factors are long, so the int values from the older branch are widened before
            // multiplying and cannot overflow int. For example, 500,000 free blocks of 4,096 bytes
            // give 2,048,000,000 bytes.
            result = (availableBlocks * blockSize);

        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Gets the total internal memory size.
     *
     * @return the total internal memory size
     */
    public static long getTotalInternalMemorySize() {
        long result = 0L;
        try{
            long blockSize = 0;
            long totalBlocks = 0;
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }else {
                blockSize  = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            }

            // This is the same product as the available size, but over all blocks. For example,
            // 2,000,000 blocks of 4,096 bytes give 8,192,000,000 bytes, a value that needs a long.
            result = (totalBlocks * blockSize);

        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Check location permissions.
     *
     * @param c the c
     * @return the boolean
     */
    public static boolean checkLocationPermissions(Context c) {
        if(c == null){
            return false;
        }
        boolean isGooglePlay = false;
        // Only fine location is checked, so a grant of coarse location alone leaves the result
        // false.
        if (ActivityCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            isGooglePlay = true;
        }

        return isGooglePlay;
    }


    /**
     * Is google play services available boolean.
     *
     * @param c the c
     * @return the boolean
     */
    public static boolean isGooglePlayServicesAvailable(Context c) {
        if(c == null){
            return false;
        }
        try{
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Any status other than SUCCESS counts as unavailable, including one that asks for an
            // update; no resolution dialog is shown.
            int result = googleAPI.isGooglePlayServicesAvailable(c);

            if (result != ConnectionResult.SUCCESS) {
                BeltaraLogUtils.e(TAG, "Google Play services is unavailable.");
                return false;
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Enable location permission.
     *
     * @param context the context
     */
    public static void enableLocationPermission(final Activity context){

        // The dialog is built on an Activity, and show() must run on that activity's UI thread.
        AlertDialog.Builder locationDialog = new AlertDialog.Builder(context);
        // The dialog can't be cancelled, so the user must pick one of the two buttons to close it.
        locationDialog.setCancelable(false);
        locationDialog.setTitle("Enable location permission?");
        locationDialog.setMessage("We need location permission to build up better experience for you." );
        locationDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Request code 0 is handed back to the activity's onRequestPermissionsResult,
                // where the outcome has to be handled; this method returns before the user
                // answers.
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }
        });

        locationDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        locationDialog.show();
    }

    /**
     * Gets component.
     *
     * @param context the context
     * @return the component
     */
    public static ComponentName getComponent(Context context){

        // Resolves the launcher activity of the host app; the intent is null when the app declares
        // no launchable activity.
        Intent intent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {

            BeltaraLogUtils.e(TAG, "Unable to find launch intent for package " + context.getPackageName());
            return null;
        }
        return intent.getComponent();
    }

    /**
     * Checks whether MediaSessionCompat is available.
     *
     * @return the boolean
     */
    public static boolean hasMediaSessionCompat(){
         boolean result;
        try{
            // Probes for the support-library class by name, so callers can learn at runtime
            // whether that library is packaged with the app instead of failing on first use.
            Class.forName("android.support.v4.media.session.MediaSessionCompat");
            result = true;
        }catch (ClassNotFoundException e){
            BeltaraLogUtils.e(TAG, "No MediaSessionCompat!"+e);
            e.printStackTrace();
            result = false;
        }

          return  result;
    }

    /**
     * Gets the package of the default home activity.
     *
     * @param context the context
     * @return the package name, or null if none or a chooser is resolved
     */
    public static String getResolverInfo(Context context){
        if(context == null) return null;

        // Builds the same main/home intent the system uses to show the home screen.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(startMain,PackageManager.MATCH_DEFAULT_ONLY);

        // With no default home app set, resolution can land on a chooser activity. A class name
        // containing "resolver", ignoring case, is taken to be that chooser and gives null instead
        // of a package.
        if(resolveInfo != null && !resolveInfo.activityInfo.name.toLowerCase().contains("resolver")){
            return resolveInfo.activityInfo.packageName;
        }

        return null;

    }

    /**
     * Updates the android badge count
     * @param context android context
     * @param count the count
     */
    public static void setBadgeCount(Context context, int count){
        try{

            BeltaraLogUtils.d(TAG, "setBadgeCount() Disble: "+BeltaraHoood.getBuilder().isBadgeDisabled()+", Pref: "+BeltaraPrefManager.getNotificationCount()+", Count: "+count);

            if(context == null) return;

            //if badges are disabled
            if(BeltaraHoood.getBuilder().isBadgeDisabled()){

                // While badges are disabled, the stored count is forced to 0 once and the badge is
                // cleared; later calls see 0 and do nothing.
                if(BeltaraPrefManager.getNotificationCount() != 0){
                    BeltaraPrefManager.setNotificationCount(0);
                    //update BeltaraBadge
                    BeltaraBadger.setBadge(context, 0);
                }
                return;
            }


            // Writes only when the count changes to a non-negative value. For example, a stored 3
            // and a count of 5 store 5 and set the badge to 5, a repeat call with 5 changes
            // nothing, and a count of -1 is ignored.
            if(BeltaraPrefManager.getNotificationCount() != count && count >=0){
                BeltaraPrefManager.setNotificationCount(count);
                //update BeltaraBadge
                BeltaraBadger.setBadge(context, count);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check if the data key "notification" contains the Beltara keys and returns if it is an Beltara message
     * @param remoteMessage the remote message
     * @return true if the parameter is an Beltara message and false if not
     */
    public static boolean isBeltaraMessage(RemoteMessage remoteMessage) {
        BeltaraLogUtils.d(TAG, "isBeltaraMessage() called with: remoteMessage = [" + remoteMessage + "]");
        boolean isBeltaraMessage = false;
        try {
            // The message's data map becomes the root object; its "notification" entry is itself a
            // JSON string and is parsed a second time below.
            JSONObject rootJson = new JSONObject(remoteMessage.getData());

            if (rootJson.has("notification")) {

                try {
                    JSONObject notificationJson = new JSONObject(rootJson.getString("notification"));
                    BeltaraLogUtils.i(TAG, "isBeltaraMessage() JSON: " + notificationJson);

                    // Any one of these keys is enough to mark the message as Beltara.
                    if (notificationJson.has("c") || notificationJson.has("a") || notificationJson.has("n") ||
                            notificationJson.has("e") || notificationJson.has("gl") || notificationJson.has("bl"))
                        isBeltaraMessage = true;

                } catch (JSONException e) {
                    // A malformed inner string only logs and keeps the result false, while
                    // failures outside it, such as a null message, post a crash report.
                    BeltaraLogUtils.e(TAG, "isBeltaraMessage: Unable to parse remote message", e);
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            BeltaraRequest.postCrash(e.getMessage());
        }
        return isBeltaraMessage;
    }


    /**
     * Transforms a json string into a json object.
     *
     * @param data json string
     * @return JSONObject, if string empty return null
     */
    public static JSONObject createJsonObject(String data) {

        JSONObject object = null;
        // An empty string gives null without parsing, and invalid JSON also gives null after the
        // stack trace is printed. A null argument throws, because equals is called on it.
        if (!data.equals("")) {
            try {
                object = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;

    }

    /**
     * Get the current Beltara SDK version
     * @return SDK string version
     */
    public static String getSdkVersion(){
        // The version is a fixed literal; nothing is looked up at runtime.
        return "1.0.9";
    }
}
