package pt.torvelio.comandas.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import app.core.common.adapters.TableItem;
import app.data.Callback;
import app.data.Category;
import app.data.RequestParam;
import app.data.ServerRequestTask;
import pt.torvelio.comandas.AppTestBase;
import pt.torvelio.comandas.R;
import stubs.PosBackend;

/** The orders screen from the launcher: a fresh back-end per test and the gestures on its grid and dialogs. */
public abstract class OrderTestBase extends AppTestBase {

    /** A fresh back-end for each test, from the seed with texts replaced (from, to, ...); the settings stored next point at it. */
    protected void backendFrom(String... replaced) throws Exception {
        backend.stop();
        String text = Files.readString(Path.of("stubs/pos-seed.json"));
        for (int i = 0; i < replaced.length; i += 2) {
            text = text.replace(replaced[i], replaced[i + 1]);
        }
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, text);
        backend = new PosBackend(seed.toString());
        server = "127.0.0.1:" + backend.start(0);
    }

    @Before
    public void freshBackend() throws Exception {
        backendFrom();
        ReflectionHelpers.setStaticField(OrderActivity.class, "sharedOrderId", 0);
    }

    /** A request sent as another waiter's app would, through ServerRequestTask with the stored session. */
    protected Object ask(String op, String... params) {
        List<RequestParam> list = new ArrayList<>(List.of(new RequestParam("op", op), new RequestParam("ent", "1"), new RequestParam("usrid", "5")));
        for (int i = 0; i < params.length; i += 2) {
            list.add(new RequestParam(params[i], params[i + 1]));
        }
        Object[] answer = {null, false};
        new ServerRequestTask(app, "TRANSCEIVE", new Callback() {
            @Override public void onData(Object data) { answer[0] = data; answer[1] = true; }
            @Override public void onDone() { answer[1] = true; }
        }).execute(list.toArray(new RequestParam[0]));
        waitUntil(() -> (boolean) answer[1]);
        return answer[0];
    }

    protected Category backendOrder(String code) {
        for (Category order : (ArrayList<Category>) ask("orders")) {
            if (order.getName().equals(code)) {
                return order;
            }
        }
        return null;
    }

    /** Steps until the screen's last request has been answered. */
    protected void settle(OrderActivity orders) {
        for (int i = 0; i < 5; i++) {
            step();
        }
        waitUntil(() -> {
            AsyncTask<?, ?, ?> request = ReflectionHelpers.getField(orders, "request");
            return request == null || request.getStatus() == AsyncTask.Status.FINISHED;
        });
        step();
    }

    protected static int cell(OrderActivity orders, String name) {
        ListAdapter cells = ((GridView) orders.findViewById(R.id.gvOrders)).getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            if (((TableItem) cells.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not in the grid");
    }

    protected static void tap(OrderActivity orders, String name) {
        GridView grid = orders.findViewById(R.id.gvOrders);
        int i = cell(orders, name);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
    }

    /** A long press on a cell; the click that follows it only selects again. */
    protected Dialog longPress(OrderActivity orders, String name) {
        GridView grid = orders.findViewById(R.id.gvOrders);
        int i = cell(orders, name);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(i, null, grid), i, i);
        return dialogOf(orders);
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long press, Close: the payment dialog with its first answer in. */
    protected Dialog payment(OrderActivity orders, String name) {
        longPress(orders, name).findViewById(R.id.btClose).performClick();
        Dialog payment = dialogOf(orders);
        settle(orders);
        return payment;
    }
}
