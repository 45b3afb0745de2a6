/*
 * Drives the Products screen end to end. Each test resets the back-end from the seed, logs in,
 * opens an order into Main, and from there opens Products. It then taps groups, products and
 * option dialogs, and checks the quantity view, Main's rows and total after sending, and the line
 * ids in the session. Taps search the cells shown in a grid or list and match them by their first
 * text line. Before each search, 600 ms pass on the main looper so that delayed redraws are done.
 * send returns Main's row texts as one flat list of quantity, name and price per row, with the
 * order total at the end.
 */
package pt.torvelio.comandas.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.data.PrintSession;
import app.data.ReceiptItem;
import pt.torvelio.comandas.AppTestBase;
import pt.torvelio.comandas.R;
import stubs.PosBackend;

/** The Products screen's jobs, each run from the launcher against the back-end stand-in. */
public class ProductsJobsTest extends AppTestBase {
    /**
     * This is the Products screen of the running test. open sets it, and tests that reopen
     * Products assign it again. The grid helpers look up their views in it.
     */
    private ProductsActivity products;

    /** Each test starts from the seed: order 10 holds Feijoada (line 5001) and Refrigerante x2 (5002). */
    @Before
    public void freshBackend() throws Exception {
        // As in a new process: no order left to print by an earlier test's orders screen.
        org.robolectric.util.ReflectionHelpers.setStaticField(OrderActivity.class, "sharedOrderId", 0);
        // Each test gets a new back-end from the unchanged seed on a free port. server is the
        // address the next login stores.
        backend.stop();
        backend = new PosBackend("stubs/pos-seed.json");
        server = "127.0.0.1:" + backend.start(0);
    }

    /** Logs in, picks the order on the orders screen, and taps Products on Main (or a row of Main). */
    private ProductsActivity open(String order, String row) {
        // Logging in lands on the orders screen. Its grid is tapped through the same cell matcher
        // used for Products and Main.
        OrderActivity orders = loginAs("ana", "1234");
        tap(orders.findViewById(R.id.gvOrders), order);
        orders.findViewById(R.id.btOkOrder).performClick();
        MainActivity main = waitFor(MainActivity.class);
        // With no row given, Products is opened by Main's button. Otherwise it is opened by
        // tapping the Main row whose first line starts with the given text.
        if (row == null) main.findViewById(R.id.btProducts).performClick();
        else tap(main.findViewById(R.id.lvOrder), row);
        products = waitFor(ProductsActivity.class);
        settle();
        return products;
    }

    /** Half a second passes on the phone. */
    private void settle() {
        // idleFor moves the main looper's clock forward by 600 ms and runs whatever falls due, so
        // posts delayed up to that point have run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Taps the shown cell whose first text line starts with the label. */
    private void tap(android.widget.AbsListView list, String label) {
        settle();
        // Only children that are laid out are searched. Adding the first visible position turns a
        // child index into an adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            List<String> shown = texts(cell);
            // A cell's texts are joined with spaces and cut at the first newline. For example,
            // "1.0" and "Picanha na brasa" give "1.0 Picanha na brasa", which matches the label
            // "1.0 Picanha".
            if (!shown.isEmpty() && String.join(" ", shown).split("\n")[0].startsWith(label)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(cell, position, list.getAdapter().getItemId(position));
                settle();
                return;
            }
        }
        // A failed match lists every text in the list, which shows what was on screen.
        throw new AssertionError("no " + label + " in " + texts(list));
    }

    private void tap(int grid, String label) {
        tap((GridView) products.findViewById(grid), label);
    }

    private List<String> cells(int grid) {
        settle();
        // settle runs first, so the texts read are those of the grid after its latest change.
        return texts(products.findViewById(grid));
    }

    private String quantity() {
        return ((TextView) products.findViewById(R.id.quantView)).getText().toString();
    }

