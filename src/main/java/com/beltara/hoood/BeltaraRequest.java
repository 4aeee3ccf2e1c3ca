/*
 * Builds and queues the SDK's HTTP calls. Each static method wraps a numeric request code, a token
 * or payload string, a target URL and a callback in a BeltaraSendRequest, and hands it to the
 * shared BeltaraThreadPool, so network work runs off the caller's thread and results arrive
 * through anonymous callbacks. Those callbacks feed state back into BeltaraPrefManager: the
 * push-initialized flag, the pending tracker map and the last location send time. postActivity and
 * patchUserExtraTrack form a retry loop, where a failed extra-track patch saves its payload and
 * the next activity response sends it again. Failures while parsing notifications are reported
 * through postCrash.
 */
package com.beltara.hoood;

import android.content.Context;
import android.webkit.URLUtil;

import com.beltara.hoood.transport.BeltaraResponseCallback;
import com.beltara.hoood.transport.BeltaraSendRequest;
import com.beltara.hoood.transport.BeltaraThreadPool;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class meant to manipulate http requests functionality.
 */
public class BeltaraRequest {

    private static final String TAG = "BeltaraRequest";

    /**
     * User calls and activity posts carry the mobile type query, while crash reports go to the
     * activity path without it.
     */
    private static String URL_ACTIVITY = "https://t.tracking.example/v1/activity?type=mobile";
    private static String URL_CRASH = "https://t.tracking.example/v1/activity";
    private static String URL_USERS = "https://t.tracking.example/v1/users?type=mobile";

