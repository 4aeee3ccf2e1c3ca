/*
 * Stand-in for the telmera utility library's Utils (outside code, not served): time, hashing,
 * random, text and device helpers. Also serves the callers of com.telmera.slp.utils.Utils, which
 * named the same helpers. Written from its callers in this tree.
 */
package com.telmera.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public final class Utils {

    private static final Random RANDOM = new Random();

    private Utils() {
    }

    /** Now, in Unix seconds. */
    public static long getTimestampNow() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Lower-case hex MD5 of the UTF-8 text; null gives null. */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "john" gives "John"; null and "" come back as they are. */
    public static String upperFirstChar(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** A random number from 0 to max, both included; max below 1 gives 0. */
    public static int randomNumber(int max) {
        if (max < 1) {
            return 0;
        }
        return RANDOM.nextInt(max + 1);
    }

    /** Shuffles the array in place. */
    public static void shuffleArray(String[] array) {
        if (array == null) {
            return;
        }
        for (int i = array.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            String tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /**
     * Messenger one-to-one tags look like "ONE_TO_ONE:<user id>[:<other id>]"; gives the first
     * id after the prefix, or null when there is none.
     */
    public static String getFbUserId(String tag) {
        if (tag == null) {
            return null;
        }
        String[] parts = tag.split(":");
        if (parts.length < 2 || parts[1].isEmpty()) {
            return null;
        }
        return parts[1];
    }

    /** Package of the default home app; "" when none is set. */
    public static String getLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || info.activityInfo.packageName == null) {
            return "";
        }
        return info.activityInfo.packageName;
    }

    /** Lower-case ISO country of the SIM, else of the default locale. */
    public static String getUserCountry(Context context) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
            }
        } catch (Exception e) {
            country = null;
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toLowerCase(Locale.US);
    }

    /** Whether text contains sub; a null text or sub gives false. */
    public static boolean stringContainsSubstring(String text, String sub, boolean caseSensitive) {
        if (text == null || sub == null) {
            return false;
        }
        if (caseSensitive) {
            return text.contains(sub);
        }
        return text.toLowerCase(Locale.getDefault()).contains(sub.toLowerCase(Locale.getDefault()));
    }

    /** Distance in metres; null when either location is missing. */
    public static Float distanceBetweenTwoLocations(Location from, Location to) {
        if (from == null || to == null) {
            return null;
        }
        return from.distanceTo(to);
    }
}
