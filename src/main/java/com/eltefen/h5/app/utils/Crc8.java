/*
 * Computes the CRC bit by bit, low bit first. When the input bit differs from the CRC's low bit,
 * the shifted CRC is XORed with 0x8C. Passing no bytes gives 0.
 */
package com.eltefen.h5.app.utils;

/**
 * CRC-8 as the Wi-Fi set-up protocols (AirKiss, ESPTouch) use it: polynomial x^8+x^5+x^4+1 taken
 * bit-reversed (0x8C), starting at 0.
 */
public class Crc8 {

    public static int of(byte... bytes) {
        int crc = 0;
        for (byte value : bytes) {
            int b = value & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                int mix = (crc ^ b) & 0x01;
                crc >>>= 1;
                if (mix != 0) {
                    crc ^= 0x8C;
                }
                b >>>= 1;
            }
        }
        return crc;
    }
}
