/*
 * Drives a smart-card key over a CardChannel. It builds ISO 7816-style command APDUs as hex
 * strings and sends them through DeviceDispatcher.exchangeWithData. Nearly every command method
 * follows one pattern: a nonzero transport result is returned as is, and otherwise the status word
 * left in DataBuffer.capacity decides. 0x9000 means success, 61xx leads to a GET RESPONSE through
 * getResponse, and 6Cxx leads to a retry with the exact length. Replies land in a DataBuffer whose
 * buffer holds the data and whose offset holds the data length. One shared instance comes from
 * getInstance, and the static channel set by setChannel serves the methods that take no channel
 * argument.
 */
package com.seltarix.asp;

import android.content.Context;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.bluetooth.DeviceDispatcher;
import com.seltarix.card.CardConstants;
import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.TripleDesCipher;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;

import java.security.SecureRandom;
import java.util.Arrays;

public class CardSession implements AspOperations, CardConstants {
    public static final int SUCCESS_CODE_0 = 0;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    public static final int MODE_8 = 8;
    public static final int MODE_10 = 10;
    private static final String CLA_00 = "00";
    private static final String CLA_80 = "80";
    private static final String CLA_04 = "04";
    private static final String CLA_02 = "02";

    private static final String CMD_PREFIX_842 = "84";
    private static final String CMD_PREFIX_E0 = "E0";
    private static final String CMD_PREFIX_A4 = "A4";
    private static final String CMD_PREFIX_B4 = "B4";
    private static final String CMD_PREFIX_D4 = "D4";
    private static final String CMD_PREFIX_B0 = "B0";
    private static final String CMD_PREFIX_D6 = "D6";
    private static final String CMD_PREFIX_B2 = "B2";
    private static final String CMD_PREFIX_E2 = "E2";
    private static final String CMD_PREFIX_DC = "DC";
    private static final String CMD_PREFIX_C0 = "C0";
    private static final String CMD_PREFIX_A2 = "A2";
    private static final String CMD_PREFIX_5E = "5E";
    private static final String CMD_PREFIX_0B = "0B";
    private static final String CMD_PREFIX_0A = "0A";
    private static final String CMD_PREFIX_CA = "CA";
    private static final String CMD_PREFIX_82 = "82";
    private static final String CMD_PREFIX_83 = "83";
    private static final String CMD_PREFIX_84 = "84";
    private static final String CMD_PREFIX_8A = "8A";
    private static final String CMD_PREFIX_86 = "86";
    private static final String CMD_PREFIX_32 = "32";
    private static final String CMD_PREFIX_00 = "00";
    private static final String CMD_PREFIX_30 = "30";
    private static final String CMD_PREFIX_EE = "EE";
    private static final String CMD_PREFIX_34 = "34";
    private static final String CMD_PREFIX_88 = "88";
    private static final String CMD_PREFIX_20 = "20";
    private static final String CMD_PREFIX_AF = "AF";
    private static final String CMD_PREFIX_CE = "CE";
    private static final String CMD_PREFIX_8D = "8D";
    private static final String CMD_PREFIX_2A = "2A";
    private static final String CMD_PREFIX_C6 = "C6";
    private static final String CMD_PREFIX_C2 = "C2";
    private static final String CMD_PREFIX_F2 = "F2";
    private static final String CMD_PREFIX_F4 = "F4";
    private static final String CMD_PREFIX_F6 = "F6";
    private static final String CMD_PREFIX_52 = "52";
    private static final String PARAM_00 = "00";
    private static final String PARAM_01 = "01";
    private static final String PARAM_02 = "02";
    private static final String PARAM_03 = "03";
    private static final String PARAM_80 = "80";
    private static final String PARAM_FF = "FF";
    private static final String PARAM_82 = "82";
    private static final String PARAM_83 = "83";
    private static final String PARAM_84 = "84";
    private static final String FILL_FF_HEX = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    private static final String INIT_HEX_0000020474 = "0000020474F0F1020000FF";
    private static final String INIT_HEX_0000030 = "00000300A0F0F1030000FF";
    private static final String CERT_TEMPLATE_HEX = "5572616E7553616665204B657920312E32000000000000004E010000190000004842000001000000010000000E0000004E0100009C0000000000000038010000484220313233343536373800CDABBADC383530333230323437313233000000000D0400000A0000000000000005000000000000000800000001000000000A000000000000000A000F000000060100010000000000000000000000000000000000";
    private static final String OPEN_KEY_HEX = "5572616E7553616665204B657920312E320000005031315F4F70656E544F4B45";
    private static final String INIT_HEX_0000040 = "0000040004F0F1040000FF";
    private static final String HEX_00300000 = "00300000";
    /**
     * Size in bytes of the padding block built by newPaddingBlock, matching the 128-byte RSA
     * blocks read and written elsewhere in the class.
     */
    private static final int KEY_BYTES = 128;
    /**
     * Shared by every caller of getInstance. It is set only by setChannel and read by
     * writeHashList, readCardInfo and encodeString, so setChannel must run before any of those.
     */
    private static CardChannel channel;
    /**
     * Passed as the modulus to readPublicKey and verifySignature when checking the signature on
     * the card's public key reply.
     */
    private static String publicKeyModulus;
    /**
     * Filled in by the static block and also used as the lock object in getInstance.
     */
    private static String TAG;
    private static String logTag;
    public static CardSession instance;
    boolean ready;
    /**
     * Accumulates the hex text of every chunk read by readCertificate. Only the constructor sets
     * it, so repeated reads keep appending to the same string.
     */
    public String certBuffer;
    public byte[] certBytes;
    /**
     * Carries every card exchange and every settings read or write made by this class.
     */
    public DeviceDispatcher util;

    static {
        CardSession.publicKeyModulus = "BF453588483B48FE6E7B032DBFD7D1FCF23A63568E3995D4EA42B1D9988993CA5E05AA00865B52DE36ED9C52F98F266190C347FF51D98AB0C8EA960C066F66541D0F21F33518517F09E65067130F81B4C696405DF1965AEF7921353269CA5B9339E515DFC8C995D9478E4F94D66A1F69D93C0967F4F13D02BA9A0302C77924D1";
        // Element 0 of a freshly created exception's stack trace is the frame of this static
        // initializer, so TAG becomes this class's fully qualified name.
        CardSession.TAG = new Exception().getStackTrace()[0].getClassName();
        CardSession.logTag = "<" + CardSession.TAG + ">";
        CardSession.instance = null;
    }

    private CardSession() {
        this.ready = true;
        this.certBuffer = "";
        this.util = new DeviceDispatcher();
    }

    public static CardSession getInstance() {
        // Creation runs under the lock so that two threads racing on the first call build only one
        // session. The read at the return happens after the lock is released.
        synchronized (CardSession.TAG) {
            if (CardSession.instance == null) {
                CardSession.instance = new CardSession();
            }
        }
        return CardSession.instance;
    }

