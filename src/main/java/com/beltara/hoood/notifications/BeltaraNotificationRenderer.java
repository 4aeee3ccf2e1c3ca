/*
 * Builds and posts Android notifications from parsed push objects: single messages with custom
 * collapsed and expanded RemoteViews and optional buttons, and multi-message carousels paged
 * through previous/next broadcasts. Data goes from JSON or a Bundle into a
 * BeltaraNotificationObject, then through channel creation, view and style setup and
 * PendingIntents aimed at BeltaraNotificationActions, and ends in buildNotification, which posts
 * it. One renderer instance holds shared state: the page count used for wrap-around paging, cached
 * icon and image bitmaps, and the NotificationManager that buildNotification stores before cancel
 * reads it. Tagged notifications replace earlier ones with the same tag through an id-to-tag map
 * kept in preferences, and static helpers report whether the app may show notifications.
 */
package com.beltara.hoood.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraNotificationParser;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.R;
import com.beltara.hoood.images.BeltaraImageHelper;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeltaraNotificationRenderer {
    public static final String TAG = "BeltaraNotificationRenderer";
    /**
     * May be null; every method that checks it then posts nothing, and the PendingIntent and
     * bitmap getters return null.
     */
    private Context mApplicationContext;
    /**
     * Cached main image; once non-null, getImage returns it for any later URL on this instance.
     */
    private Bitmap mImageBitmap;
    /**
     * Cached icon; once non-null, getIcon returns it for any later URL on this instance.
     */
    private Bitmap mIconBitmap;
    /**
     * Set only when the context is non-null; setTextColor, getTextColor, getLocalResource and
     * colorNotificationIfNeed use it without a null check.
     */
    private Resources sResources;
    private String sPackageName;
    /**
     * Assigned in buildNotification just before cancel uses it, so cancel must not run before a
     * notification has been built on this instance.
     */
    private NotificationManager mNotificationManager;
    /**
     * Number of pages in the carousel and the divisor of the wrap-around index arithmetic, so it
     * must be positive before any multi-message style is built; zero makes the modulo throw
     * ArithmeticException.
     */
    private int mMultiMessageCount;

    /**
     * With a null context the resources and package name stay null and the renderer posts nothing.
     */
    public BeltaraNotificationRenderer(Context applicationContext) {
        mApplicationContext = applicationContext;
        if (null != mApplicationContext) {
            sResources = mApplicationContext.getResources();
            sPackageName = BeltaraUtils.getAppPackageName(mApplicationContext);
        }
    }

    /**
     * Posts the built notification; reposting under an id already shown replaces that notification
     * rather than adding a second one.
     */
    private void buildNotification(NotificationCompat.Builder notificationBuilder, int notificationId, BeltaraNotificationObject beltaraObject, boolean isMultiMessageNotification) {
        BeltaraLogUtils.d(TAG, "buildNotification() [" + isMultiMessageNotification + "]");

        if (null != mApplicationContext) {
            // Stored in the field rather than a local because cancel, called on the next line,
            // reads mNotificationManager.
            mNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Carousel pages skip the tag-based cancel, so paging reposts under the same id
            // without touching the stored id-to-tag map or the badge count.
            if (!isMultiMessageNotification) cancel(beltaraObject, notificationId);
            mNotificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Entry point for a new carousel: the page count comes from the caller, the first page is
     * rendered at position 0, and the already parsed object is passed on, so the bundle is not
     * parsed for page 0.
     */
    public void createMultiMessageNotification(JSONObject jsonObject, BeltaraNotificationObject beltaraObject, int multiMessageCount) {
        BeltaraLogUtils.d(TAG, "createMultiMessageNotification() called with: jsonObject = [" + jsonObject + "]");

        // The pages are read from the "p" array later, so without it nothing is rendered.
        if (!jsonObject.has("p")) {
            BeltaraLogUtils.e("JSON doesn't have [p] object!");
            return;
        }

        try {
            // Must be set before rendering, because the style code divides by it when computing
            // the previous and next page indexes.
            mMultiMessageCount = multiMessageCount;
            renderMultiMessageNotification(createNotificationExtrasBundleFromJson(jsonObject), beltaraObject, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.getMessage());
            BeltaraLogUtils.e(TAG, e.getMessage());
        }
    }

    public void renderSingleNotification(BeltaraNotificationObject beltaraObject, boolean isMultiMessageNotification) {
        BeltaraLogUtils.d(TAG, "renderSingleNotification() called with: beltaraNotificationObject = [" + beltaraObject + "]");

        // When the custom layout flag is set, this method posts nothing.
        if (!BeltaraHoood.notification().isCustomLayout()) {
            int notificationId = beltaraObject.getNotificationId();
            NotificationCompat.Builder notificationBuilder = notificationBuilder(notificationId, beltaraObject);
            buildNotification(notificationBuilder, notificationId, beltaraObject, isMultiMessageNotification);
        }
    }

    /**
     * Entry point for paging: the object is always rebuilt from the JSON carried in the bundle at
     * the given position.
     */
    public void renderMultiMessageNotification(final Bundle bundle, int position) {
        renderMultiMessageNotification(bundle, null, position);
    }

    private void renderMultiMessageNotification(Bundle extras, BeltaraNotificationObject beltaraNotificationObject, int position) {
        BeltaraLogUtils.d(TAG, "renderMultiMessageNotification() called with: position = [" + position + "]");

        try {
            if (null == mApplicationContext) return;

            // A null object means a page turn, so the page is parsed from the extras; this also
            // resets mMultiMessageCount from the payload.
            if (null == beltaraNotificationObject)
                beltaraNotificationObject = createNotificationObjectFromBundle(extras, position);

            String createdChannelId = createNotificationChannel(beltaraNotificationObject);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplicationContext, createdChannelId).setAutoCancel(true);

            if (null == beltaraNotificationObject) {
                BeltaraLogUtils.e("BeltaraNotificationObject not created!");
                return;
            }

            // For a bundle made by createNotificationExtrasBundleFromJson the id is stored in the
            // extras, so every page turn reposts under the same id and replaces the page shown.
            int notificationId = getNotificationId(extras);

            // Request code 0 makes getIntentClickAction pick a random request code, so each page
            // gets its own click PendingIntent.
            notificationBuilder.setContentIntent(getIntentClickAction(0, beltaraNotificationObject));
            notificationBuilder.setDeleteIntent(getIntentDeleteAction(notificationId));

            notificationBuilder.setSmallIcon(getSmallIcon());
            notificationBuilder.setContentTitle(beltaraNotificationObject.getTitle());
            notificationBuilder.setContentText(beltaraNotificationObject.getDescription());
            notificationBuilder.setColor(getTextColor(beltaraNotificationObject.getAppNameColor(), "beltara_nc_name_color"));
            setStyle(beltaraNotificationObject, extras, notificationBuilder);

            buildNotification(notificationBuilder, notificationId, beltaraNotificationObject, true);

        } catch (JSONException e) {
            BeltaraLogUtils.e(e.getMessage());
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
        }

    }

    private BeltaraNotificationObject createNotificationObjectFromBundle(Bundle extras, int position) throws JSONException {
        // Reads the JSON string written under "beltara_m_m_extras" by
        // createNotificationExtrasBundleFromJson. getJSONObject(position) throws JSONException
        // when position is outside the array.
        JSONObject extrasJson = new JSONObject(extras.getString("beltara_m_m_extras"));
        JSONArray jsonArray = extrasJson.getJSONArray("p");
        // Resetting the count from the array length keeps the wrap-around arithmetic in step with
        // the payload actually carried in the extras.
        mMultiMessageCount = jsonArray.length();
        return BeltaraNotificationParser.createNotificationObject("p", jsonArray.getJSONObject(position));
    }

    /**
     * Packs the whole payload into a bundle so page turns can rebuild any page from it without the
     * original JSONObject.
     */
    private Bundle createNotificationExtrasBundleFromJson(JSONObject jsonObject) throws JSONException {
        Bundle extras = new Bundle();
        // Paging starts at the first page.
        extras.putInt("beltara_m_m_index", 0);
        // A null payload stores an empty string, which makes createNotificationObjectFromBundle
        // throw JSONException when a page is later parsed from it.
        extras.putString("beltara_m_m_extras", (jsonObject != null) ? jsonObject.toString() : "");
        // The key is not yet in the bundle, so getNotificationId falls back to an uptime-based id;
        // storing it here fixes one id for all pages of this carousel.
        extras.putInt(".BELTARA_NOTIFICATION_ID", getNotificationId(extras));
        // Requests each page's expanded image up front, before the first page is rendered.
        if (jsonObject != null) fetchImages(jsonObject.getJSONArray("p"));

        return extras;
    }

    /**
     * Walks every page and, where it has an "o" object with an "image" key, asks the image loader
     * for that URL; the returned bitmap is discarded, so the call matters only for whatever the
     * loader keeps.
     */
    private void fetchImages(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject notifyObj = jsonArray.getJSONObject(i);
            if (notifyObj.has("o")) {
                JSONObject expandedObject = notifyObj.getJSONObject("o");
                if (expandedObject.has("image")) {
                    String imageUrl = expandedObject.getString("image");
                    BeltaraHoood.getBeltaraLruImageLoader().getBitmapFromUrl(mApplicationContext, imageUrl, BeltaraImageHelper.MAIN);
                }
            }
        }
    }

    /**
     * A non-empty style with media session support gives media-style buttons; any other case,
     * including an empty style, gives the custom-view carousel.
     */
    private void setStyle(BeltaraNotificationObject beltaraNotificationObject, Bundle extras, NotificationCompat.Builder notificationBuilder) {

        if (!beltaraNotificationObject.getStyle().equals("") && BeltaraUtils.hasMediaSessionCompat()) {
            setMultiMessageMediaStyle(beltaraNotificationObject, extras, notificationBuilder);
        } else
            notificationBuilder.setStyle(setMultiMessageStyle(beltaraNotificationObject, extras, notificationBuilder));
    }

    /**
     * Fills the custom expanded and collapsed views, wires the arrow buttons to page-turn
     * broadcasts and sets alert options; it always returns a fresh DecoratedCustomViewStyle, even
     * with a null context.
     */
    private NotificationCompat.DecoratedCustomViewStyle setMultiMessageStyle(BeltaraNotificationObject beltaraObject, Bundle extras, NotificationCompat.Builder notificationBuilder) {
        NotificationCompat.DecoratedCustomViewStyle customViewStyle = new NotificationCompat.DecoratedCustomViewStyle();

        if (null != mApplicationContext) {

            // Read once into a local before the page-turn intents write a new index into the same
            // extras bundle, so both neighbours are computed from the current page.
            int index = getMultiMessageIndex(extras);
            RemoteViews multiMessageExpandedContent = createMultiMessageExpandedView(mApplicationContext, beltaraObject);
            Bitmap imageBitmap = getImage(beltaraObject.getImage());

            setExpandedMultiMessageContent(multiMessageExpandedContent, beltaraObject, imageBitmap);

            // Adding the count before the modulo keeps the result non-negative: with 3 pages, page
            // 0 gives (0 - 1 + 3) % 3 = 2, so previous wraps to the last page.
            int directionPrevious = -1;
            PendingIntent previous = getPendingIntentForMultiMessageAction(
                    mApplicationContext,
                    extras,
                    (index + directionPrevious + mMultiMessageCount) % mMultiMessageCount,
                    1
            );
            multiMessageExpandedContent.setOnClickPendingIntent(R.id.previous_message, previous);

            // With 3 pages, page 2 gives (2 + 1) % 3 = 0, so next wraps to the first page.
            int directionNext = 1;
            PendingIntent next = getPendingIntentForMultiMessageAction(
                    mApplicationContext,
                    extras,
                    (index + directionNext) % mMultiMessageCount,
                    2
            );
            multiMessageExpandedContent.setOnClickPendingIntent(R.id.next_message, next);

            notificationBuilder.setCustomBigContentView(multiMessageExpandedContent);

            setLargeIconIfSupported(mApplicationContext, notificationBuilder, beltaraObject);

            // Page turns repost the same id, so alerting once keeps each page change from sounding
            // or vibrating again.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSound(getSound(beltaraObject));
            notificationBuilder.setVibrate(getVibration(beltaraObject));

            setMultiMessageArrows(multiMessageExpandedContent, beltaraObject);
        }

        return customViewStyle;
    }

    /**
     * Builds the collapsed carousel view from the icon bitmap plus the indicator image and sets it
     * as the custom content view.
     */
    private void setLargeIconIfSupported(Context context, NotificationCompat.Builder notificationBuilder, BeltaraNotificationObject beltaraObject) {
        if (null != context) {
            RemoteViews multiMessageCollapsedContent = createMultiMessageCollapsedView(context, beltaraObject);
            Bitmap iconBitmap = getIcon(beltaraObject.getIcon());
            setExpandedMultiMessageContent(multiMessageCollapsedContent, beltaraObject, iconBitmap);
            setMultiMessageIndicatorIcon(multiMessageCollapsedContent, beltaraObject);
            notificationBuilder.setCustomContentView(multiMessageCollapsedContent);
        }

    }

    /**
     * Each arrow value is either a local drawable name or an image URL; a URL that yields no
     * bitmap falls back to the bundled arrow drawable, since the loader is called without a
     * placeholder.
     */
    private void setMultiMessageArrows(RemoteViews multiMessageExpandedContent, BeltaraNotificationObject beltaraObject) {
        try {

            if (beltaraObject.isLocalResource(beltaraObject.getMultiMessagePrevious())) {

                multiMessageExpandedContent.setImageViewResource(
                        R.id.previous_message,
                        getLocalResource(beltaraObject.getMultiMessagePrevious(), "drawable")
                );

            } else {
                Bitmap image = getBitmap(beltaraObject.getMultiMessagePrevious(), BeltaraImageHelper.ICON, false);

                if (null != image) {
                    multiMessageExpandedContent.setImageViewBitmap(R.id.previous_message, image);
                } else {
                    multiMessageExpandedContent.setImageViewResource(
                            R.id.previous_message,
                            getLocalResource("beltara_multimessage_arrow_previous", "drawable")
                    );
                }
            }

            if (beltaraObject.isLocalResource(beltaraObject.getMultiMessageNext())) {

                multiMessageExpandedContent.setImageViewResource(
                        R.id.next_message,
                        getLocalResource(beltaraObject.getMultiMessageNext(), "drawable")
                );

            } else {
                Bitmap image = getBitmap(beltaraObject.getMultiMessageNext(), BeltaraImageHelper.ICON, false);

                if (null != image) {
                    multiMessageExpandedContent.setImageViewBitmap(R.id.next_message, image);
                } else {
                    multiMessageExpandedContent.setImageViewResource(
                            R.id.next_message,
                            getLocalResource("beltara_multimessage_arrow_next", "drawable")
                    );
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup order as the arrows: local drawable name, then bitmap from URL without a
     * placeholder, then the bundled indicator drawable.
     */
    private void setMultiMessageIndicatorIcon(RemoteViews multiMessageIconContent, BeltaraNotificationObject beltaraObject) {
        if (beltaraObject.isLocalResource(beltaraObject.getMultiMessageIndicator())) {

            multiMessageIconContent.setImageViewResource(
                    R.id.mm_icon,
                    getLocalResource(beltaraObject.getMultiMessageIndicator(), "drawable")
            );

        } else {
            Bitmap image = getBitmap(beltaraObject.getMultiMessageIndicator(), BeltaraImageHelper.ICON, false);

            if (null != image) {
                multiMessageIconContent.setImageViewBitmap(R.id.mm_icon, image);
            } else {
                multiMessageIconContent.setImageViewResource(
                        R.id.mm_icon,
                        getLocalResource("beltara_multimessage_indicator", "drawable")
                );
            }
        }

    }

    /**
     * A bundle without an index means the first page.
     */
    private int getMultiMessageIndex(Bundle extras) {
        int index = 0;
        if (extras.containsKey("beltara_m_m_index")) index = extras.getInt("beltara_m_m_index");
        return index;
    }

    /**
     * Used for both the expanded view (with the main image) and the collapsed view (with the
     * icon); a null bitmap shows the placeholder drawable.
     */
    private void setExpandedMultiMessageContent(RemoteViews multiMessageContent, BeltaraNotificationObject beltaraObject, Bitmap bitmap) {
        String title = beltaraObject.getTitle();
        String content = beltaraObject.getDescription();

        // Title
        multiMessageContent.setTextViewText(R.id.message_title, title);
        setTextColor(multiMessageContent, R.id.message_title, beltaraObject.getTitleColor(), "beltara_nc_title_color");

        // Content
        multiMessageContent.setTextViewText(R.id.message_subtitle, content);
        setTextColor(multiMessageContent, R.id.message_subtitle, beltaraObject.getDescriptionColor(), "beltara_nc_text_color");

        if (null == bitmap) {
            multiMessageContent.setImageViewResource(R.id.message_big_icon, R.drawable.placeholder);
        } else {
            multiMessageContent.setImageViewBitmap(R.id.message_big_icon, bitmap);
        }
    }

    /**
     * Uses the same wrap-around arithmetic as the custom-view carousel but exposes previous and
     * next as notification actions, both shown in the compact view as actions 0 and 1, and tied to
     * the shared media session token.
     */
    private void setMultiMessageMediaStyle(BeltaraNotificationObject beltaraObject, Bundle extras, NotificationCompat.Builder notificationBuilder) {
        int index = getMultiMessageIndex(extras);

        if (null != mApplicationContext) {
            int directionPrevious = -1;
            PendingIntent previous = getPendingIntentForMultiMessageAction(
                    mApplicationContext,
                    extras,
                    (index + directionPrevious + mMultiMessageCount) % mMultiMessageCount,
                    1
            );

            int directionNext = 1;
            PendingIntent next = getPendingIntentForMultiMessageAction(
                    mApplicationContext,
                    extras,
                    (index + directionNext) % mMultiMessageCount,
                    2
            );

            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.addAction(
                    R.drawable.beltara_multimessage_arrow_previous,
                    mApplicationContext.getString(R.string.beltara_nc_media_previous),
                    previous
            );
            notificationBuilder.addAction(
                    R.drawable.beltara_multimessage_arrow_next,
                    mApplicationContext.getString(R.string.beltara_nc_media_next),
                    next
            );

            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1)
                    .setMediaSession(BeltaraHoood.getMediaSessionCompat().getSessionToken()));
            notificationBuilder.setLargeIcon(getImage(beltaraObject.getImage()));
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSound(getSound(beltaraObject));
            notificationBuilder.setVibrate(getVibration(beltaraObject));
        }
    }

    /**
     * Builds the single-message builder: custom collapsed and expanded views, click and delete
     * intents keyed by the notification id, and one button per entry of the object's actions JSON.
     */
    private NotificationCompat.Builder notificationBuilder(final int notificationId, BeltaraNotificationObject beltaraObject) {
        BeltaraLogUtils.d(TAG, "buildNotification() notificationId: " + notificationId);

        RemoteViews collapsedViews = buildCollapsedView(beltaraObject);
        RemoteViews expandedViews = buildExpandedView(beltaraObject);
        // Runs after the views set their own text colours, so on API 21 and below its colours are
        // applied later and win.
        colorNotificationIfNeed(collapsedViews, expandedViews);

        PendingIntent pendingIntent = getIntentClickAction(notificationId, beltaraObject);
        PendingIntent pendingDeleteIntent = getIntentDeleteAction(notificationId);

        String createdChannelId = createNotificationChannel(beltaraObject);

        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(mApplicationContext, createdChannelId)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(beltaraObject.getTitle())
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setColor(getTextColor(beltaraObject.getAppNameColor(), "beltara_nc_name_color"))
                .setCustomContentView(collapsedViews)
                .setCustomBigContentView(expandedViews)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingDeleteIntent)
                .setOnlyAlertOnce(true)
                .setSound(getSound(beltaraObject))
                .setVibrate(getVibration(beltaraObject));

        // Each entry may carry "title", "action" and "url", each defaulting to an empty string;
        // for [{"title":"Open"},{"title":"Later"}], index 0 becomes the YES button carrying the
        // object and index 1 the NO button.
        if (beltaraObject.getActions().length() > 0) {
            try {

                JSONArray actionsArray = new JSONArray(beltaraObject.getActions());

                int index;
                for (index = 0; index < actionsArray.length(); index++) {

                    String title = "";
                    if (actionsArray.getJSONObject(index).has("title"))
                        title = actionsArray.getJSONObject(index).getString("title");

                    String action = "";
                    if (actionsArray.getJSONObject(index).has("action"))
                        action = actionsArray.getJSONObject(index).getString("action");

                    String url = "";
                    if (actionsArray.getJSONObject(index).has("url"))
                        url = actionsArray.getJSONObject(index).getString("url");

                    PendingIntent pendingActionIntent = getPendingIntentForButtonClickAction(notificationId, index, beltaraObject, action, url);
                    notificationCompatBuilder.addAction(R.drawable.ic_notification_small, title, pendingActionIntent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return notificationCompatBuilder;
    }

    /**
     * Posts caller-supplied views under the object's id with the same intents, channel and alert
     * options as the built-in single layout, but with no accent colour or action buttons; the
     * tag-based cancel runs as for any single message.
     */
    public void createCustomUserNotification(RemoteViews collapsedViews, RemoteViews expandedViews, BeltaraNotificationObject beltaraObject) {
        BeltaraLogUtils.d(TAG, "createCustomUserNotification()");

        final int notificationId = beltaraObject.getNotificationId();

        final PendingIntent pendingIntent = getIntentClickAction(notificationId, beltaraObject);
        final PendingIntent pendingDeleteIntent = getIntentDeleteAction(notificationId);

        String createdChannelId = createNotificationChannel(beltaraObject);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplicationContext, createdChannelId)
                .setSmallIcon(getSmallIcon())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(beltaraObject.getTitle())
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingDeleteIntent)
                .setAutoCancel(true)
                .setCustomContentView(collapsedViews)
                .setOnlyAlertOnce(true)
                .setCustomBigContentView(expandedViews)
                .setSound(getSound(beltaraObject))
                .setVibrate(getVibration(beltaraObject));

        buildNotification(notificationBuilder, notificationId, beltaraObject, false);
    }

    /**
     * Each element is hidden rather than left blank when its value is empty, so an empty title,
     * text or icon takes up no space in the layout.
     */
    private RemoteViews buildCollapsedView(BeltaraNotificationObject beltaraObject) {
        BeltaraLogUtils.d(TAG, "buildCollapsedView()");

        RemoteViews collapsedViews = createSingleMessageCollapsedView(beltaraObject);

        if (beltaraObject.getIcon().length() > 0) {
            collapsedViews.setImageViewBitmap(R.id.nc_icon, getIcon(beltaraObject.getIcon()));
        } else {
            collapsedViews.setViewVisibility(R.id.nc_icon, View.GONE);
        }
        if (beltaraObject.getTitle().length() > 0) {
            setTextColor(collapsedViews, R.id.nc_title, beltaraObject.getTitleColor(), "beltara_nc_title_color");
            collapsedViews.setTextViewText(R.id.nc_title, beltaraObject.getTitle());
        } else {
            collapsedViews.setViewVisibility(R.id.nc_title, View.GONE);
        }
        if (beltaraObject.getDescription().length() > 0) {
            setTextColor(collapsedViews, R.id.nc_text, beltaraObject.getDescriptionColor(), "beltara_nc_text_color");
            collapsedViews.setTextViewText(R.id.nc_text, beltaraObject.getDescription());
        } else {
            collapsedViews.setViewVisibility(R.id.nc_text, View.GONE);
        }

        return collapsedViews;
    }

    /**
     * Same rules as the collapsed view, plus the banner image, which is hidden when the image URL
     * is empty.
     */
    private RemoteViews buildExpandedView(BeltaraNotificationObject beltaraObject) {
        BeltaraLogUtils.d(TAG, "buildExpandedView()");
        RemoteViews expandedViews = createSingleMessageExpandView(beltaraObject);

        if (beltaraObject.getIcon().length() > 0) {
            expandedViews.setImageViewBitmap(R.id.nc_icon, getIcon(beltaraObject.getIcon()));
        } else {
            expandedViews.setViewVisibility(R.id.nc_icon, View.GONE);
        }
        if (beltaraObject.getTitle().length() > 0) {
            setTextColor(expandedViews, R.id.nc_title, beltaraObject.getTitleColor(), "beltara_nc_title_color");
            expandedViews.setTextViewText(R.id.nc_title, beltaraObject.getTitle());
        } else {
            expandedViews.setViewVisibility(R.id.nc_title, View.GONE);
        }
        if (beltaraObject.getDescription().length() > 0) {
            setTextColor(expandedViews, R.id.nc_text, beltaraObject.getDescriptionColor(), "beltara_nc_text_color");
            expandedViews.setTextViewText(R.id.nc_text, beltaraObject.getDescription());
        } else {
            expandedViews.setViewVisibility(R.id.nc_text, View.GONE);
        }

        if (beltaraObject.getImage().length() > 0) {
            expandedViews.setImageViewBitmap(R.id.nc_banner, getImage(beltaraObject.getImage()));
        } else {
            expandedViews.setViewVisibility(R.id.nc_banner, View.GONE);
        }

        return expandedViews;
    }

    /**
     * Layout values 1 and 2 pick their variants; any other value, including out-of-range ones,
     * uses layout 0.
     */
    private RemoteViews createMultiMessageCollapsedView(Context context, BeltaraNotificationObject beltaraObject) {
        int cLayout = beltaraObject.getCLayout();
        int layout = R.layout.multi_notify_collapsed_0;

        if (cLayout == 1) layout = R.layout.multi_notify_collapsed_1;
        else if(cLayout == 2) layout = R.layout.multi_notify_collapsed_2;

        // Multi-message views use the context's package name, whereas single-message views below
        // use sPackageName.
        return new RemoteViews(context.getPackageName(), layout);
    }

    private RemoteViews createMultiMessageExpandedView(Context context, BeltaraNotificationObject beltaraObject) {
        int eLayout = beltaraObject.getELayout();
        int layout = R.layout.multi_notify_expanded_0;

        if (eLayout == 1) layout = R.layout.multi_notify_expanded_1;
        else if (eLayout == 2) layout = R.layout.multi_notify_expanded_2;

        return new RemoteViews(context.getPackageName(), layout);
    }

    private RemoteViews createSingleMessageCollapsedView(BeltaraNotificationObject beltaraObject) {
        int cLayout = beltaraObject.getCLayout();
        int layout = R.layout.single_notify_collapsed_0;

        if (cLayout == 1) layout = R.layout.single_notify_collapsed_1;
        else if(cLayout == 2) layout = R.layout.single_notify_collapsed_2;

        return new RemoteViews(sPackageName, layout);
    }

    /**
     * Only the single expanded view has a fourth variant; values other than 1 to 3 fall back to
     * layout 0.
     */
    private RemoteViews createSingleMessageExpandView(BeltaraNotificationObject beltaraObject) {
        int eLayout = beltaraObject.getELayout();
        int layout = R.layout.single_notify_expanded_0;

        if (eLayout == 1) layout = R.layout.single_notify_expanded_1;
        else if(eLayout == 2) layout = R.layout.single_notify_expanded_2;
        else if (eLayout == 3) layout = R.layout.single_notify_expanded_3;

        return new RemoteViews(sPackageName, layout);
    }

    /**
     * On Android O and later, silent and non-silent messages get separate channels; below O, or
     * without a context, only an id string is returned and nothing is created.
     */
    private String createNotificationChannel(BeltaraNotificationObject beltaraObject) {
        BeltaraLogUtils.d(TAG, "createNotificationChannel()");
        String channelId;

        if (null != mApplicationContext) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isSilentNotification = beltaraObject.getSilent() == 1;
                NotificationManager notificationManager = mApplicationContext.getSystemService(NotificationManager.class);

                String defaultChannelId = (isSilentNotification)
                        ? sPackageName + ".beltara.notification.channel.id.silent"
                        : sPackageName + ".beltara.notification.channel.id";

                NotificationChannel channelInfo = notificationManager.getNotificationChannel(defaultChannelId);

                // An existing channel is returned unchanged, so the sound, vibration and badge
                // settings below apply only when the channel is first created.
                if (null != channelInfo) return channelInfo.getId();

                // The user-visible name of the channel.
                CharSequence name = (isSilentNotification) ? "Beltara Push Silent" : "Beltara Push";

                channelId = (isSilentNotification)
                        ? sPackageName + ".beltara.notification.channel.id.silent"
                        : sPackageName + ".beltara.notification.channel.id";

                NotificationChannel mChannel = new NotificationChannel(
                        channelId,
                        name,
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                // The user-visible description of the channel.
                String description = (isSilentNotification)
                        ? "Beltara push notification silent channel"
                        : "Beltara push notification channel";
                mChannel.setDescription(description);

                // Configure the channel's initial settings
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // Configure the notification channel.
                mChannel.enableVibration(!isSilentNotification);
                // A silent object yields a null pattern from getVibration, matching the vibration
                // disabled on the line above.
                mChannel.setVibrationPattern(getVibration(beltaraObject));
                mChannel.setSound(getSound(beltaraObject), audioAttributes);
                // Badges are shown unless the global builder disables them.
                mChannel.setShowBadge(!BeltaraHoood.getBuilder().isBadgeDisabled());

                notificationManager = mApplicationContext.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);

            } else {
                // For versions lower than Android Oreo.
                channelId = sPackageName + ".beltara.notification.channel.id";
            }

        } else {
            // Without a context the package prefix is unavailable, so the id carries only the
            // fixed suffix.
            channelId = ".beltara.notification.channel.id";
        }

        return channelId;
    }

    /**
     * On API 21 and below the title and text colours are forced to the bundled colour resources,
     * overriding the per-message colours set earlier on the same views.
     */
    private void colorNotificationIfNeed(RemoteViews collapsedViews, RemoteViews expandedViews) {
        BeltaraLogUtils.d(TAG, "colorNotificationIfNeed()");

        if (Build.VERSION.SDK_INT <= 21) {

            collapsedViews.setTextColor(R.id.nc_title, sResources.getColor(R.color.nc_color_title));
            collapsedViews.setTextColor(R.id.nc_text, sResources.getColor(R.color.nc_color_text));

            expandedViews.setTextColor(R.id.nc_title, sResources.getColor(R.color.nc_color_title));
            expandedViews.setTextColor(R.id.nc_text, sResources.getColor(R.color.nc_color_text));
        }
    }

    private PendingIntent getIntentClickAction(final int notificationId, BeltaraNotificationObject beltaraObject) {
        BeltaraLogUtils.d(TAG, "getIntentClickAction()");

        if (null != mApplicationContext) {
            Intent intentClickAction = new Intent(mApplicationContext, BeltaraNotificationActions.class);
            intentClickAction.setAction(BeltaraUtils.getPackage(mApplicationContext) + ".BELTARA_NOTIFICATION_ACTION_CLICK");
            intentClickAction.putExtra("beltara_object", beltaraObject);

            // A zero id, as passed for carousel pages, is replaced by a random request code, so
            // each such call yields its own PendingIntent instead of matching an earlier one.
            int id = (notificationId == 0) ? new Random().nextInt() : notificationId;
            return PendingIntent.getBroadcast(mApplicationContext, id, intentClickAction, 0);
        }
        return null;
    }

    private PendingIntent getPendingIntentForButtonClickAction(final int notificationId, final int index, BeltaraNotificationObject beltaraObject, final String singleAction, final String url) {
        BeltaraLogUtils.d(TAG,
                "getPendingIntentForButtonClickAction() called with: notificationId = ["
                        + notificationId + "], index = ["
                        + index + "], singleAction = ["
                        + singleAction + "], url = [" + url + "]"
        );

        if (null != mApplicationContext) {
            Intent buttonIntentClick = new Intent(mApplicationContext, BeltaraNotificationActions.class);

            String actionName;

            // The button position picks the broadcast action: 0 is YES, 1 is NO, anything from 2
            // up is CUSTOM.
            if (index == 0) actionName = ".BELTARA_NOTIFICATION_BUTTON_ACTION_YES";
            else if (index == 1) actionName = ".BELTARA_NOTIFICATION_BUTTON_ACTION_NO";
            else actionName = ".BELTARA_NOTIFICATION_BUTTON_ACTION_CUSTOM";

            buttonIntentClick.setAction(BeltaraUtils.getPackage(mApplicationContext) + actionName);
            buttonIntentClick.putExtra(".BELTARA_NOTIFICATION_ID", notificationId);

            // Only the first button's intent carries the notification object.
            if (index == 0) buttonIntentClick.putExtra("beltara_object", beltaraObject);

            buttonIntentClick.putExtra("actions", singleAction);
            buttonIntentClick.putExtra("url", url);

            // The request code is the notification id and the data names the button, so every
            // button of one notification gets an intent of its own, including buttons sharing an
            // action name.
            buttonIntentClick.setData(Uri.fromParts("button", String.valueOf(notificationId), String.valueOf(index)));
            return PendingIntent.getBroadcast(mApplicationContext, notificationId, buttonIntentClick, 0);
        }
        return null;
    }

    private PendingIntent getIntentDeleteAction(final int notificationId) {
        BeltaraLogUtils.d(TAG, "getIntentDeleteAction()");

        if (null != mApplicationContext) {
            Intent intentDeleteAction = new Intent(mApplicationContext, BeltaraNotificationActions.class);
            intentDeleteAction.setAction(BeltaraUtils.getPackage(mApplicationContext) + ".BELTARA_NOTIFICATION_ACTION_DELETE");
            // The notification id is the request code; the delete action differs from the click
            // action, so the two PendingIntents stay distinct even with the same code.
            return PendingIntent.getBroadcast(mApplicationContext, notificationId, intentDeleteAction, 0);
        }

        return null;
    }

    /**
     * Writes the direction (1 previous, 2 next) and target index into the shared extras, then
     * wraps them in a one-shot broadcast; the random request code keeps the previous and next
     * PendingIntents from matching each other.
     */
    private PendingIntent getPendingIntentForMultiMessageAction(Context context, Bundle extras, int index, final int direction) {
        PendingIntent pendingIntent = null;

        if (null != mApplicationContext) {
            Intent actionIntent = new Intent(BeltaraUtils.getPackage(mApplicationContext) + ".BELTARA_NOTIFICATION_ACTION_MULTI_MESSAGE");
            actionIntent.setClass(context, BeltaraNotificationActions.class);

            extras.putInt("beltara_m_m_direction", direction);
            extras.putInt("beltara_m_m_index", index);

            actionIntent.putExtra("beltara_m_m_extras", extras);

            pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), actionIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        return pendingIntent;
    }

    /**
     * A missing id falls back to milliseconds since boot cast to int; past 2^31 ms, about 24.8
     * days of uptime, the cast wraps and the id can be negative.
     */
    private int getNotificationId(final Bundle bundle) {
        int notificationId;

        if (bundle.containsKey(".BELTARA_NOTIFICATION_ID"))
            notificationId = bundle.getInt(".BELTARA_NOTIFICATION_ID");
        else notificationId = (int) SystemClock.uptimeMillis();

        return notificationId;
    }

    /**
     * Only a silent value of 1 mutes the sound; an unknown resource name gives the default
     * notification ringtone, and a found raw resource gives an android.resource URI built from the
     * package name and resource id.
     */
    private Uri getSound(BeltaraNotificationObject beltaraObject) {
        if (beltaraObject.getSilent() == 1) return null;

        int resourceSound = getLocalResource(beltaraObject.getSound(), "raw");
        if (resourceSound == 0)
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String path = "android.resource://" + sPackageName + "/" + resourceSound;
        return Uri.parse(path);
    }

    private long[] getVibration(BeltaraNotificationObject beltaraObject) {
        // Only a silent value of 0 vibrates, so any value other than 0 or 1 plays sound (per
        // getSound) but never vibrates.
        if (beltaraObject.getSilent() == 0)
            return beltaraObject.getVibration();
        return null;
    }

    /**
     * Caches the first non-null result; an empty URL returns null and leaves the cache empty, so a
     * later call retries.
     */
    private Bitmap getIcon(String iconUrl) {
        if (null != mApplicationContext) {
            if (null != mIconBitmap) {
                return mIconBitmap;
            }
            mIconBitmap = getBitmap(iconUrl, BeltaraImageHelper.ICON);
            return mIconBitmap;
        }
        return null;
    }

    /**
     * Same caching as getIcon, for the main image.
     */
    private Bitmap getImage(String imageUrl) {
        if (null != mApplicationContext) {
            if (null != mImageBitmap) {
                return mImageBitmap;
            }
            mImageBitmap = getBitmap(imageUrl, BeltaraImageHelper.MAIN);
            return mImageBitmap;
        }
        return null;
    }

    private Bitmap getBitmap(String imageUrl, int imageType) {
        return getBitmap(imageUrl, imageType, true);
    }

    /**
     * An empty URL returns null even when a placeholder is asked for; a loader miss gives the
     * placeholder only when isPlaceholderNeed is true.
     */
    private Bitmap getBitmap(String imageUrl, int imageType, boolean isPlaceholderNeed) {
        Bitmap bitmap = null;

        if (null != mApplicationContext && !imageUrl.equals("")) {
            Bitmap image = BeltaraHoood.getBeltaraLruImageLoader().getBitmapFromUrl(mApplicationContext, imageUrl, imageType);

            if (null != image) {
                bitmap = image;
            } else if (isPlaceholderNeed) {
                bitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(), R.drawable.placeholder);
            }
        }

        return bitmap;
    }

    /**
     * A colour not starting with "#" uses the named colour resource, and if that resource is
     * missing the view keeps its layout colour; a "#" value that Color.parseColor cannot read
     * throws IllegalArgumentException.
     */
    private void setTextColor(RemoteViews remoteViews, int viewId, String color, String defaultColorId) {
        if (color.equals("") || color.length() == 0 || !color.startsWith("#")) {
            final int resId = sResources.getIdentifier(defaultColorId, "color", sPackageName);
            if (resId != 0) remoteViews.setTextColor(viewId, sResources.getColor(resId));
        } else {
            remoteViews.setTextColor(viewId, Color.parseColor(color));
        }
    }

    /**
     * Same rules as setTextColor, but returns 0 when neither a "#" colour nor the named resource
     * is available.
     */
    private int getTextColor(String color, String defaultColorId) {
        if (color.equals("") || color.length() == 0 || !color.startsWith("#")) {
            final int resId = sResources.getIdentifier(defaultColorId, "color", sPackageName);
            if (resId != 0) return sResources.getColor(resId);
        } else {
            return Color.parseColor(color);
        }

        return 0;
    }

    /**
     * Resolves through getLocalResource, so an app without beltara_nc_icon gets
     * ic_launcher_background, and without that the bundled small icon.
     */
    private int getSmallIcon() {
        return getLocalResource("beltara_nc_icon", "drawable");
    }

    /**
     * Looks up the app's resource by name first. For non-raw types, a miss falls back to the
     * bundled drawables, matched by name prefix. beltara_nc_icon chains to ic_launcher_background,
     * which chains to ic_notification_small. Raw lookups never fall back, so 0 means "not found"
     * to getSound.
     */
    private int getLocalResource(String name, String type) {
        int resourceFound = sResources.getIdentifier(name, type, sPackageName);

        if (resourceFound == 0 && !type.equals("raw")) {

            if (name.startsWith("beltara_multimessage_indicator"))
                resourceFound = R.drawable.beltara_multimessage_indicator;
            else if (name.startsWith("beltara_multimessage_arrow_next"))
                resourceFound = R.drawable.beltara_multimessage_arrow_next;
            else if (name.startsWith("beltara_multimessage_arrow_previous"))
                resourceFound = R.drawable.beltara_multimessage_arrow_previous;
            else if (name.startsWith("beltara_nc_icon"))
                resourceFound = getLocalResource("ic_launcher_background", "drawable");
            else if (name.startsWith("ic_launcher_background"))
                resourceFound = R.drawable.ic_notification_small;
        }

        return resourceFound;
    }

    /**
     * Cancels every stored notification whose tag equals this object's tag, rebuilds the stored
     * id-to-tag map from the others and records the new id; for {"101":"promo","102":"news"} and
     * id 103 tagged "promo", 101 is cancelled and {"102":"news","103":"promo"} is stored.
     */
    private void cancel(BeltaraNotificationObject beltaraObject, int notificationId) {
        BeltaraLogUtils.d(TAG, "cancel() called with: beltaraNotificationObject notificationId = [" + notificationId + "]");

        // A null object or an empty tag skips the cancel and leaves the stored map untouched.
        if (null != beltaraObject && !beltaraObject.getTag().equals("")) {

            Map<String, String> globalNotificationMap = new HashMap<>();

            try {
                if (!BeltaraPrefManager.getStoredNotifications().equals("")) {
                    JSONObject jsonObject = new JSONObject(BeltaraPrefManager.getStoredNotifications());
                    Iterator<String> keys = jsonObject.keys();
                    BeltaraLogUtils.i(TAG, "Notification Tag: " + beltaraObject.getTag());
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = String.valueOf(jsonObject.get(key));
                        BeltaraLogUtils.d(TAG, "store id: " + key);
                        BeltaraLogUtils.d(TAG, "store tag: " + value);
                        if (beltaraObject.getTag().equals(value)) {
                            mNotificationManager.cancel(Integer.valueOf(key));
                            globalNotificationMap.remove(key);

                            // Subtract 1 from the badge count
                            BeltaraUtils.setBadgeCount(mApplicationContext, BeltaraPrefManager.getNotificationCount() - 1);

                        } else {
                            globalNotificationMap.put(key, value);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            globalNotificationMap.put(String.valueOf(notificationId), beltaraObject.getTag());
            BeltaraPrefManager.setNotificationsToStore(new JSONObject(globalNotificationMap).toString());
        }
    }

    /**
     * Checks only the non-silent channel together with the app-wide setting.
     */
    public static boolean canShowNotifications(Context context) {
        String channelId = BeltaraUtils.getAppPackageName(context) + ".beltara.notification.channel.id";

        return isNotificationChannelEnabled(context, channelId) && areNotificationsEnabled(context);
    }

    /**
     * On Android O and later, a channel that does not exist yet counts as enabled and an empty id
     * counts as disabled; below O the app-wide setting decides.
     */
    private static boolean isNotificationChannelEnabled(Context context, @Nullable String channelId) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                if (null == channel) {
                    return true;
                }
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * App-wide notification setting, checked on every API level.
     */
    private static boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }
}
