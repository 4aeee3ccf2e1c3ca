/*
 * Holds app-wide constant values: identifier prefixes, suffixes and separators, contact-data MIME
 * type strings, package names, feature flags and table size limits. It also holds one shared
 * demo-mode instance and a lookup for a demo folder on external storage. Every member is static,
 * and getDemoFolder checks the file system again on each call instead of caching a result.
 */
package com.telmera.slp;

import android.os.Environment;

import com.telmera.smartleftpage.library.demo.DemoMode;

import java.io.File;

public class Constants {

    public static final String WE_CHAT_API_KEY = "WECHAT_APP_ID_PLACEHOLDER";

    /**
     * Two suffixes, one named for users and one for groups; the group separator after them has one
     * space on each side, three characters in all.
     */
    public static final String WHATSAPP_SUFFIX_USER = "@s.whatsapp.net";
    public static final String WHATSAPP_SUFFIX_GROUP = "@g.us";
    public static final String WHATSAPP_GROUP_SEPARATOR = " @ ";

    /**
     * Unlike the suffixes above, these are prefixes, each ending in a colon.
     */
    public static final String FB_MESSENGER_PREFIX_USER = "ONE_TO_ONE:";
    public static final String FB_MESSENGER_PREFIX_GROUP = "GROUP:";

    public static final String SKYPE_GROUP_SEPARATOR = ",";

    /**
     * Caps the contacts loaded at start and the Lanradex contacts, 20 each.
     */
    public static final int MAX_CONTACTS_INITIALIZE = 20;

    public static final int MAX_LANRADEX_CONTACTS = 20;

    /**
     * Only mail is enabled. These flags are compile-time constants, so other classes that read
     * them have the value inlined and must be rebuilt after a change.
     */
    public static final boolean NOTICE_ENABLE_MAIL = true;
    public static final boolean NOTICE_ENABLE_PHONE = false;
    public static final boolean NOTICE_ENABLE_SMS = false;

    /**
     * The first two are the Android contacts provider's standard phone and email item types; the
     * rest are vendor-specific item types.
     */
    public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
    public static final String MIMETYPE_EMAIL = "vnd.android.cursor.item/email_v2";

    public static final String MIMETYPE_WHATSAPP_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    public static final String MIMETYPE_WHATSAPP_VOIP = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
    public static final String MIMETYPE_VIBER_MESSAGE = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message";
    public static final String MIMETYPE_VIBER_CALL = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call";
    public static final String MIMETYPE_VIBER_GOOGLE_VOICE = "vnd.android.cursor.item/vnd.com.viber.voip.google_voice_message";
    public static final String MIMETYPE_VIBER_OUT_CALL = "vnd.android.cursor.item/vnd.com.viber.voip.viber_out_call_viber";
    public static final String MIMETYPE_SKYPE_CHAT = "vnd.android.cursor.item/com.skype.android.chat.action";
    public static final String MIMETYPE_SKYPE_CALL = "vnd.android.cursor.item/com.skype.android.skypecall.action";
    public static final String MIMETYPE_SKYPE_VIDEO = "vnd.android.cursor.item/com.skype.android.videocall.action";

    public static final String MIMETYPE_FACEBOOK = "vnd.android.cursor.item/vnd.facebook.profile";

    /**
     * Phone has two alternative package entries, and mail likewise has two.
     */
    public static final String PACKAGE_PHONE = "com.android.dialer";
    public static final String PACKAGE_PHONE_2 = "com.android.phone";
    public static final String PACKAGE_SMS = "com.android.mms";
    public static final String PACKAGE_CONTACTS = "com.android.contacts";
    public static final String PACKAGE_MAIL = "com.android.email";
    public static final String PACKAGE_GMAIL = "com.google.android.gm";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_FB_MESSENGER = "com.facebook.orca";
    public static final String PACKAGE_VIBER = "com.viber.voip";
    public static final String PACKAGE_SKYPE = "com.skype.raider";
    public static final String PACKAGE_WECHAT = "com.tencent.mm";

    public static final String PACKAGE_GOOGLE_MESSENGER = "com.google.android.apps.messaging";

    public static final String PACKAGE_NEWS_REPUBLIC = "com.mobilesrepublic.appy";

    public static final String PACKAGE_LANRADEX = "app.lanradex.locator";

    public static final String PACKAGE_LAUNCHER_WIKO = "com.telmera.launcher";
    public static final String PACKAGE_LAUNCHER_APE_3 = "com.bravimex.launcher3";
    public static final String PACKAGE_LAUNCHER_LAMA = "com.telmera.lamalauncher";

    public static final String PACKAGE_WEATHER3 = "com.bravimex.weather3";
    public static final String PACKAGE_WEATHERGO = "com.bravimex.weathergo";

    /**
     * Set by DemoMode.getInstance() when Constants is first initialized; the field is not final,
     * so any code can replace it.
     */
    public static DemoMode demoMode = DemoMode.getInstance();

    /**
     * Tries the hidden ".nr_files" folder first, then "nr_files", both directly under the external
     * storage root, and returns the absolute path of the first that exists. If both exist, the
     * hidden one wins. If neither exists it returns an empty string, so callers must test for
     * that. File.exists is also true for a plain file with that name.
     */
    public static final String getDemoFolder() {
        File f = null;
        String demo_folder_path = Environment.getExternalStorageDirectory() + "/";
        // First try to get hidden folder
        f = new File(demo_folder_path + ".nr_files");
        if(f.exists()){
            return f.getAbsolutePath();
        }
        else{
            // Try to get the folder
            f = new File(demo_folder_path + "nr_files");
            if(f.exists()){
                return f.getAbsolutePath();
            }
            else{
                return "";
            }
        }
    }

    /**
     * Caps the rows of the application and notification log tables at ten thousand each, typed
     * long.
     */
    public static final long DB_TABLE_MAX_ITEMS_LOG_APPLICATIONS = 10000;

    public static final long DB_TABLE_MAX_ITEMS_LOG_NOTIFICATIONS = 10000;

}
