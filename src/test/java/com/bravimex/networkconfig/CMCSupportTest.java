package com.bravimex.networkconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.bravimex.smartleftpage.data.CMCSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CMCSupportTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
    }

    @After
    public void tearDown() {
        NWConfigs2.exist();
        IP2Location.exit();
    }

    private void refresh() throws InterruptedException {
        final boolean[] done = {false};
        CMCSupport.refreshCMC(context, () -> done[0] = true);
        RemoteConfigServer.await(() -> done[0]);
    }

    @Test
    public void refreshCMCGivesTheRemoteValues() throws Exception {
        String config = "[{\"param\":\"cardlist\",\"value\":{\"cardlist\":[{\"city\":\"FR\",\"domain\":\"card.fr\",\"Placement\":\"P1\"}]}},"
                + "{\"param\":\"feedlist\",\"value\":{\"morelist\":[{\"city\":\"FR\",\"domain\":\"feed.fr\",\"Placement\":\"P2\"}]}},"
                + "{\"param\":\"push\",\"value\":{\"list\":[{\"city\":\"FR\",\"publisherName\":\"pub\",\"id\":\"conf9\"}]}},"
                + "{\"param\":\"query\",\"value\":{\"list\":[{\"key\":\"a\",\"domain\":\"q.a\",\"enable\":\"0\"},"
                + "{\"key\":\"b\",\"domain\":\"q.b\",\"enable\":\"1\"}]}}]";
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("FR").answer(RemoteConfigServer.CONFIG_FR, 200, config)) {
            refresh();
        }
        assertEquals("card.fr", CMCSupport.getTaboolaCardConf(context).domain);
        assertEquals("feed.fr", CMCSupport.getTaboolaFeedConf(context).domain);
        assertEquals("conf9", CMCSupport.getTaboolaPlusConf(context).configid);
        assertEquals(2, CMCSupport.getPushChannelItems().size());
        assertEquals("q.b", CMCSupport.getSearchItem().domain);
    }

    @Test
    public void aConfigWithoutSomeSectionsGivesTheOnesItHas() throws Exception {
        String config = "[{\"param\":\"cardlist\",\"value\":{\"cardlist\":[{\"city\":\"FR\",\"domain\":\"card.fr\",\"Placement\":\"P1\"}]}}]";
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("FR").answer(RemoteConfigServer.CONFIG_FR, 200, config)) {
            refresh();
        }
        assertEquals("card.fr", CMCSupport.getTaboolaCardConf(context).domain);
    }

    @Test
    public void refreshCMCWithoutServerGivesTheBuiltInDefaults() throws Exception {
        refresh();
        assertEquals("publisher.minusone.france", CMCSupport.getTaboolaCardConf(context).domain);
        assertEquals("Editorial Thumbnails", CMCSupport.getTaboolaFeedConf(context).placement);
        assertEquals("conf1", CMCSupport.getTaboolaPlusConf(context).configid);
        assertEquals("google", CMCSupport.getSearchItem().key);
    }
}
