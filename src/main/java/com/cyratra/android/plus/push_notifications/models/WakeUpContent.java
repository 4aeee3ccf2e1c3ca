package com.cyratra.android.plus.push_notifications.models;

/**
 * A "wake" push: it carries only its message id.
 */
public class WakeUpContent {
    private final String messageId;

    public WakeUpContent(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
