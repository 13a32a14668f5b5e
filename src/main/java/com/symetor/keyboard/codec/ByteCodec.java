/*
 * Converts bytes to upper-case hex and hex back to text through HexUtil; toText decodes with the
 * platform's default charset.
 */
package com.symetor.keyboard.codec;

import com.seltarix.crypto.HexUtil;

public class ByteCodec {

    public static String fromBytes(byte[] data) {
        return HexUtil.bytesToHex(data);
    }

    /**
     * The text of the bytes that hex stands for.
     */
    public static String toText(String hex) {
        return new String(HexUtil.hexToBytes(hex));
    }
}
