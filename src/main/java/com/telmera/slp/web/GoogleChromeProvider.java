/*
 * Reads Chrome's bookmarks and history rows from Chrome's content provider into Bookmark beans,
 * filters them by keyword, and opens a search or a URL in whatever app handles ACTION_VIEW.
 * getItems does all querying, so getBookmarks, getHistory and searchByKeyword all return empty
 * lists on API 23 and above. openSearch fills a URL template, taken from CMCSupport's search item
 * or a Google default, with the encoded query.
 */
package com.telmera.slp.web;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.PushItem;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.utils.Utils;
import com.telmera.utils.CursorHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleChromeProvider {
    public static final String TAG = GoogleChromeProvider.class.getName();
    /**
     * These values are used both as the value in the bookmark column selection and as
     * Bookmark.bookmark, so they must match that column: 1 for bookmarks, 0 for history.
     */
    private static final int TYPE_HISTORY = 0;
    private static final int TYPE_BOOKMARK = 1;

    private Context mContext;

    public GoogleChromeProvider(Context context) {
        mContext = context;
    }

    public ArrayList<Bookmark> getBookmarks() {
        return getItems(TYPE_BOOKMARK);
    }

    public ArrayList<Bookmark> getHistory() {
        return getItems(TYPE_HISTORY);
    }

    public static final String TITLE = "title";
    public static final String URL = "url";

    public static final String DATE = "date";
    public static final String CREATED = "created";
    public static final String VISITS = "visits";

    public static final String FAVICON = "favicon";
    public static final String BOOKMARK = "bookmark";

    /**
     * Returns an empty list on API 23 and above, when there are no rows, or when the query fails;
     * if an exception occurs partway through the rows, the items read so far are still returned,
     * because the return comes after the finally block.
     */
    private ArrayList<Bookmark> getItems(int type) {

        ArrayList<Bookmark> list = new ArrayList<Bookmark>();

        // Chrome's bookmark provider is not queried on API 23 and above
        if (Build.VERSION.SDK_INT >= 23) {
            return list;
        }

        Cursor mCur = null;
        try {
            Uri uri = Uri.parse("content://com.android.chrome.browser/bookmarks");

            // For example, TYPE_BOOKMARK gives the selection "bookmark = 1".
            String selection = BOOKMARK + " = " + type;

            String[] columns = new String[] {
                    TITLE,
                    URL,
                    FAVICON,
                    DATE,
                    CREATED,
                    VISITS
            };

            ContentResolver resolver = mContext.getContentResolver();

            // If this returns null, the next call throws, and the catch leaves the list empty.
            mCur = resolver.query(uri, columns, selection, null, null);

            mCur.moveToFirst();

            // moveToFirst returns false when the cursor has no rows, which places the cursor on
            // the first row before the loop starts.
            if (!mCur.moveToFirst() || mCur.getCount() <= 0) {
                return list;
            }

            while (mCur.isAfterLast() == false) {


                Bookmark item = new Bookmark();

                item.bookmark = type;

                // The last argument of each helper call is the default value, null or 0.
                item.title = CursorHelper.getCursorString(mCur, TITLE, null);
                item.url = CursorHelper.getCursorString(mCur, URL, null);
                item.date = CursorHelper.getCursorLong(mCur, DATE, 0L);
                item.created = CursorHelper.getCursorLong(mCur, CREATED, 0L);
                item.visits = CursorHelper.getCursorInteger(mCur, VISITS, 0);

                // The favicon is decoded only when the column exists and its blob is non-null;
                // otherwise it stays null, as it also does when BitmapFactory cannot decode the
                // bytes.
                if (mCur.getColumnIndex(FAVICON) > -1) {

                    byte[] data = mCur.getBlob(mCur.getColumnIndex(FAVICON));

                    if (data != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = true;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        item.favicon = BitmapFactory.decodeByteArray(data,
                                0, data.length, options);
                    }
                }

                list.add(item);

                // Moving past the last row makes isAfterLast true, which ends the loop.
                mCur.moveToNext();
            }

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        } finally {
            if (mCur != null) {
                mCur.close();
            }
        }

        return list;
    }

    /**
     * Queries bookmarks and then history, and keeps each entry whose title or URL contains the
     * keyword, so an entry found in both lists appears twice.
     */
    public ArrayList<Bookmark> searchByKeyword(String keyword) {

        ArrayList<Bookmark> list = new ArrayList<Bookmark>();


        ArrayList<Bookmark> mAll = getItems(TYPE_BOOKMARK);
        mAll.addAll(getItems(TYPE_HISTORY));

        for (Bookmark item : mAll) {
            if (Utils.stringContainsSubstring(item.title, keyword, false) || Utils.stringContainsSubstring(item.url, keyword, false)) list.add(item);
        }

        return list;
    }

    public void openSearch(Context context, String query) {

        try {
            // Encoding form-style turns a query such as "a b" into "a+b" before it is placed in
            // the template.
            String q = URLEncoder.encode(query, "utf-8");

            PushItem item = CMCSupport.getSearchItem();
            String domain;

            if (item != null) {
                domain = item.domain;
                AppLogger.i(TAG,"query key:"+domain);
            } else {
                domain =  "http://www.google.com/#q=%s";
            }

            AppLogger.i(TAG,"url:"+String.format(domain, q));
            Uri uri = Uri.parse(String.format(domain, q));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // A new task is required when the given context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures, such as no app handling the intent, are only logged.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    public void openUrl(Context context, String url) {

        try {
            // The URL is parsed as given, with no encoding or scheme check.
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }
}
