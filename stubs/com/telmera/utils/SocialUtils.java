/*
 * Stand-in for the telmera utility library's SocialUtils (outside code, not served): shape checks
 * of messaging identifiers, all null-safe.
 */
package com.telmera.utils;

public final class SocialUtils {

    private static final String SKYPE_ID = "(live:)?[a-zA-Z][a-zA-Z0-9._\\-]{5,31}";

    private SocialUtils() {
    }

    /** A WhatsApp JID: "<number>@s.whatsapp.net", or a group "<id>@g.us". */
    public static boolean isWhatsAppIdentifier(String identifier) {
        if (identifier == null) {
            return false;
        }
        return identifier.matches("[0-9\\-]+@s\\.whatsapp\\.net") || identifier.matches("[0-9\\-]+@g\\.us");
    }

    /** A numeric Facebook user or thread id. */
    public static boolean isFacebookIdentifier(String identifier) {
        return identifier != null && identifier.matches("[0-9]+");
    }

    /** A Skype name: a letter then 5 to 31 letters, digits, dots, dashes or underscores. */
    public static boolean isSkypeIdentifier(String identifier) {
        return identifier != null && identifier.matches(SKYPE_ID);
    }

    /** Two or more Skype names separated by commas. */
    public static boolean isSkypeGroupIdentifier(String identifier) {
        if (identifier == null || !identifier.contains(",")) {
            return false;
        }
        for (String part : identifier.split(",", -1)) {
            if (!isSkypeIdentifier(part.trim())) {
                return false;
            }
        }
        return true;
    }
}
