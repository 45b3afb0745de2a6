/*
 * Finds Bluetooth printers and connects one of them through a BluetoothConnection. The constructor
 * copies bonded devices into the discovered list and registers a receiver that adds each newly
 * found device once by address, and initialize starts a discovery that feeds it. getPrinters
 * filters that list by device class into DeviceInfo entries, and selectDevice connects the first
 * device whose name matches. Callbacks routed through ConnectionHandler set the connected and
 * paired flags, and close releases the connection and unregisters the receiver.
 */
package printer.escpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import app.bluetooth.ConnectionHandler;
import app.bluetooth.ConnectionHandler.PrintCallback;
import app.data.Constants;
import app.data.Logger;
import printer.bluetooth.BluetoothConnection;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothPrinterService implements PrintCallback {
    // The device class of an imaging printer, which BluetoothClass.Device has no name for.
    private static final int IMAGING_PRINTER = 0x0680;
    /**
     * Null when the device has no Bluetooth adapter; loadBondedDevices and initialize then return
     * without doing anything.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothConnection printer = null;
    /**
     * Cleared and rebuilt from discoveredDevices on every getPrinters call.
     */
    private ArrayList<DeviceInfo> printers = null;
    /**
     * Holds bonded devices and devices found by discovery; the receiver adds a found device only
     * when no entry has the same address, compared ignoring case.
     */
    private ArrayList<BluetoothDevice> discoveredDevices;
    private ArrayList<BluetoothDevice> bondedDevices = null;
    // Context context is a class variable for all methods within this class
    private Context context;
    /**
     * Set true by onDeviceConnected and false by onDeviceUnableToConnect; a lost connection leaves
     * it unchanged.
     */
    private boolean paired;
    /**
     * True from onDeviceConnected until onDeviceConnectionLost.
     */
    private boolean connected;

    public BluetoothPrinterService(Context context) {
        this.context = context;
        printers = new ArrayList<>();
        discoveredDevices = new ArrayList<>();
        bondedDevices = new ArrayList<>();
        connected = false;
        // The handler is given this service as its PrintCallback, so connection events reach the
        // onDevice methods of this class.
        printer = new BluetoothConnection(context, new ConnectionHandler(this));
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Now opening and listing bonded devices
        loadBondedDevices();
        // Runs after loadBondedDevices so the bonded devices are already there to copy; with
        // Bluetooth off at construction both lists stay empty until a discovery finds devices.
        syncBondedDevices();
        // Registered on the application context; close unregisters it from the same context, so
        // close should run only once per instance.
        registerDiscoveryReceiver();
    }

    /**
     * Accepts imaging printers and devices in the uncategorized or misc major classes. A device
     * with no name is listed under its address. Each call lists them anew.
     */
    private void collectPrinters() {
        printers.clear();
        for(BluetoothDevice dev : discoveredDevices) {
            // A device in the IMAGING major class passes only when its device class is
            // IMAGING_PRINTER, while any UNCATEGORIZED or MISC device passes whatever its minor
            // class.
            if (((dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                            && dev.getBluetoothClass().getDeviceClass() == IMAGING_PRINTER)
                    || dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)
                    || dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.MISC) {
                try {
                    if (dev != null && dev.getName() != null && !dev.getName().isEmpty()) {
                        // Each entry records the Bluetooth connection type code and the device
                        // address beside the shown name.
                        printers.add(new DeviceInfo(dev.getName(), Constants.ConnectionType.BLUETOOTH.getCode(), "", dev.getAddress()));
                    } else {
                        printers.add(new DeviceInfo(dev.getAddress(), Constants.ConnectionType.BLUETOOTH.getCode(), "", dev.getAddress()));
                    }
                } catch (Exception e) {
                    // An exception while reading one device is logged and that device is skipped;
                    // the loop goes on with the rest.
                    Logger.logService(context, "PrinterBluetoothService -> btDiscoveryReceiver -> error: " + e.getMessage());
                }
            }
        }
    }

    private void registerDiscoveryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.getApplicationContext().registerReceiver(discoveryReceiver, filter);
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.logService(context, "PrinterBluetoothService - discovery finished.");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean isExist = false;
                for (BluetoothDevice dev : discoveredDevices) {
                    // Matching by address ignoring case keeps a device reported several times, in
                    // one discovery or across several, as a single entry; the first stored object
                    // stays.
                    if (dev.getAddress().equalsIgnoreCase(device.getAddress())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    discoveredDevices.add(device);
                    Logger.logService(context, "PrinterBluetoothService - receiverDiscovery -> device: " + device.getName() + " " + device.getAddress());
                }
            }
        }
    };

    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onDeviceConnected() {
        Logger.logService(context, "PrinterBluetoothService - onDeviceConnected: true");
        this.connected = true;
        this.paired = true;
        Toast.makeText(context, "Bluetooth was paired", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceUnableToConnect() {
        this.paired = false;
        Logger.logService(context, "PrinterBluetoothService - onDeviceUnableToConnect");
    }

    @Override
    public void onDeviceConnectionLost() {
        Logger.logService(context, "PrinterBluetoothService - onDeviceConnectionLost: false");
        this.connected = false;
        Toast.makeText(context, "Bluetooth was unpaired", Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a discovery, whose found devices discoveryReceiver collects.
     */
    public void initialize() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Found devices arrive later through discoveryReceiver, so a getPrinters call right
            // after this may not include them yet.
            bluetoothAdapter.startDiscovery();
        }
    }

    public BluetoothConnection getPrinter() {
        if (printer != null) {
            return printer;
        }
        return null;
    }

    public void loadBondedDevices() {
        if (bluetoothAdapter == null) {
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Logger.logService(context, "Bluetooth Connection - device " + device.getName() + " " + device.getAddress());
                // Devices are appended without clearing bondedDevices, so each further call adds
                // the bonded devices again; syncBondedDevices skips any already in
                // discoveredDevices.
                bondedDevices.add(device);
            }
        }

    }

    public ArrayList<DeviceInfo> getPrinters() {
        // Filtering runs on each call, so the result shows the devices found so far; callers get
        // the same list object, which the next call clears and refills.
        collectPrinters();
        return printers;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isConnected() {
        return connected;
    }

    public void syncBondedDevices() {
        for(BluetoothDevice dev : bondedDevices) {
            // contains relies on BluetoothDevice.equals, so a bonded device that discovery already
            // added is not stored twice.
            if (!discoveredDevices.contains(dev)) {
                discoveredDevices.add(dev);
            }
        }
    }

    /**
     * cancel runs only while the printer is active. release runs every time, and the discovery
     * receiver is unregistered.
     */
    public void close() {
        if (printer.isActive()) {
            printer.cancel();
        }
        printer.release();
        context.getApplicationContext().unregisterReceiver(discoveryReceiver);
    }

    public boolean selectDevice(String name) {
        for (BluetoothDevice device : discoveredDevices) {
            // Only the first device whose non-null name matches ignoring case is used, and devices
            // with a null name are skipped.
            if (device.getName() != null && device.getName().equalsIgnoreCase(name)) {
                Logger.logService(context, "PrinterBluetoothService - device selected: " + device.getName());
                // An open connection is stopped before connecting to the newly chosen device.
                if (printer.getState() == BluetoothConnection.STATE_CONNECTED) {
                    printer.stop();
                }
                printer.connect(device);
                // True is returned right after connect is called; isConnected changes only when
                // onDeviceConnected runs.
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the same way as selectDevice but does not connect. Null is returned when nothing
     * matches; a null name throws inside the try, is logged with the given context, and also
     * yields null.
     */
    public BluetoothDevice findDevice(String name, Context context) {
        BluetoothDevice device = null;
        try {
            if (discoveredDevices != null && discoveredDevices.size() > 0) {
                for (BluetoothDevice dev : discoveredDevices) {
                    if (dev.getName() != null && dev.getName().toLowerCase().equals(name.toLowerCase())) {
                        device = dev;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logService(context, "Bluetooth Connection - Select Printer error " + e.getMessage());
        }
        return device;
    }

}
