package app.core.common.escpos.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * Finds the USB printers attached to this device: those with an interface of the printer class.
 */
public class UsbDeviceLocator {

    public static ArrayList<UsbDevice> getPrinters(Context context) {
        ArrayList<UsbDevice> printers = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null && manager.getDeviceList() != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        printers.add(device);
                        break;
                    }
                }
            }
        }
        return printers;
    }

    /**
     * The name a printer is listed under: its product name, else its device path.
     */
    public static String getName(UsbDevice device) {
        String name = device.getProductName();
        return name != null && !name.isEmpty() ? name : device.getDeviceName();
    }

    /**
     * Returns the printer listed under this name, or null when none is attached.
     */
    public static UsbDeviceLink getConnection(Context context, String printerName) {
        for (UsbDevice device : getPrinters(context)) {
            if (getName(device).equals(printerName) || device.getDeviceName().equals(printerName)) {
                return new UsbDeviceLink((UsbManager) context.getSystemService(Context.USB_SERVICE), device);
            }
        }
        return null;
    }
}
