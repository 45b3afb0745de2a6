package pt.torvelio.comandas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.data.PrintSession;
import pt.torvelio.comandas.AppTestBase;
import pt.torvelio.comandas.R;
import stubs.PosBackend;

/** Issue 11: the CPF/CNPJ and new-client dialogs of the left menu on Main, Order, Tables and Products. */
public class ClientJobsTest extends AppTestBase {
    /** When set, the back-end fails inside setclient and answers -1, as a POS does on an internal error. */
    static volatile boolean setClientFails;

    /** A fresh back-end for each test; the login stores its address. */
    @Before
    public void freshBackEnd() throws Exception {
        setClientFails = false;
        backend.stop();
        backend = new PosBackend("stubs/pos-seed.json") {
            @Override
            protected synchronized Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception {
                return setClientFails && path.endsWith("/setclient") ? new Object[] {200, "{\"result\": -1}"} : super.handle(method, host, path, query, body);
            }
        };
        server = "127.0.0.1:" + backend.start(0);
    }

    @Test
    public void eachScreenSetsTheNumberAndRegistersAClient() {
        OrderActivity order = loginAs("ana", "1234");
        // Tables, opened from the orders screen before any order is chosen: there is no current order.
        TablesActivity tables = openTables(order);
        choose(tables, R.id.gvTables, 0);
        Dialog d = open(tables, R.id.action_cpf_cnpj);
        assertEquals("", text(d, R.id.etNumber));
        assertFalse(submit(d, "12345678909", R.id.etNumber));
        assertEquals("12345678909", table(1).optString("TaxNumber"));
        d = open(tables, R.id.action_new_client);
        fillClient(d, "C101", "98765432100", "01001000");
        assertEquals("Praça da Sé", text(d, R.id.etAddress));
        assertEquals("lado ímpar", text(d, R.id.etComplement));
        assertEquals("Sé", text(d, R.id.etNeighborhood));
        assertEquals("São Paulo", text(d, R.id.etCity));
        assertEquals("SP", ((Spinner) d.findViewById(R.id.spinnerState)).getSelectedItem());
        assertFalse(submit(d, null, R.id.etCode));
        assertEquals("98765432100", table(1).optString("TaxNumber"));
        JSONObject client = lastClient();
        assertEquals("C101 Praça da Sé Sé 01001000 São Paulo SP 3550308", client.optString("code") + " " + client.optString("addr") + " "
                + client.optString("neigh") + " " + client.optString("zip") + " " + client.optString("city") + " " + client.optString("state") + " " + client.optString("ctcode"));
        tables.onButtonOkClicked(null);

        // Orders: order 10 (id 1 at the back-end) has no number yet; a client typed by hand, no lookup.
        waitFor(OrderActivity.class);
        choose(order, R.id.gvOrders, 0);
        d = open(order, R.id.action_cpf_cnpj);
        assertEquals("", text(d, R.id.etNumber));
        assertFalse(submit(d, "11144477735", R.id.etNumber));
        assertEquals("11144477735", orderTax(1));
        assertEquals("11144477735", PrintSession.getInstance(order).getCurrentOrderTaxNumber());
        d = open(order, R.id.action_new_client);
        fillClient(d, "C102", "22233344405", "99999999");
        type(d, R.id.etAddress, "Rua A");
        type(d, R.id.etNeighborhood, "Centro");
        type(d, R.id.etCity, "Lugar");
        assertFalse(submit(d, null, R.id.etCode));
        assertEquals("C102 99999999 Lugar ", lastClient().optString("code") + " " + lastClient().optString("zip") + " "
                + lastClient().optString("city") + " " + lastClient().optString("ctcode"));
        assertEquals("22233344405", orderTax(1));
        order.findViewById(R.id.btOkOrder).performClick();

        // Main, on order 10: the field shows the number the order carries; Done on the keyboard sends it.
        MainActivity main = waitFor(MainActivity.class);
        d = open(main, R.id.action_cpf_cnpj);
        assertEquals("22233344405", text(d, R.id.etNumber));
        type(d, R.id.etNumber, "33322211169");
        Dialog number = d;
        ((EditText) number.findViewById(R.id.etNumber)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> !number.isShowing());
        assertEquals("33322211169", orderTax(1));
        d = open(main, R.id.action_new_client);
        fillClient(d, "C103", "44455566619", "20010000");
        assertEquals("RJ", ((Spinner) d.findViewById(R.id.spinnerState)).getSelectedItem());
        assertFalse(submit(d, null, R.id.etCode));
        assertEquals("3304557", lastClient().optString("ctcode"));
        assertEquals("44455566619", orderTax(1));

        // Products, on the same order.
        main.findViewById(R.id.btProducts).performClick();
        ProductsActivity products = waitFor(ProductsActivity.class);
        d = open(products, R.id.action_cpf_cnpj);
        assertEquals("44455566619", text(d, R.id.etNumber));
        assertFalse(submit(d, "55544433380", R.id.etNumber));
        assertEquals("55544433380", orderTax(1));
        d = open(products, R.id.action_new_client);
        fillClient(d, "C104", "11222333000262", "40020000");
        assertFalse(submit(d, null, R.id.etCode));
        assertEquals("C104 2927408", lastClient().optString("code") + " " + lastClient().optString("ctcode"));
        assertEquals("11222333000262", orderTax(1));
        assertEquals("11222333000262", PrintSession.getInstance(products).getCurrentOrderTaxNumber());
    }

