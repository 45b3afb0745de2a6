/*
 * Android service that takes pipe-separated text commands, from loopback socket clients and from
 * local broadcasts, keeps the printer settings they carry, and prints text files dropped into the
 * "printer" folder under the app's files directory. onStartCommand sets up the Bluetooth manager,
 * registers the broadcast receiver, starts ServerThread and PrintFileThread and runs a first
 * printer scan. Socket clients and the broadcast receiver both go through handleCommand, where
 * command 1040 sets the printer fields that PrintFileThread reads on each pass. For USB printers,
 * file text is gathered in pendingPrintData and printed only when the permission broadcast reaches
 * usbPermissionReceiver. These fields are read and written from several threads: the service's
 * own, each client thread and the file thread.
 */
package pt.torvelio.comandas.services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.Constants;
import app.data.Logger;
import printer.escpos.BluetoothEscPosBuilder;
import printer.escpos.DeviceInfo;
import printer.escpos.EscPosPrinter;
import printer.escpos.LegacyPrinter;
import printer.escpos.PrinterDevice;
import printer.escpos.BluetoothPrinterService;
import app.core.common.escpos.PrinterScanner;
import printer.escpos.connection.usb.UsbConnection;
import app.core.common.escpos.connection.shared.SharedConnection;
import app.core.common.escpos.connection.tcp.TcpConnection;
import app.core.common.escpos.connection.usb.UsbDeviceLink;
import app.core.common.escpos.connection.usb.UsbDeviceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class HardwareService extends Service {

    /**
     * Compared with the Constants.ConnectionType codes to choose how a file is printed; stays 0
     * until a 1040 command gives a type.
     */
    private int printerType;
    /**
     * Null until the first 1040 command, and PrintFileThread leaves every file in place while it
     * is null; it also names the Bluetooth or USB device to look up.
     */
    private String printerName;
    private int printerEncoding;
    /**
     * Defaults below are kept for any 1040 field sent empty.
     */
    private int printerDpi = 203;
    /**
     * Held as a float but cast to int for each printer; the USB permission path passes one less,
     * so 48 becomes 47.
     */
    private float printerLineChars = 48;
    /**
     * Derived from the line-character count: 48 gives 68, 32 gives 48, 24 gives 34; any other
     * count leaves the previous width.
     */
    private float printerWidth = 68;
    private String printerIp;
    private int printerPort = TcpConnection.DEFAULT_PORT;
    private String printerMac;
    /**
     * Replaced on each connectBluetoothPrinter call that finds a device; while null, Bluetooth
     * files are skipped and tried again later.
     */
    private BluetoothEscPosBuilder bluetoothPrinter;
    /**
     * Set once the print thread has made its first Bluetooth connection attempt, so that attempt
     * and its one-second wait happen only then.
     */
    private boolean bluetoothReady = false;
    /**
     * Entries read "model=connection type code"; searchPrinters swaps in a whole new list rather
     * than editing this one.
     */
    private volatile ArrayList<String> printerList = new ArrayList<>();
    /**
     * Names of files already handled; a file named here is never read again, even if a new file
     * later reuses the name.
     */
    private ArrayList<String> printedFiles;
    private BluetoothPrinterService printerManager;
    private PrinterScanner printerScanner;
    /**
     * USB text waiting for permission; several files join with newlines, and it is emptied only
     * after a successful print.
     */
    private String pendingPrintData;
    private ReadyCallback readyListener;
    /**
     * PrintFileThread loops only while this field points at it, so setting it to null stops the
     * loop.
     */
    private volatile Thread printFileThread;
    /**
     * Kept so onDestroy can close it, which makes the blocked accept in ServerThread throw and end
     * that thread.
     */
    private volatile ServerSocket serverSocket;

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (this.printFileThread != null) {
                // The interrupt cuts a sleep short, and clearing the field makes the thread's loop
                // check fail so it exits.
                this.printFileThread.interrupt();
                this.printFileThread = null;
            }

            if (this.serverSocket != null) {
                this.serverSocket.close();
            }

            if (this.printerManager != null) {
                this.printerManager.close();
            }

            if (commandReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Unregistering throws if requestUsbPermission never registered the receiver, which
            // happens when no USB device was found, so that failure is caught on its own.
            try {
                unregisterReceiver(this.usbPermissionReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every start request: each call clears printedFiles, builds a new Bluetooth manager,
     * registers the command receiver and starts another ServerThread, while the file thread is
     * started only once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logService(HardwareService.this, "Starting HardwareService...");

        this.printedFiles = new ArrayList<>();

        try {
            // If this fails, printerManager stays null, the scanner is never made and Bluetooth
            // selection in 1040 throws and is caught in handleCommand.
            this.printerManager = new BluetoothPrinterService(getApplicationContext());
            this.printerManager.initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("SERVICE_COMMAND"));
        new ServerThread().start();

        if (this.printFileThread == null) {
            this.printFileThread = new PrintFileThread();
            this.printFileThread.start();
        }

        // Fills printerList at start so the first 101 command already has entries to return.
        searchPrinters(Constants.DeviceFilter.ALL.getCode());

        // The system will not recreate the service after killing it; a new start request is
        // needed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the device named is known to the manager and connect returned without
     * throwing; returns false with no manager, no such device, or any exception, which is logged
     * as a crash.
     */
    private boolean connectBluetoothPrinter(String printerName) {
        try {
            if (this.printerManager != null) {
                BluetoothDevice device = this.printerManager.findDevice(printerName, getApplicationContext());

                if (device != null) {
                    this.bluetoothPrinter = new BluetoothEscPosBuilder(this.printerManager.getPrinter(), device);
                    this.bluetoothPrinter.connect();

                    return true;
                }
            }
        } catch (Exception e) {
            Logger.logCrash(HardwareService.this, "Setup Bluetooth Printer", e.getMessage(), e.getStackTrace());
        }

        return false;
    }

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Each call starts its own thread that waits about two seconds and then calls whatever
     * listener the field holds at that moment, so a later call with null cancels a pending
     * callback and two quick calls fire the newest listener twice.
     */
    public void setReadyListener(ReadyCallback listener) {
        this.readyListener = listener;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (HardwareService.this.readyListener != null) {
                    HardwareService.this.readyListener.onReady();
                }
            }
        }).start();
    }

    /**
     * Only the PRINTERS and ALL filter codes lead to a scan; any other code leaves printerList as
     * it was.
     */
    private void searchPrinters(int type) {
        boolean printersWanted = (type == Constants.DeviceFilter.PRINTERS.getCode() || type == Constants.DeviceFilter.ALL.getCode());

        if (printersWanted) {
            Logger.logService(HardwareService.this, "Searching printers.");
            // Filled apart and then put in place, so that a 101 answered meanwhile reads a whole list
            ArrayList<String> printers = new ArrayList<>();

            // The scanner is made lazily and only once a Bluetooth manager exists; without one the
            // list is replaced by an empty list.
            if ((this.printerScanner == null) && (this.printerManager != null)) {
                this.printerScanner = new PrinterScanner(this, this.printerManager);
            }

            if (this.printerScanner != null) {
                for (DeviceInfo info : this.printerScanner.getEmbeddedPrinters()) {
                    // Embedded printers come first, then USB, then network, in the order the
                    // scanner returns them.
                    printers.add(String.format("%s=%d", info.getModel(), info.getConnectionType()));
                }

                for (DeviceInfo info : this.printerScanner.getUsbPrinters()) {
                    printers.add(String.format("%s=%d", info.getModel(), info.getConnectionType()));
                }

                for (DeviceInfo info : this.printerScanner.getNetworkPrinters()) {
                    printers.add(String.format("%s=%d", info.getModel(), info.getConnectionType()));
                }
            }
            printerList = printers;
        }
    }

    /**
     * Returns an empty string for null or empty input, an unknown command, or any exception such
     * as a missing field or a non-numeric value; fields set before the exception keep their new
     * values.
     */
    private String handleCommand(String cmd) {
        String response = "";

        try {
            if ((cmd != null) && (!cmd.isEmpty())) {
                // Commands are pipe-separated fields, optionally wrapped in ANDROID_START| ... |ANDROID_END
                cmd = cmd.replace("ANDROID_START|", "").replace("|ANDROID_END", "");
                // The limit of -1 keeps trailing empty fields, so "1040|P|||||||" still yields
                // eight fields and an empty field can mean "keep the current value". For example
                // "ANDROID_START|1041|ANDROID_END" reduces to the single field "1041".
                String[] parameters = cmd.split("\\|", -1);

                if (parameters.length > 0) {
                    // These command codes are handled without writing to the service log.
                    if (
                        (!parameters[0].equals("803")) &&
                        (!parameters[0].equals("1301")) &&
                        (!parameters[0].equals("1302")) &&
                        (!parameters[0].equals("VPNCMD"))
                    ) {
                        Logger.logService(HardwareService.this, "Command received: " + parameters[0]);
                    }

                    switch (parameters[0]) {
                        // Answers with the list from the previous scan and only then rescans, so a
                        // change in printers shows up on the next 101; two entries give
                        // "m1=c1|m2=c2|" with a trailing pipe.
                        case "101":
                            Logger.logService(HardwareService.this, "Getting printer list.");
                            StringBuilder builder = new StringBuilder();

                            for (String device : this.printerList) {
                                builder.append(String.format("%s|", device));
                            }

                            searchPrinters(Constants.DeviceFilter.PRINTERS.getCode());
                            response = builder.toString();
                            break;

                        case "1040":
                            // Fields by position: 1 name, 2 type, 3 encoding, 4 DPI, 5 line
                            // characters, 6 IP, 7 port, 8 MAC. At least eight fields are needed,
                            // and nine when the type is SHARED.
                            this.printerName = parameters[1];
                            Logger.logService(HardwareService.this, String.format("Printer: %s.", this.printerName));

                            String type = parameters[2];
                            if (!type.isEmpty()) {
                                // A non-numeric type throws here and ends the command, leaving the
                                // name already updated and the reply empty.
                                this.printerType = Integer.parseInt(type);
                            }
                            Logger.logService(HardwareService.this, String.format("Printer Type: %d.", this.printerType));

                            String encoding = parameters[3];
                            if (!encoding.isEmpty()) {
                                this.printerEncoding = Integer.parseInt(encoding);
                                Logger.logService(HardwareService.this, String.format("Printer Encoding: %d.", this.printerEncoding));
                            }

                            String dpi = parameters[4];
                            if (!dpi.isEmpty()) {
                                this.printerDpi = Integer.parseInt(dpi);
                                Logger.logService(HardwareService.this, String.format("Printer DPI: %d.", this.printerDpi));
                            }

                            String lineChars = parameters[5];
                            if (!lineChars.isEmpty()) {
                                this.printerLineChars = Integer.parseInt(lineChars);
                                Logger.logService(HardwareService.this, String.format("Printer Line Chars: %f.", this.printerLineChars));

                                // The width switch compares the raw text, so "048" parses as 48
                                // line characters but leaves the width unchanged.
                                switch (lineChars) {
                                    case "48":
                                        this.printerWidth = 68;
                                        break;

                                    case "32":
                                        this.printerWidth = 48;
                                        break;

                                    case "24":
                                        this.printerWidth = 34;
                                        break;
                                }
                            }

                            String ip = parameters[6];
                            if (!ip.isEmpty()) {
                                this.printerIp = ip;
                                Logger.logService(HardwareService.this, String.format("Printer IP Address: %s.", this.printerIp));
                            }

                            String port = parameters[7];
                            if (!port.isEmpty()) {
                                this.printerPort = Integer.parseInt(port);
                                Logger.logService(HardwareService.this, String.format("Printer Port: %d.", this.printerPort));
                            }

                            // The type tested may be one from an earlier command when field 2 was
                            // sent empty.
                            if (this.printerType == Constants.ConnectionType.SHARED.getCode()) {
                                String mac = parameters[8];
                                if (!mac.isEmpty()) {
                                    this.printerMac = mac;
                                    Logger.logService(HardwareService.this, String.format("Printer MAC Address: %s.", this.printerMac));
                                }
                            } else if (this.printerType == Constants.ConnectionType.USB.getCode()) {
                                // Asks for USB permission at once so the grant may already be in
                                // place when files arrive.
                                requestUsbPermission();
                            } else if (this.printerType == Constants.ConnectionType.BLUETOOTH.getCode()) {
                                // Throws when the Bluetooth manager failed to start; the exception
                                // is caught below and the reply is empty instead of "OK".
                                this.printerManager.selectDevice(this.printerName);
                            }

                            response = "OK";
                            break;

                        case "1041":
                            // Replies "OK" whether or not the connection was made.
                            connectBluetoothPrinter(this.printerName);
                            response = "OK";
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logService(HardwareService.this, String.format("Error! %s", e.getMessage()));
        }

        return response;
    }

    /**
     * Looks up the USB device by printerName and, when both it and the USB manager exist,
     * registers usbPermissionReceiver and asks the system for permission; the answer arrives as a
     * broadcast that prints pendingPrintData. Called from command 1040 and for every USB file
     * found.
     */
    private void requestUsbPermission() {
        try {
            Logger.logService(HardwareService.this, String.format("Checking USB connection for printer %s", this.printerName));
            UsbDeviceLink device = UsbDeviceLocator.getConnection(HardwareService.this, this.printerName);
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            Logger.logService(HardwareService.this, String.format("USB Connection %s.", (device == null ? "NULL" : "OK")));
            Logger.logService(HardwareService.this, String.format("USB Manager %s.", (manager == null ? "NULL" : "OK")));

            if ((device != null) && (manager != null)) {
                Logger.logService(HardwareService.this, "Requesting USB permission...");
                // The PendingIntent is mutable because the system adds the device and grant extras
                // to it before broadcasting.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("pt.torvelio.comandas.USB_PERMISSION"), PendingIntent.FLAG_MUTABLE);
                IntentFilter filter = new IntentFilter("pt.torvelio.comandas.USB_PERMISSION");
                registerReceiver(this.usbPermissionReceiver, filter);
                manager.requestPermission(device.getUsbDevice(), permissionIntent);
                Logger.logService(HardwareService.this, "USB permission requested.");
            }
        } catch (Exception e) {
            Logger.logCrash(HardwareService.this, "HardwareService", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service through the socket or local
        // broadcasts.
        return null;
    }

    /**
     * Accepts connections on a loopback port and gives each client its own thread; the loop ends
     * only on an IOException, such as when onDestroy closes the socket or the bind fails because
     * the port is taken.
     */
    public class ServerThread extends Thread {

        @Override
        public void run() {
            int port = Constants.DEFAULT_PORT;
            Logger.logService(HardwareService.this, "Starting ServerThread...");

            try {
                ServerSocket serverSocket = new ServerSocket();
                // Set before bind so the port can be bound again while an earlier connection on it
                // is still closing.
                serverSocket.setReuseAddress(true);
                // The app reaches the service from this device only, so the port takes no other host's commands
                serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                HardwareService.this.serverSocket = serverSocket;
                Logger.logService(HardwareService.this, "Server is listening on port " + port);

                while (true) {
                    Socket socket = serverSocket.accept();
                    Logger.logService(HardwareService.this, "New client connected");

                    new ClientThread(socket).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Line protocol: each line read is one command and gets exactly one reply line, an empty line
     * when handleCommand returns nothing.
     */
    public class ClientThread extends Thread {

        private Socket socket;

        public ClientThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                InputStream input = this.socket.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                OutputStream output = this.socket.getOutputStream();
                // Autoflush makes each println send its reply at once, without waiting for more
                // output.
                PrintWriter writer = new PrintWriter(output, true);
                String cmd;

                reader.mark(10000);

                // Ends when the client closes its side and readLine returns null.
                while ((cmd = reader.readLine()) != null) {
                    Logger.logService(HardwareService.this, "Received line: " + cmd);
                    writer.println(handleCommand(cmd));
                }

                reader.reset();
                this.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closes the socket on every way out of run, including after an error.
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Polls the folder every half second; a file is recorded and deleted only once it has been
     * handled, so a file that is skipped or throws is read again on the next pass.
     */
    public class PrintFileThread extends Thread {

        @Override
        public void run() {
            while (printFileThread == this) {
                try {
                    // An interrupt from onDestroy ends this sleep early; the exception is logged
                    // as a crash and the loop check then sees the cleared field.
                    Thread.sleep(500);
                    File folder = new File(getFilesDir() + "/printer/");
                    File[] files = folder.listFiles();

                    if (files != null) {
                        for (File file: files) {
                            if (!printedFiles.contains(file.getName())) {
                                FileInputStream input = new FileInputStream(file);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                                String current = "";
                                String line;

                                while ((line = reader.readLine()) != null) {
                                    // Lines are joined with no separator, so the file's own line
                                    // breaks are lost, and only the two-character text backslash-n
                                    // becomes a newline: lines "A\nB" and "C" give "A", a newline,
                                    // then "BC".
                                    current += line;
                                }

                                reader.close();
                                current = current.replace("\\n", "\n");

                                // A file waits until a printer is configured
                                if (!current.isEmpty() && printerName != null) {
                                    // An empty file is neither printed nor deleted and is read
                                    // again on each pass.
                                    Logger.logService(HardwareService.this, String.format("Found a file %s.", file.getName()));

                                    if (printerType == Constants.ConnectionType.USB.getCode()) {
                                        Logger.logService(HardwareService.this, String.format("Printing file %s.", file.getName()));
                                        // Files found before the permission arrives are printed together
                                        pendingPrintData = (pendingPrintData == null || pendingPrintData.isEmpty()) ? current : pendingPrintData + "\n" + current;
                                        requestUsbPermission();
                                    } else if (printerType == Constants.ConnectionType.BLUETOOTH.getCode()) {
                                        Logger.logService(HardwareService.this, String.format("Printing file %s.", file.getName()));

                                        // The first Bluetooth file triggers a connection attempt
                                        // and a one-second pause before printing is tried.
                                        if (!bluetoothReady) {
                                            boolean found = connectBluetoothPrinter(printerName);

                                            try {
                                                Thread.sleep(1000);
                                                bluetoothReady = found;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // No device found yet, so the file stays for a later pass.
                                        if (bluetoothPrinter != null) {
                                            if (!printerManager.isConnected()) {
                                                // Retries the connection for up to 30 seconds, then
                                                // marks the printer ready whether or not it
                                                // connected.
                                                long timeout = System.currentTimeMillis() + 30000L;

                                                do {
                                                    connectBluetoothPrinter(printerName);
                                                } while ((!printerManager.isConnected()) && (System.currentTimeMillis() < timeout));

                                                try {
                                                    Thread.sleep(1000);
                                                    bluetoothReady = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // If the printer is not paired the file stays and is
                                            // tried again on the next pass.
                                            if (printerManager.isPaired()) {
                                                LegacyPrinter printer = new LegacyPrinter(bluetoothPrinter, printerDpi, printerWidth, (int) printerLineChars, printerEncoding);
                                                printer.print(current);
                                            } else continue; // Kept until the printer connects
                                        } else continue;
                                    } else if (printerType == Constants.ConnectionType.TCP.getCode()) {
                                        Logger.logService(HardwareService.this, String.format("Printing file %s.", file.getName()));
                                        // A new TCP connection to the configured address and port
                                        // is made for each file.
                                        EscPosPrinter printer = new EscPosPrinter(new TcpConnection(printerIp, printerPort), printerDpi, printerWidth, (int) printerLineChars, printerEncoding);
                                        printer.print(current);
                                    } else if (printerType == Constants.ConnectionType.SHARED.getCode()) {
                                        // Shared printers are reached by MAC address and name, and
                                        // this path feeds paper after the text.
                                        EscPosPrinter printer = new EscPosPrinter(new SharedConnection(HardwareService.this, printerMac, printerName), printerDpi, printerWidth, (int) printerLineChars, printerEncoding);
                                        printer.printAndFeed(current);
                                    } else if (printerType == Constants.ConnectionType.LOCAL.getCode()) {
                                        Logger.logService(HardwareService.this, String.format("Printer: %s", printerName));

                                        // Only this one local printer name leads to printing; for
                                        // any other name, as for a type with no branch, the file
                                        // is still recorded and deleted without being printed.
                                        if (printerName.equals("com.xcheng.printerservice")) {
                                            PrinterDevice printer = new PrinterDevice(new UsbConnection(getApplicationContext()), printerDpi, printerWidth, (int) printerLineChars, printerEncoding);

                                            try {
                                                Thread.sleep(1000);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            printer.print(current);
                                        }
                                    }

                                    // Recorded before deletion so that a file whose delete fails
                                    // is not printed twice.
                                    printedFiles.add(file.getName());
                                    Logger.logService(HardwareService.this, String.format("Printed file %s. Deleting...", file.getName()));
                                    file.delete();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading or printing leaves the file unrecorded, so it is
                    // tried again on the next pass.
                    Logger.logCrash(HardwareService.this, "HardwareService", e.getMessage(), e.getStackTrace());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles local broadcasts with action SERVICE_COMMAND and answers with a SERVICE_RESPONSE
     * broadcast, which any receiver of that action sees, not only the sender.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("COMMAND");
            Logger.logService(context, String.format("New service intent received with %s.", cmd));
            Intent response = new Intent("SERVICE_RESPONSE");
            response.putExtra("RESPONSE", handleCommand(cmd));
            LocalBroadcastManager.getInstance(HardwareService.this).sendBroadcast(response);
        }
    };

    /**
     * Prints the waiting USB text once the system grants permission; a denial or a print failure
     * leaves pendingPrintData as it is, so later USB files are added to it.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("pt.torvelio.comandas.USB_PERMISSION".equals(intent.getAction())) {
                synchronized (this) {
                    UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if ((manager != null) && (device != null)) {
                            try {
                                if ((pendingPrintData != null) && (!pendingPrintData.isEmpty())) {
                                    // A fresh USB connection is looked up by printerName, and the
                                    // line length passed is one below the configured count.
                                    EscPosPrinter printer = new EscPosPrinter(UsbDeviceLocator.getConnection(HardwareService.this, printerName), printerDpi, printerWidth, (int) (printerLineChars - 1), printerEncoding);
                                    printer.print(pendingPrintData);
                                    // Cleared only after print returns, so text whose print threw
                                    // is kept for the next grant.
                                    pendingPrintData = "";
                                }
                            } catch (Exception e) {
                                Logger.logCrash(HardwareService.this, "HardwareService", e.getMessage(), e.getStackTrace());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };
}
