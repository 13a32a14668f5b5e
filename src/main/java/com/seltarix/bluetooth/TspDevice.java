package com.seltarix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.SizeFlags;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;

import java.util.Arrays;

/**
 * Talks to a device through SocketConnection. One HandlerThread runs the wait-tick counter, and a
 * second one processes the connection's messages.
 */
public class TspDevice implements ReturnCodes, SizeFlags {
    public static final int MSG_STATUS = 0x01;
    public static final int MSG_RESPONSE = 0x02;
    public static final int MSG_ERROR = 0x03;
    public static final int MSG_RESERVED = 0x04;
    public static final int MSG_TOAST = 0x05;

    public static final String TOAST_KEY = "toast";

    public static final int CMD_LEVEL_1 = 0x01;
    public static final int CMD_LEVEL_2 = 0x02;
    public static final int CMD_LEVEL_3 = 0x03;
    public static final int CMD_LEVEL_4 = 0x04;
    public static final int CMD_LEVEL_5 = 0x05;
    public static final int CMD_LEVEL_6 = 0x06;
    public static final int CMD_LEVEL_7 = 0x07;
    public static final int CMD_LEVEL_8 = 0x08;
    public static final int CMD_LEVEL_9 = 0x09;

    private static final boolean DEBUG = true;
    private static String className =  new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";
    /**
     * Length of the header built in exchangeData. The field is public and not final, so changing
     * it changes the header size and the payload position.
     */
    public static int BUFFER_SIZE = 10;
    boolean logSend = true;
    boolean logReceive = true;
    boolean logStatus = true;
    boolean logError = true;
    boolean logEnabled = logSend || logReceive || logStatus;
    byte[] buffer = new byte[BUFFER_SIZE];
    private BluetoothAdapter bluetoothAdapter = null;
    private SocketConnection socketConnection = null;
    public DataBuffer response = new DataBuffer();
    // Shared by the wait thread, the message thread and the polling caller.
    private volatile int waitCount = 0;
    private volatile boolean waiting = false;
    private HandlerThread waitThread = null;
    private HandlerThread messageThread = null;
    private Handler waitHandler = null;
    private Handler messageHandler = null;
    private volatile int deviceStatus = 0;
    private Context context = null;

    /**
     * Adds one tick per 50 ms while waiting is true. 100 ticks, used by initialize, are about 5 s;
     * 500 ticks, used by exchangeData, are about 25 s. An interrupt stops the counting.
     */
    private Runnable waitTask = new Runnable() {
        public void run() {
            while (waiting) {
                try {
                    HandlerThread.sleep(50);
                } catch (InterruptedException e) {
                    waiting = false;
                    e.printStackTrace();
                }
                waitCount++;
            }
        }
    };

    public TspDevice(Context appContext) {
        this.context = appContext;

        // Handler for asynchronous processing of connection timer:
        waitThread = new HandlerThread("tspWait");
        waitThread.start();
        waitHandler = new Handler(waitThread.getLooper());

        // Handler for asynchronous processing of messages from the SocketConnection instance:
        messageThread = new HandlerThread("tspMessage");
        messageThread.start();
        messageHandler = new Handler(messageThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MSG_STATUS:
                        // exchangeData sends only when this equals CMD_LEVEL_3. That value is the
                        // same 3 as SocketConnection.STATE_FAILED, which connect sets once the
                        // streams are open.
                        deviceStatus = msg.arg1;
                        break;

                    case MSG_RESPONSE:
                        byte[] readBuf = (byte[]) msg.obj;
                        final int length = msg.arg1;
                        // A read must hold at least the two status-word bytes and fit both arrays;
                        // otherwise it is dropped. For a 5-byte read, capacity gets the
                        // statusWord value of the last two bytes, and offset becomes 3, the
                        // data length.
                        if (readBuf == null || length < 2 || length > readBuf.length
                                || length > response.buffer.length) {
                            break;
                        }
                        response.offset = length;
                        System.arraycopy(readBuf, 0, response.buffer, 0, length);
                        response.offset -= 2;
                        response.capacity = HexUtil.statusWord(response.buffer, response.offset + 2);
                        break;

                    case MSG_TOAST:
                        Toast.makeText(context,
                                msg.getData().getString(TOAST_KEY), Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }
        };

        // Created last so that messageHandler exists before the connection can post to it.
        socketConnection = new SocketConnection(context, messageHandler);
    }

    /**
     * Needs at least two sessions; slot 1 is set to command code 131072 and marked busy.
     */
    public int configureDevices(CardChannel[] sessions) {
        sessions[1].commandCode = 131072;
        sessions[1].busy = true;
        return 0;
    }

