/*
 * Keeps one RFCOMM link and its output stream. connect opens the socket on a background thread and
 * posts DEVICE_READY, then DEVICE_CONNECTED or UNABLE_TO_CONNECT. write sends only while connected
 * and on failure tears down and posts CONNECTION_LOST. state and socket are volatile because the
 * connect thread writes them while other threads read them.
 */
package printer.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import app.bluetooth.ConnectionHandler;

/**
 * A Bluetooth printer over the serial port profile (RFCOMM). connect runs on its own thread and
 * reports through the handler; a write that fails reports the connection lost.
 */
public class BluetoothConnection {
    /**
     * The standard Serial Port Profile service UUID.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private ConnectionHandler handler;
    /**
     * Goes from NONE to CONNECTING in connect, then to CONNECTED once the socket opens, and back
     * to NONE on failure or stop.
     */
    private volatile int state = STATE_NONE;
    private volatile BluetoothSocket socket;
    private OutputStream output;
    private Thread connectThread;

    public BluetoothConnection(Context context, ConnectionHandler handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /**
     * Does nothing while a connect is under way; otherwise drops the current link and connects
     * to the device.
     */
    public synchronized void connect(final BluetoothDevice device) {
        // Because connect is synchronized, this check and the switch to CONNECTING happen as one
        // step, so two callers cannot both start a thread.
        if (state == STATE_CONNECTING) {
            return;
        }
        stop();
        state = STATE_CONNECTING;
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket connecting = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Published before the blocking connect so that cancel, called from another
                    // thread, can close it and end the wait.
                    socket = connecting;
                    handler.obtainMessage(ConnectionHandler.DEVICE_READY).sendToTarget();
                    connecting.connect();
                    output = connecting.getOutputStream();
                    state = STATE_CONNECTED;
                    handler.obtainMessage(ConnectionHandler.DEVICE_CONNECTED).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Closes the half-open socket before the state returns to NONE.
                    cancel();
                    state = STATE_NONE;
                    handler.obtainMessage(ConnectionHandler.UNABLE_TO_CONNECT).sendToTarget();
                }
            }
        });
        connectThread.start();
    }

    public void write(byte[] data) {
        try {
            // Writes outside the connected state, or with null data, are dropped without any
            // message.
            if (isConnected() && data != null) {
                output.write(data);
                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            handler.obtainMessage(ConnectionHandler.CONNECTION_LOST).sendToTarget();
        }
    }

    public boolean isActive() {
        return connectThread != null && connectThread.isAlive();
    }

    /**
     * Closes the socket, which also ends a connect under way.
     */
    public void cancel() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }

    public void stop() {
        cancel();
        output = null;
        state = STATE_NONE;
    }

    public void release() {
        stop();
        connectThread = null;
    }
}
