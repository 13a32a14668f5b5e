/*
 * Serves one connection at a time on a free loopback port and cuts the byte stream into commands
 * at 250 ms pauses, so a command split by a longer pause is answered as two, and a second
 * connection waits until the first closes.
 */
package com.seltarix.stubs;

import com.seltarix.crypto.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a TSP or network device reached over TCP, not a real one: a server on 127.0.0.1
 * that hands each APDU it reads to a SmartCard and writes back the response data followed by the
 * status word. TspDevice sends the APDU as hex text, NetworkDevice as bytes.
 */
public class TcpCardDevice implements Runnable {

    private final SmartCard card;
    private final boolean hexText;
    private final ServerSocket server;
    private volatile boolean silent;

    public TcpCardDevice(SmartCard card, boolean hexText) throws IOException {
        this.card = card;
        this.hexText = hexText;
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this, "tcpCardDevice");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A silent device reads commands but never answers. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // The stream carries no framing: a command is what arrives before a short pause.
                socket.setSoTimeout(250);
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        int count = in.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        received.write(buffer, 0, count);
                    } catch (SocketTimeoutException pause) {
                        if (received.size() > 0) {
                            answer(socket, received.toByteArray());
                            received.reset();
                        }
                    }
                }
            } catch (IOException e) {
                // The phone closed the connection, or the device was closed.
            }
        }
    }

    private void answer(Socket socket, byte[] received) throws IOException {
        byte[] apdu = hexText ? HexUtil.hexToBytes(new String(received, StandardCharsets.US_ASCII)) : received;
        byte[] reply = card.process(apdu);
        if (!silent) {
            socket.getOutputStream().write(reply);
            socket.getOutputStream().flush();
        }
    }
}
