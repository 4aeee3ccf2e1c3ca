package com.beltara.hoood;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.beltara.hoood.images.BeltaraLruImageLoader;
import com.beltara.hoood.notifications.BeltaraNotificationObject;
import com.beltara.hoood.notifications.BeltaraNotificationRenderer;
import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.beltara.hoood.util.BeltaraAnalytics;
import com.beltara.hoood.util.BeltaraExceptionHandler;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The Beltara
 */

public class BeltaraHoood {
    private static final String TAG = BeltaraHoood.class.getSimpleName();

    private static Builder mBeltaraBuilder;
    private static Notification mBeltaraNotification;
    private static Context mContext;
    private static BeltaraLruImageLoader sBeltaraLruImageLoader;
    private static MediaSessionCompat sMediaSessionCompat;


    /**
     * Data map.
     */
    private static ConcurrentHashMap<String, Object> mTrackMap = new ConcurrentHashMap<>();

    private static String mToken;
    private static BeltaraResponseCallback iBeltaraResponseCallback;
    /**
     * True until sendUser posts the user.
     */
    public static boolean mSendUser = true;

    private BeltaraHoood mBeltaraHoood;


    /**
     * Instantiates a new BeltaraHoood without a context.
     */
    public BeltaraHoood() {
    }

    /**
     * Initialize instance beltara hood synchronized
     * @param context
     */
    void setContextProvider(Context context) {
        // A null context returns without touching static state. Building the private instance
        // fills the static context, preferences, image loader and media session that the static
        // methods use.
        if (context == null) return;
        if (mBeltaraHoood == null) {
            synchronized (BeltaraHoood.class) {
                BeltaraLogUtils.i(TAG, "init new");
                mBeltaraHoood = new BeltaraHoood(context);
            }
        } else {
            BeltaraLogUtils.i(TAG,"init exist");
        }

    }

