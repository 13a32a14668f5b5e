/*
 * Routes session operations to one of six device objects, chosen by the session's commandCode:
 * 4096 goes to usbDevice, 256 to bluetoothDevice, 65536 to scannerDevice, 131072 to tspDevice,
 * 262144 to networkDevice and 524288 to serialDevice. openDevice creates the device for a code,
 * and it must run before transmit, exchange or exchangeWithData, which call most devices without a
 * null check. closeDevice releases the device and clears its field, so the next openDevice builds
 * a new instance. The int dispatch methods store their return in the shared result field, which
 * getResult and getState both read back.
 */
package com.seltarix.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.seltarix.crypto.SizeFlags;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;

/**
 * Facade dispatching session operations, selected by the session's command code, to the
 * connectable device types: ProtocolConstants, BluetoothTspChannel, UsbCcidReader, TspDevice,
 * NetworkDevice, NfcCardReader
 */
public class DeviceDispatcher implements ReturnCodes, SizeFlags {

    /**
     * The first stack frame of a new Exception is this static initializer, so className is the
     * fully qualified name of DeviceDispatcher.
     */
    private static String className = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";

    public UsbCcidReader scannerDevice;
    public TspDevice tspDevice;
    public BluetoothTspChannel bluetoothDevice;
    public NetworkDevice networkDevice;
    public ProtocolConstants usbDevice;
    public NfcCardReader serialDevice;
    /**
     * Holds the last value from queryStatus, transmit, exchange or exchangeWithData. It starts at
     * -1 and is shared by every session.
     */
    public int result;

    public void release()
    {
        return;
    }
    public int getResult()
    {
        return this.result;
    }
    public int getState()
    {
        return this.result;
    }

    /**
     * The four methods below always use usbDevice, whatever session is active, so they need a
     * device opened with command code 4096.
     */
    public int getReadCount() {
        return usbDevice.getBlockCount();
    }

    public byte[] readFrame(int bufSize) {
        return usbDevice.getTxFrame(bufSize);
    }

    public byte[] readBlock(int bufSize) {
        return usbDevice.getRxFrame(bufSize);
    }

    public int getError() {
        return usbDevice.getReceivedBlocks();
    }

    /**
     * Every device starts absent, and only openDevice creates one for its command code.
     */
    public DeviceDispatcher() {
        result = -1;
        bluetoothDevice = null;
        networkDevice = null;
        usbDevice = null;
        scannerDevice = null;
        tspDevice = null;
        serialDevice = null;
    }

    /**
     * Every element is replaced by a new CardChannel, so anything the caller stored there is lost.
     * The array needs at least two elements, or index 1 throws ArrayIndexOutOfBoundsException.
     * Slot 0 gets command code 256 and slot 1 gets 262144; both are busy, and only slot 1 is
     * marked not connected.
     */
    public int initDevices(CardChannel[] sessions) {
        for (int idx = 0; idx < sessions.length; idx++) {
            sessions[idx] = new CardChannel();
        }
        sessions[1].commandCode = 262144;
        sessions[1].busy = true;
        sessions[1].connected = false;
        sessions[0].commandCode = 256;
        sessions[0].busy = true;
        return 0;
    }

    public int queryStatus(CardChannel session) {
        // Reset to 0 first, so an unknown command code or a device not yet opened returns 0 rather
        // than the previous result. For 131072 the TspDevice disconnects its socket, drops it and
        // sets the session's dataLength to 0.
        result = 0;
        if(session.commandCode == 4096){
            if(usbDevice != null) {
                result = usbDevice.clearStatus(session);
            }
        }
        else if(session.commandCode == 256){
            if(bluetoothDevice != null) {
                result = bluetoothDevice.disconnect(session);
            }
        }
        else if(session.commandCode == 65536) {
            if(scannerDevice != null) {
                result = scannerDevice.clearStatus(session);
            }
        }
        else if(session.commandCode == 131072){
            if(tspDevice != null) {
                result = tspDevice.closeDevice(session);
            }
        }
        else if(session.commandCode == 262144){
            if(networkDevice != null) {
                result = networkDevice.clearStatus(session);
            }
        }
        else if(session.commandCode == 524288){
            if(serialDevice != null) {
                result = serialDevice.reset(session);
            }
        }
        return result;
    }

