/*
 * Public-field holder pairing a PackageInfo with a package name, title and multi-contact flag.
 */
package com.bravimex.smartleftpage.bean;

import android.content.pm.PackageInfo;

public class InstallAppInfo {
    /**
     * installed app package
     */
    public PackageInfo packageInfo;
    public boolean isMultiContact;
    public String packageName;
    public String title;
}
