/*
 * Hex-string front end to DesEngine. Each method decodes its hex arguments with HexUtil, cuts the
 * data into 8-byte blocks and pads a final partial block with its own filler. It then sends the
 * blocks through the shared desEngine and hex-encodes the result. desCbcCrypt chains blocks
 * through an IV, while desCbcDecrypt, desMacBlock and tripleDesMac transform each block
 * independently. The two ECB methods hand whole buffers to the engine. The block methods return a
 * whole number of 8-byte blocks and never strip the padding they added.
 */
package com.seltarix.crypto;

import com.seltarix.asp.DesEngine;

public class TripleDesCipher {

    /**
     * Plain element-by-element copy with no bounds checks of its own; a range past either array
     * throws ArrayIndexOutOfBoundsException, and a zero or negative length copies nothing.
     */
    private static void copyBytes(byte[] target, byte[] source, int targetOffset, int sourceOffset, int length) {
        for (int index = 0; index < length; ++index) {
            target[targetOffset + index] = source[sourceOffset + index];
        }

    }

    /**
     * One engine per instance, used by every method.
     */
    DesEngine desEngine = new DesEngine();

    /**
     * Prints the results of three calls with fixed sample inputs.
     */
    public static void main(String[] args) {
        TripleDesCipher tripleDES = new TripleDesCipher();
        System.out.println(tripleDES.desDecryptEcb("301F311CAC130BB8D611A89C336E05F89A6E48BBC6EE269C", "0000000000000000", "85ef4f753905d284"));
        System.out.println(tripleDES.tripleDesMac("151337ADE788CA1A", "cb60c11ba8c9d58adc26d8e35eeca313", false));
        System.out.println(tripleDES.desCbcCrypt("1122334455667788", "151337ADE788CA1A", "cb60c11ba8c9d58adc26d8e35eeca313", false));
    }

    /**
     * Returns null for null or empty text; otherwise hex-encodes the characters and runs
     * desEncryptEcb with the two fixed key literals.
     */
    public String encryptHex(String text) {
        if (text != null && text.length() != 0) {
            text = HexUtil.asciiToHex(text);
            String result = desEncryptEcb(text, "0000000000000000", "0000000000000000");
            return result;
        } else {
            return null;
        }
    }

    /**
     * Keys and data go to desEngine.encrypt in the order firstKey, data, secondKey.
     */
    public String desEncryptEcb(String dataHex, String firstKeyHex, String secondKeyHex) {
        byte[] firstKey = HexUtil.hexToBytes(firstKeyHex);
        byte[] data = HexUtil.hexToBytes(dataHex);
        byte[] secondKey = HexUtil.hexToBytes(secondKeyHex);
        byte[] output = desEngine.encrypt(firstKey, data, secondKey);
        String result = HexUtil.bytesToHex(output);
        return result;
    }

    public String desCbcCrypt(String ivHex, String dataHex, String keyHex, boolean encrypt) {
        byte[] keyBytes = HexUtil.hexToBytes(keyHex);
        byte[] data = HexUtil.hexToBytes(dataHex);
        // 0x80 followed by zeros, used both to fill a short key and to pad a final partial block.
        byte[] padding = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0};
        byte[] ivBytes = HexUtil.hexToBytes(ivHex);
        byte[] chain = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        // The first 8 IV bytes become the chain value; a shorter IV throws.
        copyBytes(chain, ivBytes, 0, 0, 8);
        byte[] key = new byte[16];
        int blocks;
        // The key is fixed at 16 bytes: longer keys are cut and shorter ones get the 0x80 filler,
        // e.g. an 8-byte key gets 80 00 00 00 00 00 00 00 as bytes 8 to 15.
        if (keyBytes.length >= 16) {
            copyBytes(key, keyBytes, 0, 0, 16);
        } else if (keyBytes.length < 16) {
            copyBytes(key, keyBytes, 0, 0, keyBytes.length);
            copyBytes(key, padding, keyBytes.length, 0, 16 - keyBytes.length);
        }

        // 13 data bytes give blocks = 1 and remainder = 5, so the output is 16 bytes; empty data
        // gives an empty array.
        blocks = data.length / 8;
        int remainder = data.length - blocks * 8;
        byte[] output;
        if (remainder == 0) {
            output = new byte[blocks * 8];
        } else {
            output = new byte[(blocks + 1) * 8];
        }

