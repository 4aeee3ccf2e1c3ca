/*
 * Holds the library's shared values: package names of phone and messaging apps, contact-data MIME
 * types, conversation-id markers, provider authority suffixes, limits and feature flags. Every
 * member is static, so callers read them without an instance. The one non-final field, demoMode,
 * starts out as the DemoMode singleton.
 */
package com.telmera.smartleftpage.library;

import com.telmera.smartleftpage.library.demo.DemoMode;

public class Constants {

    /**
     * Loading Constants for the first time also creates the DemoMode instance. The field is not
     * final, so code can replace it, and after that it no longer matches DemoMode.getInstance().
     */
    public static DemoMode demoMode = DemoMode.getInstance();

    public static final String LIBRARY_PACKAGE_NAME = "com.telmera.smartleftpage.library";


  //DB settings
    public static final long DB_TABLE_MAX_ITEMS_LOG_NOTIFICATIONS = 10000L;
    public static final long DB_TABLE_MAX_ITEMS_LOG_APPLICATIONS = 10000L;

    //Phone apps
    public static final String PACKAGE_MAIL = "com.android.email";
    /**
     * Some roles have more than one entry, such as three phone packages and two contacts packages,
     * giving alternative package names for the same kind of app.
     */
    public static final String PACKAGE_GMAIL = "com.google.android.gm";
    public static final String PACKAGE_NEWS_REPUBLIC = "com.mobilesrepublic.appy";
    public static final String PACKAGE_PHONE = "com.android.dialer";
    public static final String PACKAGE_PHONE_GOOGLE = "com.google.android.dialer";
    public static final String PACKAGE_PHONE_2 = "com.android.phone";
    public static final String PACKAGE_SMS = "com.android.mms";
    public static final String PACKAGE_GOOGLE_MESSENGER = "com.google.android.apps.messaging";
    public static final String PACKAGE_FB_MESSENGER = "com.facebook.orca";
    public static final String PACKAGE_CONTACTS = "com.android.contacts";
    public static final String PACKAGE_CONTACTS_GOOGLE = "com.google.android.contacts";
    public static final String PACKAGE_WEATHER = "com.bravimex.weather3";

    //Third party
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_SKYPE = "com.skype.raider";
    public static final String PACKAGE_VIBER = "com.viber.voip";
    public static final String PACKAGE_LANRADEX = "app.lanradex.locator";

    //WeChat app id
    public static final String WE_CHAT_API_KEY = "YOUR_WECHAT_APP_ID";

    //Data MIMETYPE
    public static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
    /**
     * These follow the platform's contacts Data-row MIME type form, vnd.android.cursor.item/...
     * The phone and email values equal the standard ContactsContract phone and email item types.
     * The others name rows that messaging apps add to contacts.
     */
    public static final String MIMETYPE_EMAIL = "vnd.android.cursor.item/email_v2";
    public static final String MIMETYPE_VIBER_CALL = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_call";
    public static final String MIMETYPE_VIBER_GOOGLE_VOICE = "vnd.android.cursor.item/vnd.com.viber.voip.google_voice_message";
    public static final String MIMETYPE_VIBER_MESSAGE = "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message";
    public static final String MIMETYPE_VIBER_OUT_CALL = "vnd.android.cursor.item/vnd.com.viber.voip.viber_out_call_viber";
    public static final String MIMETYPE_WHATSAPP_VOIP = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
    public static final String MIMETYPE_WHATSAPP_PROFILE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
    public static final String MIMETYPE_SKYPE_CHAT = "vnd.android.cursor.item/com.skype.android.chat.action";
    public static final String MIMETYPE_SKYPE_CALL = "vnd.android.cursor.item/com.skype.android.skypecall.action";
    public static final String MIMETYPE_SKYPE_VIDEO = "vnd.android.cursor.item/com.skype.android.videocall.action";
    public static final String MIMETYPE_FACEBOOK = "vnd.android.cursor.item/vnd.facebook.profile";

  //Conversation id settings
    public static final String WHATSAPP_SUFFIX_USER = "@s.whatsapp.net";
    /**
     * The suffixes and prefixes tell one-to-one conversation ids apart from group ids. The
     * separators are for strings that contain group parts.
     */
    public static final String WHATSAPP_SUFFIX_GROUP = "@g.us";
    public static final String WHATSAPP_GROUP_SEPARATOR = " @ ";
    public static final String SKYPE_GROUP_SEPARATOR = ",";
    public static final String FB_MESSENGER_PREFIX_USER = "ONE_TO_ONE:";
    public static final String FB_MESSENGER_PREFIX_GROUP = "GROUP:";

    public static final int MAX_CONTACTS_INITIALIZE = 20;

    public static final int MAX_LANRADEX_CONTACTS = 20;

    /**
     * Each suffix is appended to the configured base provider authority, as OpenFileActivitySLPLib
     * does for the file suffix. The result must match a provider declared in the manifest.
     */
    public static final String AUTHORITY_EXTENSION_PROVIDER_APPLICATION = ".provider.application";
    /**
     * This has the same value as AUTHORITY_EXTENSION_PROVIDER_CONTACT, so both build the same
     * authority.
     */
    public static final String AUTHORITY_EXTENSION_TEST_EXIST =  ".provider.contact";
    public static final String AUTHORITY_EXTENSION_PROVIDER_CONTACT = ".provider.contact";
    public static final String AUTHORITY_EXTENSION_PROVIDER_FILE = ".provider.openfile";

    /**
     * Because these are constant booleans, code that branches on them in other classes is fixed at
     * compile time, so flipping one takes a rebuild of its users.
     */
    public static final boolean NOTICE_ENABLE_SMS = false;
    public static final boolean NOTICE_ENABLE_PHONE = false;
    public static final boolean NOTICE_ENABLE_MAIL = true;

}
