package com.bravimex.smartleftpage.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.manager.WeatherManager;
import com.bravimex.smartleftpage.ui.slp.SLPCardviewWeather;
import com.telmera.smartleftpage.library.RowsProvider;
import com.telmera.smartleftpage.library.SlpLibTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: the weather card, from no weather app (install) to an installed one's weather, and in demo mode. */
@RunWith(RobolectricTestRunner.class)
public class WeatherCardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Page.end();
    }

    @Test
    public void withoutAWeatherAppTheCardOffersTheInstall() throws Exception {
        SLPCardviewWeather card = Page.card(Page.start(app, 6), SLPCardviewWeather.class);

        assertEquals("- " + app.getString(R.string.weather_first_time), Page.text(card, R.id.slp_cardview_toolbar_subtitle));
        assertEquals(app.getString(R.string.button_intall), Page.text(card, R.id.slp_cardview_footer_action));
        card.findViewById(R.id.slp_cardview_footer_action).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.bravimex.weatherlive",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anInstalledWeatherAppsWeatherShowsAndATapOpensItsDetail() throws Exception {
        SlpLibTestSupport.installApp("com.bravimex.weatherlive", "Weather");
        ContentValues now = new ContentValues();
        now.put(WeatherManager.COLUMN_CITY, "Porto");
        now.put(WeatherManager.COLUMN_TEMPERATURE, 21);
        now.put(WeatherManager.COLUMN_CONDITION, "1");
        RowsProvider.put("com.bravimex.weatherlive.weather", now);
        Robolectric.setupContentProvider(RowsProvider.class, "com.bravimex.weatherlive.weather");
        SLPCardviewWeather card = Page.card(Page.start(app, 6), SLPCardviewWeather.class);

        assertEquals("Porto", Page.text(card, R.id.slp_weather_city));
        assertTrue(Page.shown(card.findViewById(R.id.slp_weather_city)));
        assertEquals(app.getString(R.string.weather_temperature_degree, 21), Page.text(card, R.id.slp_weather_temperature));
        View weather = (View) card.findViewById(R.id.slp_weather_city).getParent();
        while (!weather.isClickable()) {
            weather = (View) weather.getParent();
        }
        weather.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bravimex.weatherlive.DetailActivity", detail.getComponent().getClassName());
    }

    @Test
    public void inDemoModeTheCardShowsTheDemoCity() throws Exception {
        SlpLibTestSupport.installApp("com.bravimex.weatherlive", "Weather");
        SLPCardviewWeather card = Page.card(Page.start(app, true, 6), SLPCardviewWeather.class);

        assertEquals("Lyon", Page.text(card, R.id.slp_weather_city));
        assertEquals(app.getString(R.string.weather_temperature_degree, 18), Page.text(card, R.id.slp_weather_temperature));
    }
}
