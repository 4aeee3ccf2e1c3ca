package com.cyratra.android.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.cyratra.android.api.TaboolaApi;
import com.cyratra.android.monitor.TBUrlParamsChange;
import com.cyratra.android.plus.monitor.ConfigHelper;
import com.cyratra.android.plus.shared.SharedLocalStorage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class TaboolaPlusTest {

    @Before
    public void setUp() throws Exception {
        PlusTestSupport.newProcess();
    }

    @Test
    public void initFetchesConfigAndLanguagesAppliesThemAndCallsBack() throws Exception {
        TaboolaPlus plus;
        LocalHttpsServer.Request configRequest = null;
        try (LocalHttpsServer server = PlusTestSupport.server(PlusTestSupport.config("A", ""))) {
            plus = PlusTestSupport.init();
            for (LocalHttpsServer.Request request : server.requests()) {
                if (request.pathAndQuery.startsWith(PlusTestSupport.CONFIG_PATH)) {
                    configRequest = request;
                }
            }
        }
        assertNotNull(plus.getNotificationManager());
        assertNotNull(configRequest);
        assertEquals("cdn.vendor.example", configRequest.host);
        assertTrue(configRequest.pathAndQuery, configRequest.pathAndQuery.contains("sdkPlusVersion=1.4.0"));
        assertTrue(configRequest.pathAndQuery.contains("appId=" + PlusTestSupport.app().getPackageName()));
        assertTrue(TaboolaApi.getInstance().isInitialized());
        assertEquals("News Pub", TaboolaApi.getInstance().getPublisherName());
        assertEquals("A", new SharedLocalStorage(PlusTestSupport.app()).getConfigVariant());
    }

    @Test
    public void reInitAppliesTheNewCacheSlotUntilItExpiresThenFetchesAgain() throws Exception {
        try (LocalHttpsServer server = PlusTestSupport.server(PlusTestSupport.config("A", ""))) {
            PlusTestSupport.init();
            configFetchesDone(server, 2); // the fetch and the async update of init
            // B may be cached for one second only
            server.answer(PlusTestSupport.CONFIG_PATH, 200, PlusTestSupport.config("B", "").replace("3600000", "1000"));
            reInit();
            assertEquals("A", new SharedLocalStorage(PlusTestSupport.app()).getConfigVariant());
            configFetchesDone(server, 3); // reInit's async update stored B in the new slot
            server.answer(PlusTestSupport.CONFIG_PATH, 200, PlusTestSupport.config("C", ""));
            Thread.sleep(1100);
            reInit();
            assertEquals("C", new SharedLocalStorage(PlusTestSupport.app()).getConfigVariant());
        }
    }

    private static void configFetchesDone(LocalHttpsServer server, int count) throws InterruptedException {
        PlusTestSupport.await(() -> server.requests().stream()
                .filter(r -> r.pathAndQuery.startsWith(PlusTestSupport.CONFIG_PATH)).count() == count);
        Thread.sleep(300); // the answer is parsed and stored on the network thread
    }

    @Test
    public void restoreInANewProcessUsesTheCurrentCacheWithoutNetwork() throws Exception {
        try (LocalHttpsServer server = PlusTestSupport.server(PlusTestSupport.config("A", ""))) {
            PlusTestSupport.init();
        }
        PlusTestSupport.newProcess();
        final AtomicReference<Object> result = new AtomicReference<>();
        BridgeInternal.restore(result::set, result::set);
        PlusTestSupport.await(() -> result.get() != null);
        assertTrue(result.get() instanceof TaboolaPlus);
        assertEquals("A", new SharedLocalStorage(PlusTestSupport.app()).getConfigVariant());
    }

    @Test
    public void restoreWithoutAStoredPublisherFails() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        BridgeInternal.restore(result::set, result::set);
        PlusTestSupport.await(() -> result.get() != null);
        assertTrue(result.get() instanceof IllegalStateException);
    }

    @Test
    public void configVersionRules() {
        assertTrue(ConfigManager.isConfigVersionSupported("1.2.3", "1.3.0"));
        assertTrue(ConfigManager.isConfigVersionSupported("1.2.3", "1.2.3-rc1"));
        assertFalse(ConfigManager.isConfigVersionSupported("1.2.3", "1.2.2"));
        assertFalse(ConfigManager.isConfigVersionSupported("1.2.3", ""));
    }

    @Test
    public void monitorUrlParamsOverrideNeedsThePassword() throws Exception {
        assertFalse(ConfigHelper.forceMobileConfigUrlParams(new TBUrlParamsChange("appVersion=9.9.9"), "not-the-password"));
        Map<String, String> query = ConfigHelper.getConfigQueryParameters(
                new SharedLocalStorage(PlusTestSupport.app()), PlusTestSupport.app());
        assertNotEquals("9.9.9", query.get("appVersion"));
    }

    private static void reInit() throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        BridgeInternal.reInit(result::set, result::set);
        PlusTestSupport.await(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()), result.get() instanceof TaboolaPlus);
    }
}
