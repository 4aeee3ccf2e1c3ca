package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bravimex.networkconfig.RemoteConfigServer;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.ui.MoreNewsActivity;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewNews;
import com.cyratra.android.TaboolaWidget;
import com.telmera.smartleftpage.library.SlpLibTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import testsupport.LocalHttpsServer;

/** Jobs: the news card (consent first, then the feed; offline) and the full feed screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class NewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the news app the card asks for
        SlpLibTestSupport.installApp("com.mobilesrepublic.appy", "News");
    }

    @After
    public void tearDown() {
        Page.end();
    }

    private static TaboolaWidget feed(View card) {
        return (TaboolaWidget) ((ViewGroup) card.findViewById(R.id.content)).getChildAt(0);
    }

    @Test
    public void theConsentPopupComesFirstThenTheFeedShowsAndSeeMoreOpensTheFullFeed() throws Exception {
        Activity activity = Page.start(app, 3);
        SLPCardviewNews card = Page.card(activity, SLPCardviewNews.class);
        assertEquals(app.getString(R.string.button_enable_permissions), Page.text(card, R.id.slp_cardview_footer_action));
        PopupWindow consent = shadowOf(app).getLatestPopupWindow();
        assertTrue(consent.isShowing());

        consent.getContentView().findViewById(R.id.ok).performClick();
        final SLPCardviewNews accepted = Page.card(activity, SLPCardviewNews.class);
        Page.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed(accepted).getVisibility() == View.VISIBLE && feed(accepted).getChildCount() > 0;
            }
        });
        assertEquals(app.getString(R.string.slp_menu_news_my_feed), Page.text(accepted, R.id.slp_cardview_toolbar_title));
        accepted.findViewById(R.id.slp_cardview_footer_see_more_action).performClick();
        assertEquals(MoreNewsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheCardSaysSoAndItsButtonOpensTheSettings() throws Exception {
        app.getSharedPreferences("private", 0).edit().putInt("private_policy", 1).apply();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SLPCardviewNews card = Page.card(Page.start(app, 3), SLPCardviewNews.class);

        assertEquals(app.getString(R.string.button_enable_network), Page.text(card, R.id.slp_cardview_footer_action));
        card.findViewById(R.id.slp_cardview_footer_action).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void withoutACardConfigForTheCountryTheCardLeavesThePage() throws Exception {
        String config = "[{\"param\":\"cardlist\",\"value\":{\"cardlist\":[]}},"
                + "{\"param\":\"feedlist\",\"value\":{\"morelist\":[{\"city\":\"DE\",\"domain\":\"news.example\",\"Placement\":\"Feed\"}]}},"
                + "{\"param\":\"push\",\"value\":{\"list\":[]}},{\"param\":\"query\",\"value\":{\"list\":[]}}]";
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("DE")
                .answer("/config/com.bravimex.smartleftpage/DE.json", 200, config)) {
            // a first show fetches the config: news for the country, but no card placement
            Page.start(app, 3);
            RemoteConfigServer.await(() -> CMCSupport.isNewsSupportCurrentCity(app));
            Activity activity = Page.start(app, 3);
            assertNotNull(Page.card(activity, SLPCardviewNews.class));

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertNull(Page.card(activity, SLPCardviewNews.class));
            // the connection changes after the card has left the page
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // without a server the config is the built-in one again, as a new process has it
        final boolean[] builtIn = {false};
        CMCSupport.refreshCMC(app, () -> builtIn[0] = true);
        RemoteConfigServer.await(() -> builtIn[0]);
    }

    @Test
    public void theFullFeedLoadsRefreshesAndGoesBackToTop() throws Exception {
        ActivityController<MoreNewsActivity> controller = Robolectric.buildActivity(MoreNewsActivity.class).setup();
        MoreNewsActivity activity = controller.get();
        final ViewGroup content = (ViewGroup) activity.findViewById(R.id.all_content_more);
        Page.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content.getChildCount() > 0 && ((ViewGroup) content.getChildAt(0)).getChildCount() > 0;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // a pull down: the layout spins and calls its listener
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Page.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });

        View widget = content.getChildAt(0);
        widget.scrollTo(0, 300);
        activity.findViewById(R.id.top).performClick();
        assertEquals(0, widget.getScrollY());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
