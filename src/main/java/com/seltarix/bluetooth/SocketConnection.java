package com.seltarix.bluetooth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Exchanges messages with a remote device over a TCP socket connection
 */
public class SocketConnection {

    private static final boolean debug = true;
    private static final int maxBufferSize = 600 * 1024;// 600K
    private static final int pollInterval = 500;
    private static final int chunkSize = 256;

    /**
     * These state values reach the handler as arg1 of message 1. connect reports STATE_CONNECTED
     * while the socket opens and STATE_FAILED once both streams are obtained, and
     * TspDevice.initialize waits for STATE_FAILED.
     */
    public final static int STATE_NONE = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_FAILED = 3;

    public final static int MODE_OFF = 0;
    public final static int MODE_ON = 1;

    private static String className = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";

    Socket socket;
    OutputStream outputStream;
    InputStream inputStream;
    private Context context;

    String[] hostNames;

    private String connectionName;
    private Thread readerThread = null;
    private boolean reading = false;

    private String localAddress = null;
    public int state = 0;
    public int lastStatus = -1;

    // Handler receiving state changes and the data read from the socket:
    private final Handler handler;
    /**
     * Each read reuses the same 1024-byte array and posts it as message 2 with the byte count in
     * arg1. The receiver therefore gets the same array every time and must copy it before the next
     * read overwrites it. End of stream or an IOException reports the loss and ends this thread.
     */
    private Runnable readTask = new Runnable() {
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;

            DataInputStream stream = new DataInputStream(inputStream);

            // Keep listening to the InputStream while connected
            while (reading) {
                try {
                    // Read from the InputStream
                    bytes = stream.read(buffer);
                    if (bytes < 0) {
                        notifyConnectionLost();
                        break;
                    }
                    // Send the obtained bytes to the handler
                    handler.obtainMessage(2, bytes, -1, buffer).sendToTarget();

                } catch (IOException e) {
                    if(debug){
                        LogManagerMiddWare.MiddAndTransE(logTag, "disconnected " + e);
                    }
                    notifyConnectionLost();
                    break;
                }
            }
        }
    };

    /**
     * The handler stays null here. setState, the notify methods and the send methods all
     * dereference it, so any of them then throws NullPointerException.
     */
    public SocketConnection(Context context) {
        this.handler = null;
        this.context = context;
    }

    public SocketConnection(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * Each char becomes hex digits without padding: {0x0A, 0x41} gives "a41". Values below 0x10
     * yield one digit, so the result cannot be split back into chars.
     */
    public static String bytesToHex(char[] data) {
        String result = "";
        for (int k = 0; k < data.length; k++) {
            result += Integer.toHexString((int) data[k]);
        }
        return result;
    }

    /**
     * Synchronized together with getState, so a reader on another thread sees the latest value.
     * The handler gets message 1 with the new state in arg1.
     */
    private synchronized void setState(int value) {
        state = value;
        // Give the new state to the Handler
        handler.obtainMessage(1, value, -1).sendToTarget();
    }

    private int findFirstDelimiter(byte[] buff) {
        for (int k = 0; k < buff.length; k++) {
            if (buff[k] == 0x80)
                return k;
        }
        return 0;
    }

    /**
     * Starts the thread reading from the socket's input stream
     */
    synchronized private void startReading() {
        // start handler for reading results from inputStream:
        reading = true;
        readerThread = new Thread(readTask);
        readerThread.start();
    }

    /**
     * Reports an unsuccessful socket connect attempt through the message Handler
     */
    private void notifyConnectFailed() {

        setState(STATE_CONNECTING);
        // Send a failure message to the Handler
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Reports a lost socket connection through the message Handler
     */
    private void notifyConnectionLost() {

        setState(STATE_CONNECTING);
        // Send a failure message to the Handler
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Returns the last site-local address of the network interfaces, or null
     */
    private String getLocalIpAddress() {
        String address;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            address = null;
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    // Keeps the last site-local address seen; addresses that are not site-local
                    // never overwrite an earlier match. The result is null when there is none or
                    // on SocketException.
                    address = inetAddress.isSiteLocalAddress() ? inetAddress.getHostAddress() : address;
                }
            }
        } catch (SocketException e) {
            LogManagerMiddWare.MiddAndTransE(logTag, "exception:" + e.getMessage() + "\n");
            address = null;
        }
        return address;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Writes a string to the socket and reports it to the handler
     *
     * @param data string to send
     * @return 1 if data was sent out via the currently open connection, 0 otherwise
     */
    public int sendString(String data) {
        // Sending requires both the reader thread started by connect and an open socket.
        // writeBytes writes only the low byte of each char, so only characters up to 0xFF go out
        // unchanged. An empty string or a write failure returns 0; a null string throws.
        if (reading && socket != null) {
            // Check that there's actually something to send
            if (data.length() > 0) {
                // Write the message bytes to the socket
                try {
                    DataOutputStream outStream = new DataOutputStream(outputStream);
                    outStream.writeBytes(data);

                    // Share the sent message with the handler
                    handler.obtainMessage(3, -1, -1, data).sendToTarget();
                    return 1;
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /**
     * Writes bytes to the socket and reports them to the handler
     *
     * @param data bytes to send
     * @return 1 if data was sent out via the currently open connection, 0 otherwise
     */
    public int sendBytes(byte[] data) {
        // Check that there's actually something to send
        if (reading && socket != null && data.length > 0) {
            // Write the message bytes to the socket
            try {
                DataOutputStream outStream = new DataOutputStream(outputStream);
                outStream.write(data);

                // Share the sent message with the handler
                handler.obtainMessage(3, -1, -1, data).sendToTarget();
                return 1;
            } catch (Exception e) {
            }
        }

        return 0;
    }

    /**
     * Left-pads with zeros to four characters: "7" gives "0007" and "123" gives "0123". Strings of
     * length 0 or longer than 3 are returned unchanged.
     */
    public String padLength(String length) {
        String result = length;
        if (length.length() == 1) {
            result = "000" + length;
        } else if (length.length() == 2) {
            result = "00" + length;
        } else if (length.length() == 3) {
            result = "0" + length;
        }
        return result;
    }

    public boolean connect() {

        try {
            // connect to the TSP device at the host and port set as TSP_HOST and TSP_PORT, by
            // default 192.168.137.248 and 4000:
            String host = SessionStore.readValue(context, "TSP_HOST");
            String port = SessionStore.readValue(context, "TSP_PORT");

            setState(STATE_CONNECTED);
            // Blocking connect; the calling thread waits until it succeeds or throws.
            socket = new Socket(host.isEmpty() ? "192.168.137.248" : host, port.isEmpty() ? 4000 : Integer.parseInt(port));
            if (socket == null) {
                notifyConnectFailed();
                return false;
            }
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            setState(STATE_FAILED);
            startReading();
            return true;

        } catch (IOException e) {
            // An IOException returns false without notifyConnectFailed, so the handler gets only
            // the earlier STATE_CONNECTED message.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Close socket, and kill any asynchronous operation on it
     */
    synchronized public void disconnect() {
        try {
            if (socket != null) {
                // Closing the socket makes a blocked read in the reader thread throw, which ends
                // that thread through notifyConnectionLost.
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (readerThread != null) {
            readerThread = null;
        }

        setState(STATE_NONE);
    }

}
