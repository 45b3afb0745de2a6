package pt.torvelio.comandas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.core.common.adapters.TableItem;
import pt.torvelio.comandas.R;

/** Closing an order prints its bill; on its own, as HardwareService's command port stays bound for the rest of the JVM. */
public class OrderBillJobTest extends OrderTestBase {

    @Test
    public void closingAnOrderPrintsTheBillOnTheTcpPrinterSetInSetupAndShowsItClosed() {
        // A first start: the server and a TCP printer at its address are typed in Setup.
        launch(null);
        SetupActivity setup = waitFor(SetupActivity.class);
        ((EditText) setup.findViewById(R.id.etServer)).setText(server);
        ((Spinner) setup.findViewById(R.id.spinnerPrinterType)).setSelection(3);
        ((EditText) setup.findViewById(R.id.etPrinterLocation)).setText("127.0.0.1");
        setup.findViewById(R.id.btOK).performClick();
        waitFor(LoginActivity.class);
        tapLogin("ana", "1234");
        OrderActivity orders = waitFor(OrderActivity.class);
        // The bill goes to the printer once Setup's printer is connected.
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.stConnectedToPrinter)));
        int printed = printer.received().length;
        Dialog payment = payment(orders, "Comanda 10");
        byText(payment.getWindow().getDecorView(), orders.getString(R.string.stOK)).performClick();
        waitUntil(() -> new String(printer.received(), printed, printer.received().length - printed, StandardCharsets.UTF_8).contains("Valor a Pagar R$"));
        String bill = new String(printer.received(), printed, printer.received().length - printed, StandardCharsets.UTF_8);
        for (String part : new String[]{"101 Feijoada completa", "301 Refrigerante lata", "2.00 UN", "Valor total R$", "57.90"}) {
            assertTrue(part + " in " + bill, bill.contains(part));
        }
        GridView grid = orders.findViewById(R.id.gvOrders);
        waitUntil(() -> ((TableItem) grid.getAdapter().getItem(cell(orders, "Comanda 10"))).isMarked());
        assertFalse(((TableItem) grid.getAdapter().getItem(cell(orders, "Comanda 11"))).isMarked());
        assertEquals(2, backendOrder("10").getStatus());
    }
}
