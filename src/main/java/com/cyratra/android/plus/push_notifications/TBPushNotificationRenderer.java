/*
 * Builds and posts one breaking-news notification from a BreakingNotificationContent, using custom
 * collapsed and expanded RemoteViews layouts plus broadcast PendingIntents for tap and dismissal.
 * The constructor grabs the NotificationManager, registers the channel and measures thumbnail
 * sizes. renderNotification then checks the user's block state, confirms the layouts and icon
 * resolve, builds the notification and posts it under one fixed id. Thumbnails are fetched
 * asynchronously by Picasso, which re-posts that same notification once each image arrives. The
 * context, manager and current icon id are shared by every step, and setNotificationIcon changes
 * the icon for later renders.
 */
package com.cyratra.android.plus.push_notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.cyratra.android.plus.R;
import com.cyratra.android.plus.push_notifications.models.BreakingNotificationContent;
import com.cyratra.android.plus.shared.ConditionCheckUtil;
import com.cyratra.android.plus.shared.LocalizationStrings;
import com.cyratra.android.plus.shared.SharedNotificationUtil;
import com.cyratra.android.utils.UrlUtils;

/**
 * Limited to Lollipop and above, which the two-argument Resources.getDrawable call in
 * doAllResourcesExist needs.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class TBPushNotificationRenderer {
    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = TBPushNotificationRenderer.class.getSimpleName();
    /**
     * Extra key that carries the request code, so the receiver can tell a tap (5300) from a
     * dismissal (4100).
     */
    private static final String INTENT_KEY_REQUEST_CODE = "intent_key_request_code";
    public static final int PUSH_BREAKING_REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK = 5300;
    public static final int PUSH_BREAKING_REQUEST_CODE_DISMISSED = 4100;

    /**
     * Every post, cancel and Picasso image update uses this one id, so a new breaking item
     * replaces the one already shown rather than stacking.
     */
    private static final int NOTIFICATION_ID = 3335996;
    /**
     * Serves as both the channel id and its user-visible name, and is passed to the compat builder
     * so posts land in the channel created below.
     */
    static final String BREAKING_NEWS_CHANNEL_ID = "Breaking news";

    private final Context appContext;
    private final TBPushNotificationsManager TBPushNotificationsManager;
    private NotificationManager notificationManager;
    private int iconId;

    private final int expandedThumbnailHeight;
    private final int expandedThumbnailWidth;
    private final int collapsedThumbnailHeight;
    private final int collapsedThumbnailWidth;
    public static final String NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT = "com.cyratra.android.plus.notification.NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT";

    /**
     * The channel is created only after notificationManager is assigned, because
     * createNotificationChannelIfNeeded dereferences it.
     */
    TBPushNotificationRenderer(@NonNull Context context, @NonNull TBPushNotificationsManager manager, int iconId) {
        this.appContext = context;
        this.TBPushNotificationsManager = manager;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannelIfNeeded();
        this.iconId = iconId;

        final Resources resources = context.getResources();
        collapsedThumbnailHeight = (int) resources.getDimension(R.dimen.tbn_collapsed_stream_image_height);
        collapsedThumbnailWidth = (int) resources.getDimension(R.dimen.tbn_collapsed_stream_image_width);
        expandedThumbnailHeight = (int) resources.getDimension(R.dimen.tbn_expanded_img_height);
        // The expanded image width is the full device screen width in pixels, read from system
        // resources; the other three sizes come from app dimension resources.
        expandedThumbnailWidth =  Resources.getSystem().getDisplayMetrics().widthPixels;
    }

     /**
      * Returns a RenderResult instead of throwing; success carries a null error message, and every
      * failure carries a text reason.
      */
     RenderResult renderNotification(BreakingNotificationContent breakingNotificationBuilder, PushNotificationsConfig config) {
        Boolean hasUserBlockNotifications = TBPushNotificationsManager.handleNotificationBlockByUser();
        // A user block short-circuits before any resource lookup or building happens.
        if (hasUserBlockNotifications) {
            return new RenderResult(false,"User has blocked notifications for app or channel");
        }

        try {
            if (doAllResourcesExist(appContext, iconId)) {
                Notification notification = buildNotification(breakingNotificationBuilder, config);
                if (notification == null) {
                    return new RenderResult(false,"Failed to build Notification with error: missing data for creating notification");
                }
                this.notificationManager.notify(NOTIFICATION_ID , notification);
            } else {
                // Thrown inside the try, so the catch below turns it into a failed RenderResult
                // whose message is this text.
                throw new IllegalStateException("Not all resource files exist (is the app being updated?)");
            }
        } catch (Exception exc) {
            return new RenderResult(false,"Failed to build Notification with error: " + exc.getLocalizedMessage());
        }
        return new RenderResult(true, null);
    }

    /**
     * Both views and both intents are built before the builder. build() runs before thumbnail
     * loading because Picasso needs the finished Notification object to re-post it.
     */
    private Notification buildNotification(BreakingNotificationContent notificationContent, PushNotificationsConfig config) {
        String applicationName = SharedNotificationUtil.getCurrentApplicationName(appContext);
        final RemoteViews collapsedView = buildCollapsedView(notificationContent, applicationName,
                                                             TBPushNotificationsManager.getLocalizationStrings(),
                                                             config.getLayoutConfig()
                                                                   .getCollapsedBreaking()
                                                                   .getBreakingLabelStringId());
        final RemoteViews expandedView = buildExpandedView(notificationContent, applicationName,
                                                           TBPushNotificationsManager.getLocalizationStrings(),
                                                           config.getLayoutConfig()
                                                                 .getExpandedBreaking()
                                                                 .getBreakingLabelStringId());

        // Dismissal and tap use distinct request codes (4100 and 5300). Both intents target the
        // same receiver and differ only in extras, so the request code alone keeps them from
        // resolving to a single PendingIntent.
        final PendingIntent notificationDismissIntent = getPendingIntentForAction(appContext,
                                                                                  PUSH_BREAKING_REQUEST_CODE_DISMISSED,
                                                                                  notificationContent);
        final PendingIntent notificationClickIntent =
                getPendingIntentForClick(appContext,
                                         PUSH_BREAKING_REQUEST_CODE_DEFAULT_NOTIFICATION_CLICK, 0,
                                         notificationContent);
        // Title and description are also set as plain content for places that skip the custom
        // views; setOnlyAlertOnce keeps Picasso's later re-posts from sounding or vibrating again.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(appContext, BREAKING_NEWS_CHANNEL_ID)
                        .setSmallIcon(iconId)
                        .setAutoCancel(false)
                        .setContentTitle(notificationContent.getTitle())
                        .setContentText(notificationContent.getDescription())
                        .setCustomContentView(collapsedView)
                        .setCustomBigContentView(expandedView)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOnlyAlertOnce(true)
                        .setDeleteIntent(notificationDismissIntent)
                        .setContentIntent(notificationClickIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = notificationBuilder.build();
        loadNotificationThumbnails(notification, expandedView, collapsedView, notificationContent.getImage());
        return notification;
    }

    /**
     * Shares its field assignments with buildExpandedView and differs only in the inflated layout.
     */
    private RemoteViews buildCollapsedView(BreakingNotificationContent notificationContent,
                                           String appName,
                                           LocalizationStrings localizationStrings,
                                           String breakingLabelStringId) {
        RemoteViews collapsedView = new RemoteViews(appContext.getPackageName(),
                                                    R.layout.layout_breaking_news_collapsed);
        collapsedView.setTextViewText(R.id.title, notificationContent.getTitle());
        collapsedView.setTextViewText(R.id.application_name, appName);
        collapsedView.setTextViewText(R.id.description, notificationContent.getDescription());
        collapsedView.setImageViewResource(R.id.application_icon, iconId);
        collapsedView.setTextViewText(R.id.brand, notificationContent.getBrand());

        // The label id from the layout config is looked up in the localization map. A missing key,
        // or one mapped to null, falls back to the default breaking text.
        String text = localizationStrings.getLocalizationStringsMap().get(breakingLabelStringId);
        if (text == null) {
            text = localizationStrings.getDefaultPushNotificationBreakingText();
        }
        collapsedView.setTextViewText(R.id.breaking_title, text);
        return collapsedView;
    }

    private RemoteViews buildExpandedView(BreakingNotificationContent notificationContent,
                                          String appName,
                                          LocalizationStrings localizationStrings,
                                          String breakingLabelStringId) {
        // Same bindings as the collapsed view, but these go into the larger expanded layout.
        RemoteViews expandedView = new RemoteViews(appContext.getPackageName(),
                                                   R.layout.layout_breaking_news_expanded);
        expandedView.setTextViewText(R.id.title, notificationContent.getTitle());
        expandedView.setTextViewText(R.id.application_name, appName);
        expandedView.setTextViewText(R.id.description, notificationContent.getDescription());
        expandedView.setImageViewResource(R.id.application_icon, iconId);
        expandedView.setTextViewText(R.id.brand, notificationContent.getBrand());

        String text = localizationStrings.getLocalizationStringsMap().get(breakingLabelStringId);
        if (text == null) {
            text = localizationStrings.getDefaultPushNotificationBreakingText();
        }
        expandedView.setTextViewText(R.id.breaking_title, text);

        return expandedView;
    }

    /**
     * Each view gets its own sized URL. With the collapsed dimensions, for example, the image
     * URL's size is replaced by collapsedThumbnailHeight by collapsedThumbnailWidth.
     */
    private void loadNotificationThumbnails(@NonNull Notification notification, @NonNull RemoteViews expandedView, @NonNull RemoteViews collapsedView, @NonNull String imageUrl) {
        final String collapsedImageUrl = UrlUtils.replaceImageSizeInUrl(imageUrl, collapsedThumbnailHeight, collapsedThumbnailWidth);
        final String expandedImageUrl = UrlUtils.replaceImageSizeInUrl(imageUrl, expandedThumbnailHeight, expandedThumbnailWidth);

        // Picasso loads in the background and, on success or on error with the placeholder, sets
        // content_img in the RemoteViews and re-notifies under NOTIFICATION_ID with the given
        // notification.
        Picasso.get()
                .load(collapsedImageUrl)
                .error(R.drawable.placeholder)
                .into(collapsedView, R.id.content_img, NOTIFICATION_ID , notification);

        Picasso.get()
                .load(expandedImageUrl)
                .error(R.drawable.placeholder)
                .into(expandedView, R.id.content_img, NOTIFICATION_ID , notification);

    }

    /**
     * Channels exist only on newer platform levels, so older devices skip this entirely.
     */
    private void createNotificationChannelIfNeeded() {
        if (ConditionCheckUtil.areNotificationChannelsSupported()) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel =
                    new NotificationChannel(BREAKING_NEWS_CHANNEL_ID, BREAKING_NEWS_CHANNEL_ID, importance);

            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Registering an id that already exists does not reset its importance or any user
            // changes, so calling this on every construction is harmless.
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent, so the receiver
     * always gets the latest content.
     */
    private PendingIntent getPendingIntentForAction(@NonNull Context context, int requestCode, BreakingNotificationContent notificationContent) {
        Intent intent = new Intent(context, PushNotificationsStateReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_KEY_REQUEST_CODE, requestCode);
        bundle.putParcelable(NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT, notificationContent);
        intent.putExtras(bundle);

        return PendingIntent.getBroadcast(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntentForClick(@NonNull Context context, int clickFlag, int clickId, BreakingNotificationContent notificationContent) {
        // The click id offsets the base code. The single caller passes 5300 and 0, giving request
        // code 5300.
        int requestCode = clickFlag + clickId;
        Intent intent = new Intent(context, PushNotificationsStateReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_KEY_REQUEST_CODE, requestCode);
        bundle.putParcelable(NOTIFICATION_INTENT_EXTRA_KEY_PUSH_CONTENT, notificationContent);
        intent.putExtras(bundle);

        return PendingIntent.getBroadcast(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes whatever breaking notification is currently shown, since all posts share the one id.
     */
    void dismissNotification() {
        this.notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Only affects notifications built afterwards. Any notification already shown keeps its icon.
     */
    void setNotificationIcon(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Each getLayout and getDrawable call throws NotFoundException when its id does not resolve,
     * so reaching return true means the two layouts and the icon all exist.
     */
    private boolean doAllResourcesExist(@NonNull Context context, int iconId) {
        int[] layoutResources = {R.layout.layout_breaking_news_collapsed, R.layout.layout_breaking_news_expanded};

        try {
            for (int id : layoutResources) {
                //noinspection ResourceType
                context.getResources().getLayout(id);
            }
            context.getResources().getDrawable(iconId, null);
            return true;

        } catch (Resources.NotFoundException exc) {
            // A missing resource is logged at debug level and reported as false, never rethrown.
            Log.d(TAG, "doAllResourcesExist: " + exc.getMessage());
        }

        return false;
    }

    /**
     * Immutable outcome of renderNotification: a success flag and an optional error message.
     */
    static final class RenderResult {
        private final boolean isSuccessful;
        private final String errorMessage;

        RenderResult(boolean isSuccessful, String errorMessage) {
            this.isSuccessful = isSuccessful;
            this.errorMessage = errorMessage;
        }

        /**
         * This constructor stores an empty message where the two-argument form can store null.
         */
        public RenderResult(boolean isSuccessful) {
            this.isSuccessful = isSuccessful;
            this.errorMessage = "";
        }

        boolean isSuccessful() {
            return isSuccessful;
        }

        String getErrorMessage() {
            return errorMessage;
        }
    }
}
