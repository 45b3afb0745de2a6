/*
 * Delivers the state messages of a Bluetooth connection to a PrintCallback on the main thread.
 * handleMessage picks one callback method by the message's what code, and any code not listed here
 * is ignored.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the state messages of a Bluetooth connection to its PrintCallback on the main thread.
 */
public class ConnectionHandler extends Handler {
    public static final int DEVICE_READY = 1;
    public static final int DEVICE_CONNECTED = 3;
    public static final int UNABLE_TO_CONNECT = 4;
    public static final int CONNECTION_LOST = 5;

    public interface PrintCallback {
        void onDeviceReady();

        void onDeviceConnected();

        void onDeviceUnableToConnect();

        void onDeviceConnectionLost();
    }

    private PrintCallback callback;

    public ConnectionHandler(PrintCallback callback) {
        // Binding to the main looper makes every callback run on the UI thread, whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // A null callback would throw here for any known code, so the constructor needs a real
        // one.
        switch (msg.what) {
            case DEVICE_READY:
                callback.onDeviceReady();
                break;
            case DEVICE_CONNECTED:
                callback.onDeviceConnected();
                break;
            case UNABLE_TO_CONNECT:
                callback.onDeviceUnableToConnect();
                break;
            case CONNECTION_LOST:
                callback.onDeviceConnectionLost();
                break;
        }
    }
}
