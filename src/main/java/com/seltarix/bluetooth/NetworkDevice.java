/*
 * Sends hex APDUs through a SocketConnection and waits, by polling, for the answer that the
 * connection reports on a private HandlerThread. That thread's handler keeps the connection's
 * state in deviceStatus and forwards it to the app, and stores each reply's data in response and
 * its status word in replyStatus; open and exchangeData spin on those fields. release ends both
 * the connection and the thread.
 */
package com.seltarix.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.crypto.HexUtil;
import com.seltarix.crypto.SizeFlags;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.data.ReturnCodes;

/**
 * A device reached over TCP through SocketConnection. APDUs go out as bytes; a reply is the
 * response data followed by the status word. State changes of the connection are passed on to the
 * app's handler.
 */
public class NetworkDevice implements ReturnCodes, SizeFlags {
    /**
     * Frame 0 of a stack trace made in the static initializer names this class, so logTag reads
     * <com.seltarix.bluetooth.NetworkDevice>.
     */
    private static String className = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";

    private final SocketConnection socketConnection;
    private final HandlerThread messageThread;
    private final DataBuffer response = new DataBuffer();
    /**
     * These three fields are volatile because the message thread and the calling thread share
     * them: setHandler may swap the handler while messages arrive, and the waits poll the two
     * status fields.
     */
    private volatile Handler appHandler;
    private volatile int deviceStatus = 0;
    private volatile int replyStatus = 0;
    private boolean debugEnabled = false;

    public NetworkDevice(Context context, Handler handler) {
        appHandler = handler;
        messageThread = new HandlerThread("networkMessage");
        messageThread.start();
        Handler messageHandler = new Handler(messageThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Recorded before forwarding, so isConnected reflects the change even when no
                    // app handler is set.
                    deviceStatus = msg.arg1;
                    Handler target = appHandler;
                    if (target != null) {
                        target.obtainMessage(1, msg.arg1, -1).sendToTarget();
                    }
                } else if (msg.what == 2) {
                    byte[] readBuf = (byte[]) msg.obj;
                    int length = msg.arg1;
                    // A reply needs at least the two status bytes and must fit both arrays;
                    // anything else is dropped and the wait runs on to its timeout.
                    if (readBuf == null || length < 2 || length > readBuf.length
                            || length > response.buffer.length) {
                        return;
                    }
                    System.arraycopy(readBuf, 0, response.buffer, 0, length);
                    // offset becomes the data length without the status word: a 6-byte reply gives
                    // 4 data bytes and a status word from bytes 4 and 5.
                    response.offset = length - 2;
                    replyStatus = HexUtil.statusWord(response.buffer, length);
                }
            }
        };
        socketConnection = new SocketConnection(context, messageHandler);
    }

    public void setHandler(Handler handler) {
        appHandler = handler;
    }

    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public boolean isConnected() {
        return deviceStatus == SocketConnection.STATE_FAILED;
    }

    /**
     * Only a busy session may open. Waits up to timeout seconds for the connection, 6 for a zero
     * timeout.
     */
    public int open(CardChannel session, int timeout) {
        if (!session.busy) {
            return 0x80001002;
        }
        session.dataLength = 0x01;
        session.fileId = 0x01;
        session.state = 2;
        // connect() must succeed before the wait starts; a timeout of 0 waits 6 seconds, 3 waits
        // 3. statusCode takes the connection's state either way.
        boolean connected = socketConnection.connect() && waitFor(timeout == 0 ? 6 : timeout, true);
        session.statusCode = socketConnection.state;
        return connected ? 0 : Integer.MIN_VALUE;
    }

    public int transceive(CardChannel session, DataBuffer output) {
        return exchangeData(session, "0000000000", output, 1);
    }

    /**
     * Sends the APDU's bytes and waits up to timeout seconds for the reply.
     */
    public int exchangeData(CardChannel session, String hex, DataBuffer output, int timeout) {
        session.statusCode = deviceStatus;
        if (!isConnected()) {
            return Integer.MIN_VALUE;
        }
        if (debugEnabled) {
            LogManagerMiddWare.MiddAndTransD(logTag, "SendStr=" + hex);
        }
        // Cleared before sending, because a non-zero value is what signals the reply; a reply
        // whose status word is 0000 is therefore not noticed and the wait times out.
        replyStatus = 0;
        if (socketConnection.sendBytes(HexUtil.hexToBytes(hex)) == 0 || !waitFor(timeout, false)) {
            return Integer.MIN_VALUE;
        }
        // capacity takes the status word and offset the data length, and exactly that many data
        // bytes are copied, so output.buffer must be at least as large.
        output.capacity = replyStatus;
        output.offset = response.offset;
        System.arraycopy(response.buffer, 0, output.buffer, 0, output.offset);
        if (debugEnabled) {
            LogManagerMiddWare.MiddAndTransD(logTag, "RcvStr=" + HexUtil.bytesToHex(output.buffer, output.offset)
                    + HexUtil.intToHex(output.capacity, 4));
        }
        return 0;
    }

    private boolean waitFor(int timeout, boolean connection) {
        // Multiplying by 1000L keeps a large timeout from overflowing int. With timeout 0 the
        // deadline is now, so the condition is checked once and false comes back at once unless it
        // already holds.
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        while (connection ? !isConnected() : replyStatus == 0) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                // Polls every 5 ms; an interrupt ends the wait as a failure.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    public int clearStatus(CardChannel session) {
        session.dataLength = 0;
        socketConnection.disconnect();
        return 0;
    }

    public void release() {
        socketConnection.disconnect();
        messageThread.quit();
    }
}
