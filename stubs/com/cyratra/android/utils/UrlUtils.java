// Stand-in for the core news SDK's URL helper (com.cyratra.android.utils), written from its callers.
// Thumbnail URLs of this stand-in carry their size as a "/<width>x<height>/" path segment.
package com.cyratra.android.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern SIZE_SEGMENT = Pattern.compile("/\\d+x\\d+/");

    /** Rewrites the first size segment to the given size; a URL without one is returned unchanged. */
    public static String replaceImageSizeInUrl(String url, int height, int width) {
        if (url == null) {
            return null;
        }
        Matcher matcher = SIZE_SEGMENT.matcher(url);
        return matcher.find() ? url.substring(0, matcher.start()) + "/" + width + "x" + height + "/"
                + url.substring(matcher.end()) : url;
    }
}
