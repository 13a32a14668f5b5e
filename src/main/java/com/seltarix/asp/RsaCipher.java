/*
 * Raises the data, read as an unsigned number, to 65537 modulo a hex modulus and returns the
 * result as upper-case hex, shaped by the mode.
 */
package com.seltarix.asp;

import com.seltarix.crypto.HexUtil;

import java.math.BigInteger;

/**
 * Raw RSA with the public exponent 65537 and no padding: the callers build their own blocks.
 */
public class RsaCipher {

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    /**
     * Mode 0 enciphers for the card and gives the modulus' full length; mode 1 recovers a
     * signature block and gives it without its leading zero bytes.
     */
    public static String crypt(byte[] data, String modulusHex, byte mode) {
        BigInteger modulus = new BigInteger(1, HexUtil.hexToBytes(modulusHex));
        // toByteArray adds a leading zero byte when the top bit is set, so a 1024-bit result can
        // come back as 129 bytes; the loop below strips leading zeros but always keeps one byte.
        byte[] result = new BigInteger(1, data).modPow(PUBLIC_EXPONENT, modulus).toByteArray();
        int start = 0;
        while (start < result.length - 1 && result[start] == 0) {
            start++;
        }
        String hex = HexUtil.bytesToHex(java.util.Arrays.copyOfRange(result, start, result.length));
        if (mode == 0) {
            StringBuilder padded = new StringBuilder(hex);
            while (padded.length() < modulusHex.length()) {
                padded.insert(0, '0');
            }
            return padded.toString();
        }
        return hex;
    }
}
