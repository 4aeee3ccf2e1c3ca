package com.telmera.smartleftpage.library.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Signing certificate of an installed package, in the format of
 * com.telmera.security.Security ("AB:CD:..."), so the providers can compare the two.
 */
public class SecurityUtils {

    /**
     * SHA-1 of the first signing certificate of packageName. Null when the name is null, the
     * package is not installed or it holds no signature.
     */
    @SuppressWarnings("deprecation")
    public static String getCertificateSHA1Fingerprint(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            return sha1(info.signatures[0]);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String sha1(Signature signature) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
