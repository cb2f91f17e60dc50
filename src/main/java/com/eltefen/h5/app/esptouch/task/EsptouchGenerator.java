/*
 * Builds both codes once in the constructor and turns every length into a zero-filled array of
 * that many bytes. The getters hand out the same arrays on each call, and __EsptouchTask sends
 * them in a loop.
 */
package com.eltefen.h5.app.esptouch.task;

import com.eltefen.h5.app.esptouch.protocol.DatumCode;
import com.eltefen.h5.app.esptouch.protocol.GuideCode;

import java.net.InetAddress;

/**
 * The datagrams of one ESPTouch run: only their lengths carry the data.
 */
public class EsptouchGenerator implements IEsptouchGenerator {

    private final byte[][] mGcBytes2;
    private final byte[][] mDcBytes2;

    public EsptouchGenerator(byte[] apSsid, byte[] apBssid, byte[] apPassword, InetAddress inetAddress) {
        mGcBytes2 = datagrams(new GuideCode().getU8s());
        // An SSID and password too long for DataCode's index limit make DatumCode throw
        // IllegalArgumentException here.
        mDcBytes2 = datagrams(new DatumCode(apSsid, apBssid, apPassword, inetAddress).getU8s());
    }

    private static byte[][] datagrams(char[] lengths) {
        byte[][] datagrams = new byte[lengths.length][];
        for (int i = 0; i < lengths.length; i++) {
            datagrams[i] = new byte[lengths[i]];
        }
        return datagrams;
    }

    @Override
    public byte[][] getGCBytes2() {
        return mGcBytes2;
    }

    @Override
    public byte[][] getDCBytes2() {
        return mDcBytes2;
    }
}