        byte[] blockOut = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        byte[] blockIn = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};

        int index;
        int position;
        for (index = 0; index < blocks; ++index) {
            // Encryption: the plaintext block is XORed into the chain and the chain is
            // transformed. The result is written out and kept as the next chain.
            if (encrypt) {
                copyBytes(blockIn, data, 0, index * 8, 8);

                for (position = 0; position < 8; ++position) {
                    chain[position] = (byte) (chain[position] ^ blockIn[position]);
                }

                desEngine.tripleDesBlock(key, chain, blockOut, encrypt);
                copyBytes(chain, blockOut, 0, 0, 8);
                copyBytes(output, blockOut, index * 8, 0, 8);
            } else {
                copyBytes(blockIn, data, 0, index * 8, 8);
                desEngine.tripleDesBlock(key, blockIn, blockOut, encrypt);

                for (position = 0; position < 8; ++position) {
                    chain[position] = (byte) (chain[position] ^ blockOut[position]);
                }

                copyBytes(output, chain, index * 8, 0, 8);
                copyBytes(chain, blockIn, 0, 0, 8);
            }
        }

        if (remainder != 0) {
            // The tail is the remaining bytes followed by 0x80 and zeros, e.g. remainder 5 gives
            // five data bytes and 80 00 00. The result fills the extra block at offset blocks * 8.
            copyBytes(blockIn, data, 0, data.length - remainder, remainder);
            copyBytes(blockIn, padding, remainder, 0, 8 - remainder);
            if (encrypt) {
                for (index = 0; index < 8; ++index) {
                    chain[index] = (byte) (chain[index] ^ blockIn[index]);
                }

                desEngine.tripleDesBlock(key, chain, blockOut, encrypt);
                copyBytes(output, blockOut, data.length - remainder, 0, 8);
            } else {
                desEngine.tripleDesBlock(key, blockIn, blockOut, encrypt);

                for (index = 0; index < 8; ++index) {
                    chain[index] = (byte) (chain[index] ^ blockOut[index]);
                }

                copyBytes(output, chain, data.length - remainder, 0, 8);
            }
        }

        return HexUtil.bytesToHex(output);
    }

    /**
     * Single-key variant: the key is cut or padded with 0xFF to 8 bytes and each block goes
     * through desEngine.desBlock on its own, with no chaining. A partial tail is padded with 0xFF,
     * and encrypt chooses the direction.
     */
    public String desCbcDecrypt(String dataHex, String keyHex, boolean encrypt) {
        byte[] keyBytes = HexUtil.hexToBytes(keyHex);
        byte[] data = HexUtil.hexToBytes(dataHex);
        byte[] padding = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        byte[] key = new byte[8];
        int blocks;
        if (keyBytes.length >= 8) {
            copyBytes(key, keyBytes, 0, 0, 8);
        } else if (keyBytes.length < 8) {
            copyBytes(key, keyBytes, 0, 0, keyBytes.length);
            copyBytes(key, padding, keyBytes.length, 0, 8 - keyBytes.length);
        }

        blocks = data.length / 8;
        int remainder = data.length - blocks * 8;
        byte[] output;
        if (remainder == 0) {
            output = new byte[blocks * 8];
        } else {
            output = new byte[(blocks + 1) * 8];
        }

        byte[] blockOut = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        byte[] block = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};

        int index;
        for (index = 0; index < blocks; ++index) {
            copyBytes(block, data, 0, index * 8, 8);
            desEngine.desBlock(key, block, blockOut, encrypt);
            copyBytes(output, blockOut, index * 8, 0, 8);
        }

        if (remainder != 0) {
            copyBytes(block, data, 0, data.length - remainder, remainder);
            copyBytes(block, padding, remainder, 0, 8 - remainder);
            desEngine.desBlock(key, block, blockOut, encrypt);
            copyBytes(output, blockOut, data.length - remainder, 0, 8);
        }

        return HexUtil.bytesToHex(output);
    }

    /**
     * Mirror of desEncryptEcb, using desEngine.decrypt with the same argument order.
     */
    public String desDecryptEcb(String dataHex, String firstKeyHex, String secondKeyHex) {
        byte[] firstKey = HexUtil.hexToBytes(firstKeyHex);
        byte[] data = HexUtil.hexToBytes(dataHex);
        byte[] secondKey = HexUtil.hexToBytes(secondKeyHex);
        byte[] output = desEngine.decrypt(firstKey, data, secondKey);
        String result = HexUtil.bytesToHex(output);
        return result;
    }

    /**
     * Blocks are transformed independently by tripleDesBlock with a 16-byte key, and a partial
     * tail is padded with 0xFF.
     */
    public String desMacBlock(String dataHex, String keyHex, boolean encrypt) {
        byte[] keyBytes = HexUtil.hexToBytes(keyHex);
        byte[] data = HexUtil.hexToBytes(dataHex);
        byte[] padding = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        byte[] key = new byte[16];
        int blocks;
        // Only the gap up to byte 8 gets 0xFF, so a 4-byte key becomes four key bytes, four 0xFF
        // bytes and eight zeros; a key of 8 to 15 bytes is followed only by zeros.
        if (keyBytes.length >= 16) {
            copyBytes(key, keyBytes, 0, 0, 16);
        } else if (keyBytes.length < 16) {
            copyBytes(key, keyBytes, 0, 0, keyBytes.length);
            copyBytes(key, padding, keyBytes.length, 0, 8 - keyBytes.length);
        }

        blocks = data.length / 8;
        int remainder = data.length - blocks * 8;
        byte[] output;
        if (remainder == 0) {
            output = new byte[blocks * 8];
        } else {
            output = new byte[(blocks + 1) * 8];
        }

        byte[] blockOut = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        byte[] block = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};

        int index;
        for (index = 0; index < blocks; ++index) {
            copyBytes(block, data, 0, index * 8, 8);
            desEngine.tripleDesBlock(key, block, blockOut, encrypt);
            copyBytes(output, blockOut, index * 8, 0, 8);
        }

        if (remainder != 0) {
            copyBytes(block, data, 0, data.length - remainder, remainder);
            copyBytes(block, padding, remainder, 0, 8 - remainder);
            desEngine.tripleDesBlock(key, block, blockOut, encrypt);
            copyBytes(output, blockOut, data.length - remainder, 0, 8);
        }

        String result = HexUtil.bytesToHex(output);
        return result;
    }

    /**
     * Same block-by-block scheme as desMacBlock, but the key and the tail are filled with 0x80
     * then zeros. The output is as long as the padded input rather than a single block.
     */
    public String tripleDesMac(String dataHex, String keyHex, boolean encrypt) {
        byte[] keyBytes = HexUtil.hexToBytes(keyHex);
        byte[] data = HexUtil.hexToBytes(dataHex);
        byte[] padding = new byte[]{-128, 0, 0, 0, 0, 0, 0, 0};
        byte[] key = new byte[16];
        int blocks;
        if (keyBytes.length >= 16) {
            copyBytes(key, keyBytes, 0, 0, 16);
        } else if (keyBytes.length < 16) {
            copyBytes(key, keyBytes, 0, 0, keyBytes.length);
            copyBytes(key, padding, keyBytes.length, 0, 16 - keyBytes.length);
        }

        blocks = data.length / 8;
        int remainder = data.length - blocks * 8;
        byte[] output;
        if (remainder == 0) {
            output = new byte[blocks * 8];
        } else {
            output = new byte[(blocks + 1) * 8];
        }

        byte[] blockOut = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
        byte[] block = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};

        int index;
        for (index = 0; index < blocks; ++index) {
            copyBytes(block, data, 0, index * 8, 8);
            desEngine.tripleDesBlock(key, block, blockOut, encrypt);
            copyBytes(output, blockOut, index * 8, 0, 8);
        }

        if (remainder != 0) {
            copyBytes(block, data, 0, data.length - remainder, remainder);
            copyBytes(block, padding, remainder, 0, 8 - remainder);
            desEngine.tripleDesBlock(key, block, blockOut, encrypt);
            copyBytes(output, blockOut, data.length - remainder, 0, 8);
        }

        return HexUtil.bytesToHex(output);
    }
}
