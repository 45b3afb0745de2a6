/*
 * Drives the real HardwareService under Robolectric for its subclasses: setUp resets permissions,
 * singletons and recorded USB connections, startService runs the service, and command, printBill
 * and the printer builders give it work. The service's handlers run only when the main looper is
 * idled, so every wait goes through idleUntil, which idles the looper in short rounds while other
 * threads (the command client, the USB drain) make progress. USB output is captured through the
 * KeepingUsbManager shadow and drainUsb, Bluetooth output is read from the shadow socket with
 * readJob, and both are decoded as UTF-8 for assertBill.
 */
package pt.torvelio.comandas.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.data.Category;
import app.data.HardwareServiceClient;
import app.data.PrintSession;
import app.data.ReceiptItem;
import app.data.ReceiptPrinter;

/**
 * Starts HardwareService as the launcher does, sends it commands through the app's own client,
 * and holds the shadow printers: a bonded Bluetooth one and a USB one whose opened connections
 * are kept, so that a reader can drain what is written to them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceTestBase.KeepingUsbManager.class)
public abstract class ServiceTestBase {
    protected Application app;
    protected ServiceController<HardwareService> service;

    @Implements(UsbManager.class)
    public static class KeepingUsbManager extends ShadowUsbManager {
        /**
         * Static so the static drainUsb can reach it, and synchronized because the app adds to it
         * on its own threads while the drain thread polls it.
         */
        static final List<UsbDeviceConnection> opened = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            // Recording each connection is this shadow's only change; drainUsb reads the first
            // entry of this list.
            opened.add(connection);
            return connection;
        }
    }

    @Before
    public void setUp() {
        ShadowLog.setCaptureLogsEnabled(false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Static fields outlive a single test, so both instance fields are set back to null before
        // each test.
        ReflectionHelpers.setStaticField(PrintSession.class, "instance", null);
        ReflectionHelpers.setStaticField(ReceiptPrinter.class, "instance", null);
        // The list is static; without clearing it, drainUsb could pick up a connection opened in
        // an earlier test.
        KeepingUsbManager.opened.clear();
    }

    @After
    public void tearDown() {
        // Tests that never call startService leave this null; JUnit builds a new test object for
        // each test, so no earlier service is seen here.
        if (service != null) {
            service.destroy();
        }
    }

    protected void startService() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(HardwareService.class).create().startCommand(0, 1);
    }

    /** Sends a command as PrintSession does, through HardwareServiceClient, while the main looper runs. */
    protected String command(String command) throws Exception {
        // Read on the test thread, before the client thread starts.
        String deviceId = PrintSession.getInstance(app).getDeviceId();
        // The client blocks on its TCP request, and the service can only answer while the main
        // looper is idled, so the request runs on its own thread and this thread keeps idling.
        FutureTask<String> task = new FutureTask<>(() -> {
            HardwareServiceClient client = new HardwareServiceClient(app, deviceId, command, 10000);
            client.sendTcpRequest();
            client.disconnect();
            return client.getResponse();
        });
        new Thread(task).start();
        idleUntil(task::isDone);
        // Returns the response, or rethrows what the client threw, wrapped in an
        // ExecutionException.
        return task.get();
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A 20-second limit for each wait; with 20 ms rounds this is about a thousand looper
        // idles.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Checked only after the condition has just been found false, so a condition that is
            // already true returns at once without idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            // Gives the other threads time to write or answer before the next check.
            Thread.sleep(20);
        }
    }

    /** Idles the main looper while draining a stream until its text holds the cut. */
    protected static String readJob(InputStream input, String cut) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        idleUntil(() -> {
            try {
                // available() keeps the single-byte read from blocking; the rest of the stream is
                // read in later rounds.
                while (input.available() > 0) {
                    bytes.write(input.read());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // ISO-8859-1 maps each byte to exactly one char, so the control sequence is found
            // whatever bytes surround it.
            return bytes.toString(StandardCharsets.ISO_8859_1).contains(cut);
        });
        // The job is then decoded as UTF-8, as text does for USB output.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static BluetoothDevice bluetoothPrinter(String name) {
        // The address is fixed, so each call configures the same device and leaves it as the
        // adapter's only bonded device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x0680)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    protected UsbDevice usbPrinter(String name) {
        // Address 0x01 has bit 7 clear, so by the USB standard this is a bulk OUT endpoint with
        // 64-byte packets.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mProductName", name);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[]{configuration});
        // Registers the device with the shadow UsbManager, so the device list the app gets from
        // UsbManager holds it.
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** What the app writes to the USB connection it opens, drained on a thread of its own. */
    protected static ByteArrayOutputStream drainUsb() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> {
            try {
                // Waits for the app to open a connection and for that connection's shadow to set
                // up its outgoing pipe; only the first connection opened is drained.
                while (KeepingUsbManager.opened.isEmpty()
                        || ReflectionHelpers.getField(shadowOf(KeepingUsbManager.opened.get(0)), "outgoingDataPipedInputStream") == null) {
                    Thread.sleep(10);
                }
                InputStream input = shadowOf(KeepingUsbManager.opened.get(0)).getOutgoingDataStream();
                byte[] buffer = new byte[4096];
                // Ends when read returns -1 (the writing side has closed), or through the catch
                // below when the pipe fails.
                for (int count; (count = input.read(buffer)) > 0; ) {
                    // Synchronized on the same object as text, so a reader sees whole chunks.
                    synchronized (bytes) {
                        bytes.write(buffer, 0, count);
                    }
                }
            } catch (Exception e) {
                // The writer is gone
            }
        });
        // A daemon thread left blocked on read does not keep the JVM alive after the tests.
        drain.setDaemon(true);
        drain.start();
        return bytes;
    }

    protected static String text(ByteArrayOutputStream bytes) {
        synchronized (bytes) {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The bill of an order with three lines, its description escaped, set up as the screens do. */
    protected void printBill() {
        ArrayList<ReceiptItem> items = new ArrayList<>();
        items.add(new ReceiptItem(1, 2, 10, "101", "Bife <grelhado>", 25.0, "", false, false, "", "", "", 1));
        items.add(new ReceiptItem(2, 1, 11, "102", "Agua [1L]", 1.5, "", false, false, "", "", "", 2));
        items.add(new ReceiptItem(3, 3, 12, "103", "Cafe", 2.7, "sem acucar", false, false, "", "", "", 3));
        ArrayList<Category> orders = new ArrayList<>();
        // The 29.2 total is 25.0 + 1.5 + 2.7 from the three items, and their second arguments 2 +
        // 1 + 3 give the 6.00 that assertBill expects.
        orders.add(new Category(7, "Mesa 7", "", 0, null, items, 29.2, 0, "", "7"));
        PrintSession session = PrintSession.getInstance(app);
        session.setOrders(orders);
        // 7 is the first argument of the Category above.
        session.selectCurrentOrder(7);
        ReceiptPrinter.getInstance(app).printReceipt();
    }

    protected static void assertBill(String printed) {
        // Each part only has to appear somewhere in the printed text; for the first item, 25.00 /
        // 2 gives the unit price 12.50, and its description's angle brackets must be printed as
        // they were given.
        for (String part : new String[]{"101 Bife <grelhado>", "102 Agua [1L]", "103 Cafe", "sem acucar", " 2.00 UN   12.50   25.00",
                "Qtde. total de itens", "6.00", "Valor total R$", "Valor a Pagar R$", "29.20"}) {
            assertTrue(part + " in " + printed, printed.contains(part));
        }
    }
}
