package com.telmera.smartleftpage.library.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telmera.utils.LogUtil;
import com.telmera.utils.ThreadBlock;
import com.telmera.wikotracking.TrackingUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves an offer tracking URL by following its HTTP redirects by hand and picks the transaction
 * ID out of the URLs seen on the way. It also builds and sends postback URLs with that ID. The
 * tag, the last ID and the callback are kept in fields, so they carry over between calls on the
 * same instance.
 */
public class OfferTracker {
    
    public static final String TAG = "OfferTracker";
    
    private static final String SYSTEM_GAID = "SYSTEM_GAID";
    private static final String DEFAULT_HAS_OFFER_TRANSACTION_ID_TAG = "transaction_id";
    
    private static final String USER_AGENT_ANDROID_WEBVIEW = "Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP)"
            + " AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
    
    private String mTransactionIdTag = DEFAULT_HAS_OFFER_TRANSACTION_ID_TAG;
    private String mTransactionId;
    private Context mContext;
    private String mGoogleAdvertisingID = null;
    private ICallback mCallback;
    
    public interface ICallback {
        
        void onResult(String transactionId, boolean isFinished, Exception exception, String urlModify);
    }
    
    /**
     * Initialization constructor
     * 
     * @param ctx
     *            Context of the application
     */
    public OfferTracker(Context ctx) {
        this.mContext = ctx;
    }
    
    /**
     * Called for every redirect with endRedirects false and once at the end with true. The
     * callback fires only on that final call. A URL without the tag keeps the ID from an earlier
     * hop, so the last ID seen wins.
     */
    private void containsTransactionId(String req, boolean endRedirects) {
        // Extract transaction ID from found parameters
        String tid = extractTransactionId(req);
        
        if (tid != null) {
            mTransactionId = tid;
        }
        if (endRedirects && mCallback != null) {
            mCallback.onResult(mTransactionId, endRedirects, null, req);
        }
        if (mTransactionId != null && endRedirects) {
            LogUtil.i(TAG, "HasOffer Transaction ID: " + mTransactionId);
        } else {
            LogUtil.w(TAG, "No HasOffer Transaction ID founded!");
        }
    }
    
