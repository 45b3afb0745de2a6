/*
 * Sends bytes to a USB printer. connect searches the device's interfaces for the first
 * printer-class interface with a bulk OUT endpoint, then opens the device and claims that
 * interface, forcing any kernel driver off it. write sends each buffer at once as a single bulk
 * transfer, with no buffering. close releases the interface and the connection so that connect can
 * start over.
 */
package app.core.common.escpos.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import printer.escpos.connection.PrinterConnection;

/**
 * A USB printer: connect opens the device and claims its printer interface, and each write is a
 * bulk transfer on that interface's OUT endpoint.
 */
public class UsbDeviceLink extends PrinterConnection {
    private UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbDeviceLink(UsbManager manager, UsbDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    @Override
    public boolean isConnected() {
        // True only after the device was opened and an endpoint was found; close clears both
        // fields.
        return connection != null && endpoint != null;
    }

    @Override
    public boolean connect() {
        if (isConnected()) {
            return true;
        }
        // The endpoint == null test ends the outer loop once the inner break has found an
        // endpoint, so the first matching interface wins.
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint out = candidate.getEndpoint(e);
                if (out.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && out.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = out;
                    break;
                }
            }
        }
        // With no printer interface that has a bulk OUT endpoint, the device is never opened.
        if (endpoint == null) {
            return false;
        }
        connection = manager.openDevice(device);
        // claimInterface with force set to true detaches a kernel driver. If the open or the claim
        // fails, close undoes the partial state before returning false.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            close();
            return false;
        }
        return true;
    }

    @Override
    public void write(byte[] data) {
        if (isConnected() && data != null && data.length > 0) {
            // Each call blocks for up to 5000 ms. Empty, null or disconnected writes send nothing.
            connection.bulkTransfer(endpoint, data, data.length, 5000);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        // Clearing the endpoint lets the next connect search the interfaces again.
        endpoint = null;
    }
}
