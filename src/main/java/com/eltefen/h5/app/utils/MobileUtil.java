/*
 * Gives the phone an MQTT client id that stays the same across calls, and reports whether any
 * location provider is on.
 */
package com.eltefen.h5.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class MobileUtil {

    /**
     * A client id for the MQTT broker that stays the same for this phone: the Android id, or a
     * random one kept in the preferences where the phone gives none. At most 23 characters, as
     * MQTT 3.1 brokers require.
     */
    public static String getUniqueId4Mqtt(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A random id is made and stored only when the phone has no Android id, so later calls
        // return the same one.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("logmessage", Context.MODE_PRIVATE);
            id = prefs.getString("mqttClientId", null);
            if (id == null) {
                // Removing the hyphens leaves 32 hex digits.
                id = UUID.randomUUID().toString().replace("-", "");
                // commit writes synchronously, before the id is used.
                prefs.edit().putString("mqttClientId", id).commit();
            }
        }
        String clientId = "app_" + id;
        // A 16-character Android id gives 20 characters and is kept whole; the 32-character
        // fallback gives 36 and is cut to 23.
        return clientId.length() > 23 ? clientId.substring(0, 23) : clientId;
    }

    /**
     * Whether the phone's location is on, by GPS or by network.
     */
    public static boolean isGpsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
