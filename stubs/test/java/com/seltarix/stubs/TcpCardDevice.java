package com.seltarix.stubs;

import com.seltarix.crypto.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    byte[] received = Arrays.copyOf(buffer, count);
                    byte[] apdu = hexText
                            ? HexUtil.hexToBytes(new String(received, StandardCharsets.US_ASCII)) : received;
                    byte[] reply = card.process(apdu);
                    if (!silent) {
                        socket.getOutputStream().write(reply);
                        socket.getOutputStream().flush();
                    }
                }
            } catch (IOException e) {
                // The phone closed the connection, or the device was closed.
            }
        }
    }
}
