package pt.torvelio.comandas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.data.PrintSession;
import pt.torvelio.comandas.AppTestBase;
import pt.torvelio.comandas.R;
import stubs.PosBackend;

/** The Tables screen's jobs, each run from the launcher: logged in, back on Main, its toolbar tapped. */
public class TablesJobsTest extends AppTestBase {
    private TablesActivity tables;
    private GridView grid;

    /** Each test starts from the seed's tables (only Mesa 3 busy). */
    @Before
    public void seedTables() throws Exception {
        backend.stop();
        backend = new PosBackend("stubs/pos-seed.json");
        // The closed socket frees its port once its accepting thread has let go of it.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try {
                backend.start(Integer.parseInt(server.substring(server.indexOf(':') + 1)));
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The waiter taps Main's toolbar once Main's refresh has fetched the tables. */
    private void openTables() {
        MainActivity main = waitFor(MainActivity.class);
        waitForMainTables();
        // Beside its Menu button, which takes the touches on its own.
        View toolbar = main.findViewById(R.id.toolbar);
        toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, toolbar.getWidth() / 2f, toolbar.getHeight() / 2f, 0));
        tables = waitFor(TablesActivity.class);
        grid = tables.findViewById(R.id.gvTables);
    }

    /** Logs in, leaves the orders screen by its back key, and opens the tables from Main. */
    private void loginAndOpenTables() {
        loginAs("ana", "1234").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        openTables();
    }

    private void tap(String text) {
        byText(tables.getWindow().getDecorView(), text).performClick();
    }

    private void select(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        step();
    }

    private boolean busy(int position) {
        return ((ColorDrawable) grid.getChildAt(position).getBackground().getCurrent()).getColor() == app.getColor(R.color.cellBusy);
    }

    /** Types a code into the new-table dialog and taps OK; returns once no request is running. */
    private EditText newTable(String code) {
        EditText field = dialogOf(tables).findViewById(R.id.etTable);
        field.setText(code);
        dialogOf(tables).findViewById(R.id.btOK).performClick();
        waitUntil(() -> !(dialogOf(tables) instanceof ProgressDialog));
        return field;
    }

    /** Taps "Fechar mesa" and returns the message of the error dialog that the answer brings. */
    private String closeRefused() {
        tap(tables.getString(R.string.stCloseTable));
        waitUntil(() -> dialogOf(tables) != null && !(dialogOf(tables) instanceof ProgressDialog));
        List<String> shown = texts(dialogOf(tables).getWindow().getDecorView());
        dialogOf(tables).dismiss();
        return shown.get(1);
    }

    @Test
    public void showsTheTablesBusyOnesApartAndSelectsOne() {
        loginAndOpenTables();
        assertEquals(List.of("Menu", "Mesa 1", "Mesa 2", "Mesa 3", "Mesa 4", "Mesa 5", "Mesa 6", "Nova mesa", "Fechar mesa", "OK"),
                texts(tables.getWindow().getDecorView()));
        assertTrue(busy(2));
        assertFalse(busy(1));
        assertEquals(View.INVISIBLE, tables.findViewById(R.id.tablesId).getVisibility());

        select(4);
        assertTrue(grid.getChildAt(4).isSelected());
        assertEquals(View.VISIBLE, tables.findViewById(R.id.tablesId).getVisibility());
        assertEquals(5, PrintSession.getInstance(app).getCurrentTable().getId());
    }

    @Test
    public void opensATableByItsCodeAndShowsItBusy() {
        loginAndOpenTables();
        tap(tables.getString(R.string.action_new_table));
        newTable("2");
        assertNull(dialogOf(tables));
        assertTrue(busy(1));

        // The refreshed grid still selects by position.
        select(1);
        assertEquals(2, PrintSession.getInstance(app).getCurrentTable().getId());
    }

    @Test
    public void closesTheSelectedTableAndReloadsTheTables() {
        loginAndOpenTables();
        select(2);
        Object before = grid.getAdapter();
        tap(tables.getString(R.string.stCloseTable));
        waitUntil(() -> grid.getAdapter() != before && dialogOf(tables) == null);
        select(0);
        assertFalse(busy(2));
    }

    @Test
    public void leavesByTheBackKeyOkAndTheMenusExit() {
        loginAndOpenTables();
        TablesActivity first = tables;
        tables.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(first.isFinishing());
        openTables();
        assertNotSame(first, tables);
        tap(tables.getString(R.string.stOK));
        openTables();

        // With no table selected, the menu holds only the exit; it closes the app through Main.
        tap(tables.getString(R.string.stMenu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.action_cpf_cnpj).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_new_client).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_exit));
        waitUntil(stack::isEmpty);
    }

    @Test
    public void showsEachRefusalOfOpeningAndClosingATable() {
        loginAndOpenTables();
        tap(tables.getString(R.string.stCloseTable));
        assertEquals(tables.getString(R.string.stChooseOrder), ShadowToast.getTextOfLatestToast());
        assertNull(dialogOf(tables));

        tap(tables.getString(R.string.action_new_table));
        assertEquals(tables.getString(R.string.error_field_required), newTable("").getError());
        assertEquals(tables.getString(R.string.error_invalid_code), newTable("1a").getError());
        EditText field = newTable("99");
        assertEquals(tables.getString(R.string.error_dont_exists), field.getError());
        // The keyboard's "done" acts as OK.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(tables.getString(R.string.error_field_required), field.getError());
        dialogOf(tables).dismiss();

        // A free table cannot be closed, each time it is tried.
        select(0);
        assertEquals(tables.getString(R.string.error_order_not_exists), closeRefused());
        assertEquals(tables.getString(R.string.error_order_not_exists), closeRefused());

        backend.stop();
        assertEquals(tables.getString(R.string.stErroServidor) + " 127.0.0.1", closeRefused());
        tap(tables.getString(R.string.action_new_table));
        newTable("2");
        List<String> shown = texts(dialogOf(tables).getWindow().getDecorView());
        assertEquals(tables.getString(R.string.stErroServidor) + " 127.0.0.1", shown.get(1));
    }
}
