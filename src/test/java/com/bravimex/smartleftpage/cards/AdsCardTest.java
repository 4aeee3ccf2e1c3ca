package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.host.LauncherHost;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewAds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import testsupport.LocalHttpsServer;

/** Job: the "app of the week" card from the ad file of the user's country, behind the services consent. */
@RunWith(RobolectricTestRunner.class)
public class AdsCardTest {

    private static final String AD_FILE = "/slp/slp_ads_us.json";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LauncherHost.endProcess();
    }

    private void consent(boolean accepted) {
        app.getSharedPreferences("com.android.launcher3.prefs", 0).edit().putBoolean("CGU_ACCEPTED", accepted).apply();
    }

    private static String ad(String expiry, String cover) throws Exception {
        return new JSONObject().put("title", "Zen Garden").put("text_display", "Grow a garden")
                .put("text_display_cover", "Relax with plants").put("bg_url", cover)
                .put("package_name", "org.zen.garden").put("expiry_date", expiry)
                .put("wiko_display_url", "https://t.tracking.example/shown").put("wiko_display_rule", "ONE_TIME")
                .toString();
    }

    private List<String> offers() {
        List<String> urls = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.telmera.smartleftpage.library.TRACKING_OFFER".equals(intent.getAction())) {
                urls.add(intent.getStringExtra("com.telmera.smarttleftpage.library.TRACKING_OFFER.tracking_url"));
            }
        }
        return urls;
    }

    private static boolean asked(LocalHttpsServer server) {
        for (LocalHttpsServer.Request request : server.requests()) {
            if (AD_FILE.equals(request.pathAndQuery)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theAdOfTheCountryShowsWithItsCoverIsTrackedOnceAndATapOpensTheStore() throws Exception {
        consent(true);
        try (LocalHttpsServer server = LocalHttpsServer.start()) {
            server.answer(AD_FILE, 200, ad("2099-01-01 00:00", "https://cdn-prod.ads-host.example/cover.png"));
            Activity activity = Page.start(app, 8);
            final SLPCardviewAds card = Page.card(activity, SLPCardviewAds.class);
            Page.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return card.findViewById(R.id.ads_app_layout_app_with_cover).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(app.getString(R.string.slp_cardview_ads_title_app_of_the_week_with_cover, "Zen Garden"),
                    Page.text(card, R.id.slp_cardview_toolbar_title));
            assertEquals("Relax with plants", Page.text(card, R.id.ads_app_with_cover_description));
            assertTrue(asked(server));
            // shown twice: the display URL goes to the launcher once (rule ONE_TIME)
            Page.showAgain();
            Page.showAgain();
            assertEquals(1, offers().size());
            assertEquals("https://t.tracking.example/shown", offers().get(0));

            card.findViewById(R.id.slp_cardview_footer_action).performClick();
            assertEquals("market://details?id=org.zen.garden", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void anExpiredAdLeavesTheStoreCard() throws Exception {
        consent(true);
        try (LocalHttpsServer server = LocalHttpsServer.start()) {
            server.answer(AD_FILE, 200, ad("2020-01-01 00:00", ""));
            SLPCardviewAds card = Page.card(Page.start(app, 8), SLPCardviewAds.class);
            Page.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return asked(server);
                }
            });
            Page.layout(card);
            assertEquals("Play Store", Page.text(card, R.id.ads_app_title));
            assertNull(app.getSharedPreferences("slp_shared_prefs", 0).getString("slp_ads_last_save", null));
            card.findViewById(R.id.slp_cardview_footer_see_more_action).performClick();
            assertEquals("market://store/apps/collection/movers_shakers", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void withoutTheServicesConsentTheCardLeavesThePage() throws Exception {
        consent(false);
        Activity activity = Page.start(app, 8);
        Page.showAgain();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));

        assertNull(Page.card(activity, SLPCardviewAds.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slp_layout_empty_states_no_card).getVisibility());
        assertTrue(activity.findViewById(R.id.slp_footer_disable_slp).isShown());
    }
}
