package printer.escpos.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.common.escpos.connection.usb.UsbDeviceLink;
import app.core.common.escpos.connection.usb.UsbDeviceLocator;

/**
 * The device's built-in ("local") printer, which the system attaches as its own USB printer:
 * the first USB printer found, written to by bulk transfer.
 */
public class UsbConnection extends UsbDeviceLink {

    public UsbConnection(Context context) {
        super((UsbManager) context.getSystemService(Context.USB_SERVICE), first(UsbDeviceLocator.getPrinters(context)));
    }

    private static UsbDevice first(ArrayList<UsbDevice> devices) {
        return devices.isEmpty() ? null : devices.get(0);
    }

    @Override
    public boolean connect() {
        return getUsbDevice() != null && super.connect();
    }

    public void writeText(String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
    }
}
