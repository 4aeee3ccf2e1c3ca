package com.bravimex.smartleftpage.cards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.view.View;
import android.view.ViewGroup;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.slp.SLPConfigurationCardItem;
import com.bravimex.smartleftpage.manager.WeatherManager;
import com.telmera.slp.app.ApplicationLauncher;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.manager.ApplicationManager;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The page started from its launcher host with the cards a test asks for (card type ids of SLPUtils). */
final class Page {

    private Page() {
    }

    /** The card types of the page's model, in its order. */
    private static final int[] MODEL = {2, 1, 8, 6, 7, 10};

    /**
     * Stores the model's card list with only the given types on (a type outside the model is
     * added after it), installs the launcher and starts its activity.
     */
    static Activity start(Application app, int... types) throws Exception {
        ArrayList<SLPConfigurationCardItem> cards = new ArrayList<>();
        for (int type : MODEL) {
            cards.add(new SLPConfigurationCardItem(type, "card " + type, has(types, type)));
        }
        for (int type : types) {
            if (type == 3 || type == 5) {
                cards.add(new SLPConfigurationCardItem(type, "card " + type, true));
            }
        }
        SLPUtils.saveConfig(app, cards);
        // a new process: no singleton still holds an earlier test's activity or context
        SlpLibTestSupport.set(ApplicationLauncher.class, "instance", null);
        SlpLibTestSupport.set(ApplicationManager.class, "instance", null);
        SlpLibTestSupport.set(WeatherManager.class, "sInstance", null);
        // a device's app is signed, and its own calls reach its providers as its own uid
        SlpLibTestSupport.sign(app.getPackageName(), "30820102");
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), app.getPackageName());
        LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
        return LauncherHost.startLauncherActivity(app).get();
    }

    private static boolean has(int[] types, int type) {
        for (int t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the launcher's own copy of the SLP library does on the page's request: sync its apps
     * (the page hosted in this app takes this app for the launcher).
     */
    static void launcherSyncsApps(Application app) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SLPLibraryManager.synchronizeApps(context);
            }
        }, new IntentFilter("com.telmera.slp.PROVIDER_SYNC_LAUNCHER_APPS"));
    }

    /** The first card of the page of that class, or null. */
    static <T extends View> T card(Activity activity, Class<T> cls) {
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.cards_layout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cls.isInstance(cards.getChildAt(i))) {
                return cls.cast(cards.getChildAt(i));
            }
        }
        return null;
    }

    /** Lays a view out at phone size, so its lists bind their rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        SlpLibTestSupport.waitFor(condition);
    }
}
