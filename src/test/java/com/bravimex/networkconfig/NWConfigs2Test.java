package com.bravimex.networkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.bravimex.networkconfig.BaseConfigs.ValueType;
import com.bravimex.smartleftpage.bean.RemoteData;

import java.util.ArrayList;
import java.util.List;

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
public class NWConfigs2Test {
    private static final String CONFIG = "[{\"param\":\"cardlist\",\"value\":{\"cardlist\":[]}},"
            + "{\"param\":\"query\",\"value\":\"q1\"}]";

    private Context context;
    private final List<Object[]> answers = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        NWConfigs2.exist();
        IP2Location.exit();
    }

    private Object[] fetch() throws InterruptedException {
        final int before = answers.size();
        NWConfigs2.getNWConfigs(context, RemoteData.class, (config, type) -> answers.add(new Object[]{config, type}));
        RemoteConfigServer.await(() -> answers.size() > before);
        return answers.get(before);
    }

    @Test
    public void getNWConfigsFromNetworkCacheTimedOutCacheAndNothing() throws Exception {
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("FR").answer(RemoteConfigServer.CONFIG_FR, 200, CONFIG)) {
            Object[] fresh = fetch();
            assertEquals(ValueType.fromNetwork, fresh[1]);
            RemoteData data = (RemoteData) fresh[0];
            assertEquals("{\"cardlist\":[]}", data.getCardlist().getValue());
            assertEquals("q1", data.getQuery().getValue());
            assertNull(data.getPush());
            assertEquals(ValueType.fromCache, fetch()[1]);
            assertEquals(3, server.requests().size());
        }
        NWConfigs2.setUpateDuring(context, -1);
        Object[] stale = fetch();
        assertEquals(ValueType.fromCacheTimeout, stale[1]);
        assertEquals("q1", ((RemoteData) stale[0]).getQuery().getValue());
        NWConfigs2.resetCacheData(context);
        Object[] none = fetch();
        assertEquals(ValueType.invalid, none[1]);
        assertNull(none[0]);
    }

    @Test
    public void configGoneOnServerIsNotServedFromCacheAgain() throws Exception {
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("FR").answer(RemoteConfigServer.CONFIG_FR, 200, CONFIG)) {
            assertEquals(ValueType.fromNetwork, fetch()[1]);
            NWConfigs2.setUpateDuring(context, -1);
            server.answer(RemoteConfigServer.CONFIG_FR, 404, "");
            assertEquals(ValueType.invalid, fetch()[1]);
        }
        assertEquals(ValueType.invalid, fetch()[1]);
    }
}
