/*
 * Drives the orders screen end to end under Robolectric. Each test logs in, then works the orders
 * grid, the long-press settings dialog, the new-order dialog or the payment dialog. It checks both
 * the views and the back-end's records, which it reads back with backendOrder. Tests that need
 * other server settings rebuild the back-end from an edited seed with backendFrom before logging
 * in. Work that runs in the background is awaited with waitUntil or with settle, which steps until
 * the screen's latest request is finished, instead of with fixed sleeps.
 */
package pt.torvelio.comandas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import app.data.PrintSession;
import app.data.ReceiptItem;
import pt.torvelio.comandas.R;
import stubs.PosBackend;

/** The orders screen's jobs, each run from the launcher against the back-end and printer stand-ins. */
public class OrderJobsTest extends OrderTestBase {

    @Test
    public void aPickedOrderShowsItsTotalAndOkOpensItInMain() {
        // In the seed, order 11 totals 105.90. A single tap only selects the order: it shows the
        // total and the order id, and the OK button takes the disabled button's place.
        OrderActivity orders = loginAs("ana", "1234");
        tap(orders, "Comanda 11");
        assertEquals("105.90", ((TextView) orders.findViewById(R.id.totalView)).getText().toString());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.orderId).getVisibility());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.btOkOrder).getVisibility());
        assertEquals(View.GONE, orders.findViewById(R.id.btDisabled).getVisibility());

        // OK makes the picked order the session's current order, so Main opens with the same name
        // and total.
        orders.findViewById(R.id.btOkOrder).performClick();
        MainActivity main = waitFor(MainActivity.class);
        assertEquals("11", PrintSession.getInstance(app).getCurrentOrder().getName());
        assertEquals("105.90", ((TextView) main.findViewById(R.id.totalView)).getText().toString());
        // The closed screen's own thread (the bar's tint) ends with it.
        waitForThreadsToEnd(orders);
    }

    @Test
    public void onResumeThePreviouslyOpenOrderIsSentToPrint() {
        OrderActivity orders = loginAs("ana", "1234");
        // Order 10 is opened in Main, and then the orders screen is reached again through Main's
        // Orders button, so a new OrderActivity is created and resumed.
        tap(orders, "Comanda 10");
        orders.findViewById(R.id.btOkOrder).performClick();
        MainActivity main = waitFor(MainActivity.class);
        byText(main.getWindow().getDecorView(), main.getString(R.string.stOrders)).performClick();
        // assertNotSame proves this is a fresh instance, not the first screen brought back to the
        // front.
        assertNotSame(orders, waitFor(OrderActivity.class));
        // The print shows on the back-end as every item of order 10 marked printed. Order 11 was
        // never opened, so none of its items may be printed.
        waitUntil(() -> backendOrder("10").getItems().stream().allMatch(ReceiptItem::isPrinted));
        assertFalse(backendOrder("11").getItems().stream().anyMatch(ReceiptItem::isPrinted));
    }

    @Test
    public void aNewOrderIsAddedWithItsSellerAndShownInTheGrid() {
        OrderActivity orders = loginAs("ana", "1234");
        // The New order action opens the dialog. Seller position 1 is stored on the back-end as
        // seller code 02, as the last assert checks.
        byText(orders.getWindow().getDecorView(), orders.getString(R.string.action_new_order)).performClick();
        Dialog dialog = dialogOf(orders);
        ((EditText) dialog.findViewById(R.id.etOrder)).setText("12");
        ((Spinner) dialog.findViewById(R.id.spinnerSeller)).setSelection(1);
        dialog.findViewById(R.id.btOK).performClick();
        // The test waits for the dialog to close before it reads the grid and the back-end.
        waitUntil(() -> !dialog.isShowing());
        assertTrue(texts(orders.findViewById(R.id.gvOrders)).contains("Comanda 12"));
        assertEquals("02", backendOrder("12").getSeller());
    }

    @Test
    public void aNewOrderCodeIsCheckedAndEachRefusalShownOnTheField() {
        OrderActivity orders = loginAs("ana", "1234");
        orders.onButtonNewClicked(null);
        Dialog dialog = dialogOf(orders);
        EditText code = dialog.findViewById(R.id.etOrder);
        // Each case pairs a typed code with the error expected on the field. An empty code is
        // required, 10 already exists in the seed, letters are not a code, and 1000 is refused as
        // not existing.
        String[][] cases = {{"", orders.getString(R.string.error_field_required)}, {"10", orders.getString(R.string.error_already_exists)},
                {"abc", orders.getString(R.string.error_invalid_code)}, {"1000", orders.getString(R.string.error_dont_exists)}};
        for (String[] c : cases) {
            // The error is cleared first, so each assert sees only the message set by this press.
            code.setError(null);
            code.setText(c[0]);
            dialog.findViewById(R.id.btOK).performClick();
            // settle waits for the screen's latest request, so a refusal that depends on a server
            // answer is on the field before the check.
            settle(orders);
            assertEquals(c[0], c[1], String.valueOf(code.getError()));
        }
        // After every refusal the dialog is still open, and the grid still holds only the seed's
        // two orders.
        assertTrue(dialog.isShowing());
        assertEquals(2, ((GridView) orders.findViewById(R.id.gvOrders)).getCount());
    }

    @Test
    public void orderSettingsRenameChangeTheSellerAndCallTheOrder() {
        OrderActivity orders = loginAs("ana", "1234");
        Dialog settings = longPress(orders, "Comanda 10");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btCallOrder).getVisibility());
        EditText name = settings.findViewById(R.id.etOrderName);
        // OK with the name field empty keeps the name field flagged as required.
        settings.findViewById(R.id.btOK).performClick();
        assertEquals(orders.getString(R.string.error_field_required), String.valueOf(name.getError()));
        settle(orders);

        // The name "Ana" and seller position 2 are saved. The cell is relabelled "Comanda 10 -
        // Ana" and the back-end records seller 03.
        Dialog again = longPress(orders, "Comanda 10");
        ((EditText) again.findViewById(R.id.etOrderName)).setText("Ana");
        ((Spinner) again.findViewById(R.id.spinnerSeller)).setSelection(2);
        again.findViewById(R.id.btOK).performClick();
        assertFalse(again.isShowing());
        waitUntil(() -> texts(orders.findViewById(R.id.gvOrders)).contains("Comanda 10 - Ana"));
        waitUntil(() -> "03".equals(backendOrder("10").getSeller()));

        // The adapter instance is kept because calling the order does not change any cell text. A
        // new adapter is the only sign that the grid was rebuilt.
        ListAdapter before = ((GridView) orders.findViewById(R.id.gvOrders)).getAdapter();
        Dialog call = longPress(orders, "Comanda 10 - Ana");
        call.findViewById(R.id.btCallOrder).performClick();
        assertFalse(call.isShowing());
        // Answered 1, the orders are fetched again and the grid rebuilt.
        waitUntil(() -> ((GridView) orders.findViewById(R.id.gvOrders)).getAdapter() != before);
    }

    @Test
    public void withoutCallsNamesOrSellerChoiceTheDialogsHideThemAndTheDefaultSellerIsSent() throws Exception {
        // Each from/to pair rewrites the seed's settings before login: order names off, calling
        // off, seller choice off, and the default seller code moved from 01 to 02. cancelItem
        // stays 1 in both texts and only widens the matched text.
        backendFrom("\"ordersName\": 1, \"cancelItem\": 1, \"callOrder\": 1", "\"ordersName\": 0, \"cancelItem\": 1, \"callOrder\": 0",
                "\"sellerSelection\": true", "\"sellerSelection\": false", "\"sellerCode\": \"01\"", "\"sellerCode\": \"02\"");
        OrderActivity orders = loginAs("ana", "1234");
        Dialog settings = longPress(orders, "Comanda 10");
        for (int id : new int[]{R.id.btCallOrder, R.id.llOrderName, R.id.llSeller}) {
            assertEquals(View.GONE, settings.findViewById(id).getVisibility());
        }
        settings.dismiss();
        orders.onButtonNewClicked(null);
        Dialog dialog = dialogOf(orders);
        assertEquals(View.GONE, dialog.findViewById(R.id.llSeller).getVisibility());
        ((EditText) dialog.findViewById(R.id.etOrder)).setText("12");
        dialog.findViewById(R.id.btOK).performClick();
        waitUntil(() -> !dialog.isShowing());
        // With the seller row hidden, the new order is sent with the default seller, which is now
        // 02.
        assertEquals("02", backendOrder("12").getSeller());
    }

    @Test
    public void thePaymentDialogSplitsTheTotalAsTheServerAnswers() {
        OrderActivity orders = loginAs("ana", "1234");
        // payment() presses Close in the long-press dialog and settles, so the first split is
        // already in: the whole 57.90 as the amount and no change.
        Dialog payment = payment(orders, "Comanda 10");
        EditText paid = payment.findViewById(R.id.etPaidValue);
        assertEquals("57.90", paid.getText().toString());
        assertEquals("0.00", text(payment, R.id.tvChange));

        paid.setText("50");
        ((Spinner) payment.findViewById(R.id.spinnerPaymentMode)).setSelection(1);
        // Picking payment mode 1 makes a request. Once it is answered, the typed 50 comes back
        // formatted as 50.00.
        settle(orders);
        assertEquals("50.00", paid.getText().toString());

        // A further row takes the previous row's mode; its selection asks for the split of what is left.
        byText(payment.getWindow().getDecorView(), orders.getString(R.string.stAddPayment)).performClick();
        settle(orders);
        // 3101 and 3001 are the ids the screen gives to the first extra row's amount field and
        // mode spinner.
        EditText second = payment.findViewById(3101);
        // The new row is offered what is left: 57.90 - 50.00 = 7.90.
        assertEquals("7.90", second.getText().toString());
        assertEquals(1, ((Spinner) payment.findViewById(3001)).getSelectedItemPosition());
        second.setText("10");
        // The change follows typing with no settle: 50.00 + 10 - 57.90 = 2.10.
        assertEquals("2.10", text(payment, R.id.tvChange));

        // Rows stop at four, each new one split again (the second back to 7.90); the change still follows the amounts.
        for (int i = 0; i < 4; i++) {
            byText(payment.getWindow().getDecorView(), orders.getString(R.string.stAddPayment)).performClick();
        }
        settle(orders);
        assertEquals(4, ((ViewGroup) payment.findViewById(R.id.llExtraPayment)).getChildCount());
        paid.setText("60");
        // The asserted 10.00 equals 60 + 7.90 - 57.90, so the extra rows past the second add
        // nothing to the paid sum.
        assertEquals("10.00", text(payment, R.id.tvChange));
    }

    @Test
    public void leavingTheScreenWhileThePaymentSplitIsAskedKeepsThePaymentDialog() throws Exception {
        // The back-end answers the split only once the waiter has left the screen.
        CountDownLatch asked = new CountDownLatch(1), left = new CountDownLatch(1);
        backend.stop();
        // This back-end subclass blocks the paymentclose request until the test releases it, or
        // for at most 20 seconds, and then answers it as the seed would.
        backend = new PosBackend("stubs/pos-seed.json") {
            @Override
            protected Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception {
                if (path.endsWith("/paymentclose")) {
                    asked.countDown();
                    left.await(20, TimeUnit.SECONDS);
                }
                return super.handle(method, host, path, query, body);
            }
        };
        // start(0) takes a free port, and server is the address the coming login stores.
        server = "127.0.0.1:" + backend.start(0);
        OrderActivity orders = loginAs("ana", "1234");
        longPress(orders, "Comanda 10").findViewById(R.id.btClose).performClick();
        Dialog payment = dialogOf(orders);
        // The split request is now held on the back-end, so the pause below happens while the
        // request is still open.
        waitUntil(() -> asked.getCount() == 0);
        // Home: the screen pauses, which cancels its latest request; the waiter comes back (the
        // selection is dropped), and then the split is answered.
        stack.get(stack.size() - 1).pause().stop();
        stack.get(stack.size() - 1).restart().resume();
        left.countDown();
        CountDownLatch answered = new CountDownLatch(1);
        // A task queued on AsyncTask's serial executor can only run after the request queued
        // before it. Once the task has run, the held answer has come back.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        waitUntil(() -> answered.getCount() == 0);
        step();
        // The answer to the cancelled request is dropped: the orders screen stays on top and its
        // payment dialog stays open.
        assertEquals(orders, top());
        assertTrue(payment.isShowing());
    }

    @Test
    public void inPaymentMode1TheMethodAndCoinButtonsFillTheFocusedAmount() throws Exception {
        // paymentType 1 turns the payment dialog into method and coin buttons that fill the
        // focused amount.
        backendFrom("\"paymentType\": 0", "\"paymentType\": 1");
        OrderActivity orders = loginAs("ana", "1234");
        Dialog payment = payment(orders, "Comanda 10");
        View window = payment.getWindow().getDecorView();
        byText(window, "R$ 20").performClick();
        byText(window, "Pix").performClick();
        settle(orders);
        assertEquals("20.00", text(payment, R.id.etPaidValue));
        // The method button sets the disabled mode spinner that belongs to the first row.
        assertEquals("Pix", ((Spinner) payment.findViewById(R.id.spinnerPaymentModeDisabled)).getSelectedItem());

        byText(window, orders.getString(R.string.stAddPayment)).performClick();
        byText(window, "R$ 50").performClick();
        byText(window, "Cartão de crédito").performClick();
        settle(orders);
        assertEquals("50.00", text(payment, 3101));
        assertEquals("Cartão de crédito", ((Spinner) payment.findViewById(3001)).getSelectedItem());
        // The second row's buttons leave the first row at 20.00. The change is 20 + 50 - 57.90 =
        // 12.10.
        assertEquals("20.00", text(payment, R.id.etPaidValue));
        assertEquals("12.10", text(payment, R.id.tvChange));
    }

    @Test
    public void aRefusedCloseShowsItsErrorEachTime() {
        OrderActivity orders = loginAs("ana", "1234");
        // The id is read before the close, so the later cases refer to the order as it was when
        // the screen loaded.
        String id = String.valueOf(backendOrder("11").getId());
        // Another waiter closes order 11, then opens a new order 11, which archives the closed one.
        ask("close", "order", id, "payments", "[]");
        // Last, with the back-end gone, no answer: the server error names its address.
        String[][] cases = {{"", orders.getString(R.string.error_invalid_order)}, {"11", orders.getString(R.string.error_order_not_exists)},
                {"down", orders.getString(R.string.stErroServidor) + " 127.0.0.1"}};
        // First the order is already closed. Then a new order 11 is added, which leaves the old id
        // not existing. Last, the back-end is stopped, and the error names its address.
        for (String[] c : cases) {
            if (c[0].equals("11")) {
                ask("addorder", "code", c[0], "seller", "01");
            } else if (c[0].equals("down")) {
                backend.stop();
            }
            Dialog payment = payment(orders, "Comanda 11");
            byText(payment.getWindow().getDecorView(), orders.getString(R.string.stOK)).performClick();
            // The error arrives in a dialog, so the test waits until a dialog exists whose texts
            // contain the expected message.
            waitUntil(() -> dialogOf(orders) != null && texts(dialogOf(orders).getWindow().getDecorView()).contains(c[1]));
            dialogOf(orders).dismiss();
        }
    }

    @Test
    public void theToolbarOpensTablesBackAsksAndExitEndsTheApp() {
        OrderActivity orders = loginAs("ana", "1234");
        View toolbar = orders.findViewById(R.id.toolbar);
        // A touch at the toolbar's centre opens Tables. Finishing Tables returns to the orders
        // screen.
        toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, toolbar.getWidth() / 2f, toolbar.getHeight() / 2f, 0));
        waitFor(TablesActivity.class).finish();
        waitFor(OrderActivity.class);

        orders.onBackPressed();
        Dialog ask = dialogOf(orders);
        assertTrue(texts(ask.getWindow().getDecorView()).contains(orders.getString(R.string.exit_message)));
        // Answering No to the exit question leaves the orders screen on top.
        byText(ask.getWindow().getDecorView(), orders.getString(R.string.stNo)).performClick();
        step();
        assertEquals(orders, top());

        orders.toggleMenu(toolbar);
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // Picking Exit in the toolbar's popup menu finishes every activity, so the controller
        // stack ends up empty.
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_exit));
        waitUntil(stack::isEmpty);
    }
}
