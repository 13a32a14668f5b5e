/*
 * Wraps javax.crypto DES and DESede in ECB with no padding behind byte-array helpers; every path
 * ends in run, which keys a fresh Cipher and turns any GeneralSecurityException into
 * IllegalStateException.
 */
package com.seltarix.asp;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and two-key triple DES (K1 K2 K1) in ECB over javax.crypto.
 */
public class DesEngine {

    public void desBlock(byte[] key, byte[] in, byte[] out, boolean encrypt) {
        // Only the first 8 key bytes are used and in must hold at least 8 bytes; the first 8
        // result bytes are copied into out.
        System.arraycopy(run("DES", key, 8, in, encrypt), 0, out, 0, 8);
    }

    public void tripleDesBlock(byte[] key, byte[] in, byte[] out, boolean encrypt) {
        // Bytes 0-7 of key become K1 and K3 and bytes 8-15 become K2, so key needs at least 16
        // bytes.
        System.arraycopy(run("DESede", tripleKey(key, 0, key, 8), 24, in, encrypt), 0, out, 0, 8);
    }

    public byte[] encrypt(byte[] key1, byte[] data, byte[] key2) {
        return run("DESede", tripleKey(key1, 0, key2, 0), 24, zeroPadded(data), true);
    }

    public byte[] decrypt(byte[] key1, byte[] data, byte[] key2) {
        return run("DESede", tripleKey(key1, 0, key2, 0), 24, zeroPadded(data), false);
    }

    private static byte[] tripleKey(byte[] first, int firstOffset, byte[] second, int secondOffset) {
        byte[] key = new byte[24];
        System.arraycopy(first, firstOffset, key, 0, 8);
        System.arraycopy(second, secondOffset, key, 8, 8);
        System.arraycopy(first, firstOffset, key, 16, 8);
        return key;
    }

    private static byte[] zeroPadded(byte[] data) {
        // Rounds up to whole 8-byte blocks with zero bytes: 5 bytes become 8, 8 stay 8, 0 stay 0.
        byte[] padded = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    private static byte[] run(String algorithm, byte[] key, int keyLength, byte[] in, boolean encrypt) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, keyLength, algorithm));
            // Any tail beyond the last whole block is left out, so 13 input bytes give 8 output
            // bytes.
            return cipher.doFinal(in, 0, in.length / 8 * 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
