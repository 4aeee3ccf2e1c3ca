package com.beltara.hoood.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads notification images and scales them to the size their slot needs.
 */
public class BeltaraImageHelper {

    /** Banner and big picture of a notification. */
    public static final int MAIN = 0;
    /** Icon, arrows and indicator of a notification. */
    public static final int ICON = 1;

    private static final int MAIN_MAX_SIZE = 1024;
    private static final int ICON_MAX_SIZE = 256;

    /**
     * Downloads and decodes the image at url, scaled down for imageType. Null when it can't be read.
     */
    static Bitmap download(String url, int imageType) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        InputStream in = conn.getInputStream();
        try {
            return scale(BitmapFactory.decodeStream(in), imageType);
        } finally {
            in.close();
        }
    }

    /**
     * Scales bitmap down, keeping its aspect ratio, so that its longer side fits imageType's size.
     */
    static Bitmap scale(Bitmap bitmap, int imageType) {
        if (bitmap == null) return null;
        int max = imageType == ICON ? ICON_MAX_SIZE : MAIN_MAX_SIZE;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= max) return bitmap;
        float ratio = (float) max / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }
}
