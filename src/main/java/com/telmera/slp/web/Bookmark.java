package com.telmera.slp.web;

import android.graphics.Bitmap;

/**
 * Bean representing one Chrome bookmark or history entry.
 */
public class Bookmark {

    public int bookmark; // 1:bookmark, 0:history
    public String title;
    public String url;
    public long date;
    public long created; // 创建时间
    public int visits;
    /**
     * Decoded from the favicon blob; stays null when the column is missing or the bytes can't be
     * decoded.
     */
    public Bitmap favicon;
}
