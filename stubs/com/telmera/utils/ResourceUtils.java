/*
 * Stand-in for the telmera utility library's ResourceUtils (outside code, not served): reading
 * another package's resources, bitmap conversions and the status bar height. Also serves the
 * callers of com.telmera.slp.utils.ResourceUtils (getStatusBarHeight). Written from its callers.
 */
package com.telmera.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The resources of an installed package (this app's own for its own name); null if absent. */
    public static Resources getResourcesFromPackage(Context context, String packageName) {
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return context.getResources();
        }
        try {
            return context.getPackageManager().getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Opens the package's raw resource called rawName; null when there is none. */
    public static InputStream getRawFromApplication(Context context, String packageName, String rawName) {
        Resources res = getResourcesFromPackage(context, packageName);
        if (res == null) {
            return null;
        }
        int id = res.getIdentifier(rawName, "raw", packageName);
        if (id == 0) {
            return null;
        }
        return res.openRawResource(id);
    }

    public static Drawable getDrawableFromApplication(Context context, String packageName, int resId) {
        Resources res = getResourcesFromPackage(context, packageName);
        return res == null ? null : res.getDrawable(resId, null);
    }

    /** Text of the package's raw resource rawId; null when it can't be read. */
    public static String getJSONFromRaw(int rawId, Context context, String packageName) {
        Resources res = getResourcesFromPackage(context, packageName);
        if (res == null) {
            return null;
        }
        try {
            return StringUtils.stringWithInputStream(res.openRawResource(rawId));
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }

    /** Text of the file at path; null when it is missing or unreadable. */
    public static String getJSONFromFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            return StringUtils.stringWithInputStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** The drawable drawn into a bitmap of its intrinsic size (1x1 when it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** PNG of the bitmap in Base64. */
    public static String bitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Decodes what bitmapToString wrote; null when it is not an image. */
    public static Bitmap stringToBitmap(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Height of the system status bar in pixels; 0 when the system names none. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
