/*
 * Turns an SSID and password into the series of datagram lengths that a phone broadcasts for
 * AirKiss. The constructor does all the work. It builds one data array of password, a random byte
 * and SSID. It then runs five rounds, each made of the leading field, the magic code and fifteen
 * passes of prefix code plus every 4-byte block. Every value goes through append into a growing
 * int array, and getEncodedData hands out a trimmed copy.
 */
package com.eltefen.h5.app.ui.pages.airkiss;

import com.eltefen.h5.app.utils.Crc8;

import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Encodes an SSID and password as AirKiss datagram lengths. The device listens to the lengths of
 * the broadcast datagrams, so each length carries 9 bits:
 * <ul>
 * <li>leading field: 1, 2, 3, 4, repeated, for the device to learn the length offset;</li>
 * <li>magic code field: 0x00|len&gt;&gt;4, 0x10|len&amp;0xF, 0x20|crc&gt;&gt;4, 0x30|crc&amp;0xF, where len is the
 * length of the data and crc the CRC8 of the SSID;</li>
 * <li>prefix code field: 0x40, 0x50, 0x60, 0x70 with the password length and its CRC8;</li>
 * <li>sequence field: the data (password, one random byte, SSID) in blocks of 4 bytes, each block
 * led by 0x80|(CRC8 of index and block)&amp;0x7F and 0x80|index, each byte sent as 0x100|byte.</li>
 * </ul>
 */
public class AirKissEncoder {

    private static final int LEADING_REPEAT = 50;
    private static final int MAGIC_REPEAT = 20;
    private static final int PREFIX_AND_DATA_REPEAT = 15;
    private static final int ROUNDS = 5;

    /**
     * Starts at 2 << 14 = 32768 slots; length counts how many are filled.
     */
    private int[] encodedData = new int[2 << 14];
    private int length = 0;

    public AirKissEncoder(String ssid, String password) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] pwdBytes = password.getBytes(StandardCharsets.UTF_8);
        // nextInt(127) gives 0 to 126, so the byte is never negative; two encoders for the same
        // network therefore usually send different lengths.
        byte randomValue = (byte) new Random().nextInt(127);
        byte[] data = new byte[pwdBytes.length + 1 + ssidBytes.length];
        System.arraycopy(pwdBytes, 0, data, 0, pwdBytes.length);
        data[pwdBytes.length] = randomValue;
        System.arraycopy(ssidBytes, 0, data, pwdBytes.length + 1, ssidBytes.length);

        // For HomeNet and secret12 the data is 16 bytes, so one pass is 4 prefix values plus 4
        // blocks of 6, which is 28. A round is 200 + 80 + 15 × 28 = 700 values, and five rounds
        // give 3500.
        for (int round = 0; round < ROUNDS; round++) {
            appendLeading();
            appendMagicCode(data.length, Crc8.of(ssidBytes));
            for (int i = 0; i < PREFIX_AND_DATA_REPEAT; i++) {
                appendPrefixCode(pwdBytes.length);
                for (int index = 0; index * 4 < data.length; index++) {
                    // The last block holds whatever is left: with 17 data bytes, index 4 gets
                    // Math.min(4, 1) = 1 byte.
                    appendSequence(index, data, index * 4, Math.min(4, data.length - index * 4));
                }
            }
        }
    }

    /**
     * The datagram lengths to send, in order.
     */
    public int[] getEncodedData() {
        int[] result = new int[length];
        System.arraycopy(encodedData, 0, result, 0, length);
        return result;
    }

    private void appendLeading() {
        for (int i = 0; i < LEADING_REPEAT; i++) {
            for (int value = 1; value <= 4; value++) {
                append(value);
            }
        }
    }

    private void appendMagicCode(int dataLength, int ssidCrc) {
        int[] magic = {dataLength >>> 4 & 0xF, 0x10 | (dataLength & 0xF), 0x20 | (ssidCrc >>> 4 & 0xF), 0x30 | (ssidCrc & 0xF)};
        for (int i = 0; i < MAGIC_REPEAT; i++) {
            for (int value : magic) {
                append(value);
            }
        }
    }

    private void appendPrefixCode(int passwordLength) {
        int crc = Crc8.of((byte) passwordLength);
        append(0x40 | (passwordLength >>> 4 & 0xF));
        append(0x50 | (passwordLength & 0xF));
        append(0x60 | (crc >>> 4 & 0xF));
        append(0x70 | (crc & 0xF));
    }

    private void appendSequence(int index, byte[] data, int offset, int count) {
        byte[] block = new byte[count + 1];
        block[0] = (byte) index;
        System.arraycopy(data, offset, block, 1, count);
        // The CRC covers the index byte and the block's bytes. It is masked to 7 bits so that,
        // with 0x80 added, it stays in 0x80 to 0xFF, below the data values that start at 0x100.
        append(0x80 | (Crc8.of(block) & 0x7F));
        append(0x80 | index);
        for (int i = 0; i < count; i++) {
            append(0x100 | (data[offset + i] & 0xFF));
        }
    }

    private void append(int value) {
        // Doubles the array when it is full, so appending stays amortised constant time.
        if (length == encodedData.length) {
            int[] bigger = new int[encodedData.length * 2];
            System.arraycopy(encodedData, 0, bigger, 0, length);
            encodedData = bigger;
        }
        encodedData[length++] = value;
    }
}
