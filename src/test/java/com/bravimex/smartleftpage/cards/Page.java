package com.bravimex.smartleftpage.cards;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.ui.slp.SLPConfigurationCardItem;
import com.telmera.smartleftpage.library.RowsProvider;
import com.telmera.smartleftpage.library.SlpLibTestSupport;
import com.telmera.smartleftpage.library.demo.DemoMode;


import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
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
        return start(app, false, types);
    }

    /**
     * In demo mode the device has the demo marker folder and the launcher lets the page look for
     * it (the page itself never turns that look-up on).
     */
    static Activity start(Application app, boolean demo, int... types) throws Exception {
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
        LauncherHost.endProcess();
        if (demo) {
            new File(Environment.getExternalStorageDirectory(), ".nr_files").mkdirs();
            DemoMode.getInstance().detectDemoMode = true;
        }
        sController = LauncherHost.startOnDevice(app);
        return sController.get();
    }

    private static ActivityController<? extends Activity> sController;

    /**
     * The user leaves the launcher and comes back: the host shows the page again, now with its
     * cards attached (the first show comes before they are).
     */
    static void showAgain() {
        sController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean has(int[] types, int type) {
        for (int t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /** Opens a card's toolbar menu and clicks the item of that label. */
    static void menu(View card, String label) {
        card.findViewById(R.id.slp_cardview_toolbar_menu_icon).performClick();
        PopupWindow popup = shadowOf((Application) card.getContext().getApplicationContext()).getLatestPopupWindow();
        ViewGroup list = (ViewGroup) popup.getContentView().findViewById(R.id.slp_menu_recycler);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = (TextView) list.getChildAt(i).findViewById(R.id.slp_menu_item_textview);
            if (label.equals(item.getText().toString())) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** A tap as the gesture detectors of the lists see it (a single tap is confirmed after the double-tap time). */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Lets the cards' cross-fades end, then tells whether the view is shown. */
    static boolean shown(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return view.isShown();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Ends what a test's page leaves in the process, and the rows it served. */
    static void end() {
        RowsProvider.clear();
        LauncherHost.endProcess();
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
