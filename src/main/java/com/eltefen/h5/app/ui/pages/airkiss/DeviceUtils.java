/*
 * Reads the phone's current Wi-Fi name and whether the active connection is Wi-Fi, asking platform
 * services afresh on each call.
 */
package com.eltefen.h5.app.ui.pages.airkiss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's current Wi-Fi, for the AirKiss set-up.
 */
public class DeviceUtils {

    /**
     * The current network's name without its quotes, or "" when the phone gives none.
     */
    public static String getSSID(Context context) {
        // Goes through the application context, while isWifi uses the context it is given.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // Removes every double-quote character, so the platform's quoted HomeNet becomes plain
        // HomeNet.
        return ssid.replace("\"", "");
    }

    /**
     * Whether the active network is Wi-Fi.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false, and so does any network type other than Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
