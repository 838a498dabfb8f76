/*
 * Turns bytes into uppercase hex with two digits per byte and no separators, so a 16-byte ucode
 * gives the 32 characters the builder is sized for, and an empty array gives "".
 */
package com.torrira.ucdroid.util.etc;

public class HexUtil {
    public static String toHex(byte[] address) {
        final String digits = "0123456789ABCDEF";
        StringBuilder hex = new StringBuilder(32);
        for (byte b : address) {
            // Masking before shifting keeps negative bytes in 0..15, e.g. (byte) 0xFF gives "FF".
            hex.append(digits.charAt((b & 0xF0) >> 4))
                    .append(digits.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
}
