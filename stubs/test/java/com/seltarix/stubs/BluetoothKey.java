/*
 * Runs a daemon thread on the far end of the shared Robolectric socket that reads 0x42 and 55 AA
 * frames, records them and answers them through the SmartCard; a byte that starts neither kind of
 * frame is dropped on its own, and a frame whose XOR does not match is recorded but gets no reply.
 */
package com.seltarix.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.TripleDesCipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * STAND-IN for a Bluetooth security key, not a real device: it sits on the far end of
 * Robolectric's BluetoothSocket streams and hands each APDU to a SmartCard. It reads 0x42 frames
 * (length, XOR, payload; a payload behind the 0x01 marker is enciphered under the session key) and
 * answers with a 3-byte header and the card's reply, enciphered the same way; and 55 AA POS frames,
 * answered by a POS frame that the phone acknowledges. It can send its disconnect frame.
 */
public class BluetoothKey implements Runnable {

    private final SmartCard card;
    private final DataInputStream in;
    private final OutputStream out;
    private final List<String> frames = new ArrayList<String>();
    private volatile String sessionKey;
    private volatile boolean silent;

    /** Robolectric hands every caller of a device the same socket, so the key takes its far end. */
    public BluetoothKey(BluetoothDevice device, SmartCard card) throws IOException {
        this.card = card;
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        in = new DataInputStream(shadow.getOutputStreamSink());
        out = shadow.getInputStreamFeeder();
        Thread thread = new Thread(this, "bluetoothKey");
        thread.setDaemon(true);
        thread.start();
    }

    /** The session key agreed with the phone, or null for plain frames. */
    public void setSessionKey(String sessionKeyHex) {
        sessionKey = sessionKeyHex;
    }

    /** A silent key reads frames but never answers. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Every frame the key received, as hex. */
    public synchronized List<String> frames() {
        return new ArrayList<String>(frames);
    }

    public void sendDisconnect() throws IOException {
        send(HexUtil.hexToBytes("520006444953434f4e"));
    }

    private synchronized void send(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
    }

    private static byte xor(byte[] data, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= data[i];
        }
        return x;
    }

    public void run() {
        try {
            while (true) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                if (first == 0x42) {
                    byte[] head = new byte[3];
                    in.readFully(head);
                    byte[] payload = new byte[((head[0] & 0xFF) << 8) | (head[1] & 0xFF)];
                    in.readFully(payload);
                    record(SmartCard.concat(new byte[]{0x42}, SmartCard.concat(head, payload)));
                    if (!silent && xor(payload, 0, payload.length) == head[2]) {
                        answer(payload);
                    }
                } else if (first == 0x55) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    byte[] rest = new byte[((head[2] & 0xFF) << 8) + (head[3] & 0xFF) + 3];
                    in.readFully(rest);
                    byte[] frame = SmartCard.concat(new byte[]{0x55}, SmartCard.concat(head, rest));
                    record(frame);
                    if (rest[0] == 0x51 && xor(frame, 2, frame.length - 3) == frame[frame.length - 3]) {
                        answerPos(frame);
                    }
                }
            }
        } catch (IOException e) {
            // The phone closed the link.
        }
    }

    private synchronized void record(byte[] frame) {
        frames.add(HexUtil.bytesToHex(frame));
    }

    private void answer(byte[] payload) throws IOException {
        String key = sessionKey;
        TripleDesCipher des = new TripleDesCipher();
        if (key != null && payload.length > 0 && payload[0] == 0x01) {
            byte[] plain = HexUtil.hexToBytes(des.tripleDesMac(
                    HexUtil.bytesToHex(Arrays.copyOfRange(payload, 1, payload.length)), key, false));
            int length = ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF);
            byte[] reply = card.process(Arrays.copyOfRange(plain, 2, 2 + length));
            byte[] body = SmartCard.concat(new byte[]{0x01}, HexUtil.hexToBytes(des.tripleDesMac(
                    HexUtil.bytesToHex(SmartCard.concat(HexUtil.intToBytes(reply.length), reply)), key, true)));
            send(SmartCard.concat(new byte[]{0x42, (byte) (body.length >> 8), (byte) body.length}, body));
        } else {
            byte[] reply = card.process(payload);
            send(SmartCard.concat(new byte[]{0x42, (byte) (reply.length >> 8), (byte) reply.length}, reply));
        }
    }

    /**
     * Reply: 55 AA 00, length, 41 (card answered 9000) or 45, the command's sequence, data length,
     * status word, data, XOR from byte 2, CC 33.
     */
    private void answerPos(byte[] frame) throws IOException {
        int payloadLength = ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
        byte[] reply = card.process(Arrays.copyOfRange(frame, 9, 9 + payloadLength));
        int dataLength = reply.length - 2;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(new byte[]{0x55, (byte) 0xAA, 0x00}, 0, 3);
        answer.write(HexUtil.intToBytes(dataLength + 6), 0, 2);
        boolean ok = reply[dataLength] == (byte) 0x90 && reply[dataLength + 1] == 0x00;
        answer.write(ok ? 0x41 : 0x45);
        answer.write(frame[6]);
        answer.write(HexUtil.intToBytes(dataLength), 0, 2);
        answer.write(reply, dataLength, 2);
        answer.write(reply, 0, dataLength);
        byte[] bytes = answer.toByteArray();
        bytes = SmartCard.concat(bytes, new byte[]{xor(bytes, 2, bytes.length), (byte) 0xCC, 0x33});
        send(bytes);
    }
}
