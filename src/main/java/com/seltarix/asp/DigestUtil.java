/*
 * Hashes data with SHA-1 and gives back the 20-byte digest as 40 upper-case hex characters; a
 * missing SHA-1 provider surfaces as IllegalStateException.
 */
package com.seltarix.asp;

import com.seltarix.crypto.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    /**
     * SHA-1 of data as hex.
     */
    public String digestHex(byte[] data) {
        try {
            return HexUtil.bytesToHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
