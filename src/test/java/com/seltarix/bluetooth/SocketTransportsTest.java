/*
 * Robolectric tests of DeviceDispatcher's two socket transports against a TcpCardDevice stub on
 * loopback, one speaking hex text and one raw bytes. openOnLoopback starts the stub, stores its
 * host and port in the TSP_HOST and TSP_PORT settings before openDevice, and returns a busy
 * channel. The @After method closes the stub, so every test must call openOnLoopback first. The
 * network transport also reports connection states to the app handler, and a silent stub drives it
 * to STATE_FAILED.
 */
package com.seltarix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seltarix.crypto.HexUtil;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.stubs.SmartCard;
import com.seltarix.stubs.TcpCardDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SocketTransportsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceDispatcher util = new DeviceDispatcher();
    private final SmartCard card = new SmartCard("31323334");
    /**
     * Set only by openOnLoopback, and closeDevice dereferences it.
     */
    private TcpCardDevice device;

    private CardChannel openOnLoopback(int commandCode, boolean hexText) throws Exception {
        card.addFile(0x3F01, new byte[4]);
        device = new TcpCardDevice(card, hexText);
        util.writeSetting(context, "TSP_HOST", "127.0.0.1");
        util.writeSetting(context, "TSP_PORT", String.valueOf(device.port()));
        CardChannel channel = new CardChannel();
        channel.commandCode = commandCode;
        channel.busy = true;
        return channel;
    }

    @After
    public void closeDevice() throws Exception {
        device.close();
    }

    private void writeAndReadBack(CardChannel channel) {
        DataBuffer out = new DataBuffer();
        assertEquals(0, util.exchangeWithData(channel, "00A40000023F01", out, 1));
        assertEquals(0x6102, out.capacity);
        // Writes C0DE at offset 1 of the four zero bytes, so READ BINARY of 4 gives 00C0DE00.
        assertEquals(0, util.exchangeWithData(channel, "00D6000102C0DE", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals(0, util.exchangeWithData(channel, "00B0000004", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals("00C0DE00", HexUtil.bytesToHex(out.buffer, out.offset));
        // The READ is the card's third command, so no GET RESPONSE followed the 6102.
        assertEquals("00B0000004", card.commands().get(2));
    }

    @Test
    public void tspDeviceSendsHexTextOverTcp() throws Exception {
        CardChannel channel = openOnLoopback(131072, true);
        assertTrue(util.openDevice(channel, 0, context, null));
        CardChannel idle = new CardChannel();
        idle.commandCode = 131072;
        // A channel not marked busy is refused with 0x80001002 even though the device is already
        // open.
        assertEquals(0x80001002, util.transmit(idle, 0));

        assertEquals(0, util.transmit(channel, 0));
        writeAndReadBack(channel);
        assertEquals(0, util.queryStatus(channel));
        util.closeDevice(channel);
    }

    @Test
    public void networkDeviceSendsBytesReportsItsStateAndTimesOut() throws Exception {
        final List<Integer> states = new ArrayList<Integer>();
        Handler appHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.arg1);
            }
        };
        CardChannel channel = openOnLoopback(262144, false);
        // isReady stays false through openDevice and turns true only after transmit.
        assertFalse(util.isReady());
        assertTrue(util.openDevice(channel, 0, context, appHandler));
        assertFalse(util.isReady());
        assertEquals(0, util.transmit(channel, 2));
        assertTrue(util.isReady());
        util.setDebugEnabled(true);
        writeAndReadBack(channel);

        device.setSilent(true);
        // A silent device yields Integer.MIN_VALUE here, unlike the 1 the audio and Bluetooth
        // transports return.
        assertEquals(Integer.MIN_VALUE, util.exchangeWithData(channel, "00B0000004", new DataBuffer(), 1));

        assertEquals(0, util.queryStatus(channel));
        long deadline = System.currentTimeMillis() + 5000;
        // After queryStatus the connection goes down in the background; this loop waits up to 5 s
        // for isReady to turn false.
        while (util.isReady() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(util.isReady());
        // The state messages wait on the main looper until it is idled; arg1 of the second one is
        // STATE_FAILED.
        ShadowLooper.idleMainLooper();
        assertEquals(SocketConnection.STATE_FAILED, (int) states.get(1));
        util.closeDevice(channel);
    }
}
