/*
 * Robolectric tests of SignalDecoder2 fed synthetic PCM built here, where each bit is a short
 * negative dip followed by a positive run of 16 or 8 samples. Every call to signal appends to the
 * same pcm stream, so a test that builds a second signal resets it first. The tests check that a
 * frame comes back whole, that a checksummed frame is reduced to its payload, that a bad checksum
 * is rejected, and that 8-bit silence yields nothing.
 */
package com.seltarix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltarix.crypto.CrcUtil;
import com.seltarix.crypto.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalDecoder2Test {

    private static final int LEVEL = 10000;

    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

    /**
     * Writes each sample as 16-bit little-endian, low byte first.
     */
    private void samples(int value, int count) {
        for (int i = 0; i < count; i++) {
            pcm.write(value & 0xFF);
            pcm.write((value >> 8) & 0xFF);
        }
    }

    /**
     * 16-bit mono PCM: silence, a long lead-in, then per byte a start bit 0, the bits MSB first
     * and a stop bit 1, each bit a positive run (16 samples for 0, 8 for 1) after a short dip.
     */
    private byte[] signal(byte[] frame) {
        samples(0, 100);
        samples(LEVEL, 40);
        for (byte b : frame) {
            // Packs 10 bits, with a 1 above the byte and a 0 below it; for 0xCF, 0x200 | 0x19E =
            // 0x39E.
            int bits = 0x200 | ((b & 0xFF) << 1);
            for (int i = 9; i >= 0; i--) {
                samples(-LEVEL, 3);
                samples(LEVEL, ((bits >> i) & 1) == 0 ? 16 : 8);
            }
        }
        samples(-LEVEL, 3);
        samples(LEVEL, 40);
        samples(0, 100);
        return pcm.toByteArray();
    }

    private static SignalDecoder2 decoder(byte[] data) {
        SignalDecoder2 decoder = new SignalDecoder2();
        // The sample count is half the byte count for 16-bit data; the last argument is the
        // silence level, 0 here against 128 for the 8-bit case.
        decoder.configure(data.length / 2, 2, 1, (short) 0);
        return decoder;
    }

    @Test
    public void decodesAMarkedFrame() {
        byte[] frame = {(byte) 0xCF, (byte) 0xCA, 0x12, 0x34};
        byte[] data = signal(frame);
        SignalDecoder2 decoder = decoder(data);
        assertTrue(decoder.decodeSignal(data, data.length, 0));
        assertArrayEquals(frame, Arrays.copyOf(decoder.output, decoder.outLength));
    }

    /**
     * Builds the marker 0xAC, the CRC-16/CCITT of the payload high byte first, a zero byte, the
     * payload length, then the payload; a crcDelta of 1 spoils the checksum. A 4-byte payload
     * makes a 9-byte frame.
     */
    private static byte[] checkedFrame(byte[] payload, int crcDelta) {
        int crc = CrcUtil.crc16Ccitt(HexUtil.bytesToHex(payload), payload.length) + crcDelta;
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xAC;
        frame[1] = (byte) (crc >> 8);
        frame[2] = (byte) crc;
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        return frame;
    }

    @Test
    public void decodesAChecksummedFrameToItsPayloadAndRejectsABadChecksum() {
        byte[] payload = {0x61, 0x00, (byte) 0x90, 0x00};
        byte[] data = signal(checkedFrame(payload, 0));
        SignalDecoder2 decoder = decoder(data);
        assertTrue(decoder.decodeSignal(data, data.length, 0));
        // Only the payload comes back; the five header bytes are dropped.
        assertArrayEquals(payload, Arrays.copyOf(decoder.output, decoder.outLength));

        pcm.reset();
        byte[] bad = signal(checkedFrame(payload, 1));
        assertFalse(decoder(bad).decodeSignal(bad, bad.length, 0));

        // 8-bit mono, one byte a frame, is read up to its last frame.
        byte[] eightBit = new byte[400];
        // 128 is the midpoint of unsigned 8-bit samples, so this buffer is flat silence with no
        // frame to find.
        Arrays.fill(eightBit, (byte) 128);
        SignalDecoder2 narrow = new SignalDecoder2();
        narrow.configure(eightBit.length, 1, 1, (short) 128);
        assertFalse(narrow.decodeSignal(eightBit, eightBit.length, 0));
    }
}
