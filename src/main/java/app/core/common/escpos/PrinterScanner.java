package app.core.common.escpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import app.core.common.escpos.connection.tcp.TcpConnection;
import app.core.common.escpos.connection.usb.UsbDeviceLocator;
import app.data.Constants;
import printer.escpos.BluetoothPrinterService;
import printer.escpos.DeviceInfo;

/**
 * Lists the printers this device can print on. Each is listed under the name that the 1040
 * command takes, with its connection type in place of a port.
 */
public class PrinterScanner {
    public static final String LOCAL_PRINTER = "com.xcheng.printerservice";

    private Context context;
    private BluetoothPrinterService printerManager;

    public PrinterScanner(Context context, BluetoothPrinterService printerManager) {
        this.context = context;
        this.printerManager = printerManager;
    }

    /**
     * The device's own printers: the built-in one, when its printer service is installed, and
     * those paired over Bluetooth.
     */
    public ArrayList<DeviceInfo> getEmbeddedPrinters() {
        ArrayList<DeviceInfo> printers = new ArrayList<>();
        try {
            context.getPackageManager().getPackageInfo(LOCAL_PRINTER, 0);
            printers.add(new DeviceInfo(LOCAL_PRINTER, Constants.ConnectionType.LOCAL.getCode(), "", LOCAL_PRINTER));
        } catch (PackageManager.NameNotFoundException e) {
            // No built-in printer
        }
        printers.addAll(printerManager.getPrinters());
        return printers;
    }

    public ArrayList<DeviceInfo> getUsbPrinters() {
        ArrayList<DeviceInfo> printers = new ArrayList<>();
        for (UsbDevice device : UsbDeviceLocator.getPrinters(context)) {
            String name = UsbDeviceLocator.getName(device);
            printers.add(new DeviceInfo(name, Constants.ConnectionType.USB.getCode(), device.getDeviceName(), name));
        }
        return printers;
    }

    /**
     * Only the network printer the app is configured with is checked, on the raw printer port; no
     * other address is probed.
     */
    public ArrayList<DeviceInfo> getNetworkPrinters() {
        ArrayList<DeviceInfo> printers = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String address = prefs.getString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", "");
        if (!address.isEmpty()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, TcpConnection.DEFAULT_PORT), 1000);
                printers.add(new DeviceInfo(address, Constants.ConnectionType.TCP.getCode(), address, address));
            } catch (Exception e) {
                // Not reachable
            }
        }
        return printers;
    }
}