    private String shown(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView()).toString();
    }

    /** OK on Products: the lines go to the back-end and Main comes back; its rows and total. */
    private List<String> send() {
        // The OK handler is called directly with a null view.
        products.onButtonOkClicked(null);
        MainActivity main = waitFor(MainActivity.class);
        settle();
        List<String> rows = texts(main.findViewById(R.id.lvOrder));
        // The total is appended after the row texts, so it is always the list's last element.
        rows.add(((TextView) main.findViewById(R.id.totalView)).getText().toString());
        return rows;
    }

    /** Taps a button of the counter row whose name (or value, in the quantity editor) is given. */
    private static void count(View row, int button, int times) {
        // The button is looked up in the row's parent. Any view of the counter row can therefore
        // be passed, such as its name or value text. Each press repeats one click.
        for (int i = 0; i < times; i++) ((View) row.getParent()).findViewById(button).performClick();
    }

    private List<String> lineIds() {
        List<String> ids = new ArrayList<>();
        // Each entry is "id code" for a line of the session's current order, in order, for example
        // "5002 301".
        for (ReceiptItem item : PrintSession.getInstance(app).getCurrentOrderItems())
            ids.add(item.getId() + " " + item.getCode());
        return ids;
    }

    @Test
    public void browsesTheHomeGroupEntersGroupsAndGoesBackAndToTheBeginning() {
        open("Comanda 10", null);
        // The home group shows its own products, with the top-level groups beside them.
        assertEquals(List.of("Feijoada completa", "Prato feito", "Hambúrguer artesanal", "Porção de batata frita"), cells(R.id.gvProducts));
        assertEquals(List.of("Pratos", "Grelhados", "Bebidas", "Sobremesas"), cells(R.id.gvGroups));

        tap(R.id.gvGroups, "Bebidas");
        // Opening a group fills the grids later, so the test waits for a known child group to
        // appear.
        waitUntil(() -> cells(R.id.gvGroups).contains("Cervejas"));
        // Inside a first-level group, "Início" leads the group list.
        assertEquals(List.of("Início", "Cervejas"), cells(R.id.gvGroups));
        assertEquals(List.of("Refrigerante lata", "Suco natural", "Caipirinha"), cells(R.id.gvProducts));

        tap(R.id.gvGroups, "Cervejas");
        // One level deeper, "Voltar" appears and leads back one level.
        waitUntil(() -> cells(R.id.gvGroups).contains("Voltar"));
        assertEquals(List.of("Chope", "Cerveja long neck"), cells(R.id.gvProducts));

        tap(R.id.gvGroups, "Voltar");
        waitUntil(() -> cells(R.id.gvGroups).contains("Início"));
        assertEquals(List.of("Refrigerante lata", "Suco natural", "Caipirinha"), cells(R.id.gvProducts));

        tap(R.id.gvGroups, "Início");
        // "Início" returns to the home group, whose group list has no "Início" cell.
        waitUntil(() -> !cells(R.id.gvGroups).contains("Início"));
        assertEquals(List.of("Pratos", "Grelhados", "Bebidas", "Sobremesas"), cells(R.id.gvGroups));
        assertEquals("Feijoada completa", cells(R.id.gvProducts).get(0));
    }

    @Test
    public void aTapAddsAPlainProductAndMinusAndPlusChangeItsQuantity() {
        open("Comanda 10", null);
        tap(R.id.gvProducts, "Porção de batata frita");
        // Each tap adds one of a plain product that is not yet on the order. Plus and minus move
        // the quantity by one.
        assertEquals("1.0", quantity());
        tap(R.id.gvProducts, "Porção de batata frita");
        assertEquals("2.0", quantity());
        products.onButtonPlusClicked(null);
        assertEquals("3.0", quantity());
        products.onButtonMinusClicked(null);
        assertEquals("2.0", quantity());
        // An ordered product starts from its line's quantity.
        tap(R.id.gvProducts, "Feijoada completa");
        assertEquals("1.0", quantity());
        products.onButtonMinusClicked(null);
        products.onButtonMinusClicked(null);
        // Feijoada is already on order 10 once. Two minus presses from 1.0 give 0.0, so minus
        // stops at zero.
        assertEquals("0.0", quantity());
    }

    @Test
    public void okSendsTheNewChangedAndRemovedLinesAndMainShowsThemWithTheirIds() {
        open("Comanda 10", null);
        tap(R.id.gvProducts, "Feijoada completa");
        products.onButtonMinusClicked(null);
        tap(R.id.gvProducts, "Porção de batata frita");
        products.onButtonPlusClicked(null);
        tap(R.id.gvGroups, "Bebidas");
        waitUntil(() -> cells(R.id.gvProducts).contains("Refrigerante lata"));
        tap(R.id.gvProducts, "Refrigerante lata");
        products.onButtonPlusClicked(null);

        // Refrigerante is 2 on the order plus 1, so 3 x 6.00 = 18.00. Batata is 2 x 18.50 = 37.00.
        // Feijoada, left at 0, is gone. The total is 18.00 + 37.00 = 55.00.
        assertEquals(List.of("3.0", "Refrigerante lata", "18.00", "2.0", "Porção de batata frita", "37.00", "55.00"), send());
        assertEquals(List.of("5002 301", "5005 104"), lineIds());
    }

    @Test
    public void aSendWithTheServerDownShowsTheServerError() {
        open("Comanda 10", null);
        tap(R.id.gvProducts, "Prato feito");
        // The back-end is stopped after the product is picked, so only the send fails.
        backend.stop();
        products.onButtonOkClicked(null);
        // The alert comes up, and the screen closes as the send is over.
        waitUntil(() -> products.isFinishing());
        String alert = shown(ShadowDialog.getLatestDialog());
        assertTrue(alert, alert.contains(products.getString(R.string.stErro)) && alert.contains(products.getString(R.string.stErroServidor) + " 127.0.0.1"));
    }

    @Test
    public void weighedAndPricedProductsAskForTheirValueAndRefuseAnEmptyOne() {
        open("Comanda 10", null);
        tap(R.id.gvGroups, "Grelhados");
        waitUntil(() -> cells(R.id.gvProducts).contains("Carne no quilo"));
        tap(R.id.gvProducts, "Carne no quilo");
        Dialog dialog = dialogOf(products);
        TextView field = dialog.findViewById(R.id.etQuantity);
        // A weighed product's quantity dialog starts at 1.0.
        assertEquals("1.0", field.getText().toString());
        field.setText("");
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals(products.getString(R.string.error_field_required), field.getError());
        // A lone decimal separator is no number either.
        field.setText(",");
        dialog.findViewById(R.id.btOK).performClick();
        // A lone comma is refused and keeps the dialog open. No required-field error is checked
        // for this case.
        assertTrue(dialog.isShowing());
        field.setText("");
        // The field takes a decimal number only: letters are not typed in.
        field.requestFocus();
        // The keys A, 2, period and 5 are sent as real key presses. The letter is filtered out, so
        // the field reads 2.5.
        for (int key : new int[] {android.view.KeyEvent.KEYCODE_A, android.view.KeyEvent.KEYCODE_2, android.view.KeyEvent.KEYCODE_PERIOD, android.view.KeyEvent.KEYCODE_5}) {
            field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        }
        assertEquals("2.5", field.getText().toString());
        dialog.findViewById(R.id.btOK).performClick();
        assertFalse(dialog.isShowing());
        // The weight entered becomes the product's quantity.
        assertEquals("2.5", quantity());

        tap(R.id.gvGroups, "Sobremesas");
        waitUntil(() -> cells(R.id.gvProducts).contains("Sobremesa do dia"));
        tap(R.id.gvProducts, "Sobremesa do dia");
        dialog = dialogOf(products);
        field = dialog.findViewById(R.id.etPrice);
        field.setText("");
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals(products.getString(R.string.error_field_required), field.getError());
        field.setText(".");
        dialog.findViewById(R.id.btOK).performClick();
        assertTrue(dialog.isShowing());
        field.setText("7.5");
        dialog.findViewById(R.id.btOK).performClick();
        assertFalse(dialog.isShowing());

        // Carne: 2.5 x 79.90 = 199.75. The priced dessert is 7.50. The total is 45.90 + 12.00 +
        // 199.75 + 7.50 = 265.15.
        assertEquals(List.of("1.0", "Feijoada completa", "45.90", "2.0", "Refrigerante lata", "12.00",
                "2.5", "Carne no quilo", "199.75", "1.0", "Sobremesa do dia", "7.50", "265.15"), send());
    }

    @Test
    public void grillOptionsSetThePriceByTheProductsKind() {
        open("Comanda 10", null);
        tap(R.id.gvGroups, "Grelhados");
        waitUntil(() -> cells(R.id.gvProducts).contains("Espetinho"));
        // Kind 3: the option's price; 5: added to the product's; 8: the higher of both. One tap picks and closes.
        String[][] picks = {{"Picanha na brasa", "Picanha 500 g"}, {"Espetinho", "Com bacon"}, {"Costela", "Costela 400 g"}};
        for (String[] pick : picks) {
            tap(R.id.gvProducts, pick[0]);
            Dialog grill = dialogOf(products);
            // The grill dialog holds its own grid, which is tapped through the same matcher.
            tap((GridView) grill.findViewById(R.id.gvProductGrill), pick[1]);
            assertFalse(grill.isShowing());
        }
        // A grill closed without a pick adds nothing and keeps the lines picked so far.
        tap(R.id.gvProducts, "Picanha na brasa");
        // Cancelling the grill dialog must leave the earlier picks untouched for the send below.
        dialogOf(products).cancel();
        // Kind 7: several picks, OK adds their prices and names.
        tap(R.id.gvProducts, "Churrasco misto");
        Dialog grill = dialogOf(products);
        tap((GridView) grill.findViewById(R.id.gvProductGrill), "Alcatra");
        tap((GridView) grill.findViewById(R.id.gvProductGrill), "Linguiça");
        // OK is needed only for the kind that allows several picks.
        grill.findViewById(R.id.btOK).performClick();
        assertFalse(grill.isShowing());

        List<String> rows = send();
        // subList(6, 18) skips the seed's two rows. The option names are appended to the product
        // name, and the multi-pick line ends with a space.
        assertEquals(List.of("1.0", "Picanha na brasa Picanha 500 g", "99.90", "1.0", "Espetinho Com bacon", "11.50",
                "1.0", "Costela Costela 400 g", "39.90", "1.0", "Churrasco misto Alcatra Linguiça ", "23.00"), rows.subList(6, 18));
    }

    @Test
    public void theOptionDialogTotalsThePicksAndConcludingAddsTheLineWithItsComposition() {
        open("Comanda 10", null);
        // Hambúrguer is the product with code 103, whose XML menu opens the option dialog.
        tap(R.id.gvProducts, "Hambúrguer artesanal");
        Dialog options = dialogOf(products);
        View root = options.getWindow().getDecorView();
        TextView value = options.findViewById(R.id.ProductXMLValue);
        // Before any pick the dialog shows 6.00. The hint of the observation field comes from the
        // menu.
        assertEquals("Valor: R$6.00", value.getText().toString());
        assertEquals("Observações", ((TextView) options.findViewById(R.id.ProductXMLObservation)).getHint().toString());

        // The plus button of the quantity counter raises the quantity to 2, which multiplies the
        // total.
        count(options.findViewById(R.id.ProductXMLQuantity).findViewById(R.id.optionXMLCounterValueText), R.id.optionXMLCounterPlusButton, 1);
        byText(root, "Bem passado").performClick();
        ((android.widget.Spinner) ((android.view.ViewGroup) options.findViewById(R.id.optionXMLComboBoxTitle).getParent()).getChildAt(1)).setSelection(1);
        byText(root, "Queijo").performClick();
        // Bacon is ticked after Queijo, but it is missing from both the total and the remark
        // below.
        byText(root, "Bacon").performClick();
        // Four presses on Ketchup's plus button leave its counter at its maximum, 3.
        count(byText(root, "Ketchup"), R.id.optionXMLCounterPlusButton, 4);
        settle();
        // 2 x (5.00 + 0.50 Integral + 0.80 Queijo + 3 x 0.20 Ketchup); the counters stop at their maximum, 3.
        assertEquals("Valor: R$13.80", value.getText().toString());
        ((TextView) options.findViewById(R.id.ProductXMLObservation)).setText("Sem cebola");
        options.findViewById(R.id.ProductXMLConclude).performClick();
        assertFalse(options.isShowing());
        // Concluding sets Products' quantity to the dialog's quantity.
        assertEquals("2.0", quantity());

        assertEquals(List.of("2.0", "Hambúrguer artesanal", "13.80"), send().subList(6, 9));
        // The remark joins the picks with " / ". The counter shows its count in brackets, and the
        // observation comes last. get(2) is the line after the seed's two lines.
        assertEquals("Bem passado / Integral / Queijo / Ketchup (3) / Sem cebola", PrintSession.getInstance(app).getCurrentOrderItems().get(2).getRemark());
    }

    @Test
    public void theOptionDialogEnforcesTheCountsAndTheQuantityRangeWithItsMessages() {
        open("Comanda 10", null);
        // %s selects the kind of quantity control. Both extras are preselected with Select 1,
        // although the box allows at most one. Molhos needs at least 2.
        String menu = "<Menu><Title>Combo</Title><Value>10</Value><ValueMode>2</ValueMode>"
                + "<Quantity><%s/><SelectMax>3</SelectMax><SelectMin>2</SelectMin></Quantity><Options>"
                + "<CheckBox><Title>Extras</Title><SelectMin>1</SelectMin><SelectMax>1</SelectMax>"
                + "<Option>Bacon<Value>1</Value><Select>1</Select></Option><Option>Queijo<Value>2</Value><Select>1</Select></Option></CheckBox>"
                + "<Counter><Title>Molhos</Title><SelectMin>2</SelectMin><SelectMax>3</SelectMax><Option>Ketchup<Value>0.5</Value></Option></Counter>"
                + "</Options></Menu>";
        app.data.Product2 burger = null;
        // The session's catalogue entry for product 103 is found, and its notes are replaced, so
        // the next tap builds the dialog from this menu.
        for (app.data.Product2 product : PrintSession.getInstance(app).getProducts().getProducts())
            if (product.getCode().equals("103")) burger = product;
        // A combo box offers the quantities from the minimum to the maximum, both included.
        burger.notes = String.format(menu, "ComboBox");
        tap(R.id.gvProducts, "Hambúrguer artesanal");
        // With ComboBox, the quantity spinner is the first child of the quantity view.
        android.widget.Spinner combo = (android.widget.Spinner) ((android.view.ViewGroup) dialogOf(products).findViewById(R.id.ProductXMLQuantity)).getChildAt(0);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < combo.getCount(); i++) offered.add(String.valueOf(combo.getItemAtPosition(i)));
        assertEquals(List.of("2", "3"), offered);
        dialogOf(products).dismiss();
        // A counter starts at the minimum, 2, and the total counts it: 2 x (10 + 1 Bacon + 2 Queijo).
        burger.notes = String.format(menu, "Counter");
        tap(R.id.gvProducts, "Hambúrguer artesanal");
        // With Counter, the value text of the quantity row shows the start value.
        assertEquals("2", ((TextView) dialogOf(products).findViewById(R.id.ProductXMLQuantity).findViewById(R.id.optionXMLCounterValueText)).getText().toString());
        assertEquals("Valor: R$26.00", ((TextView) dialogOf(products).findViewById(R.id.ProductXMLValue)).getText().toString());
        dialogOf(products).dismiss();

        burger.notes = String.format(menu, "EditBox");
        tap(R.id.gvProducts, "Hambúrguer artesanal");
        Dialog options = dialogOf(products);
        View root = options.getWindow().getDecorView();
        TextView editor = (TextView) ((android.view.ViewGroup) options.findViewById(R.id.ProductXMLQuantity)).getChildAt(0);
        TextView value = options.findViewById(R.id.ProductXMLValue);
        // The editor starts at the minimum, 2, and the total counts it: 2 x (10 + 1 Bacon + 2 Queijo).
        assertEquals("2", editor.getText().toString());
        assertEquals("Valor: R$26.00", value.getText().toString());
        // An out-of-range value is flagged on the field as it is typed, before Conclude is
        // pressed.
        editor.setText("9");
        assertEquals("Quantidade fora dos limites Max: 3 | Min: 2", String.valueOf(editor.getError()));
        options.findViewById(R.id.ProductXMLConclude).performClick();
        String alert = shown(dialogOf(products));
        // Conclude lists every failure in one alert. Both preselected extras exceed a maximum of
        // 1, Molhos at 0 is under its minimum of 2, and the quantity is out of range.
        assertTrue(alert, alert.startsWith("[Produto Inválido") && alert.contains("• Extras - Máximo de opções excedido Max = 1 Min = 1")
                && alert.contains("• Molhos - Mínimo de opções não atingido Max = 3 Min = 2")
                && alert.contains("• Quantidade - Quantidade fora dos limites Max 3 | Min 2"));
        dialogOf(products).dismiss();
        editor.setText("");
        options.findViewById(R.id.ProductXMLConclude).performClick();
        // An empty quantity gets its own message in the alert.
        assertTrue(shown(dialogOf(products)).contains("• Quantidade - Indique a quantidade"));
        dialogOf(products).dismiss();

        // Live caps: a box past the maximum is unticked again, a counter stops at its maximum.
        byText(root, "Bacon").performClick();
        // The first click unticks the preselected Bacon. The second click ticks it while Queijo is
        // ticked, which goes past the maximum, so it is unticked again.
        byText(root, "Bacon").performClick();
        assertFalse(((android.widget.CheckBox) byText(root, "Bacon")).isChecked());
        // Four presses leave Ketchup at 3, which meets Molhos' minimum.
        count(byText(root, "Ketchup"), R.id.optionXMLCounterPlusButton, 4);
        editor.setText("2");
        // 2 x (10 + 2 Queijo + 0.50 Ketchup: a counter of mode 0 counts its price once).
        assertEquals("Valor: R$25.00", value.getText().toString());
        options.findViewById(R.id.ProductXMLConclude).performClick();
        assertFalse(options.isShowing());
        assertEquals("2.0", quantity());
        assertEquals(List.of("2.0", "Hambúrguer artesanal", "25.00"), send().subList(6, 9));
        // Only the valid picks reach the remark: Queijo and Ketchup with its count.
        assertEquals("Queijo / Ketchup (3)", PrintSession.getInstance(app).getCurrentOrderItems().get(2).getRemark());
    }

    @Test
    public void aLineTappedOnMainOpensItsGroupWithItsQuantityAndOption() {
        // Tapping Main's row for order 11's Picanha opens Products in that product's group, with
        // the line's quantity.
        open("Comanda 11", "1.0 Picanha");
        assertEquals("Picanha na brasa", cells(R.id.gvProducts).get(0));
        assertEquals("1.0", quantity());
        products.onButtonPlusClicked(null);
        // Picanha is 2 x 69.90 = 139.80, with the option it already had. Chope stays 3.0 at 36.00.
        // The total is 139.80 + 36.00 = 175.80.
        assertEquals(List.of("2.0", "Picanha na brasa Picanha 300 g", "139.80", "3.0", "Chope", "36.00", "175.80"), send());
    }

    @Test
    public void searchIsForPartnersAndFiltersByNameOrCode() throws Exception {
        open("Comanda 10", null);
        View toolbar = products.findViewById(R.id.toolbar);
        for (int i = 0; i < 2; i++) {
            // The touch lands on the toolbar's search area. Without the partner flag, each touch
            // shows the partner error, and each alert is dismissed before the next touch.
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
            String alert = shown(dialogOf(products));
            assertTrue(alert, alert.contains("Erro") && alert.contains(products.getString(R.string.error_partner)));
            dialogOf(products).dismiss();
        }

        // Behind the edition check, as for a partner.
        PrintSession.getInstance(app).setPartner(true);
        android.widget.SearchView search = products.findViewById(R.id.search);
        toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
        assertEquals(View.VISIBLE, search.getVisibility());
        for (String[] typed : new String[][] {{"batata", "Porção de batata frita"}, {"102", "Prato feito"}}) {
            search.setQuery(typed[0], false);
            // Real time passes, not only looper time, before the filtered grid is read.
            Thread.sleep(400);
            assertEquals(List.of(typed[1]), cells(R.id.gvProducts));
            // Tapping the single match adds it and hides the search. The next touch on the toolbar
            // opens the search again.
            tap(R.id.gvProducts, typed[1]);
            assertEquals(View.GONE, search.getVisibility());
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
        }
        // Typed text deleted: the search hides.
        search.setQuery("p", false);
        Thread.sleep(400);
        search.setQuery("", false);
        assertEquals(View.GONE, search.getVisibility());
        // Batata is 1 x 18.50 and Prato feito is 22.00. subList(6, 12) skips the seed's rows.
        assertEquals(List.of("1.0", "Porção de batata frita", "18.50", "1.0", "Prato feito", "22.00"), send().subList(6, 12));

        // With no catalogue in the session the grids are empty, and the toolbar opens no search.
        PrintSession.getInstance(app).setProducts(null);
        PrintSession.getInstance(app).setPartner(true);
        // Main is the screen that send returned to.
        waitFor(MainActivity.class).findViewById(R.id.btProducts).performClick();
        products = waitFor(ProductsActivity.class);
        products.findViewById(R.id.toolbar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
        // With a null catalogue, the touch on the toolbar leaves the search hidden, even though
        // the partner flag is set.
        assertEquals(View.GONE, products.findViewById(R.id.search).getVisibility());
    }

    @Test
    public void aLineLeftAtZeroIsNotSentAndEachIdGoesToTheLineSent() {
        open("Comanda 10", null);
        // Another waiter has removed Feijoada's line: this screen's delete of it is refused, and the line stays at 0.
        boolean[] done = {false};
        new app.data.ServerRequestTask(app, "TRANSCEIVE", new app.data.Callback() {
            @Override public void onData(Object data) { done[0] = true; }
            @Override public void onDone() { done[0] = true; }
        }).execute(new app.data.RequestParam("op", "deleteproduct"), new app.data.RequestParam("ent", "1"), new app.data.RequestParam("usrid", "5"),
                new app.data.RequestParam("order", String.valueOf(PrintSession.getInstance(app).getCurrentOrderId())), new app.data.RequestParam("prod", "5001"));
        waitUntil(() -> done[0]);
        tap(R.id.gvProducts, "Feijoada completa");
        // Feijoada goes to 0, so its delete is sent and then refused.
        products.onButtonMinusClicked(null);
        tap(R.id.gvProducts, "Porção de batata frita");
        send();
        List<String> ids = lineIds();
        // The refused line keeps id 5001 in the session, ahead of Refrigerante's 5002.
        assertEquals(List.of("5001 101", "5002 301"), ids.subList(0, 2));
        // The new batata line, code 104, ends up with a non-zero id from the back-end.
        assertTrue(ids.toString(), ids.get(2).endsWith(" 104") && !ids.get(2).startsWith("0 "));
    }

    @Test
    public void exitFromTheMenuClosesTheAppAndBackReturnsToMain() {
        open("Comanda 10", null);
        products.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // A full back press, down then up, finishes Products and returns to Main.
        products.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        MainActivity main = waitFor(MainActivity.class);
        // The closed screen's own thread (the bar's tint) ends with it.
        waitForThreadsToEnd(products);

        main.findViewById(R.id.btProducts).performClick();
        products = waitFor(ProductsActivity.class);
        products.toggleMenu(products.findViewById(R.id.toolbar));
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Exit from the popup menu finishes Products and Main too.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_exit));
        waitUntil(() -> main.isFinishing());
        assertTrue(products.isFinishing());
    }
}
