/*
 * Drives the app's start from the launcher, covering the first run, Setup, finding a server by
 * name, Login's checks and success, a server that is down, importing a config file, auto-login and
 * the reset action. Each test starts through the base class's launch, waitFor and tapLogin against
 * a PosBackend serving the seed data. Each test checks its outcome through the app's "prefs"
 * preferences, the activity stack and the texts on screen. Tests that stop a backend or start
 * another one undo it in a finally block, so the port is free or served again for the tests after
 * them.
 */
package pt.torvelio.comandas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.PrintSession;
import pt.torvelio.comandas.AppTestBase;
import pt.torvelio.comandas.R;
import stubs.PosBackend;

/** The start's jobs, each run from the launcher against the back-end stand-in. */
public class StartJobsTest extends AppTestBase {

    /**
     * Opens the same preferences file the app writes, in private mode 0, so assertions read
     * exactly the stored settings.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", 0);
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as EditText on the
     * activity top() returns.
     */
    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * Collects the simple class names in the stack's iteration order, so a test can compare the
     * whole back stack at once, e.g. MainActivity then LoginActivity.
     */
    private List<String> stackClasses() {
        List<String> names = new ArrayList<>();
        stack.forEach(controller -> names.add(controller.get().getClass().getSimpleName()));
        return names;
    }

