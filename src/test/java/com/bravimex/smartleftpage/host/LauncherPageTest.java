package com.bravimex.smartleftpage.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.bravimex.networkconfig.RemoteConfigServer;
import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.SLPUIManager;
import com.bravimex.smartleftpage.adapter.SLPSettingsCardsAdapter;
import com.bravimex.smartleftpage.data.CMCSupport;
import com.bravimex.smartleftpage.slputils.SLPUtils;
import com.bravimex.smartleftpage.testing.LeftPageProxy;
import com.bravimex.smartleftpage.testing.LeftPageProxyFactory;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewCalendarEvent;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewWeather;
import com.bravimex.smartleftpage.ui.slp.SLPConfigurationCardItem;
import com.bravimex.smartleftpage.ui.slp.SLPSettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;

/** Jobs: the page hosted by the launcher, the outdated-launcher placeholder, the page lifecycle, card settings. */
@RunWith(RobolectricTestRunner.class)
public class LauncherPageTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Stores a card list: calendar, weather on; the rest of the model off. */
    private void storeCards() {
        ArrayList<SLPConfigurationCardItem> cards = new ArrayList<>();
        cards.add(new SLPConfigurationCardItem(7, "events", true));
        cards.add(new SLPConfigurationCardItem(2, "contacts", false));
        cards.add(new SLPConfigurationCardItem(6, "weather", true));
        cards.add(new SLPConfigurationCardItem(1, "apps", false));
        cards.add(new SLPConfigurationCardItem(8, "ads", false));
        cards.add(new SLPConfigurationCardItem(10, "push", false));
        SLPUtils.saveConfig(app, cards);
    }

    private ViewGroup cards(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.cards_layout);
    }

    @After
    public void tearDown() {
        LauncherHost.endProcess();
    }

    @Test
    public void launcherHostsThePageWithTheStoredCards() throws Exception {
        storeCards();
        LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
        Activity activity = LauncherHost.startLauncherActivity(app).get();

        ViewGroup cards = cards(activity);
        assertEquals(2, cards.getChildCount());
        assertTrue(cards.getChildAt(0) instanceof SLPCardviewCalendarEvent);
        assertTrue(cards.getChildAt(1) instanceof SLPCardviewWeather);
    }

    @Test
    public void aStoredListSavedBeforeTheNewerModelCardsKeepsItsChoicesAndGainsThem() throws Exception {
        ArrayList<SLPConfigurationCardItem> cards = new ArrayList<>();
        cards.add(new SLPConfigurationCardItem(6, "weather", true));
        cards.add(new SLPConfigurationCardItem(2, "contacts", false));
        cards.add(new SLPConfigurationCardItem(7, "events", true));
        SLPUtils.saveConfig(app, cards);
        LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
        LauncherHost.startLauncherActivity(app);

        StringBuilder saved = new StringBuilder();
        for (SLPConfigurationCardItem card : SLPUtils.getConfig(app)) {
            saved.append(card.getType()).append(card.isEnable() ? "+ " : "- ");
        }
        assertEquals("6+ 1+ 8+ 2- 7+ 10+ ", saved.toString());
    }

    @Test
    public void withNewsForTheCountryAStoredListGainsOneNewsCard() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        // the built-in config, as without a server, has news for France
        final boolean[] loaded = {false};
        CMCSupport.refreshCMC(app, () -> loaded[0] = true);
        RemoteConfigServer.await(() -> loaded[0]);
        ArrayList<SLPConfigurationCardItem> cards = new ArrayList<>();
        cards.add(new SLPConfigurationCardItem(6, "weather", true));
        cards.add(new SLPConfigurationCardItem(2, "contacts", false));
        cards.add(new SLPConfigurationCardItem(7, "events", true));
        SLPUtils.saveConfig(app, cards);

        int news = 0;
        for (SLPConfigurationCardItem card : SLPUtils.getConfig(app)) {
            news += card.getType() == 3 ? 1 : 0;
        }
        assertEquals(1, news);
    }

    @Test
    public void withoutTheLauncherOnlyTheUpdatePlaceholderShowsWithItsTwoActions() throws Exception {
        Activity activity = LauncherHost.startLauncherActivity(app).get();
        assertNull(activity.findViewById(R.id.cards_layout));

        activity.findViewById(R.id.slp_footer_update_layout).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.telmera.launcher", store.getDataString());

        activity.findViewById(R.id.slp_footer_disable_slp).performClick();
        Intent settings = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.telmera.launcher.broadcast.slp.settings", settings.getAction());
    }

    @Test
    public void hostDrivesThePageLifecycle() throws Exception {
        LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
        Activity host = LauncherHost.startLauncherActivity(app).get();
        // first show: the privacy popup is offered once
        assertEquals(1, app.getSharedPreferences("private", 0).getInt("private_policy_first_show", 0));

        LeftPageProxy proxy = LeftPageProxyFactory.createPageProxy(host, app.getPackageName(),
                "com.bravimex.smartleftpage.MainViewProxy");
        View page = proxy.getMainView();
        page.findViewById(R.id.slp_main_view).setVisibility(View.INVISIBLE);
        proxy.onShow(false);
        proxy.onScrollProgressChanged(0.5f);
        assertEquals(View.VISIBLE, page.findViewById(R.id.slp_main_view).getVisibility());
        page.findViewById(R.id.slp_scrollview).scrollTo(0, 40);
        proxy.onScrollProgressChanged(0f);
        assertEquals(0, page.findViewById(R.id.slp_scrollview).getScrollY());
        assertFalse(proxy.onBackPress());
        proxy.onHide();

        // the host's destroy reaches the page, which lets go of its connectivity receiver
        int receivers = pageReceivers();
        proxy.onDestroy();
        assertEquals(receivers - 1, pageReceivers());
    }

    private int pageReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith(SLPUIManager.class.getName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void settingsOverlayEnablesDisablesAndReordersCards() throws Exception {
        storeCards();
        LauncherHost.installLauncher(app, LauncherHost.LAUNCHER_VERSION);
        Activity activity = LauncherHost.startLauncherActivity(app).get();

        activity.findViewById(R.id.search_bar_icon_configure).performClick();
        SLPSettingsView settings = find(activity.getWindow().getDecorView(), SLPSettingsView.class);
        assertNotNull(settings);
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.slp_settings_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        SLPSettingsCardsAdapter adapter = (SLPSettingsCardsAdapter) list.getAdapter();
        // disable the calendar (row 0), enable the contacts (row 1), then move weather to the top
        ((Switch) list.getChildAt(0).findViewById(R.id.slp_settings_card_row_switch)).performClick();
        ((Switch) list.getChildAt(1).findViewById(R.id.slp_settings_card_row_switch)).performClick();
        adapter.onItemMove(2, 0);
        settings.findViewById(R.id.slp_settings_back_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<SLPConfigurationCardItem> saved = SLPUtils.getConfig(app);
        assertEquals(6, saved.get(0).getType());
        assertTrue(saved.get(0).isEnable());
        assertEquals(7, saved.get(1).getType());
        assertFalse(saved.get(1).isEnable());
        assertEquals(2, saved.get(2).getType());
        assertTrue(saved.get(2).isEnable());
        assertNull(find(activity.getWindow().getDecorView(), SLPSettingsView.class));
        assertEquals(2, cards(activity).getChildCount());
        assertTrue(cards(activity).getChildAt(0) instanceof SLPCardviewWeather);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
