/*
 * Turns rows from a settings-search cursor into SearchSettings records appended to the caller's
 * list, resolving a package context per row for icon loading. For rows that name only a package,
 * the context is cached in the returned map keyed by package. The other rows use the
 * com.android.settings context. The first three rows also get a SearchSettingsView with the
 * keyword bolded in its label. The cursor is closed before the method returns.
 */
package com.bravimex.smartleftpage.slputils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.bean.SearchSettings;
import com.bravimex.smartleftpage.ui.SearchSettingsView;
import com.telmera.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsUtils {
    public static final String TAG = SettingsUtils.class.getSimpleName();

    /**
     * Returns the package-to-context cache built while reading. A failed lookup is stored as null;
     * because get then returns null, the next row for that package tries the lookup again.
     */
    private static HashMap<String, Context> showSettings(Activity activity, Cursor cursor, String mKeyword, ArrayList<SearchSettings> mContactNames){
        HashMap<String, Context> applicationContextHM = new HashMap<>();
        // A null or empty cursor adds no records and yields an empty map.
        if(cursor != null && cursor.getCount() > 0) {
            final int dataTitle = cursor.getColumnIndex("data_title");
            final int dataSummaryOn = cursor.getColumnIndex("data_summary_on");
            final int dataSummaryOff = cursor.getColumnIndex("data_summary_off");
            final int peKey = cursor.getColumnIndex("data_entries");
            final int prefIcon = cursor.getColumnIndex("icon");
            final int prefTargetClass = cursor.getColumnIndex("intent_target_class");
            final int prefTargetPackage = cursor.getColumnIndex("intent_target_package");
            final int prefKeyReference = cursor.getColumnIndex("data_key_reference");
            int i = 0;
            while(cursor.moveToNext()) {
                String title = cursor.getString(dataTitle);
                String summaryOn = cursor.getString(dataSummaryOn);
                String summaryOff = cursor.getString(dataSummaryOff);
                String entries = cursor.getString(peKey);
                String icon = cursor.getString(prefIcon);
                String targetClass = cursor.getString(prefTargetClass);
                String targetPackage = cursor.getString(prefTargetPackage);
                String key = cursor.getString(prefKeyReference);
                Context ctx = null;

                LogUtil.d(TAG, "title:"+title);
                LogUtil.d(TAG, "summaryOn:"+summaryOn);
                LogUtil.d(TAG, "summaryOff:"+summaryOff);

                // Rows with a target package but no target class take resources from that package.
                // All other rows, including those with a class, use the Settings app's context.
                if (TextUtils.isEmpty(targetClass) && !TextUtils.isEmpty(targetPackage)) {
                    ctx = applicationContextHM.get(targetPackage);
                    if(ctx == null) {
                        try {
                            ctx = activity.createPackageContext(targetPackage, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            LogUtil.e(TAG, "Cannot create Context for package: " + targetPackage);
                        }
                        applicationContextHM.put(targetPackage, ctx);
                    }
                } else {
                    try {
                        ctx = activity.createPackageContext("com.android.settings", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                int iconResIdInt;
                if (TextUtils.isEmpty(icon)) {
                    iconResIdInt = R.drawable.empty_icon;
                } else {
                    // The icon column holds a numeric resource id that is later resolved against
                    // ctx; a non-numeric value throws NumberFormatException out of the method.
                    iconResIdInt = Integer.parseInt(icon);

                }
                SearchSettings records = new SearchSettings();
                records.context = ctx;
                records.title = title;
                records.summaryOn = summaryOn;
                records.summaryOff = summaryOff;
                records.entries = entries;
                records.iconResId = iconResIdInt;
                records.key = key;
                mContactNames.add(records);

                // i counts the views built and rises only inside this branch, so exactly the first
                // three rows get a view.
                boolean legacy = i < 3;
                if (legacy) {
                    SearchSettingsView searchSettings = new SearchSettingsView(activity);
                    searchSettings.setLabel(SearchUtils.boldStringWithKey(activity.getApplicationContext(), title, mKeyword));
                    // Icons load through ctx. Without a ctx the view gets no avatar, and a missing
                    // resource is logged and skipped.
                    if (iconResIdInt != R.drawable.empty_icon) {
                        if (ctx != null) {
                            try {
                                Drawable iconDrawable = ctx.getDrawable(iconResIdInt);
                                searchSettings.setAvatar(iconDrawable);
                            } catch (Resources.NotFoundException e) {
                                LogUtil.e(TAG, "Cannot load Drawable for " + title);
                            }
                        }
                    } else {
                        searchSettings.setAvatar(R.drawable.empty_icon);
                    }
                    i++;
                }

            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return applicationContextHM;
    }


}
