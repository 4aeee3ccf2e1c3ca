// Stand-in for the network library's HTTP client (com.cyratra.lightnetwork), written from its callers:
// real HTTP(S) calls through HttpURLConnection on a worker pool; results are delivered on that worker.
package com.cyratra.lightnetwork.protocols.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {
    private static final String TAG = "HttpManager";
    private static final int TIMEOUT_MS = 15000;

    public interface NetworkResponse {
        void onResponse(HttpResponse response);

        void onError(HttpError error);
    }

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Sends the request asynchronously; a null callback drops the result. */
    public void execute(final String method, final String url, final String jsonBody, final NetworkResponse callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(method, url, jsonBody, callback);
            }
        });
    }

    private static void perform(String method, String url, String jsonBody, NetworkResponse callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            if (callback == null) {
                return;
            }
            if (code >= 200 && code < 300) {
                callback.onResponse(new HttpResponse(code, body));
            } else {
                callback.onError(new HttpError(code, body));
            }
        } catch (Exception e) {
            Log.w(TAG, method + " " + url + " failed: " + e);
            if (callback != null) {
                callback.onError(new HttpError(String.valueOf(e)));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
