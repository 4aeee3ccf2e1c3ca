/*
 * Holds the column names, content URIs and MIME types for two content providers, contacts and
 * session, each under its own authority. The column interfaces extend BaseColumns, so Contacts and
 * Session also expose _ID and _COUNT alongside their own names.
 */
package app.lanradex.provider.contract;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class LanradexContract {
    private static final String BASE_AUTHORITY = "app.lanradex.locator.provider";
    private static final String BASE_CONTENT_TYPE = "vnd.app.lanradex.locator";

    public interface ContactsColumns extends BaseColumns {
        public static final String AVATAR_URI = "avatar_uri";
        public static final String DEVICE_CONTACT_ID = "device_contact_id";
        public static final String DISPLAY_NAME = "display_name";
        public static final String DISTANCE = "distance";
        public static final String FRESHNESS = "freshness";
        public static final String IS_IN_GHOST_MODE = "is_in_ghost_mode";
        public static final String UUID = "uuid";
    }

    public static class Contacts implements ContactsColumns {
        public static final String AUTHORITY = "app.lanradex.locator.provider.contacts";
        /**
         * Parsed from a literal rather than built from AUTHORITY, so the two strings must be
         * changed together or the URIs will name a different authority from the one declared.
         */
        private static final Uri AUTHORITY_URI = Uri.parse("content://app.lanradex.locator.provider.contacts");
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Contacts.AUTHORITY_URI, "contacts");
        public static final Uri CONTENT_URI_WITH_LIMIT = Uri.withAppendedPath(Contacts.CONTENT_URI, "limit/");
        /**
         * Yields "vnd.android.cursor.dir/vnd.app.lanradex.locator.contacts", a multi-row directory
         * MIME type.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_CONTENT_TYPE + ".contacts";
        public static final String LIMIT = "limit";
        public static final String TABLE = "contacts";

        /**
         * The private constructor stops instantiation from outside, leaving only the static
         * constants.
         */
        private Contacts() {}
    }

    public interface SessionColumns extends BaseColumns {
        public static final String STATE = "state";
    }

    public static class Session implements SessionColumns {
        public static final String AUTHORITY = "app.lanradex.locator.provider.session";
        private static final Uri AUTHORITY_URI = Uri.parse("content://app.lanradex.locator.provider.session");
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Session.AUTHORITY_URI, "session");
        /**
         * Built the same way as the Contacts type, giving
         * vnd.android.cursor.dir/vnd.app.lanradex.locator.session.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_CONTENT_TYPE + ".session";
        public static final String TABLE = "session";

        private Session() {}
    }
}
