/*
 * Robolectric tests that drive DeviceDispatcher over Bluetooth against a BluetoothKey stub bound
 * to the shadow remote device at MAC. Setup opens the channel with the app handler, whose message
 * codes land in appMessages, and transmits once. Each test then exchanges APDUs and checks the
 * frames the key recorded, in plain, session-key and POS formats. Results that arrive later, such
 * as 300 after queryStatus and 400 after the key's disconnect frame, are delivered on the main
 * looper, so await runs that looper while polling.
 */
package com.seltarix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltarix.crypto.AppConfig;
import com.seltarix.crypto.HexUtil;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.stubs.BluetoothKey;
import com.seltarix.stubs.SmartCard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTransportTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final String SESSION_KEY = "00112233445566778899AABBCCDDEEFF";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only on the main looper, so it is read through await, which idles that looper.
     */
    private final List<Integer> appMessages = new ArrayList<Integer>();
    private final Handler appHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            appMessages.add(msg.what);
        }
    };
    private final DeviceDispatcher util = new DeviceDispatcher();
    private final SmartCard card = new SmartCard("31323334");
    private final CardChannel channel = new CardChannel();
    private BluetoothDevice device;
    private BluetoothKey key;

    @Before
    public void openTheKey() throws Exception {
        card.addFile(0x3F01, new byte[8]);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        key = new BluetoothKey(device, card);
        channel.commandCode = 256;
        channel.busy = true;
        // atrHex carries the device address into openDevice.
        channel.atrHex = MAC;
        assertTrue(util.openDevice(channel, 0, context, appHandler));
        assertEquals(0, util.transmit(channel, 5));
    }

    /** SELECT, UPDATE BINARY, then READ BINARY of what was written. */
    private void writeAndReadBack() {
        DataBuffer out = new DataBuffer();
        assertEquals(0, util.exchangeWithData(channel, "00A40000023F01", out, 1));
        assertEquals(0x6102, out.capacity);
        assertEquals(0, util.exchangeWithData(channel, "00D6000203A1B2C3", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals(0, util.exchangeWithData(channel, "00B0000005", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals("0000A1B2C3", HexUtil.bytesToHex(out.buffer, out.offset));
    }

    /**
     * Polls the condition for up to 5 s, idling the main looper between tries so posted handler
     * messages get delivered; once the deadline passes the assertion fails with "timed out".
     */
    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void exchangesPlainFramesAndDisconnects() throws Exception {
        // For the first frame, the SELECT is 7 bytes, giving length 0007, and 00^A4^00^00^02^3F^01
        // = 98.
        writeAndReadBack();
        // 0x42, the payload length, the XOR of the payload, then the APDU itself.
        assertEquals("42000798" + "00A40000023F01", key.frames().get(0));

        assertEquals(0, util.queryStatus(channel));
        await(() -> appMessages.contains(300));
        util.closeDevice(channel);
        // Closing clears the dispatcher's bluetoothDevice field.
        assertEquals(null, util.bluetoothDevice);
    }

    @Test
    public void exchangesEncipheredFramesUnderTheSessionKey() {
        // The same session key goes into the dispatcher's settings and into the key stub, so both
        // ends encipher alike.
        util.writeSetting(context, "SESSIONKEY", SESSION_KEY);
        key.setSessionKey(SESSION_KEY);
        writeAndReadBack();
        String frame = key.frames().get(0);
        assertEquals("4200", frame.substring(0, 4));
        // Where a plain frame has the APDU's first byte, an enciphered frame has 01, and the APDU
        // no longer appears in clear.
        assertEquals("01", frame.substring(8, 10));
        assertFalse(frame.contains("00A40000023F01"));
        util.closeDevice(channel);
        // Closing the device empties the stored session key.
        assertEquals("", util.readSetting(context, "SESSIONKEY"));
    }

    @Test
    public void exchangesPosFramesAndAcknowledgesEachReply() throws Exception {
        // POS_MODE is static, so the finally block restores it for every later test.
        AppConfig.POS_MODE = true;
        try {
            DataBuffer out = new DataBuffer();
            assertEquals(0, util.exchangeWithData(channel, "00A40000023F01", out, 1));
            // In POS mode the SELECT reports 9001 rather than the 6102 of plain mode, so it gets
            // no acknowledgement; frames 1 and 2 are the READ BINARY and its acknowledgement.
            assertEquals(0x9001, out.capacity);
            assertEquals(0, util.exchangeWithData(channel, "00B0000002", out, 1));
            assertEquals(0x9000, out.capacity);
            assertEquals("0000", HexUtil.bytesToHex(out.buffer, out.offset));
            // Only a reply that the key marks 41 (card answered 9000) is acknowledged.
            await(() -> key.frames().size() == 3);
            String request = key.frames().get(1);
            // The request is 55AA, 0000, length 09, type 51, a sequence byte, 0005 and the APDU, a
            // check byte, then CC33; 09 counts 51, the sequence byte, the two length bytes and
            // five APDU bytes.
            assertTrue(request, request.matches("55AA00000951..000500B0000002..CC33"));
            // Characters 12 and 13 are the sequence byte, which the acknowledgement must echo.
            String sequence = request.substring(12, 14);
            // The acknowledgement's length 04 covers type 58, the echoed sequence byte and 0000.
            assertTrue(key.frames().get(2).matches("55AA0000045" + "8" + sequence + "0000..CC33"));
        } finally {
            AppConfig.POS_MODE = false;
        }
    }

    @Test
    public void reportsTheKeysDisconnectFrameAndAMissingReply() throws Exception {
        key.setSilent(true);
        DataBuffer out = new DataBuffer();
        // 80F6 commands wait 5 s for their reply.
        assertEquals(1, util.exchangeWithData(channel, "80F6000000", out, 1));
        key.sendDisconnect();
        // The key's disconnect frame reaches the app as message 400.
        await(() -> appMessages.contains(400));
    }

    @Test
    public void bondsAndUnbondsAndRefusesASessionNotBusy() {
        // Lets the shadow device's createBond succeed, so checkDevice can bond it; connect then
        // leaves it unbonded.
        shadowOf(device).setCreatedBond(true);
        assertTrue(util.checkDevice(MAC));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(util.connect(MAC));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        CardChannel idle = new CardChannel();
        idle.commandCode = 256;
        assertEquals(0x80001002, util.transmit(idle, 5));
    }
}
