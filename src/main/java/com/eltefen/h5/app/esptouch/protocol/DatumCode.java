/*
 * Builds the ordered list of DataCodes for the datum code and flattens it. getBytes joins each
 * code's six bytes, and getU8s reads them in pairs as datagram lengths for EsptouchGenerator.
 * toBytes turns lengths back into big-endian pairs for GuideCode.
 */
package com.eltefen.h5.app.esptouch.protocol;

import com.eltefen.h5.app.esptouch.task.ICodeData;
import com.eltefen.h5.app.utils.Crc8;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The ESPTouch datum code. Its bytes, each a DataCode with its index: total length, password
 * length, CRC8 of the SSID, CRC8 of the BSSID, the XOR of all of them, the phone's IP address, the
 * password and the SSID (always sent, so a hidden SSID needs nothing more); the six BSSID bytes, with the indices after those, are spread among them.
 * Each 9-bit value is sent as a datagram of that length plus EXTRA_LEN.
 */
public class DatumCode implements ICodeData {

    public static final int EXTRA_LEN = 40;
    public static final int EXTRA_HEAD_LEN = 5;

    private final List<DataCode> dataCodes = new ArrayList<>();

    public DatumCode(byte[] apSsid, byte[] apBssid, byte[] apPassword, InetAddress ipAddress) {
        byte[] ip = ipAddress.getAddress();
        // Example: a 4-byte IPv4 address, an 8-byte password and a 4-byte SSID give 5 + 4 + 8 + 4
        // = 21.
        int totalLen = EXTRA_HEAD_LEN + ip.length + apPassword.length + apSsid.length;
        int[] head = {totalLen, apPassword.length, Crc8.of(apSsid), Crc8.of(apBssid)};
        int totalXor = 0;
        for (int i = 0; i < head.length; i++) {
            dataCodes.add(new DataCode(head[i], i));
            totalXor ^= head[i];
        }
        int index = EXTRA_HEAD_LEN;
        List<DataCode> body = new ArrayList<>();
        for (byte[] part : new byte[][]{ip, apPassword, apSsid}) {
            for (byte b : part) {
                body.add(new DataCode(b, index++));
                totalXor ^= b & 0xFF;
            }
        }
        // The XOR code takes index 4 and goes ahead of the body. The body was collected first so
        // that its bytes enter the XOR.
        dataCodes.add(new DataCode(totalXor, head.length));
        dataCodes.addAll(body);
        int insertAt = EXTRA_HEAD_LEN;
        for (int i = 0; i < apBssid.length; i++) {
            DataCode code = new DataCode(apBssid[i], totalLen + i);
            if (insertAt >= dataCodes.size()) {
                dataCodes.add(code);
            } else {
                dataCodes.add(insertAt, code);
            }
            // Each insert shifts later entries, and the step is totalLen / 6 + 1. With totalLen 21
            // the step is 4, and the BSSID codes land at positions 5, 9, 13, 17, 21 and 25; a
            // position at or past the end of the list appends instead.
            insertAt += totalLen / apBssid.length + 1;
        }
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[dataCodes.size() * DataCode.DATA_CODE_LEN];
        for (int i = 0; i < dataCodes.size(); i++) {
            System.arraycopy(dataCodes.get(i).getBytes(), 0, bytes, i * DataCode.DATA_CODE_LEN, DataCode.DATA_CODE_LEN);
        }
        return bytes;
    }

    /**
     * The datagram lengths: each big-endian pair of bytes plus EXTRA_LEN.
     */
    @Override
    public char[] getU8s() {
        byte[] bytes = getBytes();
        char[] u8s = new char[bytes.length / 2];
        for (int i = 0; i < u8s.length; i++) {
            // Each code yields three lengths. The 0x01 marker pair becomes 256 + index + 40, e.g.
            // 301 for index 5, and the nibble pairs become 40 to 295.
            u8s[i] = (char) ((((bytes[i * 2] & 0xFF) << 8) | (bytes[i * 2 + 1] & 0xFF)) + EXTRA_LEN);
        }
        return u8s;
    }

    static byte[] toBytes(char[] u8s) {
        byte[] bytes = new byte[u8s.length * 2];
        for (int i = 0; i < u8s.length; i++) {
            bytes[i * 2] = (byte) (u8s[i] >> 8);
            bytes[i * 2 + 1] = (byte) u8s[i];
        }
        return bytes;
    }
}
