package app.core.common.escpos.connection.shared;

import android.content.Context;

import app.core.common.escpos.connection.tcp.TcpConnection;
import app.data.NetworkUtils;

/**
 * A printer shared on the network by another device, known by that device's MAC address: its IP
 * comes from the ARP table, and the printer is reached on the raw printer port.
 */
public class SharedConnection extends TcpConnection {

    public SharedConnection(Context context, String mac, String printerName) {
        super(NetworkUtils.getIpFromMac(mac == null ? null : mac.replace(":", "").toUpperCase()), DEFAULT_PORT);
    }
}
