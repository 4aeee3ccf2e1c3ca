/*
 * Gathers device, app, network and location details through static helpers, each reading a system
 * service or platform value on demand. When a value is unavailable they fall back to an empty
 * string, null or "undefined", or they leave the target untouched. Of the static methods, only
 * getSimCountry keeps state: it saves the last valid country in SharedLocalStorage and reads it
 * back when no live value is found. The three setLocationData overloads write the same keys into a
 * JSONObject, a Gson JsonObject or a string map. isDeviceSupported checks the name from
 * getDeviceName against the kill-switch blocked-device list in NotificationConfig.
 */
package com.cyratra.android.plus.notification;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import com.google.gson.JsonObject;
import com.cyratra.android.plus.shared.SharedLocalStorage;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.SdkDetailsHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TBDeviceInfoUtil {

  private static final String TAG = TBDeviceInfoUtil.class.getSimpleName();

  public TBDeviceInfoUtil() {
  }

  /**
   * Avoids repeating the manufacturer when the model already starts with it, ignoring case. For
   * example, manufacturer "acme" with model "acme X1" gives "Acme X1", and with model "X1" it also
   * gives "Acme X1".
   */
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  @Keep
  public static void testNuke(){
    throw new NullPointerException("TestNullPointerException");
  }

  /**
   * Returns an empty string if the package lookup throws, after logging the error.
   */
  public static String getAppVersion(Context context) {
    String versionName = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = pInfo.versionName;
    } catch (Exception e) {
      Logger.e(TAG, e.getMessage(), e);
    }
    return versionName;
  }

  /**
   * Returns an empty string when the telephony service is absent or the call throws.
   */
  public static String getCarrier(Context context) {
    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (null != telephonyManager) {
        return telephonyManager.getNetworkOperatorName();
      }
    } catch (Exception e) {
      Logger.e(TAG, e.getMessage(), e);
    }
    return "";
  }

  /**
   * Tries SdkDetailsHelper first, then the TelephonyManager value lowercased, then the stored
   * value. The result is never null, because an empty stored value becomes "undefined". For
   * example, if the helper gives "undefined" and telephony gives "US", then "us" is saved and
   * returned. If telephony gives an empty string and storage holds "de", the result is "de".
   */
  @NonNull
  public static String getSimCountry(SharedLocalStorage sharedLocalStorage, Context context) {
    String simCountry = null;
    simCountry = SdkDetailsHelper.getSimCountryIso(context);
    if (simCountry == null || "undefined".equalsIgnoreCase(simCountry)) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
        String countryCode = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryCode)) {
          simCountry = "undefined";
          Log.w(TAG, "getSimCountry: can't get country info");
        } else {
          simCountry = countryCode.toLowerCase();
        }
      }
    }

    // Only a real country code is persisted, so an "undefined" result never overwrites a
    // previously stored value.
    if (simCountry != null && !"undefined".equalsIgnoreCase(simCountry)) {
      sharedLocalStorage.setSimCountry(simCountry);
    } else {
      simCountry = sharedLocalStorage.getSimCountry();
      if (TextUtils.isEmpty(simCountry)) {
        simCountry = "undefined";
      }
    }
    return simCountry;
  }

  /**
   * Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6. It
   * returns null when there is none or when enumeration throws.
   */
  public static String getLocalIpAddress() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress()) {
            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (Exception ex) {
      Logger.e(TAG, ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Requires both fine and coarse location permissions and uses only the last known GPS fix,
   * without requesting a new one. Latitude and longitude are written before geocoding, so a
   * geocoder failure still leaves the coordinates in place. An empty geocoder result throws at
   * get(0), which the outer catch logs; country, region and city are then not written.
   */
  public static void setLocationData(Context context, JSONObject eventJson) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      try {
        if (locationManager != null) {
          Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          if (location == null) {
            Log.d(TAG, "setLocationData: location is null (Probably GPS_PROVIDER is disabled)");
            return;
          }

          double longitude =location.getLongitude();
          double latitude = location.getLatitude();
          // Casting to float keeps about seven significant digits, less than the double that the
          // map overload writes through String.valueOf.
          eventJson.put("location_lat", (float) latitude);
          eventJson.put("location_lng", (float) longitude);

          // Locale.US asks the geocoder for address names in US English, whatever the device
          // locale is.
          Geocoder gcd = new Geocoder(context, Locale.US);
          try {
            List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
            Address currentAddress = addresses.get(0);
            eventJson.put("country", currentAddress.getCountryName());
            eventJson.put("region", currentAddress.getAdminArea());
            eventJson.put("city", currentAddress.getLocality());
          } catch (IOException e) {
            Log.w(TAG, "setLocationData: failed to get user readable location ", e);
            e.printStackTrace();
          }
        } else {
          Log.d(TAG, "setLocationData: LocationManager is null ");
        }
      } catch (Exception e) {
        Log.e(TAG, "setLocationData: ", e);
        e.printStackTrace();
      }
    } else {
      Log.v(TAG, "setLocationData: no location permission granted");
    }
  }

  /**
   * Writes the same keys and follows the same permission and GPS rules as the JSONObject overload.
   * Here any geocoding exception, including an empty result list, is caught after the coordinates
   * have been added.
   */
  public static void setLocationData(Context context, JsonObject settings) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      if (locationManager != null) {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
          Log.d(TAG, "setLocationData: location is null (Probably GPS_PROVIDER is disabled)");
          return;
        }

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();
        settings.addProperty("location_lat", (float) latitude);
        settings.addProperty("location_lng", (float) longitude);

        Geocoder gcd = new Geocoder(context, Locale.US);
        try {
          List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
          Address currentAddress = addresses.get(0);
          settings.addProperty("country", currentAddress.getCountryName());
          settings.addProperty("region", currentAddress.getAdminArea());
          settings.addProperty("city", currentAddress.getLocality());
        } catch (Exception e) {
          Log.w(TAG, "setLocationData: failed to get user readable location ", e);
          e.printStackTrace();
        }
      } else {
        Log.d(TAG, "setLocationData: LocationManager is null ");
      }
    } else {
      Log.v(TAG, "setLocationData: no location permission granted");
    }
  }

  /**
   * Stores coordinates as full-precision double strings, unlike the float values in the JSON
   * overloads. Geocoder failures are caught after the coordinates are already in the map.
   */
  public static void setLocationData(Context context, Map<String, String> params) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      if (locationManager != null) {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
          Log.d(TAG, "setLocationData: location is null (Probably GPS_PROVIDER is disabled)");
          return;
        }

        double longitude =location.getLongitude();
        double latitude = location.getLatitude();
        params.put("location_lat", String.valueOf(latitude));
        params.put("location_lng", String.valueOf(longitude));

        Geocoder gcd = new Geocoder(context, Locale.US);
        try {
          List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
          Address currentAddress = addresses.get(0);
          params.put("country", currentAddress.getCountryName());
          params.put("region", currentAddress.getAdminArea());
          params.put("city", currentAddress.getLocality());
        } catch (Exception e) {
          Log.w(TAG, "setLocationData: failed to get user readable location ", e);
          e.printStackTrace();
        }
      } else {
        Log.d(TAG, "setLocationData: LocationManager is null ");
      }
    } else {
      Log.v(TAG, "setLocationData: no location permission granted");
    }
  }

  /**
   * Changes only the first character, so "acme x1" becomes "Acme x1". A null or empty input gives
   * "".
   */
  private static String capitalize(String str) {
    if (str == null || str.length() == 0) {
      return "";
    }
    char first = str.charAt(0);
    if (Character.isUpperCase(first)) {
      return str;
    } else {
      return Character.toUpperCase(first) + str.substring(1);
    }
  }

  /**
   * The keyguard check takes priority; the display states are consulted only when the keyguard
   * reports no restricted input. Any display state other than STATE_ON, such as off or doze,
   * counts as locked. If no displays are returned, the result stays false.
   */
  public static boolean isDeviceLocked(Context context) {
    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    boolean isLocked = false;
    if (keyguardManager != null) {
      isLocked = keyguardManager.inKeyguardRestrictedInputMode();
    }

    if (isLocked) {
      return true;
    } else {
      DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
      if (dm != null) {
        // the state of the last display decides
        for (Display display : dm.getDisplays()) {
          if (display.getState() != Display.STATE_ON) {
            isLocked = true;
          }else{
            isLocked = false;
          }
        }
      }

      return isLocked;
    }
  }


  /**
   * Returns false only when the exact string built by getDeviceName appears in the blocked-device
   * list, so matching depends on case and spacing.
   */
  public static boolean isDeviceSupported(NotificationConfig config) {
    String deviceName = getDeviceName();
    return !config.getKillSwitchConfig().getBlockedDevices().contains(deviceName);
  }
}
