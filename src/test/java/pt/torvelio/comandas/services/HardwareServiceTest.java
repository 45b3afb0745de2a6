package pt.torvelio.comandas.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.PrintSession;
import printer.bluetooth.BluetoothConnection;
import stubs.TcpPrinter;

public class HardwareServiceTest extends ServiceTestBase {

    /** Configures the printer as the app does at start, through PrintSession.connectPrinter. */
    private void connectPrinter(String name, int type) throws Exception {
        PrintSession session = PrintSession.getInstance(app);
        session.setPrinterAddress(name);
        session.setPrinterType(type);
        session.setPrinterLocation("127.0.0.1");
        session.setPrintLineChars(48);
        session.connectPrinter();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    private static String received(TcpPrinter printer) {
        return new String(printer.received(), StandardCharsets.UTF_8);
    }

    @Test
    public void printsTheBillOnATcpPrinter() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TcpPrinter printer = new TcpPrinter(null);
        printer.start(port);
        try {
            startService();
            connectPrinter("caixa", 2);
            // connectPrinter leaves the port to its default, 9100; the other fields stay.
            assertEquals("OK", command("1040|caixa||||||" + port + "|"));
            printBill();
            idleUntil(() -> received(printer).contains("\u001bi"));
            assertBill(received(printer));
        } finally {
            printer.stop();
        }
    }

    @Test
    public void printsTheBillOnABluetoothPrinter() throws Exception {
        BluetoothDevice device = bluetoothPrinter("BTP-58");
        startService();
        connectPrinter("BTP-58", 1);
        printBill();
        // The Bluetooth builder cuts with GS V 1.
        assertBill(readJob(shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)).getOutputStreamSink(), "\u001dV\u0001"));
    }

    @Test
    public void printsTheBillOnAUsbPrinterOnceAllowed() throws Exception {
        UsbDevice device = usbPrinter("TM-T20");
        startService();
        connectPrinter("TM-T20", 0);
        ByteArrayOutputStream bytes = drainUsb();
        printBill();
        File spool = new File(app.getFilesDir(), "printer");
        idleUntil(() -> spool.list().length == 0);
        app.sendBroadcast(new Intent("pt.torvelio.comandas.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idleUntil(() -> text(bytes).contains("\u001bi"));
        assertBill(text(bytes));
    }

    @Test
    public void printsTheBillOnTheLocalPrinter() throws Exception {
        usbPrinter("built-in");
        startService();
        connectPrinter("com.xcheng.printerservice", 3);
        ByteArrayOutputStream bytes = drainUsb();
        printBill();
        idleUntil(() -> text(bytes).contains("\u001dV\u0001"));
        assertBill(text(bytes));
    }

    @Test
    public void printsTheBillOnASharedPrinter() throws Exception {
        TcpPrinter printer = new TcpPrinter(null);
        printer.start(9100);
        try {
            startService();
            PrintSession.getInstance(app).setPrinterAddress("balcao");
            PrintSession.getInstance(app).setPrintLineChars(48);
            // The MAC is in no ARP table here, so its address falls back to 127.0.0.1.
            assertEquals("OK", command("1040|balcao|4|||48|||AA:BB:CC:DD:EE:FF"));
            printBill();
            idleUntil(() -> received(printer).contains("\u001bi"));
            assertBill(received(printer));
        } finally {
            printer.stop();
        }
    }
}
