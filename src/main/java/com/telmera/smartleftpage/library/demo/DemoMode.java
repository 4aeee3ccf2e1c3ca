/*
 * A process-wide singleton holding demo settings: a simulated location, temperature, weather text
 * and date options. Demo mode turns on through forceEnableMode, or, when detectDemoMode is set,
 * through a marker folder on external storage that isEnabled looks for.
 */
package com.telmera.smartleftpage.library.demo;

import android.location.Location;
import android.os.Environment;

import java.io.File;

public class  DemoMode {
    public static String TAG = DemoMode.class.getSimpleName();
    private boolean enabled = false;
    private static DemoMode instance;

    //Check if file exist
    public boolean detectDemoMode;

    public String defaultCityLocation = null;
    public Location defaultLocation = null;

    public boolean enabledDateSimulation;
    public int maxOffsetDateNews;

    public int temperatureAtLocation;
    public String weather_conditions;

    public static DemoMode getInstance(){
        if(instance == null) {
            instance = new DemoMode();
        }
        return instance;
    }

    private DemoMode(){

    }

    public void setLocation(double latitude, double longitude) {
        defaultLocation = new Location(DemoMode.class.getSimpleName());
        defaultLocation.setLatitude(latitude);
        defaultLocation.setLongitude(longitude);
    }

    public void setTemperatureAtLocation(int temperature) {
        temperatureAtLocation = temperature;
    }

    public void setWeather_conditions(String conditions) {
        weather_conditions = conditions;
    }

    public void forceEnableMode(boolean enabled){
        this.enabled = enabled;
    }

    // Demo mode is detected by a marker folder on external storage
    public boolean isEnabled() {
        // Once enabled, the check is skipped. A negative result is not stored, so while detection
        // is on and no folder exists, every call checks the disk again, first for the dot-prefixed
        // folder and then for the plain one.
        if(!enabled && detectDemoMode ) {
            enabled = new File(Environment.getExternalStorageDirectory() + "/.nr_files").exists();
            if(enabled) return enabled;
            enabled = new File(Environment.getExternalStorageDirectory() + "/nr_files").exists();
            if(enabled) return enabled;
        }
        return enabled;
    }
}
