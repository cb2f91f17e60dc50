/*
 * Encodes one datum byte and its sequence index into six bytes, which DatumCode later reads as
 * three big-endian pairs. getU8s gives the same six bytes as unsigned chars.
 */
package com.eltefen.h5.app.esptouch.protocol;

import com.eltefen.h5.app.esptouch.task.ICodeData;
import com.eltefen.h5.app.utils.Crc8;

/**
 * One byte of the datum code with its sequence index, as three 9-bit values:
 * (crc high nibble, data high nibble), 0x100 | index, (crc low nibble, data low nibble), where crc
 * is the CRC8 of the byte and its index.
 */
public class DataCode implements ICodeData {

    public static final int DATA_CODE_LEN = 6;
    private static final int INDEX_MAX = 127;

    private final int value;
    private final int index;

    public DataCode(int value, int index) {
        // DatumCode gives the BSSID bytes indices totalLen to totalLen + 5, so a totalLen above
        // 122 throws here.
        if (index > INDEX_MAX) {
            throw new IllegalArgumentException("index > " + INDEX_MAX);
        }
        // Masking lets callers pass signed bytes, so -1 becomes 255.
        this.value = value & 0xFF;
        this.index = index;
    }

    @Override
    public byte[] getBytes() {
        int crc = Crc8.of((byte) value, (byte) index);
        return new byte[]{
                0x00, (byte) ((crc & 0xF0) | (value >>> 4)),
                0x01, (byte) index,
                0x00, (byte) (((crc & 0x0F) << 4) | (value & 0x0F))};
    }

    @Override
    public char[] getU8s() {
        byte[] bytes = getBytes();
        char[] u8s = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            u8s[i] = (char) (bytes[i] & 0xFF);
        }
        return u8s;
    }
}
