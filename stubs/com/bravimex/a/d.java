// Stand-in for the config library's request task (com.bravimex.a.d, outside code not available),
// written from its callers in com.bravimex.networkconfig: a() starts the request, b() tells whether
// the server said there is no (more) config, and the result text reaches d.a.requestFinish on the
// main thread ("" on failure).
package com.bravimex.a;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class d {
    private static final int TIMEOUT_MS = 15000;

    public interface a {
        void requestFinish(String result);
    }

    private final a mListener;
    private volatile boolean mExpired;

    protected d(a listener) {
        mListener = listener;
    }

    /** Runs the request on a worker thread and hands its result to the listener on the main thread. */
    public void a() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    result = request();
                } catch (Exception e) {
                    result = null;
                }
                final String text = result == null ? "" : result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.requestFinish(text);
                    }
                });
            }
        }, getClass().getName()).start();
    }

    /** True once the server answered that the asked config does not exist (404 or 410). */
    public boolean b() {
        return mExpired;
    }

    /** The request's result text, or null when there is none. */
    protected abstract String request() throws Exception;

    /** GET url; the body on 2xx, else null (404/410 mark the task expired). */
    protected String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                mExpired = true;
                return null;
            }
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
