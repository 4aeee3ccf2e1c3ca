// Stand-in for the core news SDK's device-details helper (com.cyratra.android.utils), written from its callers.
package com.cyratra.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SdkDetailsHelper {
    /** The SIM's ISO country in lower case, or "undefined" when there is none. */
    public static String getSimCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        return TextUtils.isEmpty(country) ? "undefined" : country.toLowerCase();
    }
}
