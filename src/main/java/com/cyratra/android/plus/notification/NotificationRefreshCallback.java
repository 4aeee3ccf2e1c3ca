package com.cyratra.android.plus.notification;

/**
 * Reports whether a notification refresh ended in a displayed notification or in an error.
 */
public interface NotificationRefreshCallback {

    /**
     * Notification content was fetched and notification displayed successfully to
     * the end user
     */
    void onNotificationRefreshSuccessful();

    /**
     * Notification content fetching or displaying failed
     * @param throwable the error
     */
    void onNotificationRefreshFailed(Throwable throwable);
}
