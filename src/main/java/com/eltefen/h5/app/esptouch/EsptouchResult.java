/*
 * Immutable outcome of one ESPTouch run, fixed in the constructor. __EsptouchTask builds either a
 * success carrying the device's BSSID and address, or a failure with both null and the task's
 * cancel flag copied in.
 */
package com.eltefen.h5.app.esptouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {

    private final boolean mIsSuc;
    private final String mBssid;
    private final InetAddress mInetAddress;
    private final boolean mIsCancelled;

    public EsptouchResult(boolean isSuc, String bssid, InetAddress inetAddress, boolean isCancelled) {
        mIsSuc = isSuc;
        mBssid = bssid;
        mInetAddress = inetAddress;
        mIsCancelled = isCancelled;
    }

    @Override
    public boolean isSuc() {
        return mIsSuc;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public String getBssid() {
        return mBssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return mInetAddress;
    }
}
