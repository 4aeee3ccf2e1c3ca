// Stand-in for the core news SDK's Kibana helper (com.cyratra.android.utils.network), written from its callers.
package com.cyratra.android.utils.network;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class KibanaUtils {
    /** The current time as ISO-8601 in UTC, e.g. 2026-12-17T11:53:32.123Z. */
    public static String getISO8601currentTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
