/*
 * Drives MainActivity end to end under Robolectric. Each test logs in through the launcher, picks
 * an order on the orders grid and works the main screen, while a local PosBackend subclass seeded
 * from stubs/pos-seed.json answers the app's requests. The helpers read and press the screen:
 * rows, taps, long presses, bottom-bar buttons and dialogs. The send helpers act as another device
 * through ServerRequestTask, pumping the main looper until the answer arrives. Setting Backend's
 * op and answer forces one reply for one operation, and assertions check both the screen and the
 * back end's state, read back through serverOrder.
 */
package pt.torvelio.comandas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.data.Callback;
import app.data.Category;
import app.data.PrintSession;
import app.data.RequestParam;
import app.data.ServerRequestTask;
import pt.torvelio.comandas.AppTestBase;
import pt.torvelio.comandas.R;
import shared.app.core.adapters.OrderListItem;
import stubs.PosBackend;

/** MainActivity's jobs, each run from the launcher against the back-end stand-in. */
public class MainJobsTest extends AppTestBase {

    /** The stand-in, giving a chosen answer to one op when asked to (codes it never gives, a broken answer). */
    static class Backend extends PosBackend {
        /**
         * op is matched against the last segment of the request path, and answer is returned
         * verbatim as the body with status 200; it need not be JSON, as the "-" case shows. Tests
         * set both before the action and set op back to null afterwards, so later requests reach
         * the seeded handling.
         */
        String op, answer;

        Backend() throws Exception {
            // Every Backend starts from the same seed file, so ids and codes such as order 1 and
            // product 301 are identical in every test.
            super("stubs/pos-seed.json");
        }

        @Override
        protected synchronized Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception {
            // Only a path ending in "/" plus op is answered here; for example op "close" turns
            // "/x/close" into the forced reply, while "/x/orders" still goes to the seeded
            // handler.
            return path.endsWith("/" + op) ? new Object[]{200, answer} : super.handle(method, host, path, query, body);
        }
    }

    /**
     * The same object as the base class's backend, kept with this type so tests can reach op and
     * answer.
     */
    private Backend pos;

    /** Each test starts from the seed: order 10 (id 1: Feijoada, 2 Refrigerantes) and 11 (id 2: Picanha, 3 Chopes). */
    @Before
    public void freshBackend() throws Exception {
        // The base class's back end is stopped first so that only the fresh one is serving.
        backend.stop();
        backend = pos = new Backend();
        // start(0) lets the socket pick a free port and returns it, and the app is pointed at that
        // address.
        server = "127.0.0.1:" + backend.start(0);
    }

