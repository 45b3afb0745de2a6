/*
 * Sends ESC/POS bytes to a printer over a raw TCP socket. write only appends to an in-memory
 * buffer, and flush sends the whole buffer in one write when the socket is open. The buffer is
 * then cleared either way, so connect must succeed before flush or the bytes are dropped. A failed
 * connect or send closes the socket, and the next connect opens a new one.
 */
package app.core.common.escpos.connection.tcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import printer.escpos.connection.PrinterConnection;

/**
 * A raw TCP printer (port 9100 on most ESC/POS printers). Writes are buffered and flush sends
 * them; a failed send closes the socket.
 */
public class TcpConnection extends PrinterConnection {
    public static final int DEFAULT_PORT = 9100;

    private String address;
    private int port;
    private Socket socket;
    private OutputStream output;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean isConnected() {
        // After close the socket is null, so this is false until a later connect succeeds.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public boolean connect() {
        // A repeated connect while open keeps the current socket and returns true.
        if (isConnected()) {
            return true;
        }
        try {
            socket = new Socket();
            // Gives up after 5000 ms. On any failure close sets the socket to null, so isConnected
            // reports false.
            socket.connect(new InetSocketAddress(address, port), 5000);
            output = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            close();
            return false;
        }
    }

    @Override
    public void write(byte[] data) {
        if (data != null) {
            buffer.write(data, 0, data.length);
        }
    }

    @Override
    public void flush() {
        try {
            if (isConnected()) {
                output.write(buffer.toByteArray());
                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
        // Reset runs after a failed or skipped send too, so bytes never carry over into the next
        // flush.
        buffer.reset();
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }
}
