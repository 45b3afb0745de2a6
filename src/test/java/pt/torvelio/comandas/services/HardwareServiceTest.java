package pt.torvelio.comandas.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    public void keepsTheBillUntilItsBluetoothPrinterIsFound() throws Exception {
        startService();
        PrintSession.getInstance(app).setPrinterAddress("BTP-58");
        PrintSession.getInstance(app).setPrintLineChars(48);
        assertEquals("OK", command("1040|BTP-58|1|||48|||"));
        printBill();
        // The printer is out of reach: the bill is tried again, and kept.
        File spool = new File(app.getFilesDir(), "printer");
        File log = new File(app.getExternalFilesDir("/").getParent(), "logs/ComandasService.log");
        idleUntil(() -> spool.list().length == 0 || (log.exists() && read(log).split("Printing file").length > 2));
        assertEquals(1, spool.list().length);
        BluetoothDevice device = bluetoothPrinter("BTP-58");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertBill(readJob(shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)).getOutputStreamSink(), "\u001dV\u0001"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        // A second bill before the permission arrives is printed with the first.
        printBill();
        idleUntil(() -> spool.list().length == 0);
        app.sendBroadcast(new Intent("pt.torvelio.comandas.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idleUntil(() -> text(bytes).contains("\u001bi"));
        assertBill(text(bytes));
        idleUntil(() -> text(bytes).indexOf("\u001bi") != text(bytes).lastIndexOf("\u001bi"));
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
