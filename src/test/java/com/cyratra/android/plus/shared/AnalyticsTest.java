package com.cyratra.android.plus.shared;


import com.cyratra.android.plus.PlusTestSupport;

import java.net.URLDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() throws Exception {
        PlusTestSupport.newProcess();
    }

    @Test
    public void eventsGoToKustoAndSdkCrashesToKustoAndKibana() throws Exception {
        try (LocalHttpsServer server = PlusTestSupport.server(PlusTestSupport.config("A", ""))) {
            PlusTestSupport.init().getNotificationManager().enable();
            // kibanaReportFrequency 1 puts this device in the Kusto sample
            PlusTestSupport.await(() -> sent(server, "GET", "/libtrc/tr5?cat=SDKPlus&publisher=news-pub", "\"event_type\":\"EnabledEvent\""));

            Thread crashing = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("plus crash");
                }
            });
            crashing.start();
            crashing.join(20000);
            PlusTestSupport.await(() -> sent(server, "POST", "/putes/sdk_gueh_exception", "\"exceptionMessage\":\"plus crash\"")
                    && sent(server, "GET", "/libtrc/tr5", "\"event_type\":\"UncaughtException\""));
        }
    }

    private static boolean sent(LocalHttpsServer server, String method, String pathPrefix, String text) {
        for (LocalHttpsServer.Request request : server.requests()) {
            try {
                String all = URLDecoder.decode(request.pathAndQuery, "UTF-8") + request.body;
                if (request.method.equals(method) && request.pathAndQuery.startsWith(pathPrefix) && all.contains(text)) {
                    return true;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
