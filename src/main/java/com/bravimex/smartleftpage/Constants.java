package com.bravimex.smartleftpage;

import com.telmera.smartleftpage.library.provider.contact.ContactProvider;

import java.util.HashMap;

/**
 * Flags such as DEMO_MODE are compile-time constants, so branches testing them are always true or
 * always false.
 */
@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class Constants {
/* Config section */

    public final static boolean DEMO_MODE = false;

    // Delay before starting the animation when opening a card
    public final static long DELAY_EXPAND_CARD = 0;

    // Limit the fetch of options for cards
    public final static int FETCH_APPS_LIMIT = 4;
    public final static int FETCH_CONTACT_LIMIT = 4;
    public final static int FETCH_NEWS_LIMIT = 10;
    public final static int FETCH_SEE_MOR_APPS_LIMIT = 20;
    public final static int FETCH_MULTI_SELECT_LIMIT = 12;

    // Set maximum number of elements for the last search keywords (saved in sharedPreferences)
    public final static int MAX_COUNT_LAST_SEARCH_ITEMS = 10;

    // Set minimum number of elements to trigger saving the last search keyword
    public final static int LAST_SEARCH_MIN_HEIGHT_TO_SAVE_KEYWORD = 2;

    // Final primitive and String constants are inlined into callers. Code using them must be
    // recompiled when they change.
    public final static boolean OVERLOAD_ICONS = false;
    public final static boolean ROUNDED_ICONS = false;

    // These flags are non-final, so they can be switched at runtime. Their value depends on the
    // order in which code sets and reads them.
    public static boolean MULTI_SELECT_HIDE_APPS_CARD = true;
    public static boolean VIEWPAGER_PAGING_ENABLED;
    public static boolean GMAIL_SEARCH_ENBALED;
    public static boolean INDEX_FILES_INTO_DB;

    /****** DEBUGS ******/
    public static boolean DISABLED_LOG_IN_DEBUG = false;
/****************************************************************/
/********************* DEFAULT FOR SMART LEFT PAGE **************/
/****************************************************************/
    public final static boolean ACTIVITIES_FINISH_SYSTEM_ENABLE = false;

    /*
     * permet d'effectuer une recherche en mode directory service en plus du serach content provider (on obtient alors les
     * resultats locaux du telephone et les resultats du reseau)
     */
    public static boolean DIRECTORY_SEARCH_ENBALED = false;

    // -1 means no limit. SEARCH_LIMIT_CONTACTS and SEARCH_LIMIT_SETTINGS use the same -1 literal
    // and must change together with it.
    public static final int NO_LIMIT = -1;

    // 60 × 60 × 1000 = 3600000 ms. The product is computed in int and fits well below 2147483647.
    public static final long DURATION_AUTO_UPDATE_NEWS = 60 * 60 * 1000; // 1 hours
    // 24 × 60 × 60 × 1000 = 86400000 ms. This is also int arithmetic, widened to long only after
    // multiplying.
    public static final long DURATION_ONE_DAY = 24 * 60 * 60 * 1000; // 1 days
    public static final long DURATION_ANIMATION_EMPTY_STATES_FADE_IN_OUT = 150;

    /**
     * How many icon will be saved for tracking most used apps
     */
    public final static int SLP_TRACKING_NB_APP = 4;

    /**
     * Shared preferences file name
     */
    public final static String SLP_SHARED_PREFERENCES_NAME = "slp_shared_prefs";

    /** Keys for the last ads request / save **/
    public static final String SLP_ADS_LAST_REQUEST = "slp_ads_last_request";
    public static final String SLP_ADS_LAST_SAVE = "slp_ads_last_save";

    /**
     * Cardview defaultl Size
     */
    public final static int CARDVIEW_DEFAULT_NB_ITEM_COLLAPSED_VIEW = 4;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_SEARCH_APPS_COLLAPSED_VIEW = 4;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_EXPANDED_VIEW = 12;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_SEARCH_COLLAPSED_VIEW = 3;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_SEARCH_EXPANDED_VIEW = 10;
    public final static int CARDVIEW_DEFAULT_NB_NEWS_COLLAPSED_VIEW = 3;
    public final static int CARDVIEW_DEFAULT_NB_NEWS_EXPANDED_VIEW = 10;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_CALENDAR_COLLAPSED_VIEW = 1;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_SEARCH_EVENTS_COLLAPSED_VIEW = 3;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_SEARCH_EVENTS_EXPANDED_VIEW = 10;
    public final static int CARDVIEW_DEFAULT_NB_ITEM_CALENDAR_EXPANDED_VIEW = 3;

    public final static int SEARCH_MIN_INPUT_CHAR_APPS = 1;
    public final static int SEARCH_MIN_INPUT_CHAR_CONTACTS = 2;
    public final static int SEARCH_MIN_INPUT_CHAR_EVENTS = 2;
    public final static int SEARCH_MIN_INPUT_CHAR_FILES = 2;
    public final static int SEARCH_MIN_INPUT_CHAR_SETTINGS = 2;
    public final static int SEARCH_MIN_INPUT_CHAR_SMS = 2;
    public final static int SEARCH_MIN_INPUT_CHAR_MAILS = 2;

    public static final int SEARCH_LIMIT_APPS = NO_LIMIT;
    public static final int SEARCH_LIMIT_CONTACTS = -1;
    public static final int SEARCH_LIMIT_SETTINGS = -1;
    public static final int SEARCH_LIMIT_SMS = 50;
    public static final int SEARCH_LIMIT_MAILS = 50;
    public static final int SEARCH_LIMIT_FILES = 50;

    public final static boolean SEARCH_ENGINE_ENABLED = true;

    /**
     * Card that can be used into smart left page theme
     * We save the type to be compatible with application update and android retro compatibilty
     * If we dont change these values when updating app, it will still be the same
     * Careful if you change value
     */
    public final static int SLP_CARDVIEW_TYPE_APPLICATIONS = 0x01;
    // Types 0x08 and 0x09 are declared at the end of the class. A new type must take an unused
    // value such as 0x0b.
    public final static int SLP_CARDVIEW_TYPE_CONTACTS = 0x02;
    public final static int SLP_CARDVIEW_TYPE_NEWS = 0x03;
    public final static int SLP_CARDVIEW_TYPE_SUGGESTED_APPS = 0x04;
    public final static int SLP_CARDVIEW_TYPE_NEARBY_CONTACTS = 0x05;
    public final static int SLP_CARDVIEW_TYPE_WEATHER = 0x06;
    public final static int SLP_CARDVIEW_TYPE_EVENTS = 0x07;
    public final static int SLP_CARDVIEW_TYPE_NEWS_PUSH = 0x0a;

    /**
     * Config file
     */
    public final static String SLP_CONFIG_SP_KEY = "slp_config_prefs";

    /**
     * KEY used for tracking the last state of the services
     */
    public final static String SLP_LAST_STATE_WIKO_SERVICES = "slp_last_state_wiko_services";

    /**
     * KEY used for the app tracking timestamp
     */
    public final static String SLP_TRACKING_APP_TIMESTAMP = "slp_tracking_app_timestamp";

    /**
     * KEY used for checking the number of MB we have to index files database
     */
    public static long TRIGGER_MB_START_FILES_SYNC = 10;
    /* End Config section */

    public static final int LAUNCH_APP_ANIM_DURATION = 500;
    public static final int LAUNCH_APP_WAITING = 2000;
    public static final int LAUNCH_APP_DELAY = 200;

    public static final float APP_ALPHA_DISABLED = 0.2f;
    public static final float APP_ALPHA_ENABLED = 1f;

    /**
     * Pkg broadcast requires permission
     */
    public final static boolean ENABLE_BROADCAST_LISTENER_PERMISSION = false;
    public static final String SLP_PACKAGE_NAME = "com.bravimex.smartleftpage";

    /**
     * Launch files params
     */
    public static final String ACTION_LAUNCH_FILE = "com.telmera.slp.LAUNCH_FILES";
    public static final String ARG_LAUNCH_FILE_PATH = "com.telmera.slp.LAUNCH_FILES.path";
    public static final String ACTION_SYNC_LAUNCHER_FILES = "com.telmera.slp.PROVIDER_SYNC_LAUNCHER_FILES";
    public static final String ACTION_SYNC_LAUNCHER_APPS = "com.telmera.slp.PROVIDER_SYNC_LAUNCHER_APPS";
    public static final String ACTION_SYNC_LAUNCHER_CONTACTS = "com.telmera.slp.PROVIDER_SYNC_LAUNCHER_CONTACTS";
    public static final String ACTION_SYNC_LAUNCHER_DATA = "com.telmera.slp.PROVIDER_SYNC_LAUNCHER_DATA";

    public final static String GOOGLE_PLAY_HEAD = "https://play.google.com/store/apps/details?id=";
    // The concatenation of two constants is itself a compile-time constant.
    public final static String NEWS_REPUBLIC_DOWNLOAD = GOOGLE_PLAY_HEAD + "com.mobilesrepublic.appy";
    public final static String WEATHER_DOWNLOAD = GOOGLE_PLAY_HEAD + "com.bravimex.weatherlive";

    /**
     * Application packageName
     */
    public final static String PACKAGE_WHATSAPP = "com.whatsapp";
    public final static String PACKAGE_VIBER = "com.viber.voip";
    public final static String PACKAGE_FB_MESSENGER = "com.facebook.orca";
    public final static String PACKAGE_SKYPE = "com.skype.raider";
    public final static String PACKAGE_GMAIL = "com.google.android.gm";
    public final static String PACKAGE_MAIL = "com.android.email";
    public final static String PACKAGE_WECHAT = "com.tencent.mm";

    public final static String PACKAGE_DIALER = "com.android.dialer";
    public final static String PACKAGE_PHONE = "com.android.phone";
    public final static String PACKAGE_CONTACTS = "com.android.contacts";
    public final static String PACKAGE_SMS = "com.google.android.apps.messaging";
    // This is the same string as PACKAGE_SMS. Both names therefore share one entry in
    // mSmallIconMap.
    public final static String PACKAGE_GOOGLE_MESSENGER = "com.google.android.apps.messaging";
    public final static String PACKAGE_GOOGLE_PLAY_SERVICES = "com.google.android.gms";
    public final static String PACKAGE_LANRADEX = "app.lanradex.locator";

    /****************************************************************/
    /********************* Launcher Main *************************/
    /****************************************************************/
    public final static String TAGDEBUG = "DEBUG_SLP_DB";

    public final static String CARDVIEW_LAST_SEARCH_ITEMS = "com.bravimex.smartleftpage.LAST_SEARCH";

    /**
     * 包名到小图标资源的映射
     */
    public static HashMap<String, Integer> mSmallIconMap = new HashMap<>();
    static {
        mSmallIconMap.put(Constants.PACKAGE_WHATSAPP, R.drawable.ico_whatsapp);
        mSmallIconMap.put(Constants.PACKAGE_VIBER, R.drawable.ico_viber);
        mSmallIconMap.put(Constants.PACKAGE_FB_MESSENGER, R.drawable.ico_fb_messenger);
        mSmallIconMap.put(Constants.PACKAGE_SKYPE, R.drawable.ico_skype);
        mSmallIconMap.put(Constants.PACKAGE_GMAIL, R.drawable.ico_gmail);
        mSmallIconMap.put(Constants.PACKAGE_WECHAT, R.drawable.ico_wechat);
        mSmallIconMap.put(Constants.PACKAGE_PHONE, R.drawable.ico_phone);
        // Placed after PACKAGE_PHONE, so this result overrides it if the two packages are equal.
        mSmallIconMap.put(ContactProvider.getDefaultDialer(), R.drawable.ico_phone);
        mSmallIconMap.put(Constants.PACKAGE_DIALER, R.drawable.ico_phone);
        mSmallIconMap.put(Constants.PACKAGE_MAIL, R.drawable.ico_email);
        mSmallIconMap.put(ContactProvider.getDefaultAppSms(), R.drawable.ico_messages);
        mSmallIconMap.put(Constants.PACKAGE_SMS, R.drawable.ico_messages);
        // Overrides the ico_messages entry put just above for the same package, so that package
        // shows ico_g_messenger.
        mSmallIconMap.put(Constants.PACKAGE_GOOGLE_MESSENGER, R.drawable.ico_g_messenger);
        mSmallIconMap.put(Constants.PACKAGE_LANRADEX, R.drawable.ico_lanradex);
        mSmallIconMap.put(Constants.PACKAGE_CONTACTS, R.drawable.ico_contacts);
        // Runs after PACKAGE_CONTACTS, so this result wins if the two packages are equal.
        mSmallIconMap.put(ContactProvider.getDefaultContact(), R.drawable.ico_contacts);
    }

    public final static long SLP_TIME_TO_WAIT_BEFORE_HIDE_CARDVIEW = 1000;

    /****************************************************************/
    /********************* Launcher Main - CardView **************/
    /****************************************************************/
    public final static int SLP_CARDVIEW_TYPE_ADS = 0x08;
    public final static int SLP_CARDVIEW_TYPE_UPDATE_LAUNCHER = 0x09;
}
