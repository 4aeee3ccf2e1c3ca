package com.bravimex.smartleftpage.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.bravimex.smartleftpage.PushInitService;
import com.bravimex.smartleftpage.SlpApplication;
import com.bravimex.smartleftpage.manager.WeatherManager;
import com.bravimex.smartleftpage.services.FileObserverService;
import com.bravimex.smartleftpage.services.FileSyncService;
import com.telmera.smartleftpage.library.demo.DemoMode;
import com.telmera.smartleftpage.library.manager.SLPLibraryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.util.Scanner;

/** Job: process start (SlpApplication.onCreate, the Application of the manifest). */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {

    @Test
    public void startInitsTheLibraryAndStartsTheThreeServices() {
        SlpApplication app = (SlpApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, SlpApplication.getContext());
        assertEquals("com.bravimex.smartleftpage",
                SLPLibraryManager.getConfigSLPLibrary().getPackageProviderAuthority());
        ShadowApplication shadow = shadowOf(app);
        assertEquals(FileObserverService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(FileSyncService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(PushInitService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void demoModeTakesTheTownOfTheAssetForTheWeather() throws Exception {
        SlpApplication app = (SlpApplication) RuntimeEnvironment.getApplication();
        DemoMode demoMode = DemoMode.getInstance();
        demoMode.forceEnableMode(true);
        try {
            app.onCreate();
            JSONObject city;
            try (InputStream in = app.getAssets().open("city_weather.json")) {
                city = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("City");
            }
            WeatherManager weather = WeatherManager.getInstance(app);
            assertEquals(city.getString("CityName"), weather.getCurrentCityName());
            assertEquals(city.getInt("TemperatureAtLocation"), weather.getWeather().getTemperature());
        } finally {
            demoMode.forceEnableMode(false);
            demoMode.detectDemoMode = false;
        }
    }
}
