/*
 * Holds one bar entry's icon and label, set once in the constructor and read by
 * BottomNavigationBar when it builds and restyles that entry.
 */
package com.telmera.slp.widget;

import android.graphics.drawable.Drawable;

public class BottomNavigationBarItem {
    private Drawable mIcon;
    private String mLabel;

    public BottomNavigationBarItem(Drawable icon, String label) {
        this.mIcon = icon;
        this.mLabel = label;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getLabel() {
        return mLabel;
    }
}
