/*
 * Callback for content loading: receives either the loaded TBContent or the non-null failure.
 */
package com.cyratra.android.plus.notification;

import android.support.annotation.NonNull;

interface TBNotificationContentCallback {
    void onLoadedContent(@NonNull TBContent content);

    void onFailedToLoadContent(@NonNull Throwable error);

}
