package com.cyratra.android.plus.push_notifications;

/**
 * Outcome of the push SDK's init; both methods are called on the main thread.
 */
public interface BeltaraInitCallback {
    void onSuccess();

    void onFailure();
}