    /**
     * Registers the user token with request code 0. Only a 2xx status counts as success: it
     * forwards the response and marks push as initialized. Any other status reaches the caller as
     * onFailure, with the response body as the exception message. responseCallback may be null, so
     * each forward is guarded.
     */
    static void postUser(final String token,
                         final BeltaraResponseCallback responseCallback) {
        BeltaraLogUtils.d(TAG, "postUser() called with: token = [" + token + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                        0,
                        token,
                        URL_USERS,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                // A non-2xx status takes the onResponse path instead and leaves
                                // this flag unchanged; only a request that produced no status sets
                                // it.
                                BeltaraHoood.mSendUser = true;
                                BeltaraLogUtils.e(TAG, "User onFailure(): " + error);
                                if (responseCallback != null) {
                                    responseCallback.onFailure(error);
                                }
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "USER response code: " + statusCode + ", response: "
                                        + response);
                                if (statusCode >= 200 && statusCode < 300) {
                                    if (responseCallback != null) {
                                        responseCallback.onResponse(statusCode, response);
                                    }
                                    // Runs after the caller's onResponse, so code in that callback
                                    // still sees the previous value.
                                    BeltaraPrefManager.setPushInitialized(true);
                                } else {
                                    if (responseCallback != null) {
                                        responseCallback.onFailure(new Exception(response));
                                    }
                                }
                            }
                        }));
    }

    /**
     * Sends trackData with request code 3. On failure the payload is kept in the tracker map. On
     * any response, whatever the status, the map is cleared, so a rejected payload is not retried.
     * postActivity resends a kept payload after its next response.
     */
    static void patchUserExtraTrack(final String token,
                                    final JSONObject trackData) {
        BeltaraLogUtils.d(TAG, "patchUserExtraTrack() called with: token = [" + token + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                        3,
                        token,
                        URL_USERS,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Patch user extra track onFailure(): " + error);
                                error.printStackTrace();
                                BeltaraPrefManager.setTrackerMap(trackData.toString());
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraPrefManager.setTrackerMap("");
                                BeltaraLogUtils.i(TAG, "Patch user extra track response code: "
                                        + statusCode + ", response: "
                                        + response);
                            }
                        }, trackData));
    }

    /**
     * Limits location patches (request code 4) to one per five minutes by adding 5 * 60 * 1000 =
     * 300000 ms to the last recorded time. For example, a last time of 1,000,000 gives 1,300,000,
     * so a call at 1,200,000 is dropped and one at 1,300,001 is sent. Calls inside the window are
     * discarded, not queued.
     */
    static void patchUserLocationTrack(final String token,
                                       final JSONObject locationData) {
        BeltaraLogUtils.d(TAG, "patchUserLocationTrack() called with: token = [" + token + "]");
        long date = BeltaraPrefManager.getLocationTime() + (5 * 60 * 1000);
        long now = System.currentTimeMillis();
        if (date < now) {
            BeltaraThreadPool.getInstance()
                    .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                            4,
                            token,
                            URL_USERS,
                            new BeltaraResponseCallback() {
                                @Override
                                public void onFailure(Exception error) {
                                    BeltaraLogUtils.e(TAG, "Patch user location track onFailure(): " + error);
                                    error.printStackTrace();
                                }

                                @Override
                                public void onResponse(int statusCode, String response) {
                                    BeltaraLogUtils.i(TAG, "Patch user location track response code: "
                                            + statusCode + ", response: "
                                            + response);
                                    // The time is written only when a response arrives. After a
                                    // failure the next call goes out without waiting, and several
                                    // calls made before the first response all pass the check.
                                    BeltaraPrefManager.setLocationTime(System.currentTimeMillis());
                                }
                            }, locationData));
        }
    }

    /**
     * Sends request code 5 with only the token; both outcomes are only logged, so nothing is
     * retried.
     */
    static void patchUserAppUpdate(final String token) {
        BeltaraLogUtils.d(TAG, "patchUserAppUpdate() called with: token = [" + token + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                        5,
                        token,
                        URL_USERS,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Patch user app update onFailure(): " + error);
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Patch user app update response code: "
                                        + statusCode + ", response: "
                                        + response);
                            }
                        }));
    }

    /**
     * Posts an activity event with the caller's code and the stored token. Beyond logging, the
     * callbacks act only on codes 201 and 205. Every response, whatever its status, also flushes
     * any extra-track payload left by a failed patchUserExtraTrack.
     */
    public static void postActivity(final int code) {
        BeltaraLogUtils.d(TAG, "postActivity() called with: code = [" + code + "]");
        final Context context = BeltaraHoood.getContext();
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(context,
                        code,
                        BeltaraPrefManager.getToken(),
                        URL_ACTIVITY,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Activity onFailure(): " + error);
                                error.printStackTrace();
                                // Only code 205 counts its failures through
                                // BeltaraUtils.countRequests.
                                if (code == 205) {
                                    BeltaraUtils.countRequests(error, context);
                                }
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Activity response code: "
                                        + statusCode + ", response: "
                                        + response);
                                // Reached on any response, including a non-2xx status, so
                                // setAppFirstLaunch runs even if the server rejected the post.
                                if (code == 201) {
                                    BeltaraPrefManager.setAppFirstLaunch();
                                }
                                if (code == 205) {
                                    BeltaraUtils.sendRequests(code);
                                }
                                // Resends only when the parsed object exists and has at least one
                                // key. The resent patch clears the stored map on its own response,
                                // which stops further resends.
                                JSONObject trackerData = BeltaraUtils.createJsonObject(BeltaraPrefManager.getTrackerMap());
                                if (trackerData != null && trackerData.length() > 0) {
                                    BeltaraRequest.patchUserExtraTrack(BeltaraPrefManager.getToken(), trackerData);
                                }
                            }
                        }));
    }

    /**
     * The caller's code and url pass straight to BeltaraSendRequest, in the same position the token
     * takes elsewhere, and go to URL_ACTIVITY.
     */
    public static void geofenceTransition(final int code, final String url) {
        BeltaraLogUtils.d(TAG, "geofenceTransition() called with: code = [" + code + "], [" + url + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                        code,
                        url,
                        URL_ACTIVITY,
                        new BeltaraResponseCallback() {
                            // Both outcomes are only logged, so a failed transition is not
                            // retried.
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Geofence onFailure(): " + error);
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Geofence response code: "
                                        + statusCode + ", response: "
                                        + response);
                            }
                        }));
    }

    /**
     * Sends the given string in the token position with fixed code 230 to the activity endpoint.
     * BeltaraBeaconUtils calls it with a stored beacon id after its own five-minute check.
     * Outcomes are only logged.
     */
    public static void beaconProximity(final String url) {
        BeltaraLogUtils.d(TAG, "beaconProximity() called with: code = [" + url + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                        230,
                        url,
                        URL_ACTIVITY,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Beacon onFailure(): " + error);
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Beacon response code: "
                                        + statusCode + ", response: "
                                        + response);
                            }
                        }));
    }

    /**
     * Queues code 1 with no context and an empty token, using the caller's URL as the target
     * without checking it; outcomes are only logged.
     */
    public static void getTracker(final String url) {
        BeltaraLogUtils.d(TAG, "getTracker() called with: tracker = ["
                + url + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(null,
                        1,
                        "",
                        url,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Tracker onFailure(): " + error);
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Tracker response code: "
                                        + statusCode + ", response: "
                                        + response);
                            }
                        }));
    }

    /**
     * Unlike the one-argument overload, queues only a non-null, non-empty URL that
     * URLUtil.isValidUrl accepts. Otherwise it returns silently and callback is never called, so
     * callers cannot wait on it for a rejected URL.
     */
    public static void getTracker(final String url,
                                  final BeltaraResponseCallback callback) {
        BeltaraLogUtils.d(TAG, "getTracker() called with: tracker = ["
                + url + "]");
        if (url != null) {
            if (url.length() > 0 && URLUtil.isValidUrl(url)) {
                BeltaraLogUtils.d(TAG, "getTracker(): Tracker is valid!");
                BeltaraThreadPool.getInstance()
                        .add(new BeltaraSendRequest(null,
                                1,
                                "",
                                url,
                                callback));
            }
        }
    }

    /**
     * Fetches notifications with code 2. The suffix is joined with '&', so url must already carry
     * a query string, and a null url throws on concat before anything is queued.
     */
    static void getNotification(final String url) {
        final String fullUrl = url.concat("&ver=1.0.3");
        BeltaraLogUtils.d(TAG, "getNotification() called with: url = ["
                + fullUrl + "]");
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(null,
                        2,
                        "",
                        fullUrl,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Notification onFailure(): " + error);
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Notification response code: "
                                        + statusCode + ", response: "
                                        + response);
                                try {
                                    // An empty body means there is nothing to parse and is not
                                    // reported as an error.
                                    if (response.length() == 0) {
                                        return;
                                    }
                                    // Any failure here, JSON or otherwise, is caught and sent to
                                    // the server through postCrash as the exception's toString, so
                                    // a bad payload never reaches the caller.
                                    BeltaraNotificationParser parser =
                                            new BeltaraNotificationParser(BeltaraHoood.getContext());
                                    parser.parseMultiMessage(new JSONObject(response));
                                } catch (final JSONException error) {
                                    BeltaraLogUtils.e(TAG, "JSONException: " + error.getMessage());
                                    error.printStackTrace();
                                    BeltaraRequest.postCrash(error.toString());
                                } catch (final Exception error) {
                                    error.printStackTrace();
                                    BeltaraRequest.postCrash(error.toString());
                                }
                            }
                        }));
    }

    /**
     * Passes false for crashEnabled, so this overload always queues the report.
     */
    public static void postCrash(final String error) {
        postCrash(error, false);
    }

    /**
     * A true crashEnabled returns before queueing. False queues the error text in the token
     * position with code 599 to the crash endpoint. Outcomes are only logged, so a failed report
     * is dropped.
     */
    public static void postCrash(final String error, final boolean crashEnabled) {
        BeltaraLogUtils.d(TAG, "postCrash() called with: [" + crashEnabled + "][" + error + "]");
        if(crashEnabled) {
            BeltaraLogUtils.w(TAG, "postCrash: Crash is not enabled!");
            return;
        }
        BeltaraThreadPool.getInstance()
                .add(new BeltaraSendRequest(BeltaraHoood.getContext(),
                        599,
                        error,
                        URL_CRASH,
                        new BeltaraResponseCallback() {
                            @Override
                            public void onFailure(Exception error) {
                                BeltaraLogUtils.e(TAG, "Crash onFailure(): " + error);
                                error.printStackTrace();
                            }

                            @Override
                            public void onResponse(int statusCode, String response) {
                                BeltaraLogUtils.i(TAG, "Crash response code: "
                                        + statusCode + ", response: "
                                        + response);
                            }
                        }));
    }
}
