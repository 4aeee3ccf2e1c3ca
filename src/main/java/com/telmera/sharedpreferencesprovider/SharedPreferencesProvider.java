package com.telmera.sharedpreferencesprovider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the preferences another package publishes through its provider
 * "content://<package>.shared.preferences/<key>" (a row with a "value" column).
 */
public class SharedPreferencesProvider {

    public static final String AUTHORITY_SUFFIX = ".shared.preferences";
    public static final String COLUMN_VALUE = "value";

    private final Context mContext;

    private SharedPreferencesProvider(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static SharedPreferencesProvider getInstance(Context context) {
        return new SharedPreferencesProvider(context);
    }

    /**
     * The boolean that ownerPackage publishes under key ("true"/"false" or 1/0); defValue when
     * the package, its provider or the key is absent.
     */
    public boolean getBoolean(String key, boolean defValue, String ownerPackage) {
        Uri uri = Uri.parse("content://" + ownerPackage + AUTHORITY_SUFFIX + "/" + Uri.encode(key));
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, new String[]{COLUMN_VALUE}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return defValue;
            }
            int index = cursor.getColumnIndex(COLUMN_VALUE);
            if (index < 0 || cursor.isNull(index)) {
                return defValue;
            }
            String value = cursor.getString(index);
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        } catch (SecurityException | IllegalArgumentException e) {
            return defValue;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