    public int transmit(CardChannel session, int size) {
        // Only the Bluetooth branch checks for a missing device, and it returns -1 without
        // touching result. A code outside the six leaves result as it is, so the previous call's
        // value comes back. For 131072, TspDevice.initialize returns 0 once connected, 0x80001002
        // when the session is not busy, or Integer.MIN_VALUE when its wait runs out.
        if(session.commandCode == 4096){
            result = usbDevice.configure(session);
        }
        else if(session.commandCode == 256){
            if (null == bluetoothDevice) {
                return -1;
            }
            result = bluetoothDevice.openDevice(session, size);
        }
        else if(session.commandCode == 65536) {
            result = scannerDevice.requestAndTransmit(session);
        }
        else if(session.commandCode == 131072){
            result = tspDevice.initialize(session);
        }
        else if(session.commandCode == 262144){
            result = networkDevice.open(session, size);
        }
        else if(session.commandCode == 524288){
            result = serialDevice.connect(session);
        }
        return result;
    }

    public int writeBuffer(CardChannel session, byte[] data) {
        // Sends data over the USB device even when the session carries another command code.
        return usbDevice.sendAndListen(session, data);
    }

    public int exchange(CardChannel session, DataBuffer response) {
        if(session.commandCode == 4096){
            result = usbDevice.receive(session, response);
        }
        else if(session.commandCode == 256){
            result = bluetoothDevice.sendCommand(session, response);
        }
        else if(session.commandCode == 65536) {
            result = scannerDevice.transmit(session, response);
        }
        else if(session.commandCode == 131072){
            // TspDevice.transceive sends a fixed all-zero request, so the request never depends on
            // the caller.
            result = tspDevice.transceive(session, response);
        }
        else if(session.commandCode == 262144){
            result = networkDevice.transceive(session, response);
        }
        else if(session.commandCode == 524288){
            result = serialDevice.prepare(session, response);
        }
        return result;
    }

    public int exchangeWithData(CardChannel session, String hexString, DataBuffer response, int timeout) {
        if(session.commandCode == 4096){
            result = usbDevice.exchange(session, hexString, response, timeout);
        }
        else if(session.commandCode == 256){
            result = bluetoothDevice.sendApdu(session, hexString, response, timeout);
        }
        else if(session.commandCode == 65536) {
            result = scannerDevice.exchangeApdu(session, hexString, response, timeout);
        }
        else if(session.commandCode == 131072){
            // The TSP path only sends when the device's reported status is 3. hexString needs an
            // even number of hex digits, since half its length is the byte count. On success the
            // response buffer gets the data bytes and capacity holds the trailing status word; a
            // 5-byte read, for example, gives offset 3.
            result = tspDevice.exchangeData(session, hexString, response, timeout);
        }
        else if(session.commandCode == 262144){
            result = networkDevice.exchangeData(session, hexString, response, timeout);
        }
        else if(session.commandCode == 524288){
            result = serialDevice.transmit(session, hexString, response, timeout);
        }
        return result;
    }


    public void writeSetting(Context applicationContext, String param, String value)
    {
        // Settings go through SessionStore keyed by param; SocketConnection reads TSP_HOST and
        // TSP_PORT the same way.
        SessionStore.writeValue(applicationContext, param, value);
    }

    public String readSetting(Context applicationContext, String param)
    {
        return SessionStore.readValue(applicationContext, param);
    }

    /**
     * Stays false until a network device has been opened with command code 262144.
     */
    public boolean isReady() {
        if(networkDevice == null)
            return false;
        return networkDevice.isConnected();
    }

    public void setDebugEnabled(boolean enabled)
    {
        if(networkDevice != null)
            networkDevice.setDebugEnabled(enabled);
    }

