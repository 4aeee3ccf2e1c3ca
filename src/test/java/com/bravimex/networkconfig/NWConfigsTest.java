package com.bravimex.networkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.bravimex.configelment.BooleanElement;
import com.bravimex.configelment.IntElement;
import com.bravimex.configelment.StringElement;
import com.bravimex.networkconfig.BaseConfigs.ValueType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NWConfigsTest {

    /** A data class with one field of each kind the fill handles, and one it leaves alone. */
    public static class Settings {
        private StringElement title;
        private IntElement count;
        private BooleanElement enabled;
        private String other;

        public void setTitle(StringElement title) {
            this.title = title;
        }

        public void setCount(IntElement count) {
            this.count = count;
        }

        public void setEnabled(BooleanElement enabled) {
            this.enabled = enabled;
        }

        public void setOther(String other) {
            this.other = other;
        }
    }

    @After
    public void tearDown() {
        NWConfigs.exist();
        IP2Location.exit();
    }

    @Test
    public void getNWConfigsFillsTheDataClassFromNetworkThenCache() throws Exception {
        final List<Object[]> answers = new ArrayList<>();
        String config = "[{\"param\":\"title\",\"value\":\"Hello\"},{\"param\":\"count\",\"value\":7},"
                + "{\"param\":\"enabled\",\"value\":true},{\"param\":\"other\",\"value\":\"x\"}]";
        try (LocalHttpsServer server = RemoteConfigServer.withCountry("FR").answer(RemoteConfigServer.CONFIG_FR, 200, config)) {
            for (int i = 0; i < 2; i++) {
                NWConfigs.getNWConfigs(RuntimeEnvironment.getApplication(), Settings.class,
                        (values, type) -> answers.add(new Object[]{values, type}));
                final int expected = i + 1;
                RemoteConfigServer.await(() -> answers.size() == expected);
            }
            assertEquals(3, server.requests().size());
        }
        assertEquals(ValueType.fromNetwork, answers.get(0)[1]);
        assertEquals(ValueType.fromCache, answers.get(1)[1]);
        Settings settings = (Settings) answers.get(0)[0];
        assertEquals("Hello", settings.title.getValue());
        assertEquals(7, settings.count.getValue());
        assertEquals(true, settings.enabled.getValue());
        assertNull(settings.other);
    }
}
