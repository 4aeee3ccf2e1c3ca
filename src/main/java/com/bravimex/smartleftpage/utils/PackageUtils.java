package com.bravimex.smartleftpage.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bravimex.smartleftpage.Constants;
import com.telmera.utils.ResourceUtils;
import com.telmera.utils.Utils;

import java.io.InputStream;

/**
 * Helpers around installed packages, store links, launcher and contact pictures.
 */
public class PackageUtils {

    private static final String TAG = "PackageUtils";

    private static final String PACKAGE_LANRADEX = Constants.PACKAGE_LANRADEX;

    public static void hideVirtualKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Screen density (1.0 for mdpi). */
    public static float getDensityRatio(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Opens the store page of the package: the market app, else the store web page. */
    public static void getAppFromMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.GOOGLE_PLAY_HEAD + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException e2) {
                AppLogger.e(TAG, "no store for " + packageName);
            }
        }
    }

    public static void startLanradexApp(Context context) {
        startLanradexApp(context, true);
    }

    /**
     * Starts the nearby-contacts app, or its store page when it is not installed. newTask adds
     * FLAG_ACTIVITY_NEW_TASK, needed when the context is not an activity.
     */
    public static void startLanradexApp(Context context, boolean newTask) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_LANRADEX);
        if (intent == null) {
            getAppFromMarket(context, PACKAGE_LANRADEX);
            return;
        }
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            getAppFromMarket(context, PACKAGE_LANRADEX);
        }
    }

    public static void startContactsApp(Context context) {
        startCategoryApp(context, Intent.CATEGORY_APP_CONTACTS);
    }

    public static void startCalendarApp(Context context) {
        startCategoryApp(context, Intent.CATEGORY_APP_CALENDAR);
    }

    private static void startCategoryApp(Context context, String category) {
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.e(TAG, "no app for " + category);
        }
    }

    /**
     * The icon the page shows instead of the package's own one (the small communication-app icons
     * of Constants), only while Constants.OVERLOAD_ICONS is on; null otherwise.
     */
    public static Drawable getOverloadIcon(Context context, String packageName) {
        if (!Constants.OVERLOAD_ICONS || packageName == null) {
            return null;
        }
        Integer resId = Constants.mSmallIconMap.get(packageName);
        if (resId == null) {
            return null;
        }
        return context.getResources().getDrawable(resId);
    }

    /** The package's icon, or null when it is not installed. */
    public static Drawable getPackageDrawableIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Bitmap getPackageIcon(Context context, String packageName) {
        Drawable icon = getPackageDrawableIcon(context, packageName);
        return icon == null ? null : ResourceUtils.drawableToBitmap(icon);
    }

    /** The package's label, or null when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The package of the default home app; "" when there is none. */
    public static String getLauncherPackage(Context context) {
        return Utils.getLauncherPackage(context);
    }

    /** The contact's photo, or null when it has none or it can't be read. */
    public static Drawable getPictureContact(Context context, String contactId) {
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
            if (is == null) {
                return null;
            }
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "contact picture " + contactId + ": " + e);
            return null;
        }
    }

    /** A circular copy of the drawable. */
    public static Drawable getDrawableRounded(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(Resources.getSystem(), ResourceUtils.drawableToBitmap(drawable));
        rounded.setCircular(true);
        return rounded;
    }
}