    public boolean openDevice(CardChannel session, int size, Context applicationContext, Handler appHandler) {
        // This local boolean hides the int result field, so opening a device never changes what
        // getResult reports.
        boolean result = false;
        if (session.commandCode == 4096) {
            if (usbDevice == null) {
                // An existing instance is reused, so calling openDevice twice for one code keeps
                // the first device and its context.
                usbDevice = new ProtocolConstants(applicationContext);
                if (usbDevice == null) {
                    return result;
                }
            }
        } else if (session.commandCode == 256) {
            if (bluetoothDevice == null) {
                bluetoothDevice = new BluetoothTspChannel(applicationContext, session, appHandler);
                if (bluetoothDevice == null) {
                    return result;
                }
            }
        } else if (session.commandCode == 262144) {
            if (networkDevice == null) {
                networkDevice = new NetworkDevice(applicationContext, appHandler);
                if (networkDevice == null) {
                    return result;
                }
            } else {
                // Only the network device takes the new Handler when reopened; the other devices
                // keep what they were given when created.
                networkDevice.setHandler(appHandler);
            }
        } else if (session.commandCode == 65536) {
            if (scannerDevice == null) {
                scannerDevice = new UsbCcidReader(applicationContext);
                if (scannerDevice == null) {
                    return result;
                }
                // A reader that cannot detect its hardware makes openDevice return false.
                if (!scannerDevice.detectDevice()) {
                    return result;
                }
            }
        } else if (session.commandCode == 131072) {
            if (tspDevice == null) {
                tspDevice = new TspDevice(applicationContext);
                if (tspDevice == null) {
                    return result;
                }
            }
        } else {
            // Codes outside the six return false without creating anything.
            if (session.commandCode != 524288) {
                return result;
            }
            if (serialDevice == null) {
                serialDevice = new NfcCardReader(applicationContext);
                if (serialDevice == null) {
                    return result;
                }
            }
        }
        return true;
    }

    public boolean connect(String deviceAddress) {
        // Needs the Bluetooth device opened with code 256, because the field is used directly.
        return this.bluetoothDevice.cancelPair(deviceAddress);
    }

    public void closeDevice(CardChannel session) {
        if (session.commandCode == 4096) {
            if (usbDevice != null) {
                // Each branch releases the device and clears its field, so a later openDevice
                // builds a new instance; a missing device is skipped quietly. For TSP, release
                // also disconnects its socket connection.
                usbDevice.release();
                usbDevice = null;
                return;
            }
            return;
        } else if (session.commandCode == 256) {
            if (bluetoothDevice != null) {
                bluetoothDevice.release();
                bluetoothDevice = null;
                return;
            }
            return;
        } else if (session.commandCode == 65536) {
            if (scannerDevice != null) {
                scannerDevice.release();
                scannerDevice = null;
                return;
            }
            return;
        } else if (session.commandCode == 131072) {
            if (tspDevice != null) {
                tspDevice.release();
                tspDevice = null;
                return;
            }
            return;
        } else if (session.commandCode == 262144) {
            if (networkDevice != null) {
                networkDevice.release();
                networkDevice = null;
                return;
            }
            return;
        } else if (session.commandCode != 524288) {
            return;
        } else {
            if (serialDevice != null) {
                serialDevice.release();
                serialDevice = null;
                return;
            }
            return;
        }
    }
    public boolean checkDevice(String deviceAddress) {
        return bluetoothDevice.createBond(deviceAddress);
    }
    public void flushDevice(CardChannel session) {
        if (session.commandCode == 256) {
            // No null check here, so the device for the session's code must already be open; codes
            // other than these three do nothing.
            bluetoothDevice.resetSession();
        } else if (session.commandCode == 262144) {
            networkDevice.clearStatus(session);
        } else if (session.commandCode == 524288) {
            serialDevice.reset(session);
        }
    }

    public void stopDevice(CardChannel session) {
        if (session.commandCode == 256) {
            if (bluetoothDevice != null) {
                // Only the Bluetooth device is stopped. It gets cancelWait instead of release
                // before its field is cleared, and other codes are ignored.
                bluetoothDevice.cancelWait();
                bluetoothDevice = null;
                return;
            }
            return;
        }
    }

}
