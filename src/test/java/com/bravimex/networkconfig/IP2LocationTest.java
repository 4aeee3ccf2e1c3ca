package com.bravimex.networkconfig;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.bravimex.networkconfig.BaseConfigs.ValueType;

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
public class IP2LocationTest {
    private Context context;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        IP2Location.exit();
    }

    private void assertCountry(String countryId, ValueType type) throws InterruptedException {
        final int before = answers.size();
        IP2Location.getCountryId(context, (id, valueType) -> answers.add(id + "/" + valueType));
        RemoteConfigServer.await(() -> answers.size() > before);
        assertEquals(countryId + "/" + type, answers.get(before));
    }

    @Test
    public void getCountryIdFromNetworkCacheTimedOutCacheAndDebug() throws Exception {
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("FR")) {
            assertCountry("FR", ValueType.fromNetwork);
            assertCountry("FR", ValueType.fromCache);
            assertEquals(2, server.requests().size());
        }
        IP2Location.setUpateDuring(context, -1);
        assertCountry("FR", ValueType.fromCacheTimeout);
        IP2Location.setDebugCountryId(context, "DE");
        assertCountry("DE", ValueType.fromCache);
    }

    @Test
    public void getCountryIdWithoutAnswerOrCacheIsInvalid() throws Exception {
        assertCountry("", ValueType.invalid);
    }
}
