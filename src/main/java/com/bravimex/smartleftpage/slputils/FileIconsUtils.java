/*
 * Maps a file name's extension to an icon, or to a system-file flag, by looking up a resource with
 * that name in the app's own package. Each result is cached per extension in maps held by the
 * single shared instance. The extension is the text after the last dot. A leading digit gets a "_"
 * prefix, because resource names cannot start with a digit. A one-digit extension counts as system
 * without any lookup. Both icon methods share mCacheDrawable; the history variant keys with a
 * "history_" prefix so the two icon sets don't collide.
 */
package com.bravimex.smartleftpage.slputils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bravimex.smartleftpage.R;

import java.util.HashMap;

public class FileIconsUtils {

    /**
     * Eagerly created sole instance; the constructor is private.
     */
    public static final FileIconsUtils instance = new FileIconsUtils();

    /**
     * Keyed by extension or "history_" + extension; entries are only ever added, including
     * fallback icons.
     */
    private HashMap<String, Drawable> mCacheDrawable = new HashMap<>();

    /**
     * isSystemFile results keyed by the adjusted extension.
     */
    private HashMap<String, Boolean> mCacheIsSystem = new HashMap<>();

    private FileIconsUtils(){

    }

    private final Drawable getDrawableFromCache(String fileExtension){
        return mCacheDrawable.get(fileExtension);
    }

    private final Boolean isSystemFromCache(String fileExtension){
        return mCacheIsSystem.get(fileExtension);
    }

    private final void putDrawableIntoCache(String fileExtension, Drawable drawable){
        mCacheDrawable.put(fileExtension, drawable);
    }

    private final void putIsSystemIntoCache(String fileExtension, boolean isSystem){
        mCacheIsSystem.put(fileExtension, isSystem);
    }

    /**
     * Returns 0 when pkgName has no drawable of that name; callers treat 0 as "not found".
     */
    public int getDrawableIdByName(Context context, String name, String pkgName){
        return context.getResources().getIdentifier(name, "drawable", pkgName);
    }

    public int getBooleanIdByName(Context context, String name, String pkgName){
        return context.getResources().getIdentifier(name, "bool", pkgName);
    }

    /**
     * Examples: null gives ic_file; "README" (no dot) gives ic_system; "log.1" gives ic_system;
     * "a.7z" looks up "_7z". "a.pdf" uses a drawable named pdf if present, else ic_file; an
     * unmatched "a.backup" gives ic_system. split drops trailing empty strings, so "a." yields
     * extension "a". The initial ic_file is returned if an exception is caught.
     */
    public Drawable getIconForFileName(Context context, String fileName) {
        Drawable drawable =context.getDrawable(R.drawable.ic_file);
        try {

            if (fileName != null) {

                if (fileName.contains(".")) {
                    String[] array = fileName.split("\\.");
                    String extension;
                    if (array.length > 0) {
                        extension = array[array.length - 1];
                        if ((extension.length() == 1) && (Character.isDigit(extension.charAt(0)))){
                            drawable =context.getDrawable(R.drawable.ic_system);
                        }else {

                            if(Character.isDigit(extension.charAt(0))){
                                extension = "_" + extension;
                            }
                            drawable = getDrawableFromCache(extension);
                            if(drawable == null) {
                                int drawableId = getDrawableIdByName(context, extension, "com.bravimex.smartleftpage");

                                if (drawableId != 0) {
                                    drawable = context.getDrawable(drawableId);
                                } else {
                                    // Unmatched extensions longer than 3 characters get the system
                                    // icon, shorter ones the generic file icon; that fallback is
                                    // cached too, so the lookup runs once per extension.
                                    if (extension.length() > 3) {
                                        drawable = context.getDrawable(R.drawable.ic_system);
                                    } else {
                                        drawable = context.getDrawable(R.drawable.ic_file);
                                    }

                                }
                                putDrawableIntoCache(extension, drawable);
                            }
                        }

                    }else{
                        // Reached for names made only of dots, such as ".", whose split leaves an
                        // empty array.
                        drawable = context.getDrawable(R.drawable.ic_file);
                    }
                } else {
                    drawable = context.getDrawable(R.drawable.ic_system);

                }

            } else {
                drawable = context.getDrawable(R.drawable.ic_file);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Same rules as getIconForFileName, but with history icons and lookup under "history_<ext>".
     * For example, "a.pdf" looks for history_pdf.
     */
    public Drawable getIconForFileNameForHistory(Context context, String fileName) {
        Drawable drawable =context.getDrawable(R.drawable.ic_history_file);
        try {

            if (fileName != null) {

                if (fileName.contains(".")) {
                    String[] array = fileName.split("\\.");
                    String extension;
                    if (array.length > 0) {
                        extension = array[array.length - 1];
                        if ((extension.length() == 1) && (Character.isDigit(extension.charAt(0)))){
                            drawable =context.getDrawable(R.drawable.ic_history_system);
                        }else {

                            if(Character.isDigit(extension.charAt(0))){
                                extension = "_" + extension;
                            }
                            String nameExt = "history_" + extension;
                            drawable = getDrawableFromCache(nameExt);
                            if(drawable == null) {
                                int drawableId = getDrawableIdByName(context, nameExt, "com.bravimex.smartleftpage");

                                if (drawableId != 0) {
                                    drawable = context.getDrawable(drawableId);
                                } else {
                                    if (extension.length() > 3) {
                                        drawable = context.getDrawable(R.drawable.ic_history_system);
                                    } else {
                                        drawable = context.getDrawable(R.drawable.ic_history_file);
                                    }

                                }
                                putDrawableIntoCache(nameExt, drawable);
                            }
                        }

                    }else{
                        drawable = context.getDrawable(R.drawable.ic_history_file);
                    }
                } else {
                    drawable = context.getDrawable(R.drawable.ic_history_system);

                }

            } else {
                drawable = context.getDrawable(R.drawable.ic_history_file);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * An extension counts as non-system only when a bool resource of that name exists; the
     * resource's value is not read. No dot, a one-digit extension or a caught exception gives
     * true. A null name, or one made only of dots, gives false. Example: "a.pdf" is false only if
     * a bool named pdf exists.
     */
    public boolean isSystemFile(Context context, String name) {
        boolean isSystem = false;
        try {
            if (name != null) {

                if (name.contains(".")) {
                    String[] array = name.split("\\.");
                    if (array.length > 0) {
                        String extension = array[array.length - 1];
                        if ((extension.length() == 1) && (Character.isDigit(extension.charAt(0)))){
                            isSystem = true;
                        }else {
                            if(Character.isDigit(extension.charAt(0))){
                                extension = "_" + extension;
                            }
                            Boolean isSys = isSystemFromCache(extension);
                            if(isSys == null) {
                                int boolId = getBooleanIdByName(context, extension, "com.bravimex.smartleftpage");

                                if (boolId != 0) {
                                    isSys = Boolean.FALSE;
                                } else {
                                    isSys = Boolean.TRUE;

                                }

                                putIsSystemIntoCache(extension, isSys);
                            }
                            isSystem = isSys;
                        }

                    }else{
                        isSystem = false;
                    }
                } else {
                    isSystem = true;
                }

            } else {
                isSystem = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            isSystem = true;

        }

        return isSystem;
    }

}
