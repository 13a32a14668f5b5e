/*
 * Plays a headset key over Robolectric's audio hooks: frames the phone writes to AudioTrack are
 * decoded, checked and joined into an APDU for the SmartCard, and the reply is modulated into a
 * queue that AudioRecord reads back.
 */
package com.seltarix.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.seltarix.crypto.CrcUtil;
import com.seltarix.crypto.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * STAND-IN for an audio-jack security key, not a real device. It hears the phone through
 * Robolectric's AudioTrack listener (44.1 kHz 16-bit stereo; each frame byte is a 240-byte symbol
 * of pulses, a positive pulse a one, LSB first), checks each frame (',' marker, CRC16-CCITT,
 * header with the sequence in bits 3..5, frame count, index, the 3-byte length header in block 0),
 * hands the APDU to a SmartCard and speaks the reply into AudioRecord: a burst of short
 * zero-crossings, then ',' and the frame, MSB first, a zero bit as two short half-waves and a one
 * bit as one long. Both directions run in real time, as a headset would.
 */
public class AudioKey implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {

    private static final int BYTES_PER_SECOND = 44100 * 4;
    private static final int SYMBOL = 240;
    private static final int LEVEL = 20000;

    private final SmartCard card;
    private final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
    private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
    private int blockSeq = -1;
    private int answeredSeq = -1;
    private volatile boolean silent;

    public AudioKey(SmartCard card) {
        this.card = card;
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSource(this);
    }

    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /** A silent key hears the phone but never answers. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    private static void pace(int bytes) {
        try {
            Thread.sleep(bytes * 1000L / BYTES_PER_SECOND);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The value of one symbol: the middle sample of each 5-sample slot in the right channel. */
    private static int symbol(byte[] data, int index, boolean[] marked) {
        int value = 0;
        for (int slot = 0; slot < 9; slot++) {
            int at = index * SYMBOL + (slot * 5 + 2) * 4 + 2;
            short sample = (short) ((data[at] & 0xFF) | (data[at + 1] << 8));
            if (slot == 0) {
                marked[0] = sample < 0;
            } else if (sample > 0) {
                value |= 1 << (slot - 1);
            }
        }
        return value;
    }

    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
        // The format argument is ignored: the buffer is always decoded as 44.1 kHz 16-bit stereo
        // with 240-byte symbols, whatever the AudioTrack was set up with.
        pace(data.length);
        boolean[] marked = new boolean[1];
        if (data.length < 6 * SYMBOL || symbol(data, 0, marked) != ',' || !marked[0]) {
            return;
        }
        int header = symbol(data, 3, marked);
        int blockSize = new int[]{10, 15, 25, 40}[header >> 6];
        if (data.length < (blockSize + 6) * SYMBOL) {
            return;
        }
        byte[] frame = new byte[blockSize + 6];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) symbol(data, i, marked);
        }
        String checked = HexUtil.bytesToHex(Arrays.copyOfRange(frame, 3, frame.length));
        int crc = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
        if (crc != CrcUtil.crc16Ccitt(checked, checked.length())) {
            return;
        }
        heard((header & 0x38) >> 3, frame[4], frame[5], Arrays.copyOfRange(frame, 6, frame.length));
    }

    private synchronized void heard(int seq, int count, int index, byte[] payload) {
        if (seq == answeredSeq) {
            return;
        }
        if (seq != blockSeq) {
            blocks.clear();
            blockSeq = seq;
        }
        blocks.put(index, payload);
        if (blocks.size() < count) {
            return;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            joined.write(blocks.get(i), 0, blocks.get(i).length);
        }
        byte[] all = joined.toByteArray();
        int length = ((all[1] & 0xFF) << 8) | (all[2] & 0xFF);
        byte[] reply = card.process(Arrays.copyOfRange(all, 3, 3 + length));
        answeredSeq = seq;
        if (!silent) {
            speak(reply, seq);
        }
    }

    /** The reply in frames of the phone's format, each spoken after its own burst. */
    private void speak(byte[] reply, int seq) {
        byte[] data = SmartCard.concat(new byte[]{0, (byte) (reply.length >> 8), (byte) reply.length}, reply);
        int type = data.length <= 10 ? 0 : data.length <= 15 ? 1 : data.length <= 25 ? 2 : 3;
        int blockSize = new int[]{10, 15, 25, 40}[type];
        int count = (data.length + blockSize - 1) / blockSize;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[blockSize + 6];
            frame[0] = ',';
            frame[3] = (byte) ((type << 6) | (seq << 3));
            frame[4] = (byte) count;
            frame[5] = (byte) i;
            System.arraycopy(data, i * blockSize, frame, 6, Math.min(blockSize, data.length - i * blockSize));
            String checked = HexUtil.bytesToHex(Arrays.copyOfRange(frame, 3, frame.length));
            int crc = CrcUtil.crc16Ccitt(checked, checked.length());
            frame[1] = (byte) (crc >> 8);
            frame[2] = (byte) crc;
            modulate(frame, pcm);
        }
        synchronized (speech) {
            speech.write(pcm.toByteArray(), 0, pcm.size());
        }
    }

    private int polarity = 1;

    private void halfWave(int samples, ByteArrayOutputStream pcm) {
        polarity = -polarity;
        for (int i = 0; i < samples; i++) {
            int value = polarity * LEVEL;
            byte[] sample = {(byte) value, (byte) (value >> 8)};
            pcm.write(sample, 0, 2);
            pcm.write(sample, 0, 2);
        }
    }

    private void modulate(byte[] frame, ByteArrayOutputStream pcm) {
        for (int i = 0; i < 40; i++) {
            halfWave(2, pcm);
        }
        // The burst's last half-wave is the first half of the ',' marker's leading zero bit.
        halfWave(3, pcm);
        for (int bit = 6; bit >= 0; bit--) {
            bit(frame[0] >> bit & 1, pcm);
        }
        for (int i = 1; i < frame.length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                bit(frame[i] >> bit & 1, pcm);
            }
        }
        halfWave(3, pcm);
        halfWave(3, pcm);
        pcm.write(new byte[800 * 4], 0, 800 * 4);
    }

    private void bit(int one, ByteArrayOutputStream pcm) {
        if (one == 1) {
            halfWave(8, pcm);
        } else {
            halfWave(3, pcm);
            halfWave(3, pcm);
        }
    }

    /** The microphone: what the key has spoken, then silence, each read taking its real time. */
    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // isBlocking is ignored: every read sleeps for the playing time of sizeInBytes and returns
        // all of it, padded with zeros, where a non-blocking AudioRecord read returns at once with
        // what it has.
        pace(sizeInBytes);
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        synchronized (speech) {
            byte[] queued = speech.toByteArray();
            int count = Math.min(queued.length, sizeInBytes);
            System.arraycopy(queued, 0, audioData, offsetInBytes, count);
            speech.reset();
            speech.write(queued, count, queued.length - count);
        }
        return sizeInBytes;
    }
}
