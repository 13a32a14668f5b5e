/*
 * Keeps one card's files, applications, PIN and held data in memory and answers APDUs from them;
 * every public method is synchronized, so the stubs' threads can share one card.
 */
package com.seltarix.stubs;

import com.seltarix.crypto.HexUtil;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the smart card inside a security key: an in-memory ISO 7816 card, not a real one.
 * It answers SELECT (file id or AID), READ and UPDATE BINARY, GET CHALLENGE, VERIFY against the
 * PIN its creator sets, and GET RESPONSE. Any other command keeps the data it carries under its
 * CLA INS P1 P2 and answers 9000; a command that asks for bytes gets what was last kept under its
 * header. It records every command it gets.
 */
public class SmartCard {

    private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private final Map<String, byte[]> aids = new HashMap<String, byte[]>();
    private final Map<String, byte[]> kept = new HashMap<String, byte[]>();
    private final List<String> commands = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private byte[] pin;
    private int triesLeft = 3;
    private int selected = -1;
    private byte[] pending = new byte[0];
    private byte[] lastChallenge = new byte[0];

    public SmartCard(String pinHex) {
        pin = HexUtil.hexToBytes(pinHex);
    }

    public synchronized void addFile(int fileId, byte[] content) {
        files.put(fileId, content);
    }

    public synchronized byte[] file(int fileId) {
        return files.get(fileId);
    }

    /** An application and the FCI that selecting it returns. */
    public synchronized void addApplication(String aidHex, byte[] fci) {
        aids.put(aidHex.toUpperCase(), fci);
    }

    /** Data held under a command header (CLA INS P1 P2), as a command carrying it would leave it. */
    public synchronized void keep(String headerHex, byte[] data) {
        kept.put(headerHex.toUpperCase(), data);
    }

    public synchronized byte[] kept(String headerHex) {
        return kept.get(headerHex.toUpperCase());
    }

    public synchronized List<String> commands() {
        return new ArrayList<String>(commands);
    }

    public synchronized byte[] lastChallenge() {
        return lastChallenge;
    }

    /** Answers one APDU with its response data followed by the status word. */
    public synchronized byte[] process(byte[] apdu) {
        commands.add(HexUtil.bytesToHex(apdu));
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        String header = HexUtil.bytesToHex(apdu, 4);
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            // Only short APDUs are parsed: a byte 4 of 00 with more bytes after it is read as Lc
            // 0, not as the start of an extended length as in ISO 7816-4.
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length > 5 + lc) {
                le = apdu[5 + lc] & 0xFF;
            }
        }
        boolean plainClass = (apdu[0] & 0xFF) == 0x00;
        if (plainClass && ins == 0xA4) {
            return select(p1, data);
        }
        if (plainClass && ins == 0xB0) {
            return readBinary(p1, p2, le);
        }
        if (plainClass && ins == 0xD6) {
            return updateBinary(p1, p2, data);
        }
        if (plainClass && ins == 0x84) {
            lastChallenge = new byte[le];
            random.nextBytes(lastChallenge);
            return reply(lastChallenge, le);
        }
        if (plainClass && ins == 0x20) {
            return verify(data);
        }
        if (plainClass && ins == 0xC0) {
            return getResponse(le);
        }
        // Commands the card does not know are kept and answered 9000, where ISO 7816-4 gives 6D00
        // for an instruction a card does not support.
        if (data.length > 0) {
            kept.put(header, data);
        }
        if (le < 0) {
            return sw(0x9000);
        }
        byte[] stored = kept.get(header);
        return reply(stored == null ? new byte[0] : stored, le);
    }

    private byte[] select(int p1, byte[] data) {
        byte[] fci;
        if (p1 == 0x04) {
            fci = aids.get(HexUtil.bytesToHex(data));
        } else {
            int fileId = data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
            fci = files.containsKey(fileId) ? HexUtil.intToBytes(files.get(fileId).length) : null;
            if (fci != null) {
                selected = fileId;
            }
        }
        if (fci == null) {
            return sw(0x6A82);
        }
        if (fci.length == 0) {
            return sw(0x9000);
        }
        pending = fci;
        return sw(0x6100 | fci.length);
    }

    private byte[] readBinary(int p1, int p2, int le) {
        int offset = (p1 << 8) | p2;
        if ((p1 & 0x80) != 0) {
            // A short EF identifier in P1 selects that file; P2 is the offset.
            if (!files.containsKey(p1 & 0x1F)) {
                return sw(0x6A82);
            }
            selected = p1 & 0x1F;
            offset = p2;
        }
        byte[] content = files.get(selected);
        if (content == null) {
            return sw(0x6986);
        }
        if (offset > content.length) {
            return sw(0x6B00);
        }
        int wanted = le == 0 ? 256 : le;
        if (wanted > content.length - offset) {
            return sw(0x6C00 | (content.length - offset));
        }
        return concat(Arrays.copyOfRange(content, offset, offset + wanted), sw(0x9000));
    }

    private byte[] updateBinary(int p1, int p2, byte[] data) {
        byte[] content = files.get(selected);
        if (content == null) {
            return sw(0x6986);
        }
        int offset = (p1 << 8) | p2;
        if (offset + data.length > content.length) {
            content = Arrays.copyOf(content, offset + data.length);
            files.put(selected, content);
        }
        System.arraycopy(data, 0, content, offset, data.length);
        return sw(0x9000);
    }

    /**
     * An empty VERIFY counts as a wrong PIN and uses up a try, where ISO 7816-4 lets it report the
     * tries left without using one.
     */
    private byte[] verify(byte[] data) {
        if (triesLeft == 0) {
            return sw(0x6983);
        }
        if (Arrays.equals(pin, data)) {
            triesLeft = 3;
            return sw(0x9000);
        }
        triesLeft--;
        return sw(0x63C0 | triesLeft);
    }

    private byte[] getResponse(int le) {
        int count = le <= 0 ? pending.length : Math.min(le, pending.length);
        byte[] part = Arrays.copyOf(pending, count);
        pending = Arrays.copyOfRange(pending, count, pending.length);
        return concat(part, sw(pending.length == 0 ? 0x9000 : 0x6100 | (pending.length & 0xFF)));
    }

    /**
     * Data for a command that asks for le bytes: all of it when le fits it exactly, or when le is
     * 0 and it is under 256 bytes; 6Cxx when le asks for more than there is; otherwise 61xx, and
     * the data waits for GET RESPONSE.
     */
    private byte[] reply(byte[] data, int le) {
        if (data.length == 0 || data.length == le || (le == 0 && data.length < 256)) {
            return concat(data, sw(0x9000));
        }
        if (le > data.length) {
            return sw(0x6C00 | data.length);
        }
        pending = data;
        return sw(0x6100 | (data.length & 0xFF));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        out.write(second, 0, second.length);
        return out.toByteArray();
    }
}