    /**
     * Sessions that are not busy get notReady at once. connect blocks before the timer is posted.
     * The loop then checks every 5 ms for STATE_FAILED in the status that exchangeData reads, as the
     * connection's message sets it, returning 0 on it or Integer.MIN_VALUE
     * after 100 ticks. statusCode always receives the socket state.
     */
    public int initialize(CardChannel session) {
        final int timeout = Integer.MIN_VALUE;
        final int notReady = 0x80001002;
        if (session.busy) {
            session.dataLength = 0x01;
            session.fileId = 0x01;
            session.state = CMD_LEVEL_2;
            waitCount = 0;
            waiting = true;
            socketConnection.connect();
            synchronized (waitHandler) {
                waitHandler.post(waitTask);
            }
            while (waitCount < 100) {
                if (deviceStatus == SocketConnection.STATE_FAILED) {
                    waiting = false;
                    waitHandler.removeCallbacks(waitTask);
                    session.statusCode = socketConnection.state;
                    return 0;
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            waiting = false;
            waitHandler.removeCallbacks(waitTask);
            session.statusCode = socketConnection.state;
            return timeout;
        }
        return notReady;
    }

    /**
     * Exchanges a fixed all-zero request with the device
     *
     * @param session session object for low-level command/response handling
     * @param output  buffer object to store the response data from the device in
     * @return 0 if a response arrived, Integer.MIN_VALUE otherwise
     */
    public int transceive(CardChannel session, DataBuffer output) {
        return exchangeData(session, "0000000000", output, 1);
    }

    /**
     * Sends a request to the device and waits for its response
     *
     * @param session session object for lower level data exchange
     * @param request hex string to send
     * @param output  buffer receiving the response data
     * @param length  unused
     * @return 0 if a response arrived, Integer.MIN_VALUE otherwise
     */
    public int exchangeData(CardChannel session, String request, DataBuffer output, int length) {
        final int success = 0;
        final int failure = Integer.MIN_VALUE;
        if (deviceStatus == CMD_LEVEL_3) {
            // A request of 10 hex characters gives a length of 5. The header is 0x6f followed by
            // the intToBytes bytes of that length, with the rest zeroed, so at most 9 length bytes
            // fit.
            byte[] lengthBytes = HexUtil.intToBytes(request.length() / 2);
            Arrays.fill(buffer, (byte) 0);
            buffer[0] = 0x6f;
            for (int idx = 0; idx < lengthBytes.length; idx++) {
                buffer[1 + idx] = lengthBytes[idx];
            }
            byte[] messageBuffer = new byte[request.length() / 2];
            byte[] requestBuffer = HexUtil.hexToBytes(request);
            byte[] sendBuffer = new byte[(request.length() / 2) + BUFFER_SIZE];
            System.arraycopy(buffer, 0, sendBuffer, 0, BUFFER_SIZE);
            System.arraycopy(requestBuffer, 0, sendBuffer, BUFFER_SIZE, request.length() / 2);

            // sendBuffer, the header plus the payload, is used only for this log line. sendString
            // below transmits the request text as given.
            if (DEBUG && logSend) {
                final String inputString = HexUtil.bytesToHex(sendBuffer);
                LogManagerMiddWare.MiddAndTransD(logTag, "SendStr=" + inputString);
            }

            // Cleared before sending so that a capacity left over from an earlier reply is not
            // taken as this one. A reply whose readStatusWord value is 0 never counts as arrived.
            response.capacity = 0;
            socketConnection.sendString(request);
            waitCount = 0;
            waiting = true;
            synchronized (waitHandler) {
                waitHandler.post(waitTask);
            }

            while (true) {
                if (waitCount >= 500) {
                    waiting = false;
                    waitHandler.removeCallbacks(waitTask);
                    session.statusCode = deviceStatus;
                    return failure;
                } else if (response.capacity != 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // output.buffer must hold at least offset bytes. The log below covers offset + 2
            // bytes, so the status-word positions are included.
            output.capacity = response.capacity;
            output.offset = response.offset;
            System.arraycopy(response.buffer, 0, output.buffer, 0, output.offset);
            session.statusCode = deviceStatus;
            waiting = false;
            waitHandler.removeCallbacks(waitTask);
            if(DEBUG && logSend){
                String outputString = HexUtil.bytesToHex(output.buffer, output.offset + 2);
                LogManagerMiddWare.MiddAndTransD(logTag, "RcvStr=" + outputString);
            }
        } else {
            session.statusCode = deviceStatus;
            return failure;
        }
        return success;
    }

    public void release() {
        if (socketConnection != null)
            socketConnection.disconnect();
        if(waitThread != null)
            waitThread = null;
        if(messageThread != null)
            messageThread = null;
    }
    /**
     * socketConnection becomes null here, so initialize and exchangeData must not run on this
     * instance afterwards. release, by contrast, only disconnects and keeps the connection object.
     */
    public int closeDevice(CardChannel session) {
        session.dataLength = 0x00;
        if(socketConnection != null){
            socketConnection.disconnect();
            socketConnection = null;
        }
        return 0;
    }
}
