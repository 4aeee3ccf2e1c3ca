package com.bravimex.smartleftpage.utils;

import com.bravimex.smartleftpage.SlpApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonUtils {

    /**
     * Reads a file of the app's assets as UTF-8 text, through the application context. Returns
     * null when the file can't be read.
     */
    public static String loadJSONFromAsset(String fileName) {
        InputStream is = null;
        try {
            is = SlpApplication.getContext().getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
