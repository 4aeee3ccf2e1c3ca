/*
 * Stand-in for the telmera security library's Security (outside code, not served): the SHA-1
 * fingerprint of this app's own signing certificate, as upper-case hex pairs joined by ':'
 * ("AB:CD:…"). It asks the library's SecurityUtils, so the two the providers compare are made
 * the same way.
 */
package com.telmera.security;

import android.content.Context;

import com.telmera.smartleftpage.library.utils.SecurityUtils;

public final class Security {

    private Security() {
    }

    /** Null when the app's package info holds no signature. */
    public static String getCertificateSHA1Fingerprint(Context context) {
        return SecurityUtils.getCertificateSHA1Fingerprint(context, context.getPackageName());
    }
}
