package com.bravimex.smartleftpage.manager;

/**
 * Table and column names of the settings search database
 */
public class SettingsSearchColumns {

    /** Tables contained interface */
    public interface Tables {
        /**
         * These values are the SQL table names that queries refer to. Changing one makes queries
         * miss tables in databases that were created with the old name.
         */
        public static final String TABLE_META_INDEX = "meta_index";
        public static final String TABLE_PREFS_INDEX = "prefs_index";
        /**
         * Column names in IndexColumns follow the same rule. The _NORMALIZED columns sit beside
         * the raw columns they pair with, and "docid" is the rowid alias used by SQLite full-text
         * tables.
         */
        public static final String TABLE_SAVED_QUERIES = "saved_queries";
    }

    /** Default column of the index table */
    public interface IndexColumns {

        /** User ID */
        public static final String USER_ID = "user_id";

        /** Unique id of the result */
        public static final String DATA_KEY_REF = "data_key_reference";
        /** PreF Title */
        public static final String DATA_TITLE = "data_title";
        /** PreF Title Normalized */
        public static final String DATA_TITLE_NORMALIZED = "data_title_normalized";
        /** PreF Summary On */
        public static final String DATA_SUMMARY_ON = "data_summary_on";
        /** PreF Summary On Normalized */
        public static final String DATA_SUMMARY_ON_NORMALIZED = "data_summary_on_normalized";
        /** PreF Summary Off */
        public static final String DATA_SUMMARY_OFF = "data_summary_off";
        /** PreF Summary Off Normalized */
        public static final String DATA_SUMMARY_OFF_NORMALIZED = "data_summary_off_normalized";
        /** PreF Entries */
        public static final String DATA_ENTRIES = "data_entries";
        /** PreF Keywords */
        public static final String DATA_KEYWORDS = "data_keywords";
        /** Preferences Screen Title */
        public static final String SCREEN_TITLE = "screen_title";
        /** Rank of the search result */
        public static final String DATA_RANK = "data_rank";
        /**  Icon of the result */
        public static final String ICON = "icon";
        /**  The action for the intent when the search is clicked. */
        public static final String INTENT_ACTION = "intent_action";
        /**  Target class used to build the Intent.  */
        public static final String INTENT_TARGET_CLASS = "intent_target_class";
        /**  Target package used to build the Intent.  */
        public static final String INTENT_TARGET_PACKAGE = "intent_target_package";
        /**
         * The language code for language the value in the index is in,
         * e.g. Locale.ENGLISH.getLanguage().
         */
        public static final String LOCALE = "locale";
        /**  Class name of the fragment  */
        public static final String CLASS_NAME = "class_name";
        /** Whether the entry is enabled */
        public static final String ENABLED = "enabled";
        /** Docid for cursor queries */
        public static final String DOCID = "docid";
    }
}