    /**
     * Instantiates a new BeltaraHoood.
     */
    private BeltaraHoood(Context context) {
        try {
            // mContext is set before the null check, and preferences are set up before anything
            // that may read them. An exception is printed and leaves the later fields unset.
            mContext = context;
            if (mContext == null) return;
            BeltaraPrefManager.setSharedPreferences(context);
            sBeltaraLruImageLoader = new BeltaraLruImageLoader(context);

            if (BeltaraUtils.hasMediaSessionCompat()) {
              sMediaSessionCompat = new MediaSessionCompat(context, TAG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialization launch initializes once on app first start
     * Determines whether to track user push token
     * disable or no push button and apply it according to the builder passed.
     *
     * @param beltaraBuilder the beltara builder
     */
    private static void init(@NonNull Builder beltaraBuilder, String apiKey) {
        try {
            // Returns quietly until setContextProvider has built the instance that sets mContext,
            // so init called earlier has no effect.
            if (mContext == null) return;
            Application application = (Application) getContext().getApplicationContext();
            application.registerActivityLifecycleCallbacks(new BeltaraAnalytics());
            // mToken must be loaded from preferences before initPush and sendAnalytics, which test
            // whether it is empty.
            mToken = BeltaraPrefManager.getToken();
            // The builder is stored before initPush because sendUser reads the push state through
            // getBuilder().
            mBeltaraBuilder = beltaraBuilder;
            initApiKey(apiKey);
            initPush(mBeltaraBuilder.mPush);
            if (mBeltaraBuilder.mCrash) initCrash();
            setUniqueId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initApiKey(String apiKey) {
	    // A null or empty key falls back to BeltaraUtils.getApiKey. Nothing is stored unless the
	    // result is non-empty, so an earlier stored value is kept.
	    if ((apiKey == null) || (apiKey.equals(""))) {
		    apiKey = BeltaraUtils.getApiKey(getContext());
        }
        BeltaraLogUtils.i(TAG, "Api Key: " + apiKey);
		if ((apiKey != null) && (!apiKey.equals(""))) BeltaraPrefManager.setUtm(apiKey);
    }

    /**
     * Send analytics.
     */
    public static void sendAnalytics() {
        try {
            if (!getBuilder().isAnalyticDisabled()) {
                // The first launch posts 201 and then 205, and later launches post only 205. When
                // no token is stored, the first-launch posts wait for Firebase, store the token,
                // and are skipped if that lookup fails.
                if (BeltaraPrefManager.isAppFirstLaunch()) {
                    if (mToken.equals("")) {
                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                mToken = instanceIdResult.getToken();
                                BeltaraPrefManager.setToken(mToken);
                                BeltaraRequest.postActivity(201);
                                BeltaraRequest.postActivity(205);
                            }
                        });
                    } else {
                        BeltaraRequest.postActivity(201);
                        BeltaraRequest.postActivity(205);
                    }
                } else {
                    BeltaraRequest.postActivity(205);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The it identifies first app start or not.
     * If push is not initialized yet the token is fetched, stored and sent,
     * otherwise an app update is reported when the app version changed.
     *
     * @param pushEnabled the push enabled
     */
    private static void initPush(boolean pushEnabled) {
        // This check only logs and initialization continues, but sendUser returns early under the
        // same check.
        if (!BeltaraNotificationRenderer.canShowNotifications(getContext())) {
            BeltaraLogUtils.e(TAG, "Notifications are disabled or channel 'Beltara Push'!");
        }
        boolean isPushInitialized = BeltaraPrefManager.isPushInitialized();

        if (pushEnabled) {
            // Before push is initialized, the user is posted with the stored token. When no token
            // is stored, one is fetched from Firebase first, and a failed fetch posts nothing.
            if (!isPushInitialized) {
                if (mToken.equals("")) {
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            mToken = instanceIdResult.getToken();
                            BeltaraPrefManager.setToken(mToken);
                            sendUser(mToken);
                        }
                    });
                } else {
                    sendUser(mToken);
                }

            } else {
                // Once push is initialized, a changed app version is reported only when sendUser
                // stored a version earlier and a token is known. The new version is then stored,
                // so the update is reported once.
                if (mContext != null) {
                    if (!BeltaraPrefManager.getAppVersion().equals("")) {
                        if (!BeltaraPrefManager.getAppVersion().equals(BeltaraUtils.getAppVersion(mContext))) {
                            if (!mToken.equals("")) {
                                BeltaraRequest.patchUserAppUpdate(mToken);
                                BeltaraPrefManager.setAppVersion(BeltaraUtils.getAppVersion(mContext));
                            }
                        }
                    }
                }
            }
        }
    }

	/**
     * If Beltara builder crash is enabled, BeltaraExceptionHandler is initialized.
     */
    private static void initCrash() {
        BeltaraLogUtils.d(TAG, "initCrash() called");
        BeltaraExceptionHandler.init();
    }

    /**
     * Sets unique id on first app launch remains till app uninstall or app data clear
     */
    private static void setUniqueId() {
        String uniqueId;
        // The ID is generated once and kept in preferences until the app data is cleared.
        if (BeltaraPrefManager.getUniqueId().equals("")) {
            uniqueId = UUID.randomUUID().toString();
            BeltaraLogUtils.i(TAG, "New unique ID is: [" + uniqueId + "]");
            BeltaraPrefManager.setUniqueId(uniqueId);

        } else {
            uniqueId = BeltaraPrefManager.getUniqueId();
            BeltaraLogUtils.d(TAG, "Unique ID is: [" + uniqueId + "]");
        }
    }

    /**
     * Put keys and values to track map.
     *
     * @param key   the Key String parameter.
     * @param value the Value String parameter.
     */

    public static void track(String key, String value) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + key + ", value: " + value);
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            // Values are kept only when push is enabled on the builder, so push() must be set
            // before tracking. A repeated key overwrites the earlier value.
            mTrackMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void track(String key, int value) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + key + ", value: " + value);
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            // Stored as an Integer, so it is sent as a JSON number, while the String overload
            // sends text.
            mTrackMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Put group of keys and values to track map .
     *
     * @param map the HashMap parameter.
     */
    public static void track(HashMap<String, Object> map) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + map.size());
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            // ConcurrentHashMap rejects null keys and values. A null entry throws partway through,
            // earlier entries stay in place, and the exception is only printed.
            mTrackMap.putAll(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Put group of keys and values to track map .
     *
     * @param jsonObject the JSONObject parameter.
     */
    public static void track(JSONObject jsonObject) {
        try {
            BeltaraLogUtils.d(TAG, "Tracker key: " + jsonObject.length());
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Every value is stored as its string form, so numbers and nested objects lose
                // their type, and a JSON null becomes "null".
                String value = String.valueOf(jsonObject.get(key));
                mTrackMap.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear the Track map.
     */
    public static void removeTrack() {
        if (mTrackMap != null) mTrackMap.clear();
    }

    /**
     * Remove concrete key and value frm tracker map.
     *
     * @param key the Key String parameter.
     */
    public static void removeTrack(String key) {
        if (mTrackMap != null && mTrackMap.containsKey(key)) {
            mTrackMap.remove(key);
        } else {
            // A missing key only logs a warning.
            BeltaraLogUtils.w(TAG, "This key not exist!");
        }
    }

    /**
     * Send track map to server
     */
    public static void sendTrack() {
        if (getBuilder().isPushDisabled()) {
            BeltaraLogUtils.w(TAG, "Push is disabled!");
            return;
        }
        if (mToken != null && !mToken.equals("")) {
            try {
                // The whole map is sent and kept afterwards, and only removeTrack empties it.
                // Nothing is sent while no token is known.
                BeltaraRequest.patchUserExtraTrack(mToken, new JSONObject(mTrackMap));
            } catch (Exception e) {
                // Errors while building or sending are reported through postCrash with the
                // exception message.
                BeltaraRequest.postCrash(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets String track.
     *
     * @return the track
     */
    public static String getTrack() {
        if (mTrackMap != null) return mTrackMap.toString();
        return "";
    }

    /**
     * Gets track.
     *
     * @param key the Key String parameter.
     * @return the track
     */
    public static String getTrack(@NonNull String key) {
        try {
            if (mTrackMap != null && mTrackMap.containsKey(key)) {
                // Returns "" both for a missing key and on error.
                return mTrackMap.get(key).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void trackLocation(Location location) {
        try {
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.w(TAG, "Push is disabled!");
                return;
            }
            // Coordinates go into the shared map as doubles, so they stay there and are resent by
            // later sendTrack calls. With no token they are stored but not sent.
            mTrackMap.put("lat", location.getLatitude());
            mTrackMap.put("lng", location.getLongitude());
            if (mToken != null && !mToken.equals("")) {
                BeltaraLogUtils.i(TAG, "SendLocationUpdate: " + location);
                // Sends the entire map, including any other tracked keys, not only the location.
                BeltaraRequest.patchUserLocationTrack(mToken, new JSONObject(mTrackMap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quantity of notifications.
     *
     * @return the int
     */
    public static int countNotifications() {
        return BeltaraPrefManager.getNotificationCount();
    }

    /**
     * Sets count notifications.
     *
     * @param count the int parameter
     */
    public static void setCountNotifications(int count) {
        // The badge shows the stored count plus count, and the stored count is not changed here.
        // With 3 stored, setCountNotifications(2) shows 5, and calling it again with 2 still shows
        // 5. A negative count lowers the badge.
        int currentCount = BeltaraPrefManager.getNotificationCount();
        BeltaraUtils.setBadgeCount(getContext(), currentCount + count);
    }

    /**
     * Sends Firebase cloud messaging token
     *
     * @param tokenString the String parameter.
     */

    private synchronized static void sendUser(final String tokenString) {
        try {
            if (!BeltaraNotificationRenderer.canShowNotifications(getContext())) {
                BeltaraLogUtils.e(TAG, "Notifications are disabled or channel 'Beltara Push'!");
                return;
            }
            // Once the user has been posted, every later call returns here silently, even when
            // push is disabled.
            if (mSendUser && tokenString != null) {
                if (getBuilder().isPushDisabled()) {
                    BeltaraLogUtils.e(TAG, "Push is disabled!");
                    return;
                }
                if (!tokenString.equals(mToken)) mToken = tokenString;
                // An empty token returns before mSendUser is cleared, so a later call with a real
                // token can still post.
                if (mToken.equals("")) {
                    BeltaraLogUtils.e(TAG, "Token cannot be empty String!");
                    return;
                }

                // Cleared before the post is made, and nothing in this class sets it back to true,
                // so only the first call that passes every check posts the user. A token that
                // arrives later through pushToken is stored but is not posted unless mSendUser is
                // reset from outside.
                mSendUser = false;
                BeltaraLogUtils.d(TAG, "FCM token: " + mToken);
                if (mContext != null) {
                    // The app version is stored before the request, so it is saved even if the
                    // post fails. initPush compares against it on later starts.
                    BeltaraPrefManager.setAppVersion(BeltaraUtils.getAppVersion(mContext));
                }
                BeltaraRequest.postUser(mToken, iBeltaraResponseCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets context application.
     *
     * @return the context application
     */
    public static Context getContext() {
        return mContext;
    }

    public static MediaSessionCompat getMediaSessionCompat() {
        return sMediaSessionCompat;
    }

    public static String getFcmToken() {
        try {
            // Returns a message text in place of a token when push is disabled or notifications
            // cannot be shown, so callers cannot assume the result is a token.
            if (getBuilder().isPushDisabled()) {
                BeltaraLogUtils.e(TAG, "Push is disabled!");
                return "Push is disabled!";
            }

            if (!BeltaraNotificationRenderer.canShowNotifications(getContext())) {
                BeltaraLogUtils.e(TAG, "Notifications are disabled or channel 'Beltara Push'!");
                return "Notifications are disabled or channel 'Beltara Push'!";
            }

            mToken = BeltaraPrefManager.getToken();
            // Skips Firebase when no FirebaseApp is initialized, because
            // FirebaseInstanceId.getInstance needs the default app.
            if (mToken.equals("") && !FirebaseApp.getApps(getContext()).isEmpty()) {
                // The fetch completes after this method returns, so this call still returns the
                // empty stored token. The fetched token is kept only in mToken and is not written
                // to preferences.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            BeltaraLogUtils.w(TAG, "getInstanceId failed: " + task.getException());
                            return;
                        }
                        if (task.getResult() != null) {
                            mToken = task.getResult().getToken();
                            BeltaraLogUtils.d(TAG, "getInstanceId mToken: " + mToken);
                        }
                    }
                });
            }
            return mToken;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get lru image loader the Beltara LRU image loader.
     *
     * @return the Beltara LRU image loader
     */
    public static BeltaraLruImageLoader getBeltaraLruImageLoader() {
        return sBeltaraLruImageLoader;
    }

    /**
     * Gets be the BeltaraBuilder.
     *
     * @return the builder
     */
    public static Builder getBuilder() {
        // Created lazily with analytics on and every other feature off. All static facade methods
        // configure this one shared builder.
        if (mBeltaraBuilder == null) {
            mBeltaraBuilder = new Builder();
        }
        return mBeltaraBuilder;
    }

    /**
     * Gets notification object.
     *
     * @return the notification
     */
    public static Notification notification() {
        if (mBeltaraNotification == null) {
            mBeltaraNotification = new Notification();
        }
        return mBeltaraNotification;
    }

    /**
     * Enable Analytics.
     * <p> By default this feature is enabled.</p>
     *
     * @return the BeltaraBuilder
     */
    public static Builder analytics(@NonNull boolean isAnalyticsEnabled) {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.analytics(isAnalyticsEnabled);
    }

    /**
     * Enable push.
     * <p> By default this feature is disabled.</p>
     *
     * @return the BeltaraBuilder
     */
    public static Builder push() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.push();
    }

    /**
     * Enable push with badge.
     * <p>it enables push and sets a badge with quantity for the app logo</p>
     * <p> By default this feature is disabled.</p>
     *
     * @return the Beltara Builder
     */
    public static Builder push(boolean showBadge) {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.push(showBadge);
    }

    /**
     * Set push response interface.
     * <p>Needs to get feedback from the server for push token.</p>
     *
     * @param callback the callback
     * @return the Beltara Builder
     */
    public static Builder setPushResponse(BeltaraResponseCallback callback) {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.setPushResponse(callback);
    }

    /**
     * Enable crash.
     * <p>It enables crash handling.</p>
     *
     * @return the Beltara Builder
     */
    public static Builder crash() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.crash();
    }

    /**
     * Enable geofence.
     * <p> By default this feature is disabled.</p>
     *
     * @return the Beltara Builder
     */
    public static Builder geofence() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.geofence();
    }

    /**
     * Enable track location.
     * <p> By default this feature is disabled.</p>
     *
     * @return the Beltara Builder
     */
    public static Builder trackLocation() {
        mBeltaraBuilder = getBuilder();
        return mBeltaraBuilder.trackLocation();
    }

    /**
     * Initialize handler.
     * <p> Once the desired features are enabled initializes single app start.</p>
     */
    public static void init() {
        mBeltaraBuilder = getBuilder();
        mBeltaraBuilder.init();
    }

    public static void init(String apiKey) {
    	mBeltaraBuilder = getBuilder();
        mBeltaraBuilder.init(apiKey);
	}


    /**
     * The type Beltara notification.
     */
    public static class Notification {

        /**
         * These are static, so the flags and the queue are shared by every Notification instance.
         * notification() hands out one lazily created object.
         */
        private static boolean mCustomLayout = false;
        private static boolean mCustomTrack = false;
        private static boolean mCustomActionButtons = false;
        private static ArrayList<RemoteMessage> remoteMessageList = new ArrayList<>();

        private Notification() {
        }


        /**
         * Custom layout.
         * <p>When it calls builder awaits customizing layout from users.</p>
         * <p> By default this feature is disabled.</p>
         */
        public void customLayout() {
            this.mCustomLayout = true;
            // Empties the queue and replays every message queued while push was disabled. A
            // message that is still held back is queued again.
            ArrayList<RemoteMessage> queuedMessages = new ArrayList<>(remoteMessageList);
            remoteMessageList.clear();
            for (RemoteMessage remoteMessage : queuedMessages) {
                this.onMessageReceived(remoteMessage);
            }
        }

        public void customTrack() {
            this.mCustomTrack = true;
            // Custom tracking also turns on the custom layout and replays the queued messages.
            customLayout();
        }

        /**
         * Is custom layout boolean.
         *
         * @return the boolean
         */
        public boolean isCustomLayout() {
            return this.mCustomLayout;
        }

        public boolean isCustomTrack() {
            return this.mCustomTrack;
        }

        public boolean isBeltaraMessage(RemoteMessage remoteMessage) {
            return BeltaraUtils.isBeltaraMessage(remoteMessage);
        }

        /**
         * Sets custom layout for message.
         * <p>This method works if for the layout builder is set method customLayout</p>
         * <p>This function typically contains a {@link RemoteViews} and {@link BeltaraNotificationObject} object that are used to structure up the notification.</p>
         *
         * @param remoteViewsOpen     the {@link RemoteViews} object that shall be shown when notification is open
         * @param remoteViewsCollapse the {@link RemoteViews} object that shall be shown when notification is collapsed
         * @param message             the {@link BeltaraNotificationObject} with the notification data
         */
        public void createCustomNotification(RemoteViews remoteViewsOpen, RemoteViews remoteViewsCollapse, BeltaraNotificationObject message) {
            if (BeltaraHoood.getContext() != null) {

                // Does nothing unless customLayout was called and a context is set.
                if (mCustomLayout) {
                    new BeltaraNotificationRenderer(BeltaraHoood.getContext()).createCustomUserNotification(remoteViewsOpen, remoteViewsCollapse, message);
                }
            }
        }

        /**
         * Custom action buttons.
         * <p>When it calls builder awaits customizing Action Buttons of layout from users.</p>
         * <p> By default this feature is disabled.</p>
         */
        public void customActionButtons() {
            this.mCustomActionButtons = true;
        }

        /**
         * Is custom action buttons boolean.
         *
         * @return the boolean
         */
        public boolean isCustomActionButtons() {
            return this.mCustomActionButtons;
        }

        /**
         * The handler of the token.
         *
         * @param token the token
         */
        public void pushToken(String token) {
            try {
                BeltaraLogUtils.d(TAG, "pushToken() called with: token = [" + token + "]");
                // Clearing the flag sends the next initPush down the not-initialized path, which
                // hands this stored token to sendUser again.
                BeltaraPrefManager.setPushInitialized(false);
                BeltaraPrefManager.setToken(token);
                // Posts only if no user has been posted yet, see mSendUser.
                sendUser(token);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void onMessageReceived(RemoteMessage remoteMessage) {
            try {
                if (getBuilder().isPushDisabled()) {
                    // While push is disabled, incoming messages are queued, and customLayout
                    // replays them.
                    remoteMessageList.add(remoteMessage);
                } else {
                    BeltaraUtils.sentNotificationMessage(remoteMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The type Beltara builder.
     */
    public static class Builder {

        private boolean mAnalytics = true;
        private boolean mCrash = false;
        private boolean mPush = false;
        private boolean mGeofence = false;
        private boolean mBadge = false;
        private boolean mTrackLocation = false;

        private Builder() {
        }

        /**
         * Enable Analytics.
         * <p> By default this feature is enabled.</p>
         *
         * @param isAnalyticsEnabled the boolean parameter on which analytics is enabled or not
         * @return the BeltaraBuilder
         */
        public Builder analytics(@NonNull boolean isAnalyticsEnabled) {
            this.mAnalytics = isAnalyticsEnabled;
            return this;
        }

        /**
         * Enable push.
         * <p> By default this feature is disabled.</p>
         *
         * @return the BeltaraBuilder
         */
        public Builder push() {
            this.mPush = true;
            return this;
        }

        /**
         * Enable push with badge.
         * <p>it enables push and sets a badge with quantity for the app logo</p>
         * <p> By default this feature is disabled.</p>
         *
         * @return the Beltara Builder
         */
        public Builder push(boolean showBadge) {
            this.mBadge = showBadge;
            // Enables push even when showBadge is false.
            this.mPush = true;
            return this;
        }

        /**
         * Enable crash.
         * <p>It enables crash handling.</p>
         *
         * @return the Beltara Builder
         */
        public Builder crash() {
            this.mCrash = true;
            return this;
        }

        /**
         * Enable geofence.
         * <p> By default this feature is disabled.</p>
         *
         * @return the Beltara Builder
         */
        public Builder geofence() {
            this.mGeofence = true;
            return this;
        }

        /**
         * Enable track location.
         * <p> By default this feature is disabled.</p>
         *
         * @return the Beltara Builder
         */
        public Builder trackLocation() {
            this.mTrackLocation = true;
            return this;
        }

        /**
         * Set push response interface.
         * <p>Needs to get feedback from the server for push token.</p>
         *
         * @param iBeltaraResponseCallback the callback
         * @return the Beltara Builder
         */
        public Builder setPushResponse(BeltaraResponseCallback iBeltaraResponseCallback) {
            try {
                // The callback lives in a single static field, so the last one set is the one
                // sendUser passes to postUser.
                BeltaraHoood.iBeltaraResponseCallback = iBeltaraResponseCallback;
                BeltaraLogUtils.d(TAG, "setPushResponse() Is push initialized: " + BeltaraPrefManager.isPushInitialized());
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            BeltaraLogUtils.w(TAG, "getInstanceId failed: " + task.getException());
                            return;
                        }
                        // Fires 201 "Success" only when preferences say push is initialized and
                        // the stored token equals the current Firebase token. Otherwise the
                        // callback is not called from here.
                        if (task.getResult() != null && BeltaraPrefManager.isPushInitialized() && BeltaraPrefManager.getToken().equals(task.getResult().getToken())) {
                            BeltaraHoood.iBeltaraResponseCallback.onResponse(201, "Success");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Initialize handler.
         * <p> Once the desired features are enabled initializes single app start.</p>
         */
        public void init() {
            BeltaraHoood.init(this, null);
        }

        public void init(String apiKey) {
        	BeltaraHoood.init(this, apiKey);
		}

        public boolean isAnalyticDisabled() {
            return !mAnalytics;
        }

        public boolean isPushDisabled() {
            return !mPush;
        }

        public boolean isCrashDisabled() {
            return !mCrash;
        }

        public boolean isGeofenceDisabled() {
            return !mGeofence;
        }

        public boolean isBadgeDisabled() {
            return !mBadge;
        }

        public boolean isTrackLocationDisabled() {
            return !mTrackLocation;
        }
    }
}
