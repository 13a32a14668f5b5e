/*
 * Opens an RFCOMM socket to one device on a worker thread, then reads on that thread until the
 * stream fails, posting every chunk to the handler; write and stop act on the socket from the
 * caller's thread. The socket and its streams are set and cleared under this object's lock. write
 * needs the link up, as it uses the output stream the worker sets.
 */
package com.seltarix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The RFCOMM link to a Bluetooth key over the Serial Port Profile. The handler gets message 1 with
 * the new state in arg1 on each change, message 2 with the byte count in arg1 and the bytes in obj
 * for each read, and message 5 with a "toast" text when a connect fails or the link is lost.
 */
public class BluetoothChatService {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String LOG_TAG = "<BluetoothChatService>";

    public static final int STATE_NONE = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Public and volatile so other threads can poll it; setState writes it, and so does the worker
     * thread directly once the handler has seen the link up.
     */
    public volatile int state = STATE_NONE;

    private final Handler handler;
    private volatile BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    public BluetoothChatService(Context context, Handler handler) {
        this.handler = handler;
    }

    /**
     * The message goes out before the field changes, so a handler that reads state may still see
     * the old value.
     */
    private void setState(int value) {
        handler.obtainMessage(1, value, -1).sendToTarget();
        state = value;
    }

    private void notifyFailure(String text) {
        setState(STATE_FAILED);
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Goes to STATE_CONNECTING at once, then connects and reads on a thread of its own.
     */
    public synchronized void connect(final BluetoothDevice device) {
        setState(STATE_CONNECTING);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                BluetoothSocket opened;
                InputStream in;
                try {
                    opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    opened.connect();
                    in = opened.getInputStream();
                    // The socket and both streams are published together under the lock that write
                    // and stop hold, so those methods never see a half-set link.
                    synchronized (BluetoothChatService.this) {
                        socket = opened;
                        inputStream = in;
                        outputStream = opened.getOutputStream();
                    }
                } catch (IOException e) {
                    LogManagerMiddWare.MiddAndTransE(LOG_TAG, "connect failed " + e);
                    notifyFailure("Unable to connect device");
                    return;
                }
                // The handler sees the link up before connect's caller does.
                final CountDownLatch seen = new CountDownLatch(1);
                handler.obtainMessage(1, STATE_CONNECTED, -1).sendToTarget();
                // This runnable is queued behind message 1 on the handler's looper, so its
                // countdown means message 1 has been handled.
                handler.post(new Runnable() {
                    public void run() {
                        seen.countDown();
                    }
                });
                try {
                    // If the handler does not run within a second, the result is ignored and the
                    // thread carries on as connected; an interrupt ends the thread without
                    // reading.
                    seen.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                state = STATE_CONNECTED;
                byte[] buffer = new byte[1024];
                while (true) {
                    try {
                        int count = in.read(buffer);
                        if (count < 0) {
                            throw new IOException("end of stream");
                        }
                        // The buffer is reused by the next read, so each message gets its own copy
                        // of exactly count bytes.
                        handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
                    } catch (IOException e) {
                        // stop clears socket before closing it, so a read failure that stop causes
                        // is not reported as a lost link.
                        if (socket == opened) {
                            notifyFailure("Device connection was lost");
                        }
                        return;
                    }
                }
            }
        }, "bluetoothChat");
        // A daemon thread does not keep the process alive while it is blocked in read.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void write(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            LogManagerMiddWare.MiddAndTransE(LOG_TAG, "write failed " + e);
        }
    }

    /**
     * Closes the link and goes to STATE_NONE.
     */
    public synchronized void stop() {
        // Nothing is closed when no socket was ever published; the state still goes to STATE_NONE.
        if (socket != null) {
            BluetoothSocket closing = socket;
            socket = null;
            try {
                outputStream.close();
                inputStream.close();
                closing.close();
            } catch (IOException e) {
                LogManagerMiddWare.MiddAndTransE(LOG_TAG, "close failed " + e);
            }
        }
        setState(STATE_NONE);
    }
}
