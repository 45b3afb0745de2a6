/*
 * Fills the form from stored values on create. It builds the printer list in two steps: the stored
 * printer first, then names fetched on a background thread and added on the main thread. OK saves
 * every field and hands the printer to the shared PrintSession, which connects it. It then sends
 * the connect request and either moves on to login or shows an error dialog with the resolved
 * address.
 */
package pt.torvelio.comandas.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.data.Callback;
import app.data.Constants;
import app.data.DeviceSpinnerAdapter;
import app.data.HardwareServiceClient;
import app.data.PrintSession;
import app.data.ReceiptUtils;
import app.data.RequestParam;
import app.data.ServerRequestTask;

import pt.torvelio.comandas.R;

/**
 * Sets the preferences that the app reads and nothing else writes: the server address, auto-login
 * and the printer (type, device, address). OK stores them and checks the server with "connect":
 * a result of 1 opens the login screen, anything else shows the server error and stays.
 */
public class SetupActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    private EditText serverField, printerLocationField;
    private CheckBox autoLoginBox;
    private Spinner printerTypeSpinner, printerSpinner;

    private final ArrayList<String> printers = new ArrayList<>();
    private DeviceSpinnerAdapter printerAdapter;

    private ServerRequestTask connectTask;
    private AlertDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        preferences = getSharedPreferences("prefs", MODE_PRIVATE);

        serverField = findViewById(R.id.etServer);
        autoLoginBox = findViewById(R.id.cbAutoLogin);
        printerTypeSpinner = findViewById(R.id.spinnerPrinterType);
        printerSpinner = findViewById(R.id.spinnerPrinter);
        printerLocationField = findViewById(R.id.etPrinterLocation);

        // Prefilled with what is stored, a config.xml import among it.
        serverField.setText(preferences.getString("pt.torvelio.comandas.PREFERENCE_SERVER", ""));
        autoLoginBox.setChecked(preferences.getBoolean("pt.torvelio.comandas.PREFERENCE_AUTO_LOGIN", false));
        printerLocationField.setText(preferences.getString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", ""));

        // The types are listed in their declared order; the stored value is a type's code.
        ArrayList<String> types = new ArrayList<>();
        // Defaults to code 0 when nothing is stored; if no type has the stored code, selection
        // stays 0, the first type.
        int storedType = preferences.getInt("pt.torvelio.comandas.PREFERENCE_PRINTER_TYPE", 0);
        int selection = 0;

        for (Constants.ConnectionType type : Constants.ConnectionType.values()) {
            if (type.getCode() == storedType) {
                // Taken before the add, so types.size() is this type's index; for example, the
                // third type matches at index 2.
                selection = types.size();
            }

            types.add(type.name());
        }

        // Spinner positions equal ConnectionType.values() indices, which onButtonOkClicked relies
        // on to map the selection back to a code.
        printerTypeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, types));
        printerTypeSpinner.setSelection(selection);

        // The stored printer comes first, then those that HardwareService finds.
        String storedPrinter = preferences.getString("pt.torvelio.comandas.PREFERENCE_PRINTER", "");

        // An empty stored value means no printer was chosen, so the list starts empty.
        if (!storedPrinter.isEmpty()) {
            printers.add(storedPrinter);
        }

        printerAdapter = new DeviceSpinnerAdapter(this, printers, R.drawable.logo);
        printerSpinner.setAdapter(printerAdapter);

        loadPrinters();
    }

    private void loadPrinters() {
        // Command 101 answers "name=type|name=type|...". The client blocks, so it runs off the
        // main thread, and the names are added on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HardwareServiceClient client = new HardwareServiceClient(SetupActivity.this, PrintSession.getInstance(SetupActivity.this).getDeviceId(), "101", 5000);
                client.sendTcpRequest();
                client.disconnect();

                final String response = client.getResponse();

                // List and adapter changes must happen on the main thread, so the parsing runs
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (String device : response.split("\\|")) {
                            // Keeps what precedes the last '=', so "Bar=2" gives "Bar", a name
                            // that itself holds '=' keeps it, and an entry without '=' is kept
                            // whole.
                            String name = device.contains("=") ? device.substring(0, device.lastIndexOf('=')) : device;

                            // Skips empty pieces, such as the one an empty response splits into,
                            // and names already listed, such as the stored printer reported again.
                            if (!name.isEmpty() && !printers.contains(name)) {
                                printers.add(name);
                            }
                        }

                        printerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    public void onButtonOkClicked(View view) {
        final String server = serverField.getText().toString().trim();
        // Empty when the spinner holds no item, for example when nothing is stored and no printer
        // was found.
        String printer = printerSpinner.getSelectedItem() != null ? printerSpinner.getSelectedItem().toString() : "";
        String printerLocation = printerLocationField.getText().toString().trim();
        // The position maps straight back to a type code because the spinner holds values() in
        // order.
        int printerType = Constants.ConnectionType.values()[printerTypeSpinner.getSelectedItemPosition()].getCode();
        // A network printer goes by its address, as PrinterScanner lists it; on a first visit the
        // list does not hold it yet.
        if (printerType == Constants.ConnectionType.TCP.getCode()) printer = printerLocation;

        // apply writes to disk in the background, but the new values can be read at once.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pt.torvelio.comandas.PREFERENCE_SERVER", server);
        editor.putBoolean("pt.torvelio.comandas.PREFERENCE_AUTO_LOGIN", autoLoginBox.isChecked());
        editor.putString("pt.torvelio.comandas.PREFERENCE_PRINTER", printer);
        editor.putInt("pt.torvelio.comandas.PREFERENCE_PRINTER_TYPE", printerType);
        editor.putString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", printerLocation);
        editor.apply();

        // The running session takes the printer at once, and HardwareService is configured with it.
        PrintSession session = PrintSession.getInstance(this);
        session.setPrinterAddress(printer);
        session.setPrinterType(printerType);
        session.setPrinterLocation(printerLocation);
        session.connectPrinter();

        connectTask = new ServerRequestTask(this, server, "TRANSCEIVE", 500, new Callback() {
            @Override
            public void onData(Object result) {
                // Success needs a non-null ContentValues whose result is exactly 1; comparing
                // through Integer.valueOf(1).equals avoids unboxing a missing result.
                if (result != null && Integer.valueOf(1).equals(((ContentValues) result).getAsInteger("result"))) {
                    startActivity(new Intent(SetupActivity.this, LoginActivity.class));

                    // Finishing takes setup off the back stack, so going back from login does not
                    // return here.
                    finish();
                } else {
                    // connectTask is read inside its own callback; it was assigned before the task
                    // started, so it is set by then.
                    String ipInfo = ReceiptUtils.findIpAddress(connectTask.getResolvedServer());
                    showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), ipInfo));
                }
            }

            @Override
            public void onDone() {

            }
        });
        // THREAD_POOL_EXECUTOR runs this request in parallel instead of queueing it behind other
        // AsyncTasks on the serial default executor.
        connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RequestParam("op", "connect"));
    }

    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Kept so onPause can dismiss it; if several dialogs are shown, only the latest is held.
        errorDialog = builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing on pause avoids leaking the dialog window when the activity goes away with it
        // open.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }
}