    /** Another device's request, signed as ana (done before the launch, which wipes the stored ids). */
    private Object send(RequestParam... params) {
        // The task signs its request with these stored ids, user 5 and enterprise 1, so they must
        // be written before it runs.
        app.getSharedPreferences("prefs", 0).edit().putInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 5)
                .putInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 1).commit();
        // Slot 0 holds the data and slot 1 a done flag. Both callbacks set the flag, so a request
        // that ends without data still stops the wait and yields null.
        Object[] answer = {null, false};
        new ServerRequestTask(app, server, "TRANSCEIVE", new Callback() {
            @Override public void onData(Object data) { answer[0] = data; answer[1] = true; }
            @Override public void onDone() { answer[1] = true; }
        }).execute(params);
        // The wait is bounded at 10 s. Idling the main looper runs callbacks posted to the UI
        // thread, and yielding gives the task's background thread time to work.
        for (long end = System.currentTimeMillis() + 10000; !(boolean) answer[1] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return answer[0];
    }

    private Object send(String op, String... pairs) {
        // Every request carries op, ent=1 and usrid=5, and pairs are read as name then value; for
        // example send("print", "order", "2") adds order=2.
        List<RequestParam> params = new ArrayList<>(List.of(new RequestParam("op", op), new RequestParam("ent", "1"), new RequestParam("usrid", "5")));
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new RequestParam(pairs[i], pairs[i + 1]));
        }
        return send(params.toArray(new RequestParam[0]));
    }

    /** The back-end's order of that id, as the app reads it. */
    private Category serverOrder(int id) {
        // The "orders" answer is read as the app's list of Category objects, and the loop matches
        // on the back end's order id, not on the order code.
        for (Category order : (ArrayList<Category>) send("orders")) {
            if (order.getId() == id) {
                return order;
            }
        }
        // Null means no order with that id came back.
        return null;
    }

    /** Logs in as ana and picks the order at that cell of the orders grid: Main shows it. */
    private MainActivity mainWith(int cell) {
        return pick(loginAs("ana", "1234"), cell);
    }

    private MainActivity pick(OrderActivity orders, int cell) {
        GridView grid = orders.findViewById(R.id.gvOrders);
        // The grid's item views must be built before a click can be performed on a cell.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(cell);
        // The order is only opened once OK is pressed, and the caller gets the MainActivity that
        // this starts.
        orders.findViewById(R.id.btOkOrder).performClick();
        return waitFor(MainActivity.class);
    }

    private ListView list(MainActivity main) {
        return main.findViewById(R.id.lvOrder);
    }

    /** The rows: a grouped order as "#<id> <description>", a line as "<qty> <label> <total>" ("*" when printed). */
    private List<String> rows(MainActivity main) {
        // Quantities are doubles, so one Feijoada reads "1.0 Feijoada completa 45.90"; a nonzero
        // order id marks a grouped order's row.
        List<String> rows = new ArrayList<>();
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            OrderListItem row = (OrderListItem) list.getAdapter().getItem(i);
            rows.add(row.getOrderId() != 0 ? "#" + row.getOrderId() + " " + row.getLabel()
                    : row.getQuantity() + " " + row.getLabel() + " " + row.getTotal() + (row.isPrinted() ? "*" : ""));
        }
        return rows;
    }

    private void tap(MainActivity main, int row) {
        // Populating first makes the row views exist before the click.
        shadowOf(list(main)).populateItems();
        shadowOf(list(main)).performItemClick(row);
    }

    private void longPress(MainActivity main, int row) {
        shadowOf(list(main)).populateItems();
        ListView list = list(main);
        // The long-click listener is called directly, with the row number as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
    }

    /** The button of the bottom bar that shows that text. */
    private View button(MainActivity main, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Texts are matched across the whole window, and the first match is taken; the call throws
        // when no view shows that text.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private String total(MainActivity main) {
        return ((TextView) main.findViewById(R.id.totalView)).getText().toString();
    }

    /** Steps until the main screen shows a dialog other than a spinner, and returns it. */
    private Dialog dialog(MainActivity main) {
        // A ProgressDialog is skipped, because the real dialog replaces it once the request behind
        // it finishes.
        waitUntil(() -> dialogOf(main) != null && !(dialogOf(main) instanceof ProgressDialog));
        return dialogOf(main);
    }

    private String shown(Dialog dialog) {
        // The dialog's texts as a list's string, "[first, second, ...]", which is why tests check
        // startsWith("[...").
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void aNewOrderIsGroupedUnderTheCurrentOneAndTheOrdersButtonSwitchesBack() {
        // Cell 0 is order 10 (id 1), whose total is 45.90 + 12.00 = 57.90.
        MainActivity main = mainWith(0);
        assertEquals(List.of("1.0 Feijoada completa 45.90", "2.0 Refrigerante lata 12.00"), rows(main));
        assertEquals("57.90", total(main));

        button(main, R.string.action_new_order).performClick();
        Dialog dialog = dialog(main);
        EditText code = dialog.findViewById(R.id.etOrder);
        Spinner sellers = dialog.findViewById(R.id.spinnerSeller);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llSeller).getVisibility());
        // Seller selection is on in the seed, so the seller row shows, and Carlos is selected by
        // default.
        assertEquals("Carlos", sellers.getSelectedItem());
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals(main.getString(R.string.error_field_required), code.getError().toString());

        // The stand-in's answers: not a number, beyond the codes, already open; then the forced -1.
        String[][] errors = {{"abc", "error_invalid_code"}, {"5000", "error_dont_exists"}, {"10", "error_already_exists"}};
        for (String[] error : errors) {
            code.setText(error[0]);
            // Each code is sent with the keyboard's done action, and the test then waits for the
            // error the back end's refusal produces.
            code.onEditorAction(EditorInfo.IME_ACTION_DONE);
            String expected = main.getString(main.getResources().getIdentifier(error[1], "string", main.getPackageName()));
            waitUntil(() -> code.getError() != null && expected.equals(code.getError().toString()));
        }
        pos.op = "addorder";
        pos.answer = "{\"result\":-1}";
        // With the forced result -1 for addorder, the dialog shows the generic unknown error.
        dialog.findViewById(R.id.btOK).performClick();
        waitUntil(() -> main.getString(R.string.error_unknown).equals(String.valueOf(code.getError())));
        pos.op = null;

        code.setText("12");
        // Seller position 1 is stored on the server as "02", and the new order takes id 3, after
        // the seed's ids 1 and 2.
        sellers.setSelection(1);
        dialog.findViewById(R.id.btOK).performClick();
        waitUntil(() -> !dialog.isShowing());
        // The new order is grouped under order 1, so its row is listed first, above the current
        // order's lines.
        assertEquals(List.of("#3 Comanda 12", "1.0 Feijoada completa 45.90", "2.0 Refrigerante lata 12.00"), rows(main));
        assertEquals("02", serverOrder(3).getSeller());

        // Tapping the grouped order makes it current, the main one stays selected.
        tap(main, 0);
        assertEquals(3, PrintSession.getInstance(app).getCurrentOrderId());
        // Order 3 has no lines, so the list empties and the sub-order bar appears.
        assertEquals(List.of(), rows(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.subOrderView).getVisibility());

        // Under a grouped order no other is grouped.
        button(main, R.string.action_new_order).performClick();
        Dialog second = dialog(main);
        ((EditText) second.findViewById(R.id.etOrder)).setText("13");
        second.findViewById(R.id.btOK).performClick();
        // A second grouping is refused with error_order_type, and the dialog stays open until
        // dismissed.
        waitUntil(() -> main.getString(R.string.error_order_type).equals(String.valueOf(((EditText) second.findViewById(R.id.etOrder)).getError())));
        second.dismiss();

        // The first press returns to the main order id 1 and its three rows; the second press,
        // with the main order current, opens OrderActivity.
        button(main, R.string.stOrders).performClick();
        assertEquals(1, PrintSession.getInstance(app).getCurrentOrderId());
        assertEquals(3, rows(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.subOrderView).getVisibility());
        button(main, R.string.stOrders).performClick();
        waitFor(OrderActivity.class);
    }

    @Test
    public void orderSettingsRenameChangeTheSellerAndCloseWithTheBill() throws Exception {
        // Sent before the launch, since the launch wipes the stored ids; order 3 is grouped under
        // order 1 with seller "01".
        send("addorder", "code", "12", "seller", "01", "main", "1");
        MainActivity main = mainWith(0);
        assertEquals("#3 Comanda 12", rows(main).get(0));

        // The refresh: another device names the grouped order, and the row follows; tables are listed.
        send("setordername", "order", "3", "name", "Mesa");
        // The row takes its name from the periodic refresh, so the test waits for it.
        waitUntil(() -> rows(main).get(0).equals("#3 Comanda 12 - Mesa"));
        int grey = main.getResources().getColor(R.color.colorDarkGrey);
        waitUntil(() -> ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor() == grey);

        longPress(main, 0);
        Dialog settings = dialog(main);
        assertTrue(shown(settings), shown(settings).startsWith("[Comanda 12 - Mesa"));
        settings.findViewById(R.id.btOK).performClick();
        // The first OK fails with the required-field error on the name field.
        assertEquals(main.getString(R.string.error_field_required), String.valueOf(((EditText) settings.findViewById(R.id.etOrderName)).getError()));

        longPress(main, 0);
        Dialog rename = dialog(main);
        ((EditText) rename.findViewById(R.id.etOrderName)).setText("Joana");
        ((Spinner) rename.findViewById(R.id.spinnerSeller)).setSelection(2);
        rename.findViewById(R.id.btOK).performClick();
        // The rename dialog closes at once, before the server's answer comes back.
        assertFalse(rename.isShowing());
        waitUntil(() -> rows(main).get(0).equals("#3 Comanda 12 - Joana"));
        assertEquals("03", serverOrder(3).getSeller());

        // Each refusal of "close" is shown, and so is a broken answer.
        String[][] refusals = {{"{\"result\":-3}", "error_order_not_exists"}, {"{\"result\":-2}", "error_invalid_order"},
                {"{\"result\":-1}", "error_unknown"}, {"-", "stErroServidor"}};
        pos.op = "close";
        for (String[] refusal : refusals) {
            pos.answer = refusal[0];
            longPress(main, 0);
            // Each round opens the settings again and presses Close, which brings up an error
            // dialog with the matching message.
            dialog(main).findViewById(R.id.btClose).performClick();
            Dialog error = dialog(main);
            String expected = main.getString(main.getResources().getIdentifier(refusal[1], "string", main.getPackageName()));
            assertTrue(shown(error), shown(error).contains(expected));
            error.dismiss();
        }
        pos.op = null;

        // The bill goes to the printer once the app has connected it, which it does 2 s after starting HardwareService.
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.stConnectedToPrinter)));
        // Bytes the printer held before this point are cut off, so only this close's output is
        // checked.
        int printed = printer.received().length;
        longPress(main, 0);
        dialog(main).findViewById(R.id.btClose).performClick();
        // The test waits until that escape sequence appears in the new output; the bill holds
        // product code 101 and the amount due, and the server then has order 3 at status 2.
        waitUntil(() -> new String(printer.received(), StandardCharsets.UTF_8).substring(printed).contains("\u001bi"));
        String bill = new String(printer.received(), StandardCharsets.UTF_8).substring(printed);
        assertTrue(bill, bill.contains("101 Feijoada completa") && bill.contains("Valor a Pagar R$"));
        assertEquals(2, serverOrder(3).getStatus());

        // The orders are reloaded: the closed one, made current, takes no products.
        waitUntil(() -> dialogOf(main) == null);
        tap(main, 0);
        assertEquals(2, PrintSession.getInstance(app).getCurrentOrderStatus());
        assertFalse(main.findViewById(R.id.btProducts).isEnabled());
        // Called directly because the button is disabled; the closed order gives a toast instead
        // of opening the products screen.
        main.onButtonProductsClicked(null);
        assertEquals(main.getString(R.string.error_order_closed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLineOpensItsProductTakesAnObservationAndAPrintedOneIsCancelled() {
        // Printing order id 2 before the launch makes its lines show as printed, with the "*"
        // mark.
        send("print", "order", "2");
        send("addorder", "code", "12", "seller", "01", "main", "1");
        MainActivity main = mainWith(0);
        assertEquals(List.of("#3 Comanda 12", "1.0 Feijoada completa 45.90", "2.0 Refrigerante lata 12.00"), rows(main));

        main.findViewById(R.id.btProducts).performClick();
        assertEquals(ProductsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Row 2 is Refrigerante, code 301; the index sent is the list position, which counts the
        // grouped row at position 0.
        tap(main, 2);
        Intent product = shadowOf(app).getNextStartedActivity();
        assertEquals("301", product.getStringExtra("code"));
        assertEquals(2, product.getIntExtra("index", 0));

        longPress(main, 1);
        Dialog observation = dialog(main);
        AutoCompleteTextView note = observation.findViewById(R.id.etObservation);
        assertTrue(shown(observation), shown(observation).startsWith("[Feijoada completa"));
        // The suggestions list fills after a request, so the test waits for it before reading
        // entry 1.
        waitUntil(() -> note.getAdapter() != null);
        assertEquals("Couve à parte", note.getAdapter().getItem(1));
        observation.findViewById(R.id.btOK).performClick();
        assertEquals(main.getString(R.string.error_field_required), String.valueOf(note.getError()));
        pos.op = "observation";
        pos.answer = "{\"result\":-1}";
        note.setText("Pouco sal");
        observation.findViewById(R.id.btOK).performClick();
        waitUntil(() -> main.getString(R.string.error_unknown).equals(String.valueOf(note.getError())));
        pos.op = null;
        observation.findViewById(R.id.btOK).performClick();
        waitUntil(() -> !observation.isShowing());
        // The remark is saved both on the current order's first item and on the server's order 1.
        assertEquals("Pouco sal", PrintSession.getInstance(app).getCurrentOrderItems().get(0).getRemark());
        assertEquals("Pouco sal", serverOrder(1).getItems().get(0).getRemark());

        // Order 11, printed: a tap opens nothing, a long press cancels the line.
        button(main, R.string.stOrders).performClick();
        // Picking order 11 reuses the same MainActivity instead of starting a new one.
        assertEquals(main, pick(waitFor(OrderActivity.class), 1));
        assertEquals(List.of("1.0 Picanha na brasa Picanha 300 g 69.90*", "3.0 Chope 36.00*"), rows(main));
        tap(main, 1);
        // A tap on a printed line starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        longPress(main, 1);
        Dialog cancel = dialog(main);
        assertTrue(shown(cancel), shown(cancel).startsWith("[Chope"));
        cancel.findViewById(R.id.btOK).performClick();
        // The cancelled line leaves the list at once, and the total drops to 69.90, while the
        // server's copy is checked later.
        assertEquals(List.of("1.0 Picanha na brasa Picanha 300 g 69.90*"), rows(main));
        assertEquals("69.90", total(main));
        waitUntil(() -> serverOrder(2).getItems().size() == 1);
    }

    @Test
    public void withoutAnOrderTheScreenAddsUngroupedOrdersOpensTablesAndExits() throws Exception {
        ((JSONObject) ReflectionHelpers.getField(backend, "seed")).getJSONObject("sellers").put("sellerSelection", false);
        // The threads alive before the login are noted, so the refresh thread started by
        // MainActivity can be told apart.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        OrderActivity orders = loginAs("ana", "1234");
        // Main's refresh, its own Thread subclass, runs while Main lives.
        BooleanSupplier refreshing = () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> !earlier.contains(thread) && thread.getClass().getEnclosingClass() == MainActivity.class);
        assertTrue(refreshing.getAsBoolean());
        // Back on the orders screen leads to Main with no order chosen.
        orders.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainActivity main = waitFor(MainActivity.class);
        assertEquals(List.of(), rows(main));
        // With no order, the total is hidden and Products shows error_invalid_order.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.totalView).getVisibility());
        main.findViewById(R.id.btProducts).performClick();
        assertEquals(main.getString(R.string.error_invalid_order), ShadowToast.getTextOfLatestToast());

        // Without seller selection the default seller is sent, and the order is grouped under none.
        button(main, R.string.action_new_order).performClick();
        Dialog dialog = dialog(main);
        assertEquals(View.GONE, dialog.findViewById(R.id.llSeller).getVisibility());
        ((EditText) dialog.findViewById(R.id.etOrder)).setText("14");
        dialog.findViewById(R.id.btOK).performClick();
        waitUntil(() -> !dialog.isShowing());
        // An order added with no current order is not grouped, so the list stays empty, and it
        // goes to the server with seller "01".
        assertEquals(List.of(), rows(main));
        assertEquals("01", serverOrder(3).getSeller());

        View toolbar = main.findViewById(R.id.toolbar);
        // A touch at x=100, y=20 on the toolbar opens TablesActivity.
        shadowOf(toolbar).getOnTouchListener().onTouch(toolbar, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        assertEquals(TablesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.toggleMenu(toolbar);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.action_cpf_cnpj).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_new_client).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_exit));
        assertTrue(main.isFinishing());
        // Exit resets the stored user id to 0 and the password to an empty string.
        assertEquals(0, app.getSharedPreferences("prefs", 0).getInt("pt.torvelio.comandas.PREFERENCE_USER_ID", -1));
        assertEquals("", app.getSharedPreferences("prefs", 0).getString("pt.torvelio.comandas.PREFERENCE_PASSWORD", null));
        // Once Main is destroyed, its refresh ends.
        waitUntil(() -> stack.isEmpty() && !refreshing.getAsBoolean());
    }
}
