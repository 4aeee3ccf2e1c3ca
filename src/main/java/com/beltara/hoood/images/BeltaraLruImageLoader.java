package com.beltara.hoood.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.LruCache;

import com.beltara.hoood.transport.BeltaraThreadPool;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Notification images by URL, kept in a memory LRU cache. A download asked for on the main thread
 * runs on the BeltaraThreadPool and is waited for; other threads download in place.
 */
public class BeltaraLruImageLoader {

    private static final String TAG = "BeltaraLruImageLoader";
    private static final long TIMEOUT_SECONDS = 15;

    private final LruCache<String, Bitmap> mCache;

    public BeltaraLruImageLoader(Context context) {
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The bitmap at url for imageType, from the cache or downloaded; null on failure.
     */
    public Bitmap getBitmapFromUrl(Context context, final String url, final int imageType) {
        if (url == null || url.length() == 0) return null;
        final String key = imageType + ":" + url;
        Bitmap cached = mCache.get(key);
        if (cached != null) return cached;
        try {
            Bitmap bitmap;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Future<Bitmap> future = BeltaraThreadPool.getInstance().add(new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws Exception {
                        return BeltaraImageHelper.download(url, imageType);
                    }
                });
                bitmap = future == null ? null : future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } else {
                bitmap = BeltaraImageHelper.download(url, imageType);
            }
            if (bitmap != null) mCache.put(key, bitmap);
            return bitmap;
        } catch (Exception e) {
            BeltaraLogUtils.e(TAG, "Image not loaded: " + url + " " + e);
            return null;
        }
    }
}
