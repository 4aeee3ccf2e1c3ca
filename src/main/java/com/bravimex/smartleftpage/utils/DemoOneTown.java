/*
 * Sets up the DemoMode singleton for a demo. It reads the city name, temperature, weather
 * conditions and coordinates from the city_weather.json asset. On any failure, all four are set to
 * fixed values instead. Demo detection and date simulation are then turned on and the news date
 * offset is set, whatever the outcome of the parse.
 */
package com.bravimex.smartleftpage.utils;

import com.telmera.smartleftpage.library.demo.DemoMode;

import org.json.JSONObject;

public class DemoOneTown {
    private static final String TAG = DemoOneTown.class.getSimpleName();

    public static void setDemo() {
        DemoMode demoMode = DemoMode.getInstance();
        try {
            final String jsonString = JsonUtils.loadJSONFromAsset("city_weather.json");
            final JSONObject jsonCityWeather = new JSONObject(jsonString);
            // The asset must hold a "City" object with CityName, TemperatureAtLocation,
            // Weather_conditions, Lat and Lon. A missing key throws and sends control to the catch
            // block.
            final JSONObject cityWeather = jsonCityWeather.getJSONObject("City");
            demoMode.defaultCityLocation = cityWeather.getString("CityName");

            demoMode.setTemperatureAtLocation(cityWeather.getInt("TemperatureAtLocation"));
            demoMode.setWeather_conditions(cityWeather.getString("Weather_conditions"));

            demoMode.setLocation(cityWeather.getDouble("Lat"), cityWeather.getDouble("Lon"));
        } catch (Exception e) {
            // If a failure happens after some fields were set, the catch block overwrites all four
            // values, so a partly read file never stays in effect.
            e.printStackTrace();

            // If json parsing failed, fall back to default values.
            demoMode.defaultCityLocation = "Barcelona";
            demoMode.setLocation(41.402752, 2.194439);
            demoMode.setTemperatureAtLocation(22);
            demoMode.setWeather_conditions("1");
        }

        demoMode.detectDemoMode = true;
        demoMode.enabledDateSimulation = true;

        // 1 hour
        demoMode.maxOffsetDateNews = 3600;
    }
}
