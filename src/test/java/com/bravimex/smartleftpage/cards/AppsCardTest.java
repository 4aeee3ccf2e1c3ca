package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewApplication;
import com.telmera.smartleftpage.library.SlpLibTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Job: the apps card lists the apps of the application provider, filled by a sync, and a tap launches one. */
@RunWith(RobolectricTestRunner.class)
public class AppsCardTest {

    @After
    public void tearDown() {
        Page.end();
    }

    @Test
    public void anEmptyProviderIsSyncedThenTheAppsShowAndATapLaunchesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Page.start(app, 1);
        final SLPCardviewApplication card = Page.card(activity, SLPCardviewApplication.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.wizard_sync_apps),
                ((TextView) card.findViewById(R.id.slp_cardview_toolbar_title)).getText().toString());
        // apps come on the device; the next sync the card asks for ends with them in its list
        for (String pkg : new String[]{"org.sample.notes", "org.sample.maps"}) {
            SlpLibTestSupport.installApp(pkg, pkg.substring(11));
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        final RecyclerView list = (RecyclerView) card.findViewById(R.id.recyclerView);

        Page.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        Page.layout(card);
        View first = list.getChildAt(0);
        assertTrue(Page.shown(first));
        String label = ((TextView) first.findViewById(R.id.app_title)).getText().toString();
        Page.tap(first.findViewById(R.id.app_container));

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("notes".equals(label) ? "org.sample.notes" : "org.sample.maps", launch.getComponent().getPackageName());

        // the sort switch: recent apps from now on
        Page.menu(card, app.getString(R.string.bottom_tab_recents));
        assertEquals(1, activity.getSharedPreferences("slp_shared_prefs", 0).getInt("slp_application_model_type", 0));
    }
}
