/*
 * Robolectric tests that drive DeviceDispatcher over the audio transport against an AudioKey stub
 * wrapping a SmartCard stub. Setup raises the static record rate, reports a wired headset and
 * mounted storage, and gives the card file 3F01. It then opens the channel and requires transmit
 * to return 0 before any test runs. Teardown closes the device, unplugs the key and puts the
 * static rate back to 44100, so later tests see the default.
 */
package com.seltarix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;

import com.seltarix.crypto.HexUtil;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.stubs.AudioKey;
import com.seltarix.stubs.SmartCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioTransportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceDispatcher util = new DeviceDispatcher();
    private final SmartCard card = new SmartCard("31323334");
    private final CardChannel channel = new CardChannel();
    private AudioKey key;

    @Before
    public void plugInTheKey() {
        // Robolectric's AudioRecord gives rate / 2 bytes as its minimum buffer: at 44.1 kHz not a
        // whole number of stereo frames, which AudioRecord then refuses. A device gives whole frames.
        ProtocolConstants.recordSampleRate = 48000;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // File 3F01 starts as two zero bytes; the exchange test selects it, overwrites both bytes
        // with BEEF and reads them back.
        card.addFile(0x3F01, HexUtil.hexToBytes("0000"));
        key = new AudioKey(card);
        channel.commandCode = 4096;
        // transmit refuses a channel not marked busy with 0x80001002, as the idle channels in the
        // Bluetooth and socket tests show.
        channel.busy = true;
        assertTrue(util.openDevice(channel, 0, context, null));
        assertEquals(0, util.transmit(channel, 0));
    }

    @After
    public void unplugTheKey() {
        util.closeDevice(channel);
        key.unplug();
        ProtocolConstants.recordSampleRate = 44100;
    }

    @Test
    public void exchangesApdusAsModulatedAudio() {
        DataBuffer out = new DataBuffer();
        // out.capacity carries the status word, out.buffer the response bytes and out.offset their
        // count.
        assertEquals(0, util.exchangeWithData(channel, "00A40000023F01", out, 1));
        assertEquals(0x6102, out.capacity);
        assertEquals(0, util.exchangeWithData(channel, "00D6000002BEEF", out, 1));
        assertEquals(0, util.exchangeWithData(channel, "00B0000002", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals("BEEF", HexUtil.bytesToHex(out.buffer, out.offset));

        // The last APDU went out as one frame: ',', CRC, header, count 1, index 0, 00, length 5.
        assertEquals(1, util.getReadCount());
        byte[] sent = util.readFrame(0);
        assertEquals(',', sent[0]);
        // Of the 14 bytes, substring(8) skips the first four; the rest are five header bytes and
        // then the 5-byte READ BINARY, which is why the byte just before the APDU is 05.
        assertEquals("0100" + "0000" + "05" + "00B0000002", HexUtil.bytesToHex(sent, 14).substring(8));
        assertEquals(1, util.getError());
        assertEquals(',', util.readBlock(0)[0]);
    }

    @Test
    public void sendsLongDataListensAfterRawSamplesAndWorksAgainAfterRelease() {
        // 704 bytes with long zero runs go in 10-byte blocks: 71 frames.
        DataBuffer out = new DataBuffer();
        // 5 header bytes plus 699 zeros make 704 bytes; at 10 per block that is 70 full blocks and
        // one of 4, so 71 frames.
        assertEquals(0, util.exchangeWithData(channel, "80E0000000" + "00".repeat(699), out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals(71, util.getReadCount());

        // Raw samples out, then a while of listening.
        assertEquals(0, util.writeBuffer(channel, new byte[64]));

        ProtocolConstants audio = new ProtocolConstants(context);
        audio.release();
        // exchange still succeeds right after release, so a released ProtocolConstants must be
        // usable again; the second release frees it at the end.
        assertEquals(0, audio.exchange(channel, "00A40000023F01", out, 1));
        assertEquals(0x6102, out.capacity);
        audio.release();
    }

    @Test
    public void refusesWithoutAHeadsetOrStorageOrForOversizedData() {
        DataBuffer out = new DataBuffer();
        // With headset and storage still present, 1201 bytes of data is refused with
        // Integer.MIN_VALUE, while the 704 bytes of the long-data test pass.
        assertEquals(Integer.MIN_VALUE, util.exchangeWithData(channel, "00".repeat(1201), out, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage gives 2, a code distinct from the MIN_VALUE refusals, while the headset
        // is still reported.
        assertEquals(2, util.exchangeWithData(channel, "00B0000002", out, 1));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(false);
        assertEquals(Integer.MIN_VALUE, util.transmit(channel, 0));
        assertEquals(Integer.MIN_VALUE, util.exchangeWithData(channel, "00B0000002", out, 1));
    }

    @Test
    public void timesOutWhenTheKeyStaysSilent() {
        key.setSilent(true);
        // A key that never answers yields 1, the same code the Bluetooth test gets for a missing
        // reply.
        assertEquals(1, util.exchangeWithData(channel, "00B0000002", new DataBuffer(), 1));
    }
}
