/*
 * Adds to Robolectric's UsbManager shadow a reader that plugIn registers and that each openDevice
 * serves from its own daemon thread, which reads CCID messages from the connection's outgoing
 * stream and writes each reply only once the app has a new request waiting.
 */
package com.seltarix.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.seltarix.crypto.HexUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN for a USB CCID smart card reader, not a real one: a shadow of UsbManager that plugs in
 * a reader with one CCID interface (class 11, bulk out, bulk in, interrupt in) and, on each
 * connection the app opens, answers PC_to_RDR_IccPowerOn with an ATR and PC_to_RDR_XfrBlock with
 * the SmartCard's reply, as RDR_to_PC_DataBlock messages. Tests name it in @Config(shadows = ...).
 */
@Implements(UsbManager.class)
public class CcidReader extends ShadowUsbManager {

    public static final byte[] ATR = HexUtil.hexToBytes("3B6800000073C84013009000");

    public static volatile SmartCard card;
    private static final List<String> messages = new ArrayList<String>();

    public static UsbDevice plugIn(Context context, boolean permission) {
        synchronized (messages) {
            messages.clear();
        }
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, 2, 64, 0);
        UsbEndpoint bulkIn = new UsbEndpoint(0x82, 2, 64, 0);
        UsbEndpoint interruptIn = new UsbEndpoint(0x83, 3, 8, 16);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 11, 0, 0);
        ccid.setEndpoints(new Parcelable[]{bulkOut, bulkIn, interruptIn});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x1234), ClassParameter.from(int.class, 0x5678),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Reader"),
                ClassParameter.from(String.class, "CCID"), ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        CcidReader shadow = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        shadow.addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Every message the reader received, as hex. */
    public static List<String> messages() {
        synchronized (messages) {
            return new ArrayList<String>(messages);
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        final UsbDeviceConnection connection = super.openDevice(device);
        final ShadowUsbDeviceConnection shadow = Shadow.extract(connection);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve(shadow);
            }
        }, "ccidReader");
        thread.setDaemon(true);
        thread.start();
        return connection;
    }

    private static void serve(ShadowUsbDeviceConnection connection) {
        // Each answered request's listener is kept until the connection closes: it holds the
        // request, which on finalizing would clear whichever listener the connection has by then.
        List<Object> answered = new ArrayList<Object>();
        try {
            // The outgoing pipe exists once the app has claimed the interface.
            while (ReflectionHelpers.getField(connection, "outgoingDataPipedInputStream") == null) {
                Thread.sleep(2);
            }
            DataInputStream in = new DataInputStream(connection.getOutgoingDataStream());
            while (true) {
                byte[] header = new byte[10];
                in.readFully(header);
                int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16 | (header[4] & 0xFF) << 24;
                byte[] body = new byte[length];
                in.readFully(body);
                synchronized (messages) {
                    messages.add(HexUtil.bytesToHex(SmartCard.concat(header, body)));
                }
                // Every message but PC_to_RDR_IccPowerOn (0x62) is treated as an XfrBlock and
                // answered with RDR_to_PC_DataBlock, status and error bytes zero, where a CCID
                // reader answers GetSlotStatus or IccPowerOff with RDR_to_PC_SlotStatus.
                byte[] data = header[0] == 0x62 ? ATR : card.process(body);
                // Every reply is padded to 300 bytes, where a real reader's bulk-in transfer holds
                // only the 10-byte header and the data.
                byte[] block = Arrays.copyOf(new byte[]{(byte) 0x80, (byte) data.length,
                        (byte) (data.length >> 8), 0, 0, 0, header[6]}, 300);
                System.arraycopy(data, 0, block, 10, data.length);
                // The reply goes to the request that the app queued for this command.
                Object listener;
                while ((listener = ReflectionHelpers.getField(connection, "dataListener")) == null
                        || answered.contains(listener)) {
                    Thread.sleep(2);
                }
                answered.add(listener);
                connection.writeIncomingData(block);
            }
        } catch (IOException | InterruptedException e) {
            // The app closed the connection.
        }
    }
}
