/*
 * Public face of an ESPTouch run. The constructor reads the phone's Wi-Fi address once and builds
 * one __EsptouchTask with the current TIMEOUT_MILLIS. Every other method delegates to that task,
 * so interrupt() from another thread stops an executeForResult() that is blocking.
 */
package com.eltefen.h5.app.esptouch;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.eltefen.h5.app.esptouch.task.__EsptouchTask;
import com.eltefen.h5.app.esptouch.task.__IEsptouchTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Configures a device's Wi-Fi by ESPTouch: the phone's IP address comes from its current Wi-Fi. The
 * SSID is always sent, so isSsidHidden changes nothing.
 */
public class EsptouchTask implements IEsptouchTask {

    /**
     * How long a run waits for a device.
     */
    public static long TIMEOUT_MILLIS = 58000;

    private final __IEsptouchTask _mEsptouchTask;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        // TIMEOUT_MILLIS is read here, so changing it affects only tasks built afterwards.
        _mEsptouchTask = new __EsptouchTask(apSsid, apBssid, apPassword, localAddress(context), TIMEOUT_MILLIS);
    }

    private static InetAddress localAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // getByAddress rejects only arrays of illegal length, and four bytes never are.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void interrupt() {
        _mEsptouchTask.interrupt();
    }

    @Override
    public IEsptouchResult executeForResult() throws RuntimeException {
        return _mEsptouchTask.executeForResult();
    }

    @Override
    public boolean isCancelled() {
        return _mEsptouchTask.isCancelled();
    }
}