    @Test
    public void cpfCnpjRefusesBadNumbersAndShowsEachResultCodeOnOrdersAndTables() {
        OrderActivity order = loginAs("ana", "1234");
        choose(order, R.id.gvOrders, 1);
        Dialog d = open(order, R.id.action_cpf_cnpj);
        // Order 11 carries the seed's number; an empty field and a wrong check digit stay here, unsent.
        assertEquals("52998224725", text(d, R.id.etNumber));
        String invalid = order.getString(R.string.error_invalid_number);
        assertTrue(submit(d, "", R.id.etNumber));
        assertEquals(invalid, error(d, R.id.etNumber));
        assertTrue(submit(d, "52998224726", R.id.etNumber));
        assertEquals(invalid, error(d, R.id.etNumber));
        assertEquals("52998224725", orderTax(2));
        // The app's check passes repeated digits; the back-end refuses them (-3).
        assertTrue(submit(d, "11111111111", R.id.etNumber));
        assertEquals(invalid, error(d, R.id.etNumber));
        setClientFails = true;
        assertTrue(submit(d, "12345678909", R.id.etNumber));
        setClientFails = false;
        assertEquals(order.getString(R.string.error_unknown), error(d, R.id.etNumber));
        // Another waiter closes the order (-2), then the POS drops it (-4).
        ReflectionHelpers.callInstanceMethod(backend, "answer", ClassParameter.from(String.class, "close"), ClassParameter.from(Map.class, Map.of("order", "2")));
        assertTrue(submit(d, "12345678909", R.id.etNumber));
        assertEquals(order.getString(R.string.error_invalid_order), error(d, R.id.etNumber));
        ((Map<?, ?>) ReflectionHelpers.getField(backend, "orders")).remove(2);
        assertTrue(submit(d, "12345678909", R.id.etNumber));
        assertEquals(order.getString(R.string.error_order_not_exists), error(d, R.id.etNumber));
        assertEquals("52998224725", PrintSession.getInstance(order).getCurrentOrderTaxNumber());
        d.dismiss();

        // On a table the same codes name the table: -3, -1, and -4 once the POS has dropped table 2.
        TablesActivity tables = openTables(order);
        choose(tables, R.id.gvTables, 1);
        d = open(tables, R.id.action_cpf_cnpj);
        assertTrue(submit(d, "11111111111", R.id.etNumber));
        assertEquals(invalid, error(d, R.id.etNumber));
        setClientFails = true;
        assertTrue(submit(d, "12345678909", R.id.etNumber));
        setClientFails = false;
        assertEquals(order.getString(R.string.error_unknown), error(d, R.id.etNumber));
        ((JSONArray) ReflectionHelpers.getField(backend, "tables")).remove(1);
        assertTrue(submit(d, "12345678909", R.id.etNumber));
        assertEquals(order.getString(R.string.error_table_not_exists), error(d, R.id.etNumber));
    }

