/*
 * Robolectric tests of DeviceDispatcher over NFC and over a USB CCID reader, with CardIsoDep and
 * CcidReader installed as shadows whose static card field points at one SmartCard stub. The NFC
 * test uses a mock tag offering IsoDep. The USB tests plug in a stub reader, with or without
 * permission, and check the CCID messages it received. Because the card is held in static fields,
 * insertCard reassigns them before every test.
 */
package com.seltarix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.Tag;
import android.os.Bundle;

import com.seltarix.crypto.HexUtil;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.stubs.CardIsoDep;
import com.seltarix.stubs.CcidReader;
import com.seltarix.stubs.SmartCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CardIsoDep.class, CcidReader.class})
public class NfcAndUsbTransportsTest {

    private static final int ISO_DEP = 3;

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final DeviceDispatcher util = new DeviceDispatcher();
    private final SmartCard card = new SmartCard("31323334");
    private final CardChannel channel = new CardChannel();

    @Before
    public void insertCard() {
        card.addFile(0x3F01, HexUtil.hexToBytes("0102030405"));
        channel.busy = true;
        CardIsoDep.card = card;
        CcidReader.card = card;
    }

    @Test
    public void nfcChainsGetResponseAndResendsWithTheLengthTheCardGives() {
        // Selecting this application makes the card hold its FCI for a GET RESPONSE, which the
        // dispatcher fetches on its own.
        card.addApplication("A000000003000000", HexUtil.hexToBytes("6F0A8408A000000003000000"));
        channel.commandCode = 524288;
        // The mock tag offers only the ISO_DEP technology.
        channel.nfcTag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        assertTrue(util.openDevice(channel, 0, activity, null));
        assertEquals(0, util.transmit(channel, 0));

        DataBuffer out = new DataBuffer();
        assertEquals(0, util.exchangeWithData(channel, "00A4040008A000000003000000", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals("6F0A8408A000000003000000", HexUtil.bytesToHex(out.buffer, out.offset));
        // The second command the card saw is a GET RESPONSE with Le 00, issued after the SELECT
        // without the caller asking for it.
        assertEquals("00C0000000", card.commands().get(1));

        assertEquals(0, util.exchangeWithData(channel, "00A40000023F01", out, 1));
        // Asks for 16 bytes of a 5-byte file; the card gives the length it holds, the dispatcher
        // resends with Le 05, and only the 5 bytes come back.
        assertEquals(0, util.exchangeWithData(channel, "00B0000010", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals("0102030405", HexUtil.bytesToHex(out.buffer, out.offset));
        assertEquals("00B0000005", card.commands().get(card.commands().size() - 1));

        // 6100: the card holds 256 bytes or more; the chain ends there as a success.
        card.keep("80CA0000", new byte[256]);
        assertEquals(0, util.exchangeWithData(channel, "80CA000000", out, 1));
        assertEquals(0x9000, out.capacity);
        assertEquals(0, util.queryStatus(channel));
    }

    private DataBuffer readOverUsb() {
        DataBuffer out = new DataBuffer();
        assertEquals(0, util.exchangeWithData(channel, "00A40000023F01", out, 1));
        assertEquals(0x6102, out.capacity);
        assertEquals(0, util.exchangeWithData(channel, "00B0000005", out, 1));
        return out;
    }

    @Test
    public void usbReaderPowersOnAndExchangesXfrBlocks() {
        CcidReader.plugIn(activity, true);
        // This class uses 65536 as the command code for the USB reader and 524288 for NFC.
        channel.commandCode = 65536;
        assertTrue(util.openDevice(channel, 0, activity, null));
        assertEquals(0, util.transmit(channel, 0));
        // 0x62 is the CCID power-on message; every byte of its 10-byte header after the type is
        // zero.
        assertEquals("62000000000000000000", CcidReader.messages().get(0));

        DataBuffer out = readOverUsb();
        assertEquals(0x9000, out.capacity);
        assertEquals("0102030405", HexUtil.bytesToHex(out.buffer, out.offset));
        // Message 0 is power-on and message 1 the SELECT, so message 2 is the READ BINARY: type
        // 0x6F (XfrBlock), a little-endian length of 5 in bytes 1 to 4, zeros, then the APDU.
        assertEquals("6F050000000000000000" + "00B0000005", CcidReader.messages().get(2));
        util.closeDevice(channel);
    }

    @Test
    public void usbReaderWaitsForPermissionBeforePoweringOn() {
        // plugIn with false leaves the reader without permission; transmit still returns 0 but
        // nothing is sent yet.
        UsbDevice device = CcidReader.plugIn(activity, false);
        channel.commandCode = 65536;
        assertTrue(util.openDevice(channel, 0, activity, null));
        assertEquals(0, util.transmit(channel, 0));
        assertEquals(0, CcidReader.messages().size());

        // The system's answer to the permission request.
        activity.getSystemService(UsbManager.class).grantPermission(device);
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Running the main looper delivers the broadcast, and only then does the reader get its
        // power-on message.
        ShadowLooper.idleMainLooper();
        assertEquals("62000000000000000000", CcidReader.messages().get(0));
        assertEquals(0x9000, readOverUsb().capacity);
        util.closeDevice(channel);
    }
}
