package pt.torvelio.comandas.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import printer.bluetooth.BluetoothConnection;
import stubs.TcpPrinter;

/** The service's command port, 8888, on this device. */
public class CommandProtocolTest extends ServiceTestBase {

    @Test
    public void releasesItsPortAndReceiversWhenDestroyed() throws Exception {
        startService();
        idleUntil(() -> {
            try (Socket open = new Socket("127.0.0.1", 8888)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        service.destroy();
        service = null;
        try (ServerSocket port = new ServerSocket()) {
            port.setReuseAddress(true);
            port.bind(new InetSocketAddress(8888));
        }
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void answersOnItsPortAndThroughTheBroadcast() throws Exception {
        TcpPrinter printer = new TcpPrinter(null);
        printer.start(9100);
        try {
            app.getSharedPreferences("prefs", 0).edit().putString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", "127.0.0.1").commit();
            BluetoothDevice bluetooth = bluetoothPrinter("BTP-58");
            usbPrinter("TM-T20");
            startService();

            Socket socket = null;
            for (int i = 0; socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", 8888);
                } catch (Exception e) {
                    assertTrue(i < 50);
                    Thread.sleep(100);
                }
            }
            try (Socket open = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream()));
                PrintWriter out = new PrintWriter(open.getOutputStream(), true);
                out.println("ANDROID_START|101|ANDROID_END");
                assertEquals("BTP-58=1|TM-T20=0|127.0.0.1=2|", in.readLine());
                // Each answer searches again; the next lists each printer once still.
                out.println("ANDROID_START|101|ANDROID_END");
                assertEquals("BTP-58=1|TM-T20=0|127.0.0.1=2|", in.readLine());
                out.println("ANDROID_START|1040|caixa|2|2|180|32|127.0.0.1|9100||ANDROID_END");
                assertEquals("OK", in.readLine());
                out.println("1040|too|few");
                assertEquals("", in.readLine());
            }
            // Encoding 2, 32 chars on 48 mm at 180 dpi: 344 dots, so a QR code 43 bytes wide.
            File spool = new File(app.getFilesDir(), "printer");
            spool.mkdirs();
            try (FileWriter writer = new FileWriter(new File(spool, "PRINT1.txt"))) {
                writer.write("[L]a[R]b\\n[C]<qrcode>x</qrcode>\\n</cut>");
            }
            idleUntil(() -> new String(printer.received(), StandardCharsets.ISO_8859_1).contains("\u001bi"));
            String printed = new String(printer.received(), StandardCharsets.ISO_8859_1);
            assertTrue(printed.contains("\u001bt\u0002"));
            assertTrue(printed.replaceAll("(?s)\u001b[t!E\\-a].", "").contains("a" + " ".repeat(30) + "b"));
            assertTrue(printed.contains("\u001dv0\u0000+\u0000"));

            assertEquals("OK", command("1040|BTP-58|1|||||||"));
            assertEquals("OK", command("1041"));
            assertEquals("", command("999"));
            BluetoothSocket link = bluetooth.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID);
            idleUntil(link::isConnected);
        } finally {
            printer.stop();
        }
    }
}
