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
    private static final int KEY_BYTES = 128;
    private static CardChannel channel;
    private static String publicKeyModulus;
    private static String TAG;
    private static String logTag;
    public static CardSession instance;
    boolean ready;
    public String certBuffer;
    public byte[] certBytes;
    public DeviceDispatcher util;

    static {
        CardSession.publicKeyModulus = "BF453588483B48FE6E7B032DBFD7D1FCF23A63568E3995D4EA42B1D9988993CA5E05AA00865B52DE36ED9C52F98F266190C347FF51D98AB0C8EA960C066F66541D0F21F33518517F09E65067130F81B4C696405DF1965AEF7921353269CA5B9339E515DFC8C995D9478E4F94D66A1F69D93C0967F4F13D02BA9A0302C77924D1";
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
        synchronized (CardSession.TAG) {
            if (CardSession.instance == null) {
                CardSession.instance = new CardSession();
            }
        }
        return CardSession.instance;
    }

    private static byte[] newPaddingBlock() {
        final byte[] block = new byte[KEY_BYTES];
        final SecureRandom random = new SecureRandom();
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
    private String readPublicKey(CardChannel cardSession, String s) {
        String bytesToHex = null;
        DataBuffer dataBuffer = new DataBuffer();
        if (this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + "01" + HexUtil.intToHex(0, 2), dataBuffer) == 0 && dataBuffer.capacity == 36864 && this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + "00" + HexUtil.intToHex(135, 2), dataBuffer) == 0) {
            if (dataBuffer.capacity == 27266) {
                if (this.sendCommand(cardSession, "80F6" + HexUtil.intToHex(0, 2) + "0000", dataBuffer) != 0 || dataBuffer.capacity != 36864 || this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + "00" + HexUtil.intToHex(135, 2), dataBuffer) != 0 || dataBuffer.capacity != 36864) {
                    return null;
                }
            } else if (dataBuffer.capacity != 36864) {
                return null;
            }
            byte[] array = new byte[128];
            HexUtil.copyBytes(array, dataBuffer.buffer, 0, 2, 128);
            String bytesToHex2 = HexUtil.bytesToHex(array);
            if (this.verifySignature(cardSession, s, HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset)) == 0) {
                bytesToHex = bytesToHex2;
            }
        }
        return bytesToHex;
    }

    public int initSecurity(final CardChannel cardSession) {
        final DataBuffer dataBuffer = new DataBuffer();
        int cmd = this.sendCommand(cardSession, "003382A606800104820112", dataBuffer);
        if (cmd == 0 && dataBuffer.capacity != 36864) {
            cmd = dataBuffer.capacity;
        }
        return cmd;
    }

    public int sendEncryptedCommand(final CardChannel cardSession, final byte b, final byte b2, String apdu, final byte b3, final byte b4) {
        int n = -1;
        if (cardSession == null) {
            n = 268435459;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            if (b == 0) {
                if (b4 == 1) {
                    apdu = "0020" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(b2, 2) + HexUtil.intToHex(apdu.length(), 2) + HexUtil.asciiToHex(apdu);
                } else if (b4 == 8) {
                    apdu = HEX_00300000 + "02" + "1E" + "08";
                } else {
                    apdu = "0020" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(b2, 2) + HexUtil.intToHex(apdu.length() / 2, 2) + apdu;
                }
            } else {
                final DataBuffer dataBuffer2 = new DataBuffer();
                final TripleDesCipher tripleDesCipher = new TripleDesCipher();
                if (b4 == 3) {
                    final String readPublicKey = this.readPublicKey(cardSession, CardSession.publicKeyModulus);
                    if (readPublicKey == null) {
                        return 268435457;
                    }
                    // 128-byte block 00 02 followed by random nonzero bytes; the payload and challenge replace its tail
                    final byte[] array = newPaddingBlock();
                    final String padding = HexUtil.bytesToHex(array);
                    n = this.sendCommand(cardSession, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(4, 2), dataBuffer2);
                    if (n != 0) {
                        return n;
                    }
                    if (dataBuffer2.capacity != 36864) {
                        return dataBuffer2.capacity;
                    }
                    final byte[] array2 = new byte[dataBuffer2.offset];
                    HexUtil.copyBytes(array2, dataBuffer2.buffer, 0, 0, dataBuffer2.offset);
                    final String challenge = HexUtil.bytesToHex(array2);
                    final String s = "00" + HexUtil.intToHex(apdu.length() / 2, 2) + apdu + challenge;
                    apdu = RsaCipher.crypt(HexUtil.hexToBytes(padding.substring(0, padding.length() - s.length()) + s), readPublicKey, (byte) 0);
                    apdu = "0420" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(b2, 2) + HexUtil.intToHex(apdu.length() / 2, 2) + apdu;
                } else {
                    n = this.sendCommand(cardSession, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(8, 2), dataBuffer2);
                    if (n != 0) {
                        return n;
                    }
                    if (dataBuffer2.capacity != 36864) {
                        return dataBuffer2.capacity;
                    }
                    final byte[] array3 = new byte[dataBuffer2.offset];
                    HexUtil.copyBytes(array3, dataBuffer2.buffer, 0, 0, dataBuffer2.offset);
                    final String bytesToHex = HexUtil.bytesToHex(array3);
                    if (b4 == 2) {
                        apdu = tripleDesCipher.tripleDesMac(bytesToHex, apdu, true);
                    } else if (b3 == 4) {
                        apdu = tripleDesCipher.desCbcDecrypt(bytesToHex, HexUtil.asciiToHex(apdu), true);
                    } else if (b3 == 8) {
                        apdu = tripleDesCipher.desCbcDecrypt(bytesToHex, apdu, true);
                    } else {
                        apdu = tripleDesCipher.desCbcDecrypt(bytesToHex, apdu, true);
                    }
                    apdu = "0420" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(b2, 2) + HexUtil.intToHex(apdu.length() / 2, 2) + apdu;
                }
            }
            n = this.sendCommand(cardSession, apdu, dataBuffer);
            if (n == 0 && dataBuffer.capacity != 36864) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    public int writeData(final CardChannel cardSession, final byte b, final byte[] data, final int capacity) {
        int n = -1;
        if (cardSession == null || data == null || capacity % 64 != 0) {
            n = 268435459;
        } else {
            final byte b2 = (byte)(b << 4);
            final DataBuffer dataBuffer = new DataBuffer();
            final byte[] array = new byte[capacity];
            String s;
            if (capacity == 0) {
                s = "002A" + "9081" + HexUtil.intToHex(capacity, 2);
            } else {
                HexUtil.copyBytes(array, data, 0, 0, capacity);
                s = "002A" + "9081" + HexUtil.intToHex(capacity, 2);
                final String bytesToHex = HexUtil.bytesToHex(array);
                s += bytesToHex;
            }
            n = this.sendCommand(cardSession, s, dataBuffer);
            if (n == 0 && dataBuffer.capacity != 36864) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    public int writeDataWithResponse(final CardChannel cardSession, final byte b, final byte[] data, final int capacity, final DataBuffer dataBuffer) {
        int n = -1;
        if (cardSession == null || data == null) {
            n = 268435459;
        } else {
            final byte b2 = (byte)(b << 4);
            final byte[] array = new byte[capacity];
            HexUtil.copyBytes(array, data, 0, 0, capacity);
            String s = "002A" + "9080" + HexUtil.intToHex(capacity, 2);
            if (capacity != 0) {
                s += HexUtil.bytesToHex(array);
            }
            n = this.sendCommand(cardSession, s, dataBuffer);
            if (n >= 0 && (dataBuffer.capacity & 0xFF00) == 0x6100) {
                dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                n = this.getResponse(cardSession, dataBuffer);
                if (n >= 0) {
                    if (dataBuffer.capacity != 36864) {
                        n = dataBuffer.capacity;
                    }
                    else {
                        n = 0;
                    }
                }
            }
            else if (n == 0 && dataBuffer.capacity != 36864) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    public int selectFile(final CardChannel cardSession, final int n) {
        int n2 = -1;
        if (cardSession == null || n > 65535 || n == 0) {
            n2 = 268435459;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            n2 = this.sendCommand(cardSession, "00A4" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(n, 4), dataBuffer);
            if (n2 == 0 && dataBuffer.capacity != 36864 && (dataBuffer.capacity & 0xFF00) != 0x6100) {
                n2 = dataBuffer.capacity;
            }
        }
        return n2;
    }

    public int setKeyMode(final CardChannel cardSession, final int n, final byte b) {
        int n2 = -1;
        if (cardSession == null || (b != 0 && b != 1)) {
            n2 = 268435459;
        } else {
            final DataBuffer dataBuffer = new DataBuffer();
            String s;
            if (b == 0) {
                s = "80EE" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(n, 4);
            } else {
                s = "80EE" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(1, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(n, 4);
            }
            n2 = this.sendCommand(cardSession, s, dataBuffer);
            if (n2 == 0 && dataBuffer.capacity != 36864) {
                n2 = dataBuffer.capacity;
            }
        }
        return n2;
    }

    public int writeKeyData(final CardChannel cardSession, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        int n9 = -1;
        if (cardSession == null) {
            n9 = 268435459;
        } else {
            final String string = String.valueOf(HexUtil.intToHex(n, 2)) + HexUtil.intToHex(n2, 4) + HexUtil.intToHex(n3, 4) + HexUtil.intToHex(n4, 2) + HexUtil.intToHex(n5, 2) + HexUtil.intToHex(n6, 2) + HexUtil.intToHex(n7, 2) + HexUtil.intToHex(n8, 2) + HexUtil.intToHex(0, 2);
            final String s = "80E00200" + HexUtil.intToHex(string.length() / 2, 2) + string;
            final DataBuffer dataBuffer = new DataBuffer();
            n9 = this.sendCommand(cardSession, s, dataBuffer);
            if (n9 == 0 && dataBuffer.capacity != 36864) {
                n9 = dataBuffer.capacity;
            }
        }
        return n9;
    }

    public int readCertificate(final CardChannel cardSession, final int n, final int n2, final int n3, final DataBuffer dataBuffer) {
        int n4 = 0;
        if (cardSession == null || dataBuffer == null) {
            n4 = 268435459;
        }
        else if (n == 141) {
            final String s = "00B0" + HexUtil.intToHex(n, 2) + HexUtil.intToHex(n2, 2) + HexUtil.intToHex(n3, 2);
            LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：第一条  = " + s);
            n4 = this.sendCommand(cardSession, s, dataBuffer);
            this.certBytes = dataBuffer.buffer;
            this.certBuffer += HexUtil.bytesToHex(dataBuffer.buffer).substring(0, n3 * 2);
            if (n4 == 0) {
                // The first two bytes hold the total certificate length
                final String substring = HexUtil.bytesToHex(dataBuffer.buffer).substring(0, 4);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：获取证书数据的总长度  strCertLen = " + substring);
                final int int1 = Integer.parseInt(substring, 16);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：获取证书数据的总长度  intCertLen = " + int1);
                final int n5 = int1 % n3 + 2;
                int n6 = n2 + n3;
                for (int i = 1; i <= int1 / n3; ++i) {
                    if (i != int1 / n3) {
                        final String s2 = "00B0" + HexUtil.intToHex(n6, 4) + HexUtil.intToHex(n3, 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：for循环里的第" + i + "条strCommand = " + s2);
                        n4 = this.sendCommand(cardSession, s2, dataBuffer);
                        if (n4 != 0) {
                            return n4;
                        }
                        this.certBuffer += HexUtil.bytesToHex(dataBuffer.buffer).substring(0, n3 * 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令返回的证书数据(for循环的 " + i + " 次)：  strCertAll = " + this.certBuffer);
                        n6 += n3;
                    }
                    else {
                        final String s3 = "00B0" + HexUtil.intToHex(n6, 4) + HexUtil.intToHex(n5, 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令：最后一条strCommand = " + s3);
                        n4 = this.sendCommand(cardSession, s3, dataBuffer);
                        if (n4 != 0) {
                            return n4;
                        }
                        this.certBuffer += HexUtil.bytesToHex(dataBuffer.buffer).substring(0, n5 * 2);
                        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取证书指令返回的证书数据(for循环的 " + i + " 次)：  strCertAll = " + this.certBuffer);
                    }
                }
            }
        }
        return n4;
    }

    public int writeCertificateChunk(final CardChannel cardSession, final int n, final int n2, final int n3, final DataBuffer dataBuffer, final int n4) {
        int n5 = -1;
        if (cardSession == null) {
            n5 = 268435459;
        } else {
            String s;
            if (n3 == -1) {
                s = "80CE" + HexUtil.intToHex(n, 4) + HexUtil.intToHex(n2, 2);
            }
            else {
                String s2 = "";
                if (n2 == 3) {
                    s2 = HexUtil.intToHex(n4, 4);
                }
                s = "80CE" + HexUtil.intToHex(n, 4) + HexUtil.intToHex(n2, 2) + HexUtil.intToHex(n3, 2) + s2;
            }
            final DataBuffer dataBuffer2 = new DataBuffer();
            n5 = this.sendCommand(cardSession, s, dataBuffer2);
            if (n5 == 0 && dataBuffer2.capacity != 36864) {
                if ((dataBuffer2.capacity & 0xFF00) == 0x6100) {
                    dataBuffer.offset = (dataBuffer2.capacity & 0xFF);
                    n5 = this.getResponse(cardSession, dataBuffer);
                }
                else {
                    n5 = dataBuffer2.capacity;
                }
            }
        }
        return n5;
    }

    public int readFileAll(final CardChannel cardSession, final int n, int i, final int n2, final DataBuffer dataBuffer, final boolean b) {
        int n3 = -1;
        if (cardSession == null || dataBuffer == null) {
            n3 = 268435459;
        }
        else {
            final DataBuffer dataBuffer2 = new DataBuffer();
            n3 = this.selectFile(cardSession, n);
            if (n3 == 0) {
                int n4 = n2;
                // Reads in 235-byte blocks; the total size may be taken from the file's first two bytes
                for (int j = 0; j < n4 / 235; ++j) {
                    n3 = this.sendCommand(cardSession, "00B0" + HexUtil.intToHex(j * 235 + i, 4) + HexUtil.intToHex(235, 2), dataBuffer2);
                    if (n3 != 0) {
                        return n3;
                    }
                    if (dataBuffer2.capacity == 36864) {
                        HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, j * 235, 0, 235);
                        if (j == 0 && b) {
                            final byte[] array = new byte[2];
                            HexUtil.copyBytes(array, dataBuffer2.buffer, 0, 0, 2);
                            n4 = Integer.parseInt(HexUtil.bytesToHex(array), 16) + 2;
                            LogManagerMiddWare.MiddAndTransD(CardSession.logTag, "ASP_ReadFile nSize =" + n4);
                        }
                        continue;
                    }
                    if (j != 0 || (dataBuffer2.capacity & 0xFF00) != 27648) {
                        return dataBuffer2.capacity;
                    }
                    n4 = (dataBuffer2.capacity & 0xFF);
                    break;
                }
                final int n5 = n4 % 235;
                if (n5 != 0) {
                    n3 = this.sendCommand(cardSession, "00B0" + HexUtil.intToHex(i + n4 - n5, 4) + HexUtil.intToHex(n5, 2), dataBuffer2);
                    if (n3 != 0) {
                        return n3;
                    }
                    if (dataBuffer2.capacity != 36864) {
                        return dataBuffer2.capacity;
                    }
                    HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, n4 - n5, 0, n4 % 235);
                }
                dataBuffer.offset = n4;
            }
        }
        return n3;
    }

    public int writeFile(final CardChannel cardSession, final int n, final int n2, final byte[] array) {
        int n3 = -1;
        if (cardSession == null) {
            n3 = 268435459;
        }
        else {
            final byte[] array2 = new byte[235];
            int length = array.length;
            n3 = this.selectFile(cardSession, n);
            if (n3 == 0) {
                final DataBuffer dataBuffer = new DataBuffer();
                for (int i = 0; i < length / 235; ++i) {
                    HexUtil.copyBytes(array2, array, 0, i * 235, 235);
                    final String bytesToHex = HexUtil.bytesToHex(array2);
                    n3 = this.sendCommand(cardSession, "00D6" + HexUtil.intToHex(i * 235 + n2, 4) + HexUtil.intToHex(235, 2) + bytesToHex, dataBuffer);
                    if (n3 != 0) {
                        return n3;
                    }
                    if (dataBuffer.capacity != 36864) {
                        return dataBuffer.capacity;
                    }
                }
                final int n4 = length % 235;
                if (n4 != 0) {
                    final byte[] array3 = new byte[n4];
                    HexUtil.copyBytes(array3, array, 0, length - n4, n4);
                    n3 = this.sendCommand(cardSession, "00D6" + HexUtil.intToHex(length + n2 - n4, 4) + HexUtil.intToHex(n4, 2) + HexUtil.bytesToHex(array3), dataBuffer);
                    if (n3 == 0 && dataBuffer.capacity != 36864) {
                        return dataBuffer.capacity;
                    }
                }
            }
        }
        return n3;
    }

    public int selectFileWithResult(final CardChannel cardSession, final int n, final DataBuffer dataBuffer) {
        final String s = "00A4" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(n, 4);
        final DataBuffer dataBuffer2 = new DataBuffer();
        final int cmd = this.sendCommand(cardSession, s, dataBuffer2);
        int n2;
        if (cmd == 0) {
            if ((dataBuffer2.capacity & 0xFF00) != 0x6100) {
                n2 = cmd;
                if (dataBuffer2.capacity != 36864) {
                    return dataBuffer2.capacity;
                }
            }
            else {
                dataBuffer.offset = (dataBuffer2.capacity & 0xFF);
                n2 = this.getResponse(cardSession, dataBuffer);
            }
        }
        else {
            n2 = cmd;
        }
        return n2;
    }

    public int readRecord(final CardChannel cardSession, final int n, final DataBuffer dataBuffer, final int n2) {
        int n3;
        if (cardSession == null || n <= 0 || n > 65535) {
            n3 = 268435459;
        }
        else {
            String s;
            if (n2 == 2048 || n2 == 15) {
                s = "80CA" + HexUtil.intToHex(1, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(2, 2) + HexUtil.intToHex(n, 4);
            }
            else {
                s = "80C2" + HexUtil.intToHex(n, 4) + "00";
            }
            n3 = this.sendCommand(cardSession, s, dataBuffer);
            if (n3 == 0) {
                if (dataBuffer.capacity == 24832) {
                    // 256 bytes pending: fetched as two GET RESPONSE parts
                    final DataBuffer dataBuffer2 = new DataBuffer();
                    dataBuffer2.offset = 128;
                    n3 = this.getResponse(cardSession, dataBuffer2);
                    if (n3 == 0) {
                        if ((dataBuffer2.capacity & 0xFF00) == 24832) {
                            HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, 0, 0, dataBuffer2.offset);
                            dataBuffer2.offset = (dataBuffer2.capacity & 0xFF);
                            n3 = this.getResponse(cardSession, dataBuffer2);
                            if (n3 == 0) {
                                if (dataBuffer2.capacity != 36864) {
                                    return dataBuffer2.capacity;
                                }
                                HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, 128, 0, dataBuffer2.offset);
                                dataBuffer.offset = 256;
                                n3 = dataBuffer2.capacity;
                            }
                        }
                        else {
                            n3 = dataBuffer2.capacity;
                        }
                    }
                }
                else if ((dataBuffer.capacity & 0xFF00) == 24832) {
                    dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                    n3 = this.getResponse(cardSession, dataBuffer);
                    if (n3 == 0) {
                        if (dataBuffer.capacity != 36864) {
                            return dataBuffer.capacity;
                        }
                        n3 = dataBuffer.capacity;
                    }
                }
                else {
                    n3 = dataBuffer.capacity;
                }
            }
        }
        return n3;
    }

    public int writeRecord(final CardChannel cardSession, final int n, final DataBuffer dataBuffer, final int n2, final String s) {
        int n3;
        if (cardSession == null || n <= 0 || n > 65535) {
            n3 = 268435459;
        }
        else {
            String s2;
            if (n2 == 2048) {
                final String substring = s.substring(0, 256);
                final String substring2 = s.substring(256, 512);
                n3 = this.sendCommand(cardSession, "80CA020002" + HexUtil.intToHex(n, 4), dataBuffer);
                if (n3 != 0) {
                    return n3;
                }
                n3 = this.sendCommand(cardSession, "80cA030080" + substring, dataBuffer);
                if (n3 != 0) {
                    return n3;
                }
                s2 = "80cA030280" + substring2;
            }
            else {
                s2 = "80C2" + HexUtil.intToHex(n, 4) + HexUtil.intToHex(128, 2) + s;
            }
            n3 = this.sendCommand(cardSession, s2, dataBuffer);
            if (n3 == 0) {
                if (dataBuffer.capacity == 24832) {
                    final DataBuffer dataBuffer2 = new DataBuffer();
                    dataBuffer2.offset = 128;
                    n3 = this.getResponse(cardSession, dataBuffer2);
                    if (n3 == 0) {
                        if ((dataBuffer2.capacity & 0xFF00) == 24832) {
                            HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, 0, 0, dataBuffer2.offset);
                            dataBuffer2.offset = (dataBuffer2.capacity & 0xFF);
                            n3 = this.getResponse(cardSession, dataBuffer2);
                            if (n3 == 0) {
                                if (dataBuffer2.capacity != 36864) {
                                    return dataBuffer2.capacity;
                                }
                                HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, 128, 0, dataBuffer2.offset);
                                dataBuffer.offset = 256;
                            }
                        }
                        else {
                            n3 = dataBuffer2.capacity;
                        }
                    }
                }
                else if ((dataBuffer.capacity & 0xFF00) == 24832) {
                    dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                    n3 = this.getResponse(cardSession, dataBuffer);
                    if (n3 == 0 && dataBuffer.capacity != 36864) {
                        return dataBuffer.capacity;
                    }
                }
                else {
                    n3 = dataBuffer.capacity;
                }
            }
        }
        return n3;
    }

    // GET RESPONSE for the number of bytes held in dataBuffer.offset
    public int getResponse(final CardChannel cardSession, final DataBuffer dataBuffer) {
        int cmd;
        if (cardSession == null || dataBuffer == null) {
            cmd = 268435459;
        }
        else {
            final DataBuffer dataBuffer2 = new DataBuffer();
            cmd = this.sendCommand(cardSession, "00C0" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(dataBuffer.offset, 2), dataBuffer2);
            if (cmd == 0) {
                dataBuffer.offset = dataBuffer2.offset;
                dataBuffer.capacity = dataBuffer2.capacity;
                HexUtil.copyBytes(dataBuffer.buffer, dataBuffer2.buffer, 0, 0, dataBuffer2.offset);
            }
        }
        return cmd;
    }

    public int getResponseBytes(final CardChannel cardSession, final DataBuffer dataBuffer, final int n) {
        int n2 = -1;
        if (cardSession == null || dataBuffer == null) {
            n2 = 268435459;
        }
        else {
            n2 = this.sendCommand(cardSession, "8032" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(n, 2) + PARAM_FF, dataBuffer);
            if (n2 == 0) {
                if (dataBuffer.capacity != 36864) {
                    if ((dataBuffer.capacity & 0xFF00) != 0x6C00) {
                        return dataBuffer.capacity;
                    }
                    // Wrong length: repeat with the length the card reported
                    n2 = this.sendCommand(cardSession, "8032" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(n, 2) + HexUtil.intToHex(dataBuffer.capacity & 0xFF, 2), dataBuffer);
                    if (n2 == 0 && dataBuffer.capacity != 36864) {
                        return dataBuffer.capacity;
                    }
                }
            }
        }
        return n2;
    }

    public int showBluetoothKey(final CardChannel cardSession, final String s, final int n) {
        final DataBuffer dataBuffer = new DataBuffer();
        LogManagerMiddWare.MiddAndTransD(CardSession.logTag, "需要蓝牙key显示的内容====" + s);
        final String hex = HexUtil.asciiToHex(s);
        final String s2 = "80C800" + HexUtil.intToHex(n, 2) + HexUtil.intToHex(hex.length() / 2, 2) + hex;
        int cmd = this.util.exchangeWithData(cardSession, s2, dataBuffer, 1);
        if (cmd == 0 && dataBuffer.capacity != 36864) {
            cmd = dataBuffer.capacity;
        }
        return cmd;
    }

    public int sendCommand(final CardChannel cardSession, final String s, final DataBuffer dataBuffer) {
        return this.util.exchangeWithData(cardSession, s, dataBuffer, 1);
    }

    public int sendCommandWithType(final CardChannel cardSession, final String s, final DataBuffer dataBuffer, final int n) {
        return this.util.exchangeWithData(cardSession, s, dataBuffer, n);
    }

    public int encryptAndWrite(final CardChannel cardSession, String string, final Byte b) {
        final DataBuffer dataBuffer = new DataBuffer();
        int n = -1;
        if (b == 0) {
            n = this.sendCommand(cardSession, "80F2" + HexUtil.intToHex(3, 2) + "00" + HexUtil.intToHex(1, 2), dataBuffer);
            if (n != 0) {
                return n;
            }
            if (dataBuffer.capacity != 36864) {
                return dataBuffer.capacity;
            }
            if (dataBuffer.buffer[0] == 0) {
                return 27904;
            }
        }
        else if (b == 1) {
            n = this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + "01" + HexUtil.intToHex(0, 2), dataBuffer);
            if (n != 0) {
                return n;
            }
            if (dataBuffer.capacity != 36864) {
                return dataBuffer.capacity;
            }
        }
        n = this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + PARAM_00 + HexUtil.intToHex(135, 2), dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity == 27266) {
                n = this.sendCommand(cardSession, "80F6" + HexUtil.intToHex(0, 2) + "0000", dataBuffer);
                if (n != 0) {
                    return n;
                }
                if (dataBuffer.capacity != 36864) {
                    return dataBuffer.capacity;
                }
                n = this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + PARAM_00 + HexUtil.intToHex(135, 2), dataBuffer);
                if (n != 0) {
                    return n;
                }
                if (dataBuffer.capacity != 36864) {
                    return dataBuffer.capacity;
                }
            }
            else if (dataBuffer.capacity != 36864) {
                return dataBuffer.capacity;
            }
            final byte[] array = new byte[128];
            HexUtil.copyBytes(array, dataBuffer.buffer, 0, 2, 128);
            final String bytesToHex = HexUtil.bytesToHex(array);
            String encrypted;
            if (b == 1) {
                if (this.verifySignature(cardSession, CardSession.publicKeyModulus, HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset)) != 0) {
                    return 268435457;
                }
                final byte[] array2 = newPaddingBlock();
                final String s = HexUtil.bytesToHex(array2);
                final String block = "00" + HexUtil.intToHex(string.length() / 2, 2) + string;
                encrypted = RsaCipher.crypt(HexUtil.hexToBytes(s.substring(0, s.length() - block.length()) + block), bytesToHex, (byte) 0);
            }
            else {
                encrypted = RsaCipher.crypt(HexUtil.hexToBytes(string), bytesToHex, (byte) 0);
            }
            n = this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(1, 2) + "0080" + encrypted, dataBuffer);
            if (n == 0 && dataBuffer.capacity != 36864) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    public int verifySignature(final CardChannel cardSession, final String s, final String s2) {
        final DataBuffer dataBuffer = new DataBuffer();
        int n = this.sendCommand(cardSession, "80F4" + HexUtil.intToHex(0, 2) + PARAM_03 + HexUtil.intToHex(128, 2), dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 36864) {
                n = dataBuffer.capacity;
            }
            else {
                final byte[] array = new byte[128];
                HexUtil.copyBytes(array, dataBuffer.buffer, 0, 0, 128);
                final String decrypted = RsaCipher.crypt(array, s, (byte) 1);
                final DigestUtil digestUtil = new DigestUtil();
                // The digest sits after the first 214 hex characters of the recovered block
                String substring = "";
                if (decrypted.length() > 214) {
                    substring = decrypted.substring(214);
                }
                if (!substring.equalsIgnoreCase(digestUtil.digestHex(HexUtil.hexToBytes(s2)))) {
                    n = 268435457;
                }
            }
        }
        return n;
    }

    public int writeBlocks(final CardChannel cardSession, final byte[] array) {
        int n2;
        if (cardSession == null || array == null) {
            n2 = 268435459;
        }
        else {
            final DataBuffer dataBuffer = new DataBuffer();
            int n = array.length;
            int n3 = 0;
            int n4 = 0;
            int n5;
            for (n5 = 0; n5 < n / 16; ++n5) {
                n4 = this.sendCommand(cardSession, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(16, 2), dataBuffer);
                if (n4 != 0) {
                    return n4;
                }
                if (dataBuffer.capacity != 36864) {
                    return dataBuffer.capacity;
                }
                HexUtil.copyBytes(array, dataBuffer.buffer, n5 * 16, 0, dataBuffer.offset);
            }
            n2 = n4;
            if (n % 16 != 0) {
                n3 = this.sendCommand(cardSession, "0084" + HexUtil.intToHex(0, 2) + HexUtil.intToHex(0, 2) + HexUtil.intToHex(n % 16, 2), dataBuffer);
                if (n3 != 0) {
                    return n3;
                }
                if (dataBuffer.capacity != 36864) {
                    return dataBuffer.capacity;
                }
                HexUtil.copyBytes(array, dataBuffer.buffer, n - n % 16, 0, dataBuffer.offset);
                n2 = n3;
            }
        }
        return n2;
    }

    public int writeHashList(final String s) {
        final DataBuffer dataBuffer = new DataBuffer();
        final String[] split = s.split("#");
        String string = "";
        for (int i = 0; i < split.length; ++i) {
            string = String.valueOf(string) + HexUtil.buildTlv(HexUtil.intToHex(i + 1, 2), split[i]);
        }
        final String s2 = "00D10000" + HexUtil.intToHex(string.length() / 2, 2) + string + "00";
        final int sendCommandWithType = this.sendCommandWithType(CardSession.channel, s2, dataBuffer, 30);
        if (sendCommandWithType == 0) {
            final String s3 = String.valueOf(HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset)) + HexUtil.intToHex(dataBuffer.capacity, 4);
        }
        return sendCommandWithType;
    }

    public String loadValue(final Context context, final String s) {
        return this.util.readSetting(context, s);
    }

    public void saveValue(final Context context, final String s, final String s2) {
        this.util.writeSetting(context, s, s2);
    }

    public int resetCard(final CardChannel cardSession, final DataBuffer dataBuffer) {
        final int cmd = this.sendCommand(cardSession, "fefefefe00", dataBuffer);
        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "复位指令返回数据_nRet = " + cmd);
        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "复位指令返回数据_retData.SW = " + dataBuffer.capacity);
        LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "复位指令返回数据_retData.retData = " + HexUtil.bytesToHex(dataBuffer.buffer));
        int n = cmd;
        if (cmd == 0) {
            if (dataBuffer.capacity != 36864) {
                n = dataBuffer.capacity;
            }
        }
        return n;
    }

    public int selectAid(final CardChannel cardSession, final String s, final DataBuffer dataBuffer) {
        final String s2 = "00A40400" + String.format("%02X", s.length() / 2) + s;
        int n = this.sendCommand(cardSession, s2, dataBuffer);
        if (n != 0) {
            n = -1;
        }
        else if (dataBuffer.capacity != 36864) {
            n = dataBuffer.capacity;
        }
        return n;
    }

    public int encryptPin(final CardChannel cardSession, String string, String substring) {
        String s = substring;
        final TripleDesCipher tripleDesCipher = new TripleDesCipher();
        String string2 = string;
        if (string.length() != 8 && substring.length() != 8) {
            string2 = String.valueOf(string) + "FFFFFFFFFF";
            s = String.valueOf(substring) + "FFFFFFFFFF";
        }
        substring = tripleDesCipher.desCbcDecrypt(String.valueOf(string2) + s, string2, true);
        LogManagerMiddWare.MiddAndTransD(CardSession.logTag, "加密后的数据：strDes length = " + substring.length());
        final String s2 = "80F40100" + HexUtil.intToHex(substring.length() / 2, 2) + substring;
        final DataBuffer dataBuffer = new DataBuffer();
        int n = this.sendCommand(cardSession, s2, dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 36864) {
                n = -2147483633;
            }
        }
        return n;
    }

    public void setChannel(final CardChannel channel) {
        CardSession.channel = channel;
    }

    public boolean isReady() {
        return this.util.isReady();
    }

    public int readSerialNumber(final CardChannel cardSession, final DataBuffer dataBuffer) {
        int n = this.sendCommand(cardSession, "00B090000C", dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 36864) {
                n = 1;
            }
            else if (dataBuffer.capacity == 36864) {
                final byte[] buffer = dataBuffer.buffer;
                final String substring = HexUtil.bytesToHex(buffer).substring(0, 24);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取SN序列号文件（二进制文件）：10文件_返回数据  = " + substring);
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取序列号：返回的序列号长度_strSNdata.length = " + substring.length());
                LogManagerMiddWare.MiddAndTransE(CardSession.logTag, "读取序列号：返回的序列号长度_SNdata.length = " + buffer.length);
                if (substring.length() == 24) {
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

    @Override
    public String encodeString(final String s) {
        final DataBuffer dataBuffer = new DataBuffer();
        final String b = HexUtil.buildTlv("01", s);
        final String s2 = "00D00000" + HexUtil.intToHex(b.length() / 2, 2) + b + "00";
        String s3;
        if (this.sendCommand(CardSession.channel, s2, dataBuffer) == 0) {
            s3 = String.valueOf(HexUtil.bytesToHex(dataBuffer.buffer, dataBuffer.offset)) + HexUtil.intToHex(dataBuffer.capacity, 4);
        }
        else {
            s3 = null;
        }
        return s3;
    }

    @Override
    public String decodeString(final String s) {
        return null;
    }

    public int checkCardType(final CardChannel cardSession, final DataBuffer dataBuffer) {
        int n = this.sendCommand(cardSession, "00B0910004", dataBuffer);
        if (n == 0) {
            if (dataBuffer.capacity != 36864) {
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

    public int selectApplet(final CardChannel cardSession, final DataBuffer dataBuffer) {
        int n = this.sendCommand(cardSession, "00A4040008A000000003000000", dataBuffer);
        if (n == 0) {
            if ((dataBuffer.capacity & 0xFF00) == 0x6100) {
                dataBuffer.offset = (dataBuffer.capacity & 0xFF);
                n = this.getResponse(cardSession, dataBuffer);
                if (n >= 0) {
                    if (dataBuffer.capacity != 36864) {
                        n = dataBuffer.capacity;
                    }
                    else {
                        n = this.sendCommand(cardSession, "04470001020400", dataBuffer);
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
