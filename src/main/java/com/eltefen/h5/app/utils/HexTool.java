/*
 * Converts between byte arrays and upper-case hex strings, two digits per byte.
 */
package com.eltefen.h5.app.utils;

public class HexTool {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte, e.g. {0x01, (byte) 0xAB} gives "01AB".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends negative bytes, so the mask keeps only the high nibble:
            // (byte) 0xAB gives index 10, which is 'A'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The reverse of bytesToHex; either case is read.
     */
    public static byte[] hexToByteArray(String hex) {
        // An odd-length string has its last character ignored; a pair that is not hex makes
        // parseInt throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
