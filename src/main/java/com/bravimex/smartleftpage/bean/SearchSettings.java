/*
 * Plain holder of strings, an icon resource id and a Context; nothing here fills or checks these
 * fields.
 */
package com.bravimex.smartleftpage.bean;

import android.content.Context;

public class SearchSettings {
    public String title;
    public int iconResId;
    public String packageName;
    public String className;
    public String screenTitle;
    public String fragName;
    public String key;
    public String entries;
    public String summaryOn;
    public String summaryOff;
    public String action;
    public Context context;
}