    @Test
    public void newClientRefusesEmptyFieldsAndShowsTheBackEndsRefusals() {
        OrderActivity order = loginAs("ana", "1234");
        choose(order, R.id.gvOrders, 0);
        order.findViewById(R.id.btOkOrder).performClick();
        MainActivity main = waitFor(MainActivity.class);
        Dialog d = open(main, R.id.action_new_client);
        String required = main.getString(R.string.error_field_required);
        // All empty: each required field is marked, the number as invalid, and the city, checked last, has the focus.
        assertTrue(submit(d, null, R.id.etCity));
        for (int id : new int[] {R.id.etCode, R.id.etDescription, R.id.etFantasy, R.id.etAddress, R.id.etNeighborhood, R.id.etZipCode, R.id.etCity}) {
            assertEquals(required, error(d, id));
        }
        assertEquals(main.getString(R.string.error_invalid_number), error(d, R.id.etTaxNumber));
        assertNull(error(d, R.id.etComplement));
        assertTrue(d.findViewById(R.id.etCity).isFocused());
        // Only the number wrong: it alone is marked and focused.
        fillClient(d, "C201", "12345678900", "01001000");
        assertTrue(submit(d, null, R.id.etTaxNumber));
        assertTrue(d.findViewById(R.id.etTaxNumber).isFocused());
        int clients = ((JSONArray) ReflectionHelpers.getField(backend, "clients")).length();
        // The back-end knows the code (-2), then refuses repeated digits that the app's check passes (-1).
        type(d, R.id.etCode, "C001");
        type(d, R.id.etTaxNumber, "12345678909");
        assertTrue(submit(d, null, R.id.etCode));
        assertEquals(main.getString(R.string.error_client_already_exists), error(d, R.id.etCode));
        type(d, R.id.etCode, "C201");
        type(d, R.id.etTaxNumber, "11111111111");
        assertTrue(submit(d, null, R.id.etCode));
        assertEquals(main.getString(R.string.error_unknown), error(d, R.id.etCode));
        assertEquals(clients, ((JSONArray) ReflectionHelpers.getField(backend, "clients")).length());
        assertEquals("", orderTax(1));
    }

    /** Taps the left menu's button and the given item, and returns the dialog it opens. */
    private Dialog open(Activity activity, int item) {
        byText(activity.getWindow().getDecorView(), activity.getString(R.string.stMenu)).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        step();
        return dialogOf(activity);
    }

    /** Types the number (unless null), taps OK, and steps until the dialog closes or a field shows an error; true if still showing. */
    private boolean submit(Dialog dialog, String number, int errorField) {
        if (number != null) {
            type(dialog, R.id.etNumber, number);
        }
        EditText field = dialog.findViewById(errorField);
        field.setError(null);
        dialog.findViewById(R.id.btOK).performClick();
        waitUntil(() -> !dialog.isShowing() || field.getError() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return dialog.isShowing();
    }

    /** Fills the new-client form; a known CEP's lookup fills the address, which is waited for. */
    private void fillClient(Dialog d, String code, String number, String cep) {
        type(d, R.id.etCode, code);
        type(d, R.id.etDescription, "Cliente " + code);
        type(d, R.id.etFantasy, code);
        type(d, R.id.etTaxNumber, number);
        type(d, R.id.etZipCode, cep);
        if (!cep.startsWith("9")) {
            waitUntil(() -> text(d, R.id.etCity).length() > 0);
        }
    }

    /** Touches the orders screen's bar, off its menu button, which opens Tables. */
    private TablesActivity openTables(OrderActivity order) {
        // Tables shows the list that Main's refresh keeps in the session: wait for its first load.
        waitForMainTables();
        View toolbar = order.findViewById(R.id.toolbar);
        toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, toolbar.getWidth() - 1, 1, 0));
        return waitFor(TablesActivity.class);
    }

    private void choose(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        waitUntil(() -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        step();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static String text(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getText().toString();
    }

    private static String error(Dialog d, int id) {
        CharSequence error = ((EditText) d.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String orderTax(int id) {
        return ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(backend, "orders")).get(id), "tax");
    }

    private static JSONObject table(int id) {
        JSONArray tables = ReflectionHelpers.getField(backend, "tables");
        for (int i = 0; i < tables.length(); i++) {
            if (tables.optJSONObject(i).optInt("IdPosTable") == id) {
                return tables.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject lastClient() {
        JSONArray clients = ReflectionHelpers.getField(backend, "clients");
        return clients.optJSONObject(clients.length() - 1);
    }
}
