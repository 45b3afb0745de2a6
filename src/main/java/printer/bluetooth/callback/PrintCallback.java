/*
 * Listener for printer connection progress and failure.
 */
package printer.bluetooth.callback;

public interface PrintCallback {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onConnectionFailed();
}
