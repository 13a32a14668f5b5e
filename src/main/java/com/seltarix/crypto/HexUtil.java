/*
 * Static conversions between bytes, upper-case hex text, ints and status words, used to build and
 * read APDUs; none checks bounds beyond what array access itself does.
 */
package com.seltarix.crypto;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

/**
 * Hex text, byte and status-word helpers shared by the transports and the card commands.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex of every byte.
     */
    public static String bytesToHex(byte[] data) {
        return bytesToHex(data, data.length);
    }

    /**
     * Upper-case hex of the first n bytes.
     */
    public static String bytesToHex(byte[] data, int n) {
        char[] hex = new char[n * 2];
        for (int i = 0; i < n; i++) {
            // Masking after the shift keeps a negative byte's sign bits out: 0xA5 gives A and 5.
            hex[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Two hex characters per byte; a character that is not a hex digit counts as 0xF.
     */
    public static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last character, so "ABC" gives one byte, 0xAB;
        // Character.digit also accepts lower-case digits.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            data[i] = (byte) ((high << 4) | (low & 0x0F));
        }
        return data;
    }

    /**
     * Zero-padded upper-case hex of exactly digits characters: the low digits of value.
     */
    public static String intToHex(int value, int digits) {
        // Negative values come out of toHexString as eight digits, so intToHex(-1, 2) is "FF", and
        // intToHex(0x12345, 4) keeps "2345".
        StringBuilder hex = new StringBuilder(Integer.toHexString(value).toUpperCase());
        while (hex.length() < digits) {
            hex.insert(0, '0');
        }
        return hex.substring(hex.length() - digits);
    }

    /**
     * The low 16 bits of value as two big-endian bytes.
     */
    public static byte[] intToBytes(int value) {
        // For example, 0x1234 gives 0x12, 0x34, and 0x12345 gives 0x23, 0x45.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The status word held by the last two of the first len bytes.
     */
    public static int statusWord(byte[] buf, int len) {
        // len must be at least 2; with bytes 90 00 at the end, it returns 0x9000.
        return ((buf[len - 2] & 0xFF) << 8) | (buf[len - 1] & 0xFF);
    }

    public static void copyBytes(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length) {
        // The target comes first here, unlike in System.arraycopy.
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    /**
     * Hex of the text's bytes.
     */
    public static String asciiToHex(String text) {
        // getBytes() uses the platform's default charset.
        return bytesToHex(text.getBytes());
    }

    /**
     * Tag, one length byte, then the value.
     */
    public static String buildTlv(String tagHex, String valueHex) {
        // The length byte is the value's byte count: buildTlv("5A", "AABB") gives "5A02AABB".
        return tagHex + intToHex(valueHex.length() / 2, 2) + valueHex;
    }

    public static void logHexDump(String label, String hex) {
        LogManagerMiddWare.MiddAndTransD("HexUtil", label + hex);
    }
}
