/*
 * Static, stateless probes of device state: Bluetooth, Wi-Fi connection and SSID, mobile carrier,
 * charging and location services. Each one reads an Android system service afresh on every call
 * and turns a null service or result into false or "", so callers may use them in any order;
 * getWifiName checks isWifiConnected before it reads the SSID.
 */
package com.ellavio.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

/**
 * Device state reported to the server with config and geofence requests.
 */
public final class DeviceInfo {

    /**
     * The private constructor means only the static methods are used.
     */
    private DeviceInfo() {
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, which counts as off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network type is checked, so a device that is online only through mobile
        // data reports false.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * SSID of the connected Wi-Fi without quotes, "" when not connected or unknown.
     */
    public static String getWifiName(Context context) {
        if (!isWifiConnected(context)) {
            return "";
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // UNKNOWN_SSID is the platform's marker for a name it cannot read, so it gives "" just as
        // no connection does.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // getSSID wraps a UTF-8 name in double quotes, so "\"Home\"" becomes "Home"; every quote
        // character is removed, including any inside the name.
        return ssid.replace("\"", "");
    }

    public static String getCarrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static boolean isDeviceCharging(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last Intent without subscribing to later ones.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a nonzero plug type otherwise, so any power source
        // counts as charging.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS provider or the network provider is enabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