    /**
     * Builds a 128-byte block in the PKCS #1 v1.5 type 2 layout: byte 0 is 00, byte 1 is 02, and
     * bytes 2 to 127 are random. Callers overwrite the tail with their own 00-led payload, so a
     * zero byte appears only where the payload separator is placed.
     */
    private static byte[] newPaddingBlock() {
        final byte[] block = new byte[KEY_BYTES];
        final SecureRandom random = new SecureRandom();
        // Starts at index 2 because the two header bytes are written after the loop. Each value is
        // redrawn until it is nonzero, so the random part never contains 00.
        for (int i = 2; i < block.length; ++i) {
            int v;
            do {
                v = random.nextInt(256);
            } while (v == 0);
            block[i] = (byte) v;
        }
        block[0] = 0;
        block[1] = 2;
        return block;
    }

    // Reads the card's public key and returns it only if its signature checks out against the given modulus.
    private String readPublicKey(CardChannel cardChannel, String modulus) {
        String publicKey = null;
        DataBuffer dataBuffer = new DataBuffer();
        // Sends 80F4 with P2 01 and no data, which must answer 9000. It then asks for 135 (0x87)
        // bytes with P2 00. Both replies share dataBuffer, so each status check reads the latest
        // reply.
        if (this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + "01" + HexUtil.intToHex(0, 2), dataBuffer) == 0 && dataBuffer.capacity == 0x9000 && this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + "00" + HexUtil.intToHex(135, 2), dataBuffer) == 0) {
            // A 6A82 reply on the key read leads to one 80F6 command and a single retry of the
            // same read. Any failure in that recovery, or any other non-9000 status, yields null.
            if (dataBuffer.capacity == 0x6A82) {
                if (this.sendCommand(cardChannel, "80F6" + HexUtil.intToHex(0, 2) + "0000", dataBuffer) != 0 || dataBuffer.capacity != 0x9000 || this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + "00" + HexUtil.intToHex(135, 2), dataBuffer) != 0 || dataBuffer.capacity != 0x9000) {
                    return null;
                }
            } else if (dataBuffer.capacity != 0x9000) {
                return null;
            }
            byte[] keyBytes = new byte[128];
            // The key is the 128 bytes that follow the reply's first two bytes. The signature is
            // checked over the whole reply, all dataBuffer.offset bytes of it.
            HexUtil.copyBytes(keyBytes, dataBuffer.buffer, 0, 2, 128);
            String keyHex = HexUtil.bytesToHex(keyBytes);
            // The signed text is built from dataBuffer before verifySignature runs.
            // verifySignature sends its own command into a separate buffer, so keyHex and this
            // reply stay as they were.
            if (this.verifySignature(cardChannel, modulus, HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset)) == 0) {
                publicKey = keyHex;
            }
        }
        return publicKey;
    }

    /**
     * Sends one fixed command. It returns 0 only when both the transport and the card succeed, and
     * otherwise the transport code or the non-9000 status word.
     */
    public int initSecurity(final CardChannel cardChannel) {
        final DataBuffer dataBuffer = new DataBuffer();
        int cmd = this.sendCommand(cardChannel, "003382A606800104820112", dataBuffer);
        if (cmd == 0 && dataBuffer.capacity != 0x9000) {
            cmd = dataBuffer.capacity;
        }
        return cmd;
    }

    /**
     * Sends a VERIFY-style command. With cipherMode 0 the PIN data goes in plain. Otherwise it is
     * first bound to a fresh card challenge, by RSA when pinType is 3 and by the TripleDesCipher
     * routines for every other pinType. The result is 0, CARD_1 for a null channel, CARD_33 when
     * the card key cannot be read or verified, a transport code, or the card's status word.
     */
    public int sendEncryptedCommand(final CardChannel cardChannel, final byte cipherMode, final byte keyId, String apdu, final byte dataFormat, final byte pinType) {
        int n = -1;
        if (cardChannel == null) {
            n = CARD_1;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            if (cipherMode == 0) {
                // With pinType 1, apdu is ASCII text: Lc counts its characters and the data is the
                // hex of those characters, so "1234" gives Lc 04 and data 31323334. keyId becomes
                // P2.
                if (pinType == 1) {
                    apdu = "0020" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(keyId, 2) + HexUtil.intToHex(apdu.length(), 2) + HexUtil.asciiToHex(apdu);
                } else if (pinType == 8) {
                    // With pinType 8, apdu and keyId are ignored and one fixed command is sent.
                    apdu = HEX_00300000 + "02" + "1E" + "08";
                } else {
                    // For other plain pinTypes, apdu must already be hex, so Lc is half its
                    // length; "313233" gives Lc 03.
                    apdu = "0020" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(keyId, 2) + HexUtil.intToHex(apdu.length() / 2, 2) + apdu;
                }
            } else {
                final DataBuffer challengeBuffer = new DataBuffer();
                final TripleDesCipher tripleDesCipher = new TripleDesCipher();
                if (pinType == 3) {
                    // Fails with CARD_33 unless the card returns a key whose signature verifies,
                    // so no ciphered data is built from an unchecked key.
                    final String publicKey = this.readPublicKey(cardChannel, CardSession.publicKeyModulus);
                    if (publicKey == null) {
                        return CARD_33;
                    }
                    // 128-byte block 00 02 followed by random nonzero bytes; the payload and challenge replace its tail
                    final byte[] paddingBytes = newPaddingBlock();
                    final String padding = HexUtil.bytesToHex(paddingBytes);
                    // Asks the card for a 4-byte challenge. A transport failure or a non-9000
                    // status ends the call before anything is encrypted.
                    n = this.sendCommand(cardChannel, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(4, 2), challengeBuffer);
                    if (n != 0) {
                        return n;
                    }
                    if (challengeBuffer.capacity != 0x9000) {
                        return challengeBuffer.capacity;
                    }
                    final byte[] challengeBytes = new byte[challengeBuffer.offset];
                    HexUtil.copyBytes(challengeBytes, challengeBuffer.buffer, 0, 0, challengeBuffer.offset);
                    final String challenge = HexUtil.bytesToHex(challengeBytes);
                    // The 00 separator, a length byte and the PIN bytes come first, then the
                    // challenge. For example, PIN hex 313233343536 (6 bytes) and challenge
                    // A1B2C3D4 give a block of 24 hex characters, or 12 bytes. The padding keeps
                    // its first 232 hex characters (116 bytes), so the plaintext is exactly 128
                    // bytes and starts 00 02.
                    final String block = "00" + HexUtil.intToHex(apdu.length() / 2, 2) + apdu + challenge;
                    apdu = RsaCipher.crypt(HexUtil.hexToBytes(padding.substring(0, padding.length() - block.length()) + block), publicKey, (byte) 0);
                    // The ciphered data goes out with the 0420 header, with P1 00, P2 keyId and Lc
                    // taken from the ciphertext length.
                    apdu = "0420" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(keyId, 2) + HexUtil.intToHex(apdu.length() / 2, 2) + apdu;
                } else {
                    // The non-RSA paths ask for an 8-byte challenge instead and pass its hex as
                    // the first argument of every TripleDesCipher call below.
                    n = this.sendCommand(cardChannel, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(8, 2), challengeBuffer);
                    if (n != 0) {
                        return n;
                    }
                    if (challengeBuffer.capacity != 0x9000) {
                        return challengeBuffer.capacity;
                    }
                    final byte[] challengeBytes = new byte[challengeBuffer.offset];
                    HexUtil.copyBytes(challengeBytes, challengeBuffer.buffer, 0, 0, challengeBuffer.offset);
                    final String challenge = HexUtil.bytesToHex(challengeBytes);
                    // pinType 2 turns apdu into a MAC. dataFormat 4 treats apdu as ASCII and
                    // hex-encodes it before desCbcDecrypt. dataFormat 8 and every other format
                    // pass apdu to desCbcDecrypt as hex unchanged.
                    if (pinType == 2) {
                        apdu = tripleDesCipher.tripleDesMac(challenge, apdu, true);
                    } else if (dataFormat == 4) {
                        apdu = tripleDesCipher.desCbcDecrypt(challenge, HexUtil.asciiToHex(apdu), true);
                    } else if (dataFormat == 8) {
                        apdu = tripleDesCipher.desCbcDecrypt(challenge, apdu, true);
                    } else {
                        apdu = tripleDesCipher.desCbcDecrypt(challenge, apdu, true);
                    }
                    apdu = "0420" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(keyId, 2) + HexUtil.intToHex(apdu.length() / 2, 2) + apdu;
                }
            }
            // All branches meet here, each having rebuilt apdu into a full command. A transport
            // success with a status other than 9000 returns that status.
            n = this.sendCommand(cardChannel, apdu, dataBuffer);
            if (n == 0 && dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    /**
     * Rejects a null channel, null data, or a length that is not a multiple of 64, so 0, 64, 128
     * and so on pass. data must hold at least length bytes.
     */
    public int writeData(final CardChannel cardChannel, final byte b, final byte[] data, final int length) {
        int n = -1;
        if (cardChannel == null || data == null || length % 64 != 0) {
            n = CARD_1;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            final byte[] block = new byte[length];
            String apdu;
            // A zero length sends only the 002A 9081 header with Lc 00. Otherwise the first length
            // bytes of data follow the header, so 64 bytes give Lc 40 and 128 hex characters of
            // data.
            if (length == 0) {
                apdu = "002A" + "9081" + HexUtil.intToHex(length, 2);
            } else {
                HexUtil.copyBytes(block, data, 0, 0, length);
                apdu = "002A" + "9081" + HexUtil.intToHex(length, 2);
                apdu += HexUtil.bytesToHex(block);
            }
            n = this.sendCommand(cardChannel, apdu, dataBuffer);
            if (n == 0 && dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    /**
     * Like writeData, but with P2 80, no multiple-of-64 rule, and the card's reply delivered into
     * the caller's dataBuffer. length must not exceed data.length, or the copy fails.
     */
    public int writeDataWithResponse(final CardChannel cardChannel, final byte b, final byte[] data, final int length, final DataBuffer dataBuffer) {
        int n = -1;
        if (cardChannel == null || data == null) {
            n = CARD_1;
        } else {
            final byte[] block = new byte[length];
            HexUtil.copyBytes(block, data, 0, 0, length);
            String apdu = "002A" + "9080" + HexUtil.intToHex(length, 2);
            if (length != 0) {
                apdu += HexUtil.bytesToHex(block);
            }
            n = this.sendCommand(cardChannel, apdu, dataBuffer);
            // A 61xx status means xx bytes are waiting. Its low byte becomes the GET RESPONSE
            // length, so 6120 fetches 0x20 = 32 bytes into dataBuffer, and a final 9000 returns 0.
            if (n >= 0 && (dataBuffer.capacity & 0xFF00) == 0x6100) {
                dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                n = this.getResponse(cardChannel, dataBuffer);
                if (n >= 0) {
                    if (dataBuffer.capacity != 0x9000) {
                        n = dataBuffer.capacity;
                    }
                    else {
                        n = 0;
                    }
                }
            }
            else if (n == 0 && dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    /**
     * Selects an elementary file by its two-byte identifier. An id of 0 or above 65535 returns
     * CARD_1 without sending anything. For example, 0x3F00 sends 00A4000002 followed by 3F00.
     */
    public int selectFile(final CardChannel cardChannel, final int fileId) {
        int result = -1;
        if (cardChannel == null || fileId > 65535 || fileId == 0) {
            result = CARD_1;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            result = this.sendCommand(cardChannel, "00A4" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(fileId, 4), dataBuffer);
            // Both 9000 and 61xx count as success here. Any waiting response data is left
            // unfetched; selectFileWithResult is the variant that retrieves it.
            if (result == 0 && dataBuffer.capacity != 0x9000 && (dataBuffer.capacity & 0xFF00) != 0x6100) {
                result = dataBuffer.capacity;
            }
        }
        return result;
    }

    /**
     * Sends 80EE with P2 set to mode and the two-byte fileId as data. Only modes 0 and 1 are
     * accepted, and anything else returns CARD_1.
     */
    public int setKeyMode(final CardChannel cardChannel, final int fileId, final byte mode) {
        int result = -1;
        if (cardChannel == null || (mode != 0 && mode != 1)) {
            result = CARD_1;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            String apdu;
            if (mode == 0) {
                apdu = "80EE" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(fileId, 4);
            } else {
                apdu = "80EE" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(1, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(fileId, 4);
            }
            result = this.sendCommand(cardChannel, apdu, dataBuffer);
            if (result == 0 && dataBuffer.capacity != 0x9000) {
                result = dataBuffer.capacity;
            }
        }
        return result;
    }

    public int writeKeyData(final CardChannel cardChannel, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        int result = -1;
        if (cardChannel == null) {
            result = CARD_1;
        } else {
            // Packs the arguments into fixed-width fields of 1, 2, 2, 1, 1, 1, 1, 1 bytes plus a
            // trailing 00 byte. That is 22 hex characters, so the computed Lc is always 0B.
            final String keyRecord = HexUtil.intToHex(n, 2) + HexUtil.intToHex(n2, 4) + HexUtil.intToHex(n3, 4) + HexUtil.intToHex(n4, 2) + HexUtil.intToHex(n5, 2) + HexUtil.intToHex(n6, 2) + HexUtil.intToHex(n7, 2) + HexUtil.intToHex(n8, 2) + HexUtil.intToHex(0, 2);
            final String apdu = "80E00200" + HexUtil.intToHex(keyRecord.length() / 2, 2) + keyRecord;
            final DataBuffer dataBuffer = new DataBuffer();
            result = this.sendCommand(cardChannel, apdu, dataBuffer);
            if (result == 0 && dataBuffer.capacity != 0x9000) {
                result = dataBuffer.capacity;
            }
        }
        return result;
    }

    /**
     * Only fileRef 141 triggers any traffic. Any other value returns 0 with nothing sent and
     * certBuffer unchanged.
     */
    public int readCertificate(final CardChannel cardChannel, final int fileRef, final int offset, final int chunkLength, final DataBuffer dataBuffer) {
        int result = 0;
        if (cardChannel == null || dataBuffer == null) {
            result = CARD_1;
        }
        else if (fileRef == 141) {
            // The first read puts fileRef in P1 (141 is 8D in hex), offset in P2 and chunkLength
            // in Le. Every later read uses a two-byte offset as P1P2 instead.
            final String apdu = "00B0" + HexUtil.intToHex(fileRef, 2) + HexUtil.intToHex(offset, 2) + HexUtil.intToHex(chunkLength, 2);
            LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：第一条  = " + apdu);
            result = this.sendCommand(cardChannel, apdu, dataBuffer);
            this.certBytes = dataBuffer.buffer;
            // The chunk is appended before result is checked. Its text is cut to chunkLength
            // bytes, so the reply buffer must hold at least that many.
            this.certBuffer += HexUtil.bytesToHex(dataBuffer.buffer).substring(0, chunkLength * 2);
            if (result == 0) {
                // The first two bytes hold the total certificate length
                final String certLengthHex = HexUtil.bytesToHex(dataBuffer.buffer).substring(0, 4);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：获取证书数据的总长度  strCertLen = " + certLengthHex);
                final int certLength = Integer.parseInt(certLengthHex, 16);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：获取证书数据的总长度  intCertLen = " + certLength);
                // The stored length excludes the two length bytes, which is why the last chunk is
                // two bytes longer. For example, certLength 500 and chunkLength 200 read 200 bytes
                // at 0, then 200 at 200, then 102 at 400, giving 502 bytes in total.
                final int lastChunkLength = certLength % chunkLength + 2;
                int position = offset + chunkLength;
                // If certLength is smaller than chunkLength, the loop never runs and only the
                // first chunk is kept. An exact multiple such as 400/200 ends with a 2-byte read
                // at 400.
                for (int i = 1; i <= certLength / chunkLength; ++i) {
                    if (i != certLength / chunkLength) {
                        final String nextApdu = "00B0" + HexUtil.intToHex(position, 4) + HexUtil.intToHex(chunkLength, 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：for循环里的第" + i + "条strCommand = " + nextApdu);
                        result = this.sendCommand(cardChannel, nextApdu, dataBuffer);
                        if (result != 0) {
                            return result;
                        }
                        this.certBuffer += HexUtil.bytesToHex(dataBuffer.buffer).substring(0, chunkLength * 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令返回的证书数据(for循环的 " + i + " 次)：  strCertAll = " + this.certBuffer);
                        position += chunkLength;
                    }
                    else {
                        final String lastApdu = "00B0" + HexUtil.intToHex(position, 4) + HexUtil.intToHex(lastChunkLength, 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：最后一条strCommand = " + lastApdu);
                        result = this.sendCommand(cardChannel, lastApdu, dataBuffer);
                        if (result != 0) {
                            return result;
                        }
                        this.certBuffer += HexUtil.bytesToHex(dataBuffer.buffer).substring(0, lastChunkLength * 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令返回的证书数据(for循环的 " + i + " 次)：  strCertAll = " + this.certBuffer);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends 80CE with n as a two-byte P1P2 and n2 as the next byte. n3 == -1 selects the short
     * form with nothing after n2. Otherwise n3 follows, and when n2 is 3 so does n4 as two bytes;
     * for example 0x0102, 3, 0x10, 0x20 give 80CE0102031000 20 without the space.
     */
    public int writeCertificateChunk(final CardChannel cardChannel, final int n, final int n2, final int n3, final DataBuffer dataBuffer, final int n4) {
        int result = -1;
        if (cardChannel == null) {
            result = CARD_1;
        } else {
            String apdu;
            if (n3 == -1) {
                apdu = "80CE" + HexUtil.intToHex(n, 4) + HexUtil.intToHex(n2, 2);
            }
            else {
                String s2 = "";
                if (n2 == 3) {
                    s2 = HexUtil.intToHex(n4, 4);
                }
                apdu = "80CE" + HexUtil.intToHex(n, 4) + HexUtil.intToHex(n2, 2) + HexUtil.intToHex(n3, 2) + s2;
            }
            final DataBuffer statusBuffer = new DataBuffer();
            result = this.sendCommand(cardChannel, apdu, statusBuffer);
            // A direct 9000 returns 0 and leaves dataBuffer untouched. With 61xx the waiting bytes
            // are fetched into dataBuffer, and any other status is returned.
            if (result == 0 && statusBuffer.capacity != 0x9000) {
                if ((statusBuffer.capacity & 0xFF00) == 0x6100) {
                    dataBuffer.offset = (statusBuffer.capacity & 0xFF);
                    result = this.getResponse(cardChannel, dataBuffer);
                }
                else {
                    result = statusBuffer.capacity;
                }
            }
        }
        return result;
    }

    /**
     * Selects fileId, then reads from offset into dataBuffer.buffer and sets dataBuffer.offset to
     * the byte count. dataBuffer.buffer must be large enough for the final total, which can exceed
     * size when sizeFromFile is set.
     */
    public int readFileAll(final CardChannel cardChannel, final int fileId, int offset, final int size, final DataBuffer dataBuffer, final boolean sizeFromFile) {
        int result = -1;
        if (cardChannel == null || dataBuffer == null) {
            result = CARD_1;
        }
        else {
            final DataBuffer blockBuffer = new DataBuffer();
            result = this.selectFile(cardChannel, fileId);
            if (result == 0) {
                int total = size;
                // Reads in 235-byte blocks; the total size may be taken from the file's first two bytes
                for (int j = 0; j < total / 235; ++j) {
                    result = this.sendCommand(cardChannel, "00B0" + HexUtil.intToHex(j * 235 + offset, 4) + HexUtil.intToHex(235, 2), blockBuffer);
                    if (result != 0) {
                        return result;
                    }
                    if (blockBuffer.capacity == 0x9000) {
                        HexUtil.copyBytes(dataBuffer.buffer, blockBuffer.buffer, j * 235, 0, 235);
                        if (j == 0 && sizeFromFile) {
                            final byte[] lengthBytes = new byte[2];
                            HexUtil.copyBytes(lengthBytes, blockBuffer.buffer, 0, 0, 2);
                            // The file's first two bytes hold the data length, and the 2 adds the
                            // length field itself. For example, a size of 235 and a header of 0190
                            // give a total of 402: one full block, then a 167-byte tail.
                            total = Integer.parseInt(HexUtil.bytesToHex(lengthBytes), 16) + 2;
                            LogManagerMiddWare.MiddAndTransD(CardSession.logTag, "ASP_ReadFile nSize =" + total);
                        }
                        continue;
                    }
                    // Only a 6Cxx status on the very first block is recovered from. The card's
                    // exact length xx becomes the total, and the loop stops so the tail read below
                    // fetches it; any other failure returns the status.
                    if (j != 0 || (blockBuffer.capacity & 0xFF00) != 0x6C00) {
                        return blockBuffer.capacity;
                    }
                    // For example, 6C50 on block 0 sets the total to 0x50 = 80, so the remainder
                    // read fetches 80 bytes at offset.
                    total = (blockBuffer.capacity & 0xFF);
                    break;
                }
                // Also covers totals under 235, where the loop never ran and this single read
                // fetches everything.
                final int remainder = total % 235;
                if (remainder != 0) {
                    result = this.sendCommand(cardChannel, "00B0" + HexUtil.intToHex(offset + total - remainder, 4) + HexUtil.intToHex(remainder, 2), blockBuffer);
                    if (result != 0) {
                        return result;
                    }
                    if (blockBuffer.capacity != 0x9000) {
                        return blockBuffer.capacity;
                    }
                    HexUtil.copyBytes(dataBuffer.buffer, blockBuffer.buffer, total - remainder, 0, total % 235);
                }
                dataBuffer.offset = total;
            }
        }
        return result;
    }

    /**
     * Selects fileId, then writes data in 235-byte UPDATE BINARY chunks starting at offset. data
     * must not be null. For example, 500 bytes go out as 235 at offset, 235 at offset+235, and 30
     * at offset+470.
     */
    public int writeFile(final CardChannel cardChannel, final int fileId, final int offset, final byte[] data) {
        int result = -1;
        if (cardChannel == null) {
            result = CARD_1;
        }
        else {
            final byte[] block = new byte[235];
            int length = data.length;
            result = this.selectFile(cardChannel, fileId);
            if (result == 0) {
                final DataBuffer dataBuffer = new DataBuffer();
                for (int i = 0; i < length / 235; ++i) {
                    HexUtil.copyBytes(block, data, 0, i * 235, 235);
                    final String bytesToHex = HexUtil.bytesToHex(block);
                    result = this.sendCommand(cardChannel, "00D6" + HexUtil.intToHex(i * 235 + offset, 4) + HexUtil.intToHex(235, 2) + bytesToHex, dataBuffer);
                    if (result != 0) {
                        return result;
                    }
                    if (dataBuffer.capacity != 0x9000) {
                        return dataBuffer.capacity;
                    }
                }
                final int remainder = length % 235;
                if (remainder != 0) {
                    final byte[] lastBlock = new byte[remainder];
                    HexUtil.copyBytes(lastBlock, data, 0, length - remainder, remainder);
                    result = this.sendCommand(cardChannel, "00D6" + HexUtil.intToHex(length + offset - remainder, 4) + HexUtil.intToHex(remainder, 2) + HexUtil.bytesToHex(lastBlock), dataBuffer);
                    // A transport failure on the last chunk is returned through result, and a
                    // non-9000 status on it is returned directly.
                    if (result == 0 && dataBuffer.capacity != 0x9000) {
                        return dataBuffer.capacity;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends the same SELECT as selectFile, with no null or range checks. A 61xx reply fetches the
     * waiting bytes into dataBuffer through getResponse, while a plain 9000 returns 0 with no
     * data.
     */
    public int selectFileWithResult(final CardChannel cardChannel, final int fileId, final DataBuffer dataBuffer) {
        final String apdu = "00A4" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(fileId, 4);
        final DataBuffer statusBuffer = new DataBuffer();
        final int cmd = this.sendCommand(cardChannel, apdu, statusBuffer);
        int result;
        if (cmd == 0) {
            if ((statusBuffer.capacity & 0xFF00) != 0x6100) {
                result = cmd;
                if (statusBuffer.capacity != 0x9000) {
                    return statusBuffer.capacity;
                }
            }
            else {
                dataBuffer.offset = (statusBuffer.capacity & 0xFF);
                result = this.getResponse(cardChannel, dataBuffer);
            }
        }
        else {
            result = cmd;
        }
        return result;
    }

    /**
     * Reads the record with the two-byte recordId. keyType 2048 or 15 uses 80CA with recordId as
     * data, and every other keyType uses 80C2 with recordId as P1P2 and Le 00. An id of 0 or above
     * 65535 returns CARD_1.
     */
    public int readRecord(final CardChannel cardChannel, final int recordId, final DataBuffer dataBuffer, final int keyType) {
        int result;
        if (cardChannel == null || recordId <= 0 || recordId > 65535) {
            result = CARD_1;
        }
        else {
            String apdu;
            if (keyType == 2048 || keyType == 15) {
                apdu = "80CA" + HexUtil.intToHex(1, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(recordId, 4);
            }
            else {
                apdu = "80C2" + HexUtil.intToHex(recordId, 4) + "00";
            }
            result = this.sendCommand(cardChannel, apdu, dataBuffer);
            if (result == 0) {
                if (dataBuffer.capacity == 0x6100) {
                    // 256 bytes pending: fetched as two GET RESPONSE parts
                    final DataBuffer partBuffer = new DataBuffer();
                    // The first part asks for 128 bytes. Only when that reply's status is 61xx is
                    // its data copied into place and the rest fetched into bytes 128 onward.
                    partBuffer.offset = 128;
                    result = this.getResponse(cardChannel, partBuffer);
                    if (result == 0) {
                        if ((partBuffer.capacity & 0xFF00) == 0x6100) {
                            HexUtil.copyBytes(dataBuffer.buffer, partBuffer.buffer, 0, 0, partBuffer.offset);
                            partBuffer.offset = (partBuffer.capacity & 0xFF);
                            result = this.getResponse(cardChannel, partBuffer);
                            if (result == 0) {
                                if (partBuffer.capacity != 0x9000) {
                                    return partBuffer.capacity;
                                }
                                HexUtil.copyBytes(dataBuffer.buffer, partBuffer.buffer, 128, 0, partBuffer.offset);
                                // A finished two-part read always reports 256 bytes.
                                dataBuffer.offset = 256;
                                result = partBuffer.capacity;
                            }
                        }
                        else {
                            result = partBuffer.capacity;
                        }
                    }
                }
                else if ((dataBuffer.capacity & 0xFF00) == 0x6100) {
                    dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                    result = this.getResponse(cardChannel, dataBuffer);
                    if (result == 0) {
                        if (dataBuffer.capacity != 0x9000) {
                            return dataBuffer.capacity;
                        }
                        // On success through either GET RESPONSE path, and on a plain reply, the
                        // method returns the status word itself, so a successful read yields
                        // 0x9000 rather than 0.
                        result = dataBuffer.capacity;
                    }
                }
                else {
                    result = dataBuffer.capacity;
                }
            }
        }
        return result;
    }

    /**
     * Writes a record with the two-byte recordId. keyType 2048 splits data into two 128-byte
     * halves sent after a setup command, while other keyTypes send one 80C2 command. Replies are
     * handled like readRecord's.
     */
    public int writeRecord(final CardChannel cardChannel, final int recordId, final DataBuffer dataBuffer, final int keyType, final String data) {
        int result;
        if (cardChannel == null || recordId <= 0 || recordId > 65535) {
            result = CARD_1;
        }
        else {
            String apdu;
            if (keyType == 2048) {
                // With keyType 2048, data must be at least 512 hex characters. The first 256 go in
                // the P2 00 command and the next 256 in the P2 02 command.
                final String firstHalf = data.substring(0, 256);
                final String secondHalf = data.substring(256, 512);
                result = this.sendCommand(cardChannel, "80CA020002" + HexUtil.intToHex(recordId, 4), dataBuffer);
                if (result != 0) {
                    return result;
                }
                // Each step moves on whenever sendCommand returns 0.
                result = this.sendCommand(cardChannel, "80cA030080" + firstHalf, dataBuffer);
                if (result != 0) {
                    return result;
                }
                apdu = "80cA030280" + secondHalf;
            }
            else {
                // Lc is fixed at 0x80, so data is expected to be exactly 256 hex characters (128
                // bytes).
                apdu = "80C2" + HexUtil.intToHex(recordId, 4) + HexUtil.intToHex(128, 2) + data;
            }
            result = this.sendCommand(cardChannel, apdu, dataBuffer);
            if (result == 0) {
                // Paths through GET RESPONSE end with result 0. A reply without 61xx returns its
                // status word, so a plain success gives 0x9000 here.
                if (dataBuffer.capacity == 0x6100) {
                    final DataBuffer partBuffer = new DataBuffer();
                    partBuffer.offset = 128;
                    result = this.getResponse(cardChannel, partBuffer);
                    if (result == 0) {
                        if ((partBuffer.capacity & 0xFF00) == 0x6100) {
                            HexUtil.copyBytes(dataBuffer.buffer, partBuffer.buffer, 0, 0, partBuffer.offset);
                            partBuffer.offset = (partBuffer.capacity & 0xFF);
                            result = this.getResponse(cardChannel, partBuffer);
                            if (result == 0) {
                                if (partBuffer.capacity != 0x9000) {
                                    return partBuffer.capacity;
                                }
                                HexUtil.copyBytes(dataBuffer.buffer, partBuffer.buffer, 128, 0, partBuffer.offset);
                                dataBuffer.offset = 256;
                            }
                        }
                        else {
                            result = partBuffer.capacity;
                        }
                    }
                }
                else if ((dataBuffer.capacity & 0xFF00) == 0x6100) {
                    dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                    result = this.getResponse(cardChannel, dataBuffer);
                    if (result == 0 && dataBuffer.capacity != 0x9000) {
                        return dataBuffer.capacity;
                    }
                }
                else {
                    result = dataBuffer.capacity;
                }
            }
        }
        return result;
    }

    // GET RESPONSE for the number of bytes held in dataBuffer.offset
    public int getResponse(final CardChannel cardChannel, final DataBuffer dataBuffer) {
        int cmd;
        if (cardChannel == null || dataBuffer == null) {
            cmd = CARD_1;
        }
        else {
            final DataBuffer reply = new DataBuffer();
            cmd = this.sendCommand(cardChannel, "00C0" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(dataBuffer.offset, 2), reply);
            if (cmd == 0) {
                // Overwrites the caller's requested length in offset with the length actually
                // returned, and sets capacity to the reply's status word, which may be 61xx again
                // when more bytes are waiting.
                dataBuffer.offset = reply.offset;
                dataBuffer.capacity = reply.capacity;
                HexUtil.copyBytes(dataBuffer.buffer, reply.buffer, 0, 0, reply.offset);
            }
        }
        return cmd;
    }

    /**
     * Sends 8032 with P2 n and Le FF. A 6Cxx reply is retried once with Le xx, so 6C40 resends
     * with Le 40. The result is 0 when the final status is 9000 and otherwise that status or a
     * transport code.
     */
    public int getResponseBytes(final CardChannel cardChannel, final DataBuffer dataBuffer, final int n) {
        int result = -1;
        if (cardChannel == null || dataBuffer == null) {
            result = CARD_1;
        }
        else {
            result = this.sendCommand(cardChannel, "8032" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(n, 2) + PARAM_FF, dataBuffer);
            if (result == 0) {
                if (dataBuffer.capacity != 0x9000) {
                    if ((dataBuffer.capacity & 0xFF00) != 0x6C00) {
                        return dataBuffer.capacity;
                    }
                    // Wrong length: repeat with the length the card reported
                    result = this.sendCommand(cardChannel, "8032" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(n, 2) + HexUtil.intToHex(dataBuffer.capacity & 0xFF, 2), dataBuffer);
                    if (result == 0 && dataBuffer.capacity != 0x9000) {
                        return dataBuffer.capacity;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends text for the key to display. The text is sent as ASCII hex with P2 n and Lc set to its
     * byte count, so "OK" goes as 4F4B with Lc 02.
     */
    public int showBluetoothKey(final CardChannel cardChannel, final String text, final int n) {
        final DataBuffer dataBuffer = new DataBuffer();
        LogManagerMiddWare.MiddAndTransD(CardSession.logTag, "需要蓝牙key显示的内容====" + text);
        final String hex = HexUtil.asciiToHex(text);
        final String apdu = "80C800" + HexUtil.intToHex(n, 2) + HexUtil.intToHex(hex.length() / 2, 2) + hex;
        int cmd = this.util.exchangeWithData(cardChannel, apdu, dataBuffer, 1);
        if (cmd == 0 && dataBuffer.capacity != 0x9000) {
            cmd = dataBuffer.capacity;
        }
        return cmd;
    }

    /**
     * Every single-command method funnels through here, always passing 1 as exchangeWithData's
     * fourth argument.
     */
    public int sendCommand(final CardChannel cardChannel, final String apdu, final DataBuffer dataBuffer) {
        return this.util.exchangeWithData(cardChannel, apdu, dataBuffer, 1);
    }

    /**
     * Lets callers choose exchangeWithData's fourth argument; writeHashList and readCardInfo pass
     * 30.
     */
    public int sendCommandWithType(final CardChannel cardChannel, final String apdu, final DataBuffer dataBuffer, final int timeout) {
        return this.util.exchangeWithData(cardChannel, apdu, dataBuffer, timeout);
    }

    /**
     * Encrypts data with the card's public key and sends the result with 80F4 P1 01. mode is a
     * boxed Byte compared by unboxing, so it must not be null. Modes other than 0 and 1 skip the
     * preliminary command.
     */
    public int encryptAndWrite(final CardChannel cardChannel, String data, final Byte mode) {
        final DataBuffer dataBuffer = new DataBuffer();
        int n = -1;
        if (mode == 0) {
            n = this.sendCommand(cardChannel, "80F2" + HexUtil.intToHex(3, 2) + "00" + HexUtil.intToHex(1, 2), dataBuffer);
            if (n != 0) {
                return n;
            }
            if (dataBuffer.capacity != 0x9000) {
                return dataBuffer.capacity;
            }
            // In mode 0, a first reply byte of 00 ends the call with 0x6D00 before any key is
            // read.
            if (dataBuffer.buffer[0] == 0) {
                return 0x6D00;
            }
        }
        else if (mode == 1) {
            n = this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + "01" + HexUtil.intToHex(0, 2), dataBuffer);
            if (n != 0) {
                return n;
            }
            if (dataBuffer.capacity != 0x9000) {
                return dataBuffer.capacity;
            }
        }
        // Fetches the key with the same sequence as readPublicKey, including the 6A82 recovery by
        // 80F6 and one retry.
        n = this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + PARAM_00 + HexUtil.intToHex(135, 2), dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity == 0x6A82) {
                n = this.sendCommand(cardChannel, "80F6" + HexUtil.intToHex(0, 2) + "0000", dataBuffer);
                if (n != 0) {
                    return n;
                }
                if (dataBuffer.capacity != 0x9000) {
                    return dataBuffer.capacity;
                }
                n = this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + PARAM_00 + HexUtil.intToHex(135, 2), dataBuffer);
                if (n != 0) {
                    return n;
                }
                if (dataBuffer.capacity != 0x9000) {
                    return dataBuffer.capacity;
                }
            }
            else if (dataBuffer.capacity != 0x9000) {
                return dataBuffer.capacity;
            }
            final byte[] keyBytes = new byte[128];
            HexUtil.copyBytes(keyBytes, dataBuffer.buffer, 0, 2, 128);
            final String publicKey = HexUtil.bytesToHex(keyBytes);
            String encrypted;
            if (mode == 1) {
                // Only mode 1 checks the signature on the key reply. The other modes encrypt with
                // the key without that check.
                if (this.verifySignature(cardChannel, CardSession.publicKeyModulus, HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset)) != 0) {
                    return CARD_33;
                }
                final byte[] paddingBytes = newPaddingBlock();
                final String padding = HexUtil.bytesToHex(paddingBytes);
                // For example, 4 bytes of data in hex 0A0B0C0D give a block of 00 04 0A0B0C0D, 12
                // hex characters. The padding keeps its first 244 hex characters, giving exactly
                // 128 bytes.
                final String block = "00" + HexUtil.intToHex(data.length() / 2, 2) + data;
                encrypted = RsaCipher.crypt(HexUtil.hexToBytes(padding.substring(0, padding.length() - block.length()) + block), publicKey, (byte) 0);
            }
            else {
                // Outside mode 1 the data goes to RsaCipher unpadded, so the caller supplies a
                // full block of hex.
                encrypted = RsaCipher.crypt(HexUtil.hexToBytes(data), publicKey, (byte) 0);
            }
            // Lc is fixed at 0x80, matching one 128-byte RSA result.
            n = this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(1, 2) + "0080" + encrypted, dataBuffer);
            if (n == 0 && dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    /**
     * Asks for a 128-byte signature with 80F4 P2 03 and opens it with the given modulus using
     * RsaCipher mode 1. It compares the recovered digest with DigestUtil's digest of the signedHex
     * bytes. The result is 0 on a match, CARD_33 on a mismatch, and otherwise the status or
     * transport code.
     */
    public int verifySignature(final CardChannel cardChannel, final String modulus, final String signedHex) {
        final DataBuffer dataBuffer = new DataBuffer();
        int n = this.sendCommand(cardChannel, "80F4" + HexUtil.intToHex(0, 2) + PARAM_03 + HexUtil.intToHex(128, 2), dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
            else {
                final byte[] signature = new byte[128];
                HexUtil.copyBytes(signature, dataBuffer.buffer, 0, 0, 128);
                final String decrypted = RsaCipher.crypt(signature, modulus, (byte) 1);
                final DigestUtil digestUtil = new DigestUtil();
                // The digest sits after the first 214 hex characters of the recovered block
                String digest = "";
                if (decrypted.length() > 214) {
                    digest = decrypted.substring(214);
                }
                if (!digest.equalsIgnoreCase(digestUtil.digestHex(HexUtil.hexToBytes(signedHex)))) {
                    n = CARD_33;
                }
            }
        }
        return n;
    }

    /**
     * Fills the caller's buffer with bytes the card returns to 0084 commands, 16 at a time,
     * followed by one shorter request for any tail. For example, a 40-byte buffer takes two
     * 16-byte requests and then one 8-byte request.
     */
    public int writeBlocks(final CardChannel cardChannel, final byte[] buffer) {
        int result;
        if (cardChannel == null || buffer == null) {
            result = CARD_1;
        }
        else {
            final DataBuffer dataBuffer = new DataBuffer();
            int length = buffer.length;
            int tailResult = 0;
            int blockResult = 0;
            int block;
            for (block = 0; block < length / 16; ++block) {
                blockResult = this.sendCommand(cardChannel, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(16, 2), dataBuffer);
                if (blockResult != 0) {
                    return blockResult;
                }
                if (dataBuffer.capacity != 0x9000) {
                    return dataBuffer.capacity;
                }
                HexUtil.copyBytes(buffer, dataBuffer.buffer, block * 16, 0, dataBuffer.offset);
            }
            // An empty buffer sends nothing and returns 0, as does any buffer whose requests all
            // succeed.
            result = blockResult;
            if (length % 16 != 0) {
                tailResult = this.sendCommand(cardChannel, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(length % 16, 2), dataBuffer);
                if (tailResult != 0) {
                    return tailResult;
                }
                if (dataBuffer.capacity != 0x9000) {
                    return dataBuffer.capacity;
                }
                HexUtil.copyBytes(buffer, dataBuffer.buffer, length - length % 16, 0, dataBuffer.offset);
                result = tailResult;
            }
        }
        return result;
    }

    /**
     * Splits hashes on '#' and wraps each piece in a TLV tagged 01, 02 and so on, in order.
     * "AA#BB" becomes a TLV with tag 01 and value AA, then one with tag 02 and value BB. All TLVs
     * are sent in one 00D1 command over the static channel, followed by Le 00.
     */
    public int writeHashList(final String hashes) {
        final DataBuffer dataBuffer = new DataBuffer();
        // String.split drops trailing empty pieces, so a trailing '#' adds no TLV.
        final String[] split = hashes.split("#");
        String tlvs = "";
        for (int i = 0; i < split.length; ++i) {
            tlvs += HexUtil.buildTlv(HexUtil.intToHex(i + 1, 2), split[i]);
        }
        final String apdu = "00D10000" + HexUtil.intToHex(tlvs.length() / 2, 2) + tlvs + "00";
        return this.sendCommandWithType(CardSession.channel, apdu, dataBuffer, 30);
    }

    /**
     * Reads a stored setting through util; saveValue writes one the same way.
     */
    public String loadValue(final Context context, final String key) {
        return this.util.readSetting(context, key);
    }

    public void saveValue(final Context context, final String key, final String value) {
        this.util.writeSetting(context, key, value);
    }

    /**
     * Sends a fixed reset command and logs the transport result, status word and reply bytes. A
     * non-9000 status is returned in place of 0.
     */
    public int resetCard(final CardChannel cardChannel, final DataBuffer dataBuffer) {
        final int cmd = this.sendCommand(cardChannel, "fefefefe00", dataBuffer);
        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "复位指令返回数据_nRet = " + cmd);
        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "复位指令返回数据_retData.SW = " + dataBuffer.capacity);
        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "复位指令返回数据_retData.retData = " + HexUtil.bytesToHex(dataBuffer.buffer));
        int n = cmd;
        if (cmd == 0) {
            if (dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    public int selectAid(final CardChannel cardChannel, final String aid, final DataBuffer dataBuffer) {
        // Lc comes from the AID's hex length, so a 7-byte AID such as A0000000031010 gets Lc 07.
        final String apdu = "00A40400" + String.format("%02X", aid.length() / 2) + aid;
        int n = this.sendCommand(cardChannel, apdu, dataBuffer);
        // Every transport failure is reported as -1, whatever code exchangeWithData gave.
        if (n != 0) {
            n = -1;
        }
        else if (dataBuffer.capacity != 0x9000) {
            n = dataBuffer.capacity;
        }
        return n;
    }

    /**
     * Transforms the PIN with desCbcDecrypt, using paddedPin plus paddedKey as the first argument,
     * and sends the result with 80F4 P1 01. A card status other than 9000 is reported as CARD_23.
     */
    public int encryptPin(final CardChannel cardChannel, final String pin, final String key) {
        String paddedKey = key;
        final TripleDesCipher tripleDesCipher = new TripleDesCipher();
        String paddedPin = pin;
        // Padding applies only when neither length is 8. For example, pin "123456" and key
        // "ABCDEF" become 123456FFFFFFFFFF and ABCDEFFFFFFFFFFF, while an 8-character pin leaves
        // both unpadded.
        if (pin.length() != 8 && key.length() != 8) {
            paddedPin = pin + "FFFFFFFFFF";
            paddedKey = key + "FFFFFFFFFF";
        }
        final String encrypted = tripleDesCipher.desCbcDecrypt(paddedPin + paddedKey, paddedPin, true);
        LogManagerMiddWare.MiddAndTransD(CardSession.logTag, "加密后的数据：strDes length = " + encrypted.length());
        final String apdu = "80F40100" + HexUtil.intToHex(encrypted.length() / 2, 2) + encrypted;
        final DataBuffer dataBuffer = new DataBuffer();
        int n = this.sendCommand(cardChannel, apdu, dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 0x9000) {
                n = CARD_23;
            }
        }
        return n;
    }

    /**
     * Stores the channel in a static field, so it applies to every caller of the shared instance.
     */
    public void setChannel(final CardChannel channel) {
        CardSession.channel = channel;
    }

    /**
     * Readiness comes from util alone.
     */
    public boolean isReady() {
        return this.util.isReady();
    }

    /**
     * Reads 12 (0x0C) bytes with 00B0 P1 90. Any status other than 9000 returns 1. On 9000 the
     * method returns 0 once the first 24 hex characters of the reply buffer have been taken and
     * logged.
     */
    public int readSerialNumber(final CardChannel cardChannel, final DataBuffer dataBuffer) {
        int n = this.sendCommand(cardChannel, "00B090000C", dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 0x9000) {
                n = 1;
            }
            else if (dataBuffer.capacity == 0x9000) {
                final byte[] buffer = dataBuffer.buffer;
                final String serialHex = HexUtil.bytesToHex(buffer).substring(0, 24);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取SN序列号文件（二进制文件）：10文件_返回数据  = " + serialHex);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取序列号：返回的序列号长度_strSNdata.length = " + serialHex.length());
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取序列号：返回的序列号长度_SNdata.length = " + buffer.length);
                if (serialHex.length() == 24) {
                    n = 0;
                }
                else {
                    n = -1;
                }
            }
            else {
                n = 0;
            }
        }
        return n;
    }

    /**
     * Sends a fixed command over the static channel and returns the reply data as hex, or null on
     * a transport failure. The status word is not consulted.
     */
    public String readCardInfo() {
        final DataBuffer dataBuffer = new DataBuffer();
        String hexString;
        if (this.sendCommandWithType(CardSession.channel, "00D200000000", dataBuffer, 30) == 0) {
            hexString = HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset);
        }
        else {
            hexString = null;
        }
        return hexString;
    }

    /**
     * Wraps s in a TLV with tag 01 and sends it with 00D0 over the static channel. It returns the
     * reply data hex followed by the status as four hex digits, so data AB12 with status 9000
     * gives AB129000, and a transport failure gives null.
     */
    @Override
    public String encodeString(final String s) {
        final DataBuffer dataBuffer = new DataBuffer();
        final String tlv = HexUtil.buildTlv("01", s);
        final String apdu = "00D00000" + HexUtil.intToHex(tlv.length() / 2, 2) + tlv + "00";
        String encoded;
        if (this.sendCommand(CardSession.channel, apdu, dataBuffer) == 0) {
            encoded = HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset) + HexUtil.intToHex(dataBuffer.capacity, 4);
        }
        else {
            encoded = null;
        }
        return encoded;
    }

    /**
     * Always returns null.
     */
    @Override
    public String decodeString(final String s) {
        return null;
    }

    /**
     * Reads 4 bytes with 00B0 P1 91. With a 9000 status it returns 1 or 2 when byte 3 of the reply
     * equals that value, and 0 for anything else. A non-9000 status is returned as is.
     */
    public int checkCardType(final CardChannel cardChannel, final DataBuffer dataBuffer) {
        int n = this.sendCommand(cardChannel, "00B0910004", dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 0x9000) {
                n = dataBuffer.capacity;
            }
            else if (dataBuffer.buffer[3] == 1) {
                n = 1;
            }
            else if (dataBuffer.buffer[3] == 2) {
                n = 2;
            }
            else {
                n = 0;
            }
        }
        return n;
    }

    /**
     * Selects a fixed AID and expects a 61xx reply, fetching those bytes into dataBuffer. After a
     * 9000 on that fetch it sends a second fixed command and returns that command's transport
     * result. A plain 9000 on the select is returned as the value 0x9000.
     */
    public int selectApplet(final CardChannel cardChannel, final DataBuffer dataBuffer) {
        int n = this.sendCommand(cardChannel, "00A4040008A000000003000000", dataBuffer);
        if (n == 0) {
            if ((dataBuffer.capacity & 0xFF00) == 0x6100) {
                dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                n = this.getResponse(cardChannel, dataBuffer);
                if (n >= 0) {
                    if (dataBuffer.capacity != 0x9000) {
                        n = dataBuffer.capacity;
                    }
                    else {
                        n = this.sendCommand(cardChannel, "04470001020400", dataBuffer);
                    }
                }
            }
            else {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }
}
