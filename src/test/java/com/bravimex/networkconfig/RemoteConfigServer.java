package com.bravimex.networkconfig;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import testsupport.LocalHttpsServer;

/** The .example config server as these tests serve it, and a wait for answers on the main looper. */
public final class RemoteConfigServer {
    /** Where the config request goes for the app's package and country FR. */
    static final String CONFIG_FR = "/config/com.bravimex.smartleftpage/FR.json";

    private RemoteConfigServer() {
    }

    /** A server whose ip2local file points at a geo-IP answer with the given country code. */
    public static LocalHttpsServer withCountry(String countryCode) throws Exception {
        return LocalHttpsServer.start()
                .answer("/config/ip2local/ip2localUrl.json", 200, "{\"url\":\"https://cdn.configs.example/geoip\"}")
                .answer("/geoip", 200, "{\"countryCode\":\"" + countryCode + "\"}");
    }

    /** Runs the main looper until done holds (answers arrive there from the request threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
