package com.cyratra.android.plus.notification;

import com.cyratra.android.api.TBPlacement;

import java.io.Serializable;

/**
 * The read-more page: the photo comes from a regular placement, and the text and click target from
 * the read-more placement.
 */
class ReadMoreNotificationItem implements Serializable {
    private TBPlacement photoPlacement;
    private TBPlacement contentPlacement;

    ReadMoreNotificationItem(TBPlacement photoPlacement, TBPlacement contentPlacement) {
        this.photoPlacement = photoPlacement;
        this.contentPlacement = contentPlacement;
    }

    TBPlacement getPhotoPlacement() {
        return photoPlacement;
    }

    TBPlacement getContentPlacement() {
        return contentPlacement;
    }
}