    private String initTransactionIdTag(String trackingUrl) {
        try {
            if (trackingUrl != null) {
                // Pattern to find parameters values on the tracking URL
                String pattern = "(?:\\{([a-zA-Z0-9\\_\\-]*)\\})";
                
                // Parse parameters and extract them.
                Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher m = pat.matcher(trackingUrl);
                
                // Every placeholder except the advertising-ID one overwrites the tag, so with
                // several placeholders the last one wins. With none, the previous tag stays,
                // starting as transaction_id.
                while (m.find()) {
                    String __tid = m.group(m.groupCount());
                    if (!SYSTEM_GAID.equalsIgnoreCase(__tid)) {
                        mTransactionIdTag = __tid;
                    }
                }
                
                if (mTransactionIdTag != null) {
                    mTransactionIdTag.trim();
                }
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        
        LogUtil.i(TAG, "Transaction ID Tag: " + mTransactionIdTag);
        
        return mTransactionIdTag;
    }
    
    /**
     * Splits on "tag=" and returns the value up to the next '&', trimmed. With tag transaction_id,
     * "a?x=1&transaction_id=abc&y=2" gives "abc". If the tag occurs more than once, the first
     * occurrence wins. If it is absent, or ends the string with nothing after '=', the result is
     * null. The tag is used as a regular expression, so it should hold only the characters matched
     * by the placeholder pattern.
     */
    private String extractTransactionId(String req) {
        if (req != null) {
            // Seek parameter value and return it
            String[] parts = req.split(mTransactionIdTag + "=");
            if (parts.length == 2) {
                String part = parts[1].trim();
                parts = part.split("&");
                if (parts.length >= 1) {
                    part = parts[0].trim();
                }
                return part;
            } else {
                if (parts.length > 2) {
                    parts = parts[1].split("&");
                    if (parts.length >= 1) {
                        return parts[0].trim();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Fetches the advertising ID in the background, then follows the redirects on another thread.
     * The callback therefore runs on that redirect thread. A null URL does nothing, and the
     * callback is never called.
     */
    public void executeTrackingURL(final String trackingUrl, final ICallback callback) {
        if (trackingUrl != null) {
            ThreadBlock.newThread(Long.toString(System.currentTimeMillis()), mContext,
                    new ThreadBlock.OnThread() {
                        @Override
                        public Object run() {
                            // Retrieve GAID tag, with an empty String as
                            // default value.
                            return GoogleAdvertising.getGoogleAdvertisingID(mContext, "");
                        }
                        
                        @Override
                        public void onTerminate(Object response, Exception exception) {
                            executeTrackingURL(trackingUrl, (String) response, callback);
                        }
                        
                    });
        }
    }
    
    private void executeTrackingURL(final String req, final String googleAd, final ICallback callback) {
        
        mGoogleAdvertisingID = googleAd;
        LogUtil.i(TAG, "Google Advertising ID: " + mGoogleAdvertisingID);
        String url = injectGoogleAdvertisingID(req);
        
        LogUtil.i(TAG, "Tracking URL: " + url);
        // Kept in a field, so a second call on the same instance replaces the callback of a
        // resolution still running.
        mCallback = callback;
        executeRequestHandleRedirects(url, new RequestHandler() {
            @Override
            public void onResponse(String responsetUrl) {
                containsTransactionId(responsetUrl, true);
                
            }
            
            @Override
            public void onRedirect(String urlModify) {
                containsTransactionId(urlModify, false);
            }
        });
    }
    
    /**
     * Replaces every {SYSTEM_GAID} placeholder with the stored ID, or removes it when the ID is
     * null.
     */
    private String injectGoogleAdvertisingID(String req) {
        return req != null ? req.replace("{" + SYSTEM_GAID + "}", mGoogleAdvertisingID != null ? mGoogleAdvertisingID
                : "") : null;
    }
    
    /**
     * Only 301, 302 and 303 count as redirects. Any other code, including 307 and 308, or an I/O
     * error, ends the redirect loop.
     */
    private boolean isHttpRedirect(HttpURLConnection conn) {
        boolean res = false;
        try {
            // Check the response code to detect a redirect
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    res = true;
                }
            }
            LogUtil.i(TAG, "Response Code: " + responseCode);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return res;
    }
    
    private interface RequestHandler {
        
        void onResponse(String urlModify);
        
        void onRedirect(String urlModify);
        
    }
    
    /**
     * Follows redirects on a new thread. Each absolute http(s) Location is reported through
     * onRedirect, and the last URL reached through onResponse. onResponse runs even when the URL
     * is empty or "null" or the request throws. With no redirect, the original URL is reported.
     */
    private void executeRequestHandleRedirects(final String url, final RequestHandler callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                
                String link = url;
                
                if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("null")) {
                    try {
                        // Installs a process-wide default cookie manager, replacing any handler
                        // set elsewhere in the app.
                        CookieHandler.setDefault(new CookieManager());
                        
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setReadTimeout(3000);
                        // Automatic following is off so that each Location can be inspected and
                        // passed to onRedirect.
                        conn.setInstanceFollowRedirects(false);
                        conn.setRequestProperty("User-Agent", USER_AGENT_ANDROID_WEBVIEW);
                        
                        LogUtil.i(TAG, "Request URL: " + url);
                        
                        while (isHttpRedirect(conn)) {
                            // Seek redirected URL on Location field from header.
                            link = conn.getHeaderField("Location");
                            if (link != null && link.startsWith("/")) {
                                String prot = conn.getURL().getProtocol();
                                String host = conn.getURL().getHost();
                                link = prot + "://" + host + link;
                            }
                            LogUtil.i(TAG, "Redirect to URL (Location): " + link);
                            
                            // Get session ID to maintain it between requests and
                            // responses
                            String cookies = conn.getHeaderField("Set-Cookie");
                            
                            // A missing Location or a non-http scheme, such as an app deep link,
                            // stops following. link keeps that value and is what onResponse
                            // receives.
                            if (link != null && link.toLowerCase().startsWith("http")) {
                                if (callback != null) {
                                    callback.onRedirect(link);
                                }
                            } else {
                                break;
                            }
                            
                            // Open the new connection again
                            conn = (HttpURLConnection) new URL(link).openConnection();
                            if (cookies != null) {
                                conn.setRequestProperty("Cookie", cookies);
                            }
                            // Redirects are followed manually
                            conn.setInstanceFollowRedirects(false);
                            // Enable timeout
                            conn.setReadTimeout(3000);
                            conn.setRequestProperty("User-Agent", USER_AGENT_ANDROID_WEBVIEW);
                            
                        }
                        
                        LogUtil.i(TAG, "Done");
                    } catch (Exception e) {
                        TrackingUtils.getInstance().logException(e);
                    }
                    
                }
                if (callback != null) {
                    callback.onResponse(link);
                }
                
            }
        }).start();
        
    }
    
    /**
     * Replaces the {tag} placeholder with the ID. initTransactionIdTag must run on the same URL
     * first so the tag matches that URL's placeholder.
     */
    private String buildFinalPostabckUrl(String postbackUrl, String tid) {
        return postbackUrl.replace("{" + mTransactionIdTag + "}", tid);
    }
    
    /**
     * Sends the built postback as a GET and only logs the outcome. Nothing happens for a null,
     * empty or "null" URL, or a null ID. A new request queue is created on every call.
     */
    public void executePostbackURL(final String postbackUrl, String tid) {
        try {
            if (postbackUrl != null && !postbackUrl.isEmpty() && !postbackUrl.equalsIgnoreCase("null") && tid != null) {
                // Init transaction ID tag value for generation of the final
                // postback
                initTransactionIdTag(postbackUrl);
                
                // Inject GAID and TID in final postback url
                String gaidUrl = injectGoogleAdvertisingID(postbackUrl);
                final String url = buildFinalPostabckUrl(gaidUrl, tid);
                
                // Execute HTTP request
                RequestQueue queue = Volley.newRequestQueue(mContext);
                StringRequest postbackRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        
                        // Checking parse results
                        LogUtil.i(TAG, url);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.e(TAG, error.getLocalizedMessage());
                        
                    }
                });
                // Add the request to the RequestQueue.
                queue.add(postbackRequest);
                LogUtil.i(TAG, "Postback URL: " + url);
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
    }
    
    /**
     * Builds the same URL as executePostbackURL without sending it. Returns null when the inputs
     * are rejected or building throws.
     */
    public final String preparePostbackURL(String postbackUrl, String tid) {
        try {
            if (postbackUrl != null && !postbackUrl.isEmpty() && !postbackUrl.equalsIgnoreCase("null") && tid != null) {
                // Init transaction ID tag value for generation of the final
                // postback
                initTransactionIdTag(postbackUrl);
                
                // Inject GAID and TID in final postback url
                String url = injectGoogleAdvertisingID(postbackUrl);
                url = buildFinalPostabckUrl(url, tid);
                return url;
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        return null;
    }
    
    /**
     * Execute the postback url directly, without replacing the transaction id.
     * @param postbackUrl the final postback url
     */
    public final void executePostbackURLWithoutBuild(final String postbackUrl) {
        try{
            if (postbackUrl != null && !postbackUrl.isEmpty() && !postbackUrl.equalsIgnoreCase("null")) {
                // Execute HTTP request
                RequestQueue queue = Volley.newRequestQueue(mContext);
                StringRequest postbackRequest = new StringRequest(Request.Method.GET, postbackUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Checking parse results
                                LogUtil.i(TAG, postbackUrl);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                LogUtil.e(TAG, error.getLocalizedMessage());
                                
                            }
                        });
                // Add the request to the RequestQueue.
                queue.add(postbackRequest);
                LogUtil.i(TAG, "Postback URL: " + postbackUrl);
            }
        } catch (Exception e) {
            TrackingUtils.getInstance().logException(e);
        }
        
    }
}
