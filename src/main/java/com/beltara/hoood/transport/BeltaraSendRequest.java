/*
 * Sends one HTTP request whose method and JSON body depend on an integer request code, then
 * reports the outcome to a callback. run() maps the code to PUT, POST or GET; post() writes the
 * body built by jsonObject() as UTF-8, and get() reads the response body only for notification
 * requests. Each request that is sent ends in exactly one of onResponse, with the status and a
 * message, or onFailure, with the exception. All state comes from the constructors, and the extra
 * JSON given to the second constructor is sent only for the init-user and patch codes.
 */
package com.beltara.hoood.transport;

import android.content.Context;
import android.os.Build;

import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BeltaraSendRequest implements Runnable {

    private static final String TAG = BeltaraSendRequest.class.getSimpleName();
    private Context mContext;
    private String mUrl;
    private int mCode;
    /**
     * Its meaning depends on the code: the token for user, install, open and patch requests, the
     * message for CODE_CRASH, and the beacon or geofence id for those codes, where jsonObject()
     * puts it under "id".
     */
    private String mVar;
    private BeltaraResponseCallback iResponseCallback;
    /**
     * Only the second constructor sets this; when it is null or empty, setJsonExtraData() adds no
     * "e" key.
     */
    private JSONObject mJsonObject;

    /**
     * run() picks the HTTP method from these values and jsonObject() picks the body fields, so a
     * code that appears in neither switch sends nothing.
     */
    public static final int BEACON_PROXIMITY = 230;
    public static final int CODE_CRASH = 599;
    public static final int CODE_TRACKER = 1;
    public static final int CODE_NOTIFICATION = 2;
    public static final int CODE_INSTALL = 201;
    public static final int CODE_OPEN = 205;
    public static final int CODE_INIT_USER = 0;
    public static final int CODE_PATCH_USER_EXTRA_TRACK = 3;
    public static final int CODE_PATCH_USER_LOCATION = 4;
    public static final int CODE_PATCH_USER_APP_UPDATE = 5;
    public static final int GEOFENCE_ENTER = 220;
    public static final int GEOFENCE_EXIT = 221;

    /**
     * Leaves mJsonObject null, so no "e" object is ever sent for requests built here.
     */
    public BeltaraSendRequest(Context context, int code, String token, String url, BeltaraResponseCallback iResponseCallback) {
        BeltaraLogUtils.d(TAG, "BeltaraSendRequest() called with:\ncode = [" + code + "],\ntoken = [" + token + "],\nurl = [" + url + "]");
        mContext = context;
        mCode = code;
        mVar = token;
        mUrl = url;
        this.iResponseCallback = iResponseCallback;
    }

    public BeltaraSendRequest(Context context, int code, String token, String url, BeltaraResponseCallback iResponseCallback, JSONObject jsonObject) {
        BeltaraLogUtils.d(TAG, "BeltaraSendRequest() called with:\ncode = [" + code + "],\ntoken = [" + token + "],\nurl = [" + url + "],\njsonObject = [" + jsonObject + "]");
        mContext = context;
        mCode = code;
        mVar = token;
        mUrl = url;
        this.iResponseCallback = iResponseCallback;
        mJsonObject = jsonObject;
    }

    @Override
    public void run() {
        // A code not listed here falls through without any network call and without invoking
        // either callback method.
        switch (mCode) {
            case CODE_PATCH_USER_EXTRA_TRACK:
            case CODE_PATCH_USER_LOCATION:
            case CODE_PATCH_USER_APP_UPDATE:
                // The patch codes share post() with the POST codes; only the method string
                // differs.
                post("PUT");
                break;
            case CODE_TRACKER:
            case CODE_NOTIFICATION:
                get();
                break;
            case CODE_OPEN:
            case CODE_INSTALL:
            case CODE_INIT_USER:
            case CODE_CRASH:
            case BEACON_PROXIMITY:
            case GEOFENCE_ENTER:
            case GEOFENCE_EXIT:
                post("POST");
                break;
        }
    }

    private void post(String requestMethod) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(requestMethod);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Only the connect phase is bounded here, at 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            // The body is built at send time, so "ts_current" is the moment of sending; a JSON
            // error during building is reported through BeltaraRequest.postCrash and the partly
            // filled object is still sent.
            output.write(jsonObject().toString().getBytes("UTF-8"));
            output.flush();
            output.close();

            // The callback receives the status code and reason phrase, not the response body.
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            iResponseCallback.onResponse(code, message);

        } catch (Exception e) {
            e.printStackTrace();
            iResponseCallback.onFailure(e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void get() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.connect();

            // The reason phrase is the default message; only notification requests replace it with
            // the body.
            String message = conn.getResponseMessage();
            if (mCode == CODE_NOTIFICATION) {
                // getInputStream() throws for HTTP error statuses such as 404, which lands in
                // onFailure; each line read gets '\n' appended, so a body "a\nb" becomes "a\nb\n".
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = "";
                while ((line = rd.readLine()) != null) {
                    sb.append(line + '\n');
                }
                rd.close();
                message = sb.toString();
            }
            iResponseCallback.onResponse(conn.getResponseCode(), message);

        } catch (Exception e) {
            e.printStackTrace();
            iResponseCallback.onFailure(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds the request body from mCode; codes not listed, such as the GET codes, yield an empty
     * object.
     */
    private JSONObject jsonObject() {
        JSONObject obj = new JSONObject();
        try {
            switch (mCode) {
                case CODE_INIT_USER:
                    setJsonData(obj);
                    setJsonExtraData(obj);
                    obj.put("token", mVar);
                    break;
                case CODE_INSTALL:
                case CODE_OPEN:
                    setJsonData(obj);
                    obj.put("token", mVar);
                    obj.put("code", mCode);
                    break;
                case CODE_CRASH:
                    setJsonData(obj);
                    // Memory figures from BeltaraUtils accompany the crash message held in mVar.
                    obj.put("tm", BeltaraUtils.getTotalInternalMemorySize());
                    obj.put("am", BeltaraUtils.getAvailableInternalMemorySize());
                    obj.put("msg", mVar);
                    break;
                case CODE_PATCH_USER_EXTRA_TRACK:
                case CODE_PATCH_USER_LOCATION:
                    setJsonExtraData(obj);
                    obj.put("utm", BeltaraPrefManager.getUtm());
                    obj.put("app", mContext != null ? BeltaraUtils.getAppPackageName(mContext) : "");
                    obj.put("token", mVar);
                    break;
                case CODE_PATCH_USER_APP_UPDATE:
                    // Unlike the other patch codes, this one sends version fields but no "e"
                    // object and none of the device fields from setJsonData().
                    obj.put("utm", BeltaraPrefManager.getUtm());
                    obj.put("app", mContext != null ? BeltaraUtils.getAppPackageName(mContext) : "");
                    obj.put("token", mVar);
                    obj.put("app_version", mContext != null ? BeltaraUtils.getAppVersion(mContext) : "");
                    obj.put("sdk_version", BeltaraUtils.getSdkVersion());
                    break;
                case BEACON_PROXIMITY:
                case GEOFENCE_ENTER:
                case GEOFENCE_EXIT:
                    setJsonData(obj);
                    // The token comes from preferences here because mVar carries the beacon or
                    // geofence id instead.
                    obj.put("token", BeltaraPrefManager.getToken());
                    obj.put("id", mVar);
                    obj.put("code", mCode);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
        }
        return obj;
    }

    /**
     * Device and app fields shared by most codes; the app package name and version become empty
     * strings when there is no Context.
     */
    private void setJsonData(JSONObject obj) throws JSONException {
        obj.put("app", mContext != null ? BeltaraUtils.getAppPackageName(mContext) : "");
        obj.put("app_version", mContext != null ? BeltaraUtils.getAppVersion(mContext) : "");
        obj.put("sdk_version", BeltaraUtils.getSdkVersion());
        obj.put("os", "android");
        obj.put("version", Build.VERSION.RELEASE);
        obj.put("mfg", Build.MANUFACTURER);
        obj.put("model", Build.MODEL);
        obj.put("sdk", Build.VERSION.SDK_INT);
        // Epoch time in whole seconds, truncated; for example 1234567 ms gives 1234.
        obj.put("ts_current", System.currentTimeMillis() / 1000L);
        // The language's display name in the default locale, for example "English", not a code
        // such as "en".
        obj.put("lang", Locale.getDefault().getDisplayLanguage());
        obj.put("utm", BeltaraPrefManager.getUtm());
    }

    private void setJsonExtraData(JSONObject obj) throws JSONException {
        // An empty extra object is skipped, so the body has no "e" key rather than an empty one.
        if (mJsonObject != null && mJsonObject.length() > 0) {
            obj.put("e", mJsonObject);
        }
    }
}
