/*
 * Runs push notifications from the news SDK as a started service. onCreate asks CMCSupport for the
 * set of supported countries. If the device's country is in that set and a TaboolaPushItem config
 * exists, it registers mBroadcastReceiver for NOTIFICATION_ACTION and calls requestPush, which
 * initialises TaboolaPlus and stores the resulting TBNotificationManager both here and in
 * SlpApplication. The static start sends an open or close action chosen from the saved push
 * status; onStartCommand enables the manager after a delay or disables it at once. Every click
 * listener here opens the clicked URL through GoogleChromeProvider.
 */
package com.bravimex.smartleftpage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.data.TaboolaPushItem;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.api.TaboolaOnClickListener;
import com.cyratra.android.plus.TaboolaPlus;
import com.cyratra.android.plus.notification.TBNotificationManager;
import com.telmera.slp.web.GoogleChromeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushInitService extends Service {
    public static final String TAG = PushInitService.class.getSimpleName();
    /**
     * 40 * 1000 ms, so an open request waits 40 seconds before enabling push.
     */
    public static final long PUSH_INIT_TIME_INTERVAL = 40 * 1000;
    public static final String KEY_OPEN_PUSH = "open.push";
    public static final String KEY_CLOSE_PUSH = "close.push";
    /**
     * Created when the class loads, so it is bound to the looper of the thread that loads it;
     * being static, one queue of pending open requests serves every instance.
     */
    private static final Handler sHANDLER = new Handler();
    public static final String NOTIFICATION_ACTION = "com.cyratra.android.plus.notification.NOTIFICATION_CLICK_EVENT";
    //control the push status
    private TBNotificationManager mNotificationManager;

    /**
     * Installed on TaboolaApi by requestPush and by each delayed open, so clicks open the URL
     * through GoogleChromeProvider with the service as context.
     */
    private TaboolaOnClickListener mTaboolaOnClickListener = (clickType, title, url, isOrganic) -> {
        GoogleChromeProvider g = new GoogleChromeProvider(PushInitService.this);
        g.openUrl(PushInitService.this, url);
        return false;
    };
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.i(TAG, "mBroadcastReceiver:" + intent.getAction());
            Map<String, String> microFeProNotificationParams = new HashMap<>();
            microFeProNotificationParams.put("allowNonOrganicClickOverride", "true");
            microFeProNotificationParams.put("enabledRawDataResponse", "true");
            microFeProNotificationParams.put("apiParams", "user.opt_out=false");
            // Uses the same three option strings as the static handleClick, but these listeners
            // use the service's application context rather than the receiver's context argument.
            TBNotificationManager.handleClick(intent, getApplicationContext(), microFeProNotificationParams,
                    (clickType, title, url, isOrganic) -> {
                        GoogleChromeProvider g = new GoogleChromeProvider(PushInitService.this.getApplicationContext());
                        g.openUrl(PushInitService.this.getApplicationContext(), url);
                        return false;
                    });
            TaboolaApi.getInstance().setOnClickListener((clickType, title, url, isOrganic) -> {
                GoogleChromeProvider g = new GoogleChromeProvider(PushInitService.this.getApplicationContext());
                g.openUrl(PushInitService.this.getApplicationContext(), url);
                return false;
            });
        }
    };

    /**
     * Passes a notification click intent to TBNotificationManager with three option strings and a
     * listener that opens the clicked URL in the given context. It then sets a matching listener
     * on the TaboolaApi singleton.
     */
    public static void handleClick(Intent intent, Context context) {
        AppLogger.i(TAG, "handleClick:" + intent.getAction());
        Map<String, String> microFeProNotificationParams = new HashMap<>();
        microFeProNotificationParams.put("allowNonOrganicClickOverride", "true");
        microFeProNotificationParams.put("enabledRawDataResponse", "true");
        microFeProNotificationParams.put("apiParams", "user.opt_out=false");
        TBNotificationManager.handleClick(intent, context, microFeProNotificationParams, (clickType, title, url, isOrganic) -> {
            GoogleChromeProvider g = new GoogleChromeProvider(context);
            g.openUrl(context, url);
            return false;
        });
        TaboolaApi.getInstance().setOnClickListener((clickType, title, url, isOrganic) -> {
            GoogleChromeProvider g = new GoogleChromeProvider(context);
            g.openUrl(context, url);
            return false;
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.i(TAG, "PushInitService onCreated.");
        // The callback decides everything: a null or empty set disables push if a manager already
        // exists, a set without the current country only logs, and a matching country with a
        // config registers the click receiver and requests push.
        CMCSupport.getPushData(this, hashSet -> {
            if (hashSet != null && !hashSet.isEmpty()) {
                AppLogger.i(TAG, "initTaboolaSdkPlus");
                String country = SLPUtils.getCountry(PushInitService.this);
                if (hashSet.contains(country)) {
                    TaboolaPushItem taboolaPlusConf = CMCSupport.getTaboolaPlusConf(PushInitService.this);
                    if (taboolaPlusConf != null) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(NOTIFICATION_ACTION);
                        registerReceiver(mBroadcastReceiver, intentFilter);
                        requestPush();
                    }
                } else {
                    AppLogger.e(TAG, "Current city not support taboola Push!:" + country);
                }
            } else {
                AppLogger.i(TAG, "hashSet is null!");
                // mNotificationManager is non-null only once requestPush's init callback has run,
                // so before that nothing is disabled here.
                if (mNotificationManager != null) {
                    mNotificationManager.disable();
                    AppLogger.i(TAG, "close.");
                }
            }
        });
    }

    /**
     * Does nothing if no config exists. On success the manager is published to SlpApplication,
     * which requires the application class to be SlpApplication, and its categories are set to the
     * single entry general. A failed init is only logged and leaves the manager null.
     */
    private void requestPush() {
        TaboolaPushItem taboolaPlusConf = CMCSupport.getTaboolaPlusConf(this);
        if (taboolaPlusConf != null) {
            TaboolaPlus.init(taboolaPlusConf.publisherName, taboolaPlusConf.configid, plus -> {
                mNotificationManager = plus.getNotificationManager();
                ((SlpApplication) getApplication()).mNotificationManager = mNotificationManager;
                Log.d("pushdebug", "requestPush mContext = " + this);
                AppLogger.i(TAG, "mNotificationManager.isEnabled():" + mNotificationManager.isEnabled());
                List<String> categories = new ArrayList<>();
                categories.add("general");
                mNotificationManager.setCategories(categories);
                TaboolaApi.getInstance().setOnClickListener(mTaboolaOnClickListener);
            }, err ->
                    AppLogger.i(TAG, "onTaboolaPlusRetrieveFailed:" + err.toString()));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            AppLogger.i(TAG, "onStartCommand:" + intent.toString());
            String action = intent.getStringExtra("action");
            if (action != null) {
                AppLogger.i(TAG, "action:" + action);
                if (KEY_OPEN_PUSH.equals(action)) {
                    // Clearing the queue first means only the newest request counts: repeated
                    // opens restart the 40-second wait, and a close handled by the branch below
                    // drops a pending open.
                    sHANDLER.removeCallbacksAndMessages(null);
                    sHANDLER.postDelayed(() -> {
                        TaboolaApi.getInstance().setOnClickListener(mTaboolaOnClickListener);
                        // The manager is read when the delay ends, so an init that completes
                        // during the 40 seconds still gets enabled; an already enabled manager is
                        // left as is.
                        if (mNotificationManager != null && !mNotificationManager.isEnabled()) {
                            mNotificationManager.enable();
                            AppLogger.i(TAG, "open push.");
                        }
                    }, PUSH_INIT_TIME_INTERVAL);
                } else if (KEY_CLOSE_PUSH.equals(action) && (mNotificationManager != null)) {
                    sHANDLER.removeCallbacksAndMessages(null);
                    mNotificationManager.disable();
                    Log.d("pushdebug", "onStartCommand close push.");
                    Log.d("pushdebug", "onStartCommand push status = " + mNotificationManager.isEnabled());
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Any failure while reading the status or starting the service is printed and swallowed, so
     * callers such as SlpApplication.onCreate carry on.
     */
    public static void start(Context context) {
        try {
            boolean pushStatus = SLPUtils.getPushStatus(context);
            Log.d("pushdebug", "start = " + pushStatus);
            Intent taboolaPlusIntent = new Intent(context, PushInitService.class);
            taboolaPlusIntent.putExtra("action", pushStatus ? KEY_OPEN_PUSH : KEY_CLOSE_PUSH);
            context.startService(taboolaPlusIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