    @Test
    public void aFirstStartAsksForThePermissionsStartsTheServiceAndOpensSetup() {
        launch(null);
        waitFor(SetupActivity.class);
        assertTrue(prefs().getBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", false));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN));
        assertNotNull("HardwareService started", service);
        // An empty server field on the first run shows that no server was stored yet.
        assertEquals("", text(R.id.etServer));
    }

    @Test
    public void setupStoresTheSettingsAndOpensLoginOnceTheServerAnswers() {
        launch(null);
        SetupActivity setup = waitFor(SetupActivity.class);
        ((Spinner) setup.findViewById(R.id.spinnerPrinterType)).setSelection(3);
        ((EditText) setup.findViewById(R.id.etPrinterLocation)).setText("127.0.0.1");

        // Nothing listens on port 1: the server error, and Setup stays.
        ((EditText) setup.findViewById(R.id.etServer)).setText("127.0.0.1:1");
        // This first click uses the unreachable address, so the app must not store it or leave
        // Setup.
        setup.findViewById(R.id.btOK).performClick();
        waitUntil(() -> dialogOf(setup) != null);
        assertTrue(texts(dialogOf(setup).getWindow().getDecorView()).toString().contains(setup.getString(R.string.stErroServidor)));
        dialogOf(setup).dismiss();
        // Dismissing the error leaves Setup on top, so the user can correct the server and try
        // again.
        assertEquals(setup, top());

        ((EditText) setup.findViewById(R.id.etServer)).setText(server);
        setup.findViewById(R.id.btOK).performClick();
        waitFor(LoginActivity.class);
        assertEquals(server, prefs().getString("pt.torvelio.comandas.PREFERENCE_SERVER", ""));
        // Spinner position 3 is stored as printer type 2, so the stored value is not the raw
        // spinner position.
        assertEquals(2, prefs().getInt("pt.torvelio.comandas.PREFERENCE_PRINTER_TYPE", 0));
        assertEquals("127.0.0.1", prefs().getString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", ""));
        // Setup is not in the stack, so it finished itself once the server answered and Login sits
        // directly above Main.
        assertEquals(List.of("MainActivity", "LoginActivity"), stackClasses());
    }

    @Test
    public void aServerGivenByNameIsFoundThroughTheRedirectServiceAndAnUnknownNameShowsTheServerError() throws Exception {
        // The seed gives the name restaurante1 the back-end stand-in's own address, port 8082.
        PosBackend named = new PosBackend("stubs/pos-seed.json");
        named.start(8082);
        // The finally block stops this second backend even when an assertion fails, so port 8082
        // is free for later tests.
        try {
            launch(null);
            SetupActivity setup = waitFor(SetupActivity.class);
            ((EditText) setup.findViewById(R.id.etServer)).setText("restaurante9");
            setup.findViewById(R.id.btOK).performClick();
            waitUntil(() -> dialogOf(setup) != null);
            assertTrue(texts(dialogOf(setup).getWindow().getDecorView()).toString().contains(setup.getString(R.string.stErroServidor)));
            dialogOf(setup).dismiss();

            ((EditText) setup.findViewById(R.id.etServer)).setText("restaurante1");
            setup.findViewById(R.id.btOK).performClick();
            waitFor(LoginActivity.class);
            tapLogin("ana", "1234");
            OrderActivity orders = waitFor(OrderActivity.class);
            List<String> shown = texts(orders.getWindow().getDecorView());
            // Seeing the seed's orders proves that the name resolved to a working back end and not
            // only to an address.
            assertTrue(shown.toString(), shown.containsAll(List.of("Comanda 10", "Comanda 11")));
        } finally {
            named.stop();
        }
    }

    @Test
    public void loginMarksAWrongFieldWithItsMessage() {
        // With settings already stored, the start skips Setup and opens Login directly.
        storeSettings();
        launch(null);
        LoginActivity login = waitFor(LoginActivity.class);

        // Each empty field gets its own required-field message.
        tapLogin("", "");
        assertEquals(login.getString(R.string.error_field_required), text(R.id.errorEtUser));
        assertEquals(login.getString(R.string.error_field_required), text(R.id.errorEtPassword));

        // A wrong password is marked on the password field, but an unknown user and a blocked user
        // are marked on the user field.
        tapLogin("ana", "9999");
        assertEquals(login.getString(R.string.error_incorrect_password), text(R.id.errorEtPassword));
        tapLogin("ze", "1234");
        assertEquals(login.getString(R.string.error_invalid_username), text(R.id.errorEtUser));
        tapLogin("carla", "0000");
        assertEquals(login.getString(R.string.error_user_blocked), text(R.id.errorEtUser));
        // None of these failures leaves Login.
        assertEquals(login, top());

        // A keyboard's "next" comes without a key event, and logs no one in.
        ((EditText) login.findViewById(R.id.etPassword)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(login, top());
    }

    @Test
    public void aLoginStoresTheSessionLoadsTheDataAndOpensTheOrders() {
        storeSettings();
        launch(null);
        waitFor(LoginActivity.class);
        tapLogin("ana", "1234");
        OrderActivity orders = waitFor(OrderActivity.class);
        // The seed's record for ana gives user id 5 and enterprise 1; the auto-login test stores
        // these same ids.
        assertEquals(5, prefs().getInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 0));
        assertEquals(1, prefs().getInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 0));
        assertEquals("ana", prefs().getString("pt.torvelio.comandas.PREFERENCE_USERNAME", ""));
        List<String> shown = texts(orders.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Comanda 10", "Comanda 11")));
        assertNotNull("products loaded", PrintSession.getInstance(app).getProducts());
        // HardwareService answered the 1040 command that configures the stored printer.
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.stConnectedToPrinter)));
    }

    @Test
    public void aLoginWithTheServerDownShowsTheServerErrorEachTime() throws Exception {
        storeSettings();
        launch(null);
        LoginActivity login = waitFor(LoginActivity.class);
        // The port is the text after the first colon of the server setting, e.g. a setting of
        // host:8081 gives 8081.
        int port = Integer.parseInt(server.substring(server.indexOf(':') + 1));
        backend.stop();
        try {
            // Two rounds check that the error comes back on a repeated attempt, not only on the
            // first one.
            for (int i = 0; i < 2; i++) {
                tapLogin("ana", "1234");
                assertTrue(texts(dialogOf(login).getWindow().getDecorView()).toString().contains(login.getString(R.string.stErroServidor)));
                dialogOf(login).dismiss();
            }
        } finally {
            // A fresh backend on the same port restores the shared backend that later tests expect
            // to be running.
            backend = new stubs.PosBackend("stubs/pos-seed.json");
            backend.start(port);
        }
    }

    @Test
    public void aConfigFileIsImportedDeletedAndFillsSetupAndLogin() throws Exception {
        // The config file sits at the root of external storage, where the start looks for it
        // before Setup opens.
        File config = new File(Environment.getExternalStorageDirectory(), "config.xml");
        try (FileWriter out = new FileWriter(config)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<config><package>pt.torvelio.comandas</package><url>" + server
                    + "</url><user>ANA</user><password>1234</password></config>\n");
        }
        launch(null);
        SetupActivity setup = waitFor(SetupActivity.class);
        // The file is deleted once it has been imported.
        assertFalse(config.exists());
        assertEquals(server, text(R.id.etServer));

        setup.findViewById(R.id.btOK).performClick();
        waitFor(LoginActivity.class);
        // The user given as ANA in the file reaches Login in lower case.
        assertEquals("ana", text(R.id.etUser));
    }

    @Test
    public void autoLoginWithStoredIdsSkipsLogin() {
        storeSettings();
        // commit() writes synchronously, so the stored values are in place before the launch reads
        // them.
        prefs().edit().putBoolean("pt.torvelio.comandas.PREFERENCE_AUTO_LOGIN", true).putString("pt.torvelio.comandas.PREFERENCE_USERNAME", "ana")
                .putInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 5).putInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 1).commit();
        launch(null);
        waitFor(OrderActivity.class);
        // Login never enters the stack, so the stored ids alone are enough to open the orders.
        assertEquals(List.of("MainActivity", "OrderActivity"), stackClasses());
    }

    @Test
    public void theResetActionOpensSetupWithTheStoredServer() throws Exception {
        storeSettings();
        launch("pt.torvelio.comandas.RESET");
        waitFor(SetupActivity.class);
        assertEquals(server, text(R.id.etServer));
        // Twenty steps with 20 ms pauses give pending work about 400 ms to run, so a delayed
        // switch away from Setup would show in the stack.
        for (int i = 0; i < 20; i++) {
            step();
            Thread.sleep(20);
        }
        assertEquals(List.of("MainActivity", "SetupActivity"), stackClasses());
    }
}
