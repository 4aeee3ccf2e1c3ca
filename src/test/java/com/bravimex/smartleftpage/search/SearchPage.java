package com.bravimex.smartleftpage.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravimex.networkconfig.RemoteConfigServer;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.ui.slp.SLPCardview;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.LocalHttpsServer;

/**
 * The page started from its launcher host while the remote config names a search engine, and the
 * in-page search screen reached from it.
 */
final class SearchPage implements AutoCloseable {
    final Application app;
    final Activity activity;
    private final ActivityController<? extends Activity> host;
    private final LocalHttpsServer server;

    private SearchPage(Application app, ActivityController<? extends Activity> host, LocalHttpsServer server) {
        this.app = app;
        this.host = host;
        this.activity = host.get();
        this.server = server;
    }

    /** Starts the page while the config server's query list enables the engine named key. */
    static SearchPage start(Application app, String key) throws Exception {
        String config = "[{\"param\":\"cardlist\",\"value\":{\"cardlist\":[]}},"
                + "{\"param\":\"feedlist\",\"value\":{\"morelist\":[]}},"
                + "{\"param\":\"push\",\"value\":{\"list\":[]}},"
                + "{\"param\":\"query\",\"value\":{\"list\":[{\"key\":\"" + key
                + "\",\"domain\":\"https://search.example/?q=%s\",\"enable\":\"1\"}]}}]";
        LocalHttpsServer server = RemoteConfigServer.withCountry("US")
                .answer("/config/com.bravimex.smartleftpage/US.json", 200, config);
        LauncherHost.endProcess();
        LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
        ActivityController<? extends Activity> host = LauncherHost.startLauncherActivity(app);
        // the page fetches the config when it starts
        RemoteConfigServer.await(() -> CMCSupport.getSearchItem() != null
                && key.equals(CMCSupport.getSearchItem().key));
        return new SearchPage(app, host, server);
    }

    /** The host activity goes to the background and comes back (as around a permission dialog). */
    void hostPausesAndResumes() {
        host.pause().resume();
        idle();
    }

    View find(int id) {
        return activity.findViewById(id);
    }

    /** Taps the page's search bar. */
    void tapSearchBar() {
        find(R.id.search_bar).performClick();
        idle();
    }

    /** Types text into the search field. */
    void type(String text) {
        ((EditText) find(R.id.slp_search_edittext)).setText(text);
        idle();
    }

    /** Opens the search from the bar, types text and gives the search screen's card of that class. */
    <T extends SLPCardview> T search(String text, Class<T> cls) {
        tapSearchBar();
        type(text);
        return card(cls);
    }

    /** The search screen's card of the given class. */
    <T extends SLPCardview> T card(Class<T> cls) {
        ViewGroup cards = (ViewGroup) find(R.id.search_cards_layout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cls.isInstance(cards.getChildAt(i))) {
                return cls.cast(cards.getChildAt(i));
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** A card's list. */
    static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The texts a card's list shows. */
    static List<String> shown(View card) {
        return texts(list(card));
    }

    /** The rows (cells, chips) a card's list shows. */
    static List<View> rows(View card) {
        RecyclerView list = list(card);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts of the visible text views under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A finger down and up on the same spot, then the time a single tap needs to be confirmed. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        idle(400);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Installs an app with a launcher activity named label. */
    static void installApp(Application app, String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = component.getClassName();
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    boolean searchShown() {
        ViewGroup holder = (ViewGroup) find(R.id.slp_search_view);
        return holder.getVisibility() == View.VISIBLE && holder.getChildCount() > 0;
    }

    /** Runs what is due on the main looper, then lets animations and frames play for ms. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void idle() {
        idle(0);
    }

    /** Waits for the page's worker threads: runs the main looper, frame by frame, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        RemoteConfigServer.await(() -> {
            idle(16);
            return done.getAsBoolean();
        });
    }

    @Override
    public void close() {
        server.close();
        LauncherHost.endProcess();
    }
}
