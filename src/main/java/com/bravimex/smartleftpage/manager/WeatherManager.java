package com.bravimex.smartleftpage.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.bravimex.smartleftpage.R;
import com.bravimex.smartleftpage.utils.AppLogger;
import com.telmera.smartleftpage.library.demo.DemoMode;

/**
 * The weather the weather card shows: read from the supported weather app that is installed, or,
 * in demo mode, the city, temperature and condition that DemoOneTown put in DemoMode.
 *
 * A weather app publishes its current weather as one row of "content://PACKAGE.weather/current"
 * with the columns city, temperature (whole degrees) and condition (a condition code).
 */
public class WeatherManager {

    private static final String TAG = "WeatherManager";

    /** Supported weather apps, in order of preference. */
    private static final String[] WEATHER_PACKAGES = {
            "com.bravimex.weather3", "com.bravimex.weathergo", "com.bravimex.weatherlive"};

    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_TEMPERATURE = "temperature";
    public static final String COLUMN_CONDITION = "condition";

    @SuppressLint("StaticFieldLeak")
    private static WeatherManager sInstance;

    private final Context mContext;
    private String mCityName;
    private Weather mWeather;

    public static synchronized WeatherManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeatherManager(context);
        }
        return sInstance;
    }

    private WeatherManager(Context context) {
        mContext = context;
    }

    /** The first supported weather app that is installed, or null. */
    public String getPackageNameWeatherInstalled() {
        PackageManager pm = mContext.getPackageManager();
        for (String pkg : WEATHER_PACKAGES) {
            try {
                pm.getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    public Weather getWeather() {
        load();
        return mWeather;
    }

    /** Null when no city is known. */
    public String getCurrentCityName() {
        load();
        return mCityName;
    }

    /** Drops what was read from the weather app, so the next show reads it again. */
    public void destoryWeather3() {
        mWeather = null;
        mCityName = null;
    }

    private void load() {
        DemoMode demoMode = DemoMode.getInstance();
        if (demoMode.isEnabled()) {
            mCityName = demoMode.defaultCityLocation;
            mWeather = new Weather(demoMode.temperatureAtLocation, demoMode.weather_conditions);
            return;
        }
        if (mWeather != null) {
            return;
        }
        mWeather = new Weather(Integer.MAX_VALUE, null);
        mCityName = null;
        String pkg = getPackageNameWeatherInstalled();
        if (pkg == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Uri.parse("content://" + pkg + ".weather/current"),
                    new String[]{COLUMN_CITY, COLUMN_TEMPERATURE, COLUMN_CONDITION}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                mCityName = cursor.getString(0);
                int temperature = cursor.isNull(1) ? Integer.MAX_VALUE : cursor.getInt(1);
                mWeather = new Weather(temperature, cursor.getString(2));
            }
        } catch (Exception e) {
            AppLogger.e(TAG, "weather of " + pkg + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public class Weather {
        private final int mTemperature;
        private final String mCondition;

        Weather(int temperature, String condition) {
            mTemperature = temperature;
            mCondition = condition;
        }

        /** Integer.MAX_VALUE when unknown. */
        public int getTemperature() {
            return mTemperature;
        }

        /** Drawable "weather_condition_CODE" of the page, else the weather icon. */
        public int getIconResId() {
            int id = resource("drawable");
            return id != 0 ? id : R.drawable.ic_weather;
        }

        /** String "weather_condition_CODE" of the page, else the card's title. */
        public int getTextResId() {
            int id = resource("string");
            return id != 0 ? id : R.string.slp_cardview_weather_title;
        }

        private int resource(String type) {
            if (mCondition == null) {
                return 0;
            }
            return mContext.getResources().getIdentifier("weather_condition_" + mCondition, type,
                    mContext.getPackageName());
        }
    }
}
