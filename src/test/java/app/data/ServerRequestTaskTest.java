/*
 * Runs ServerRequestTask against a local PosBackend that each test starts on a free port. send
 * stores the user id and enterprise, runs the task, and pumps the main looper until a callback
 * fires or ten seconds pass, then returns the data or null. The tests cover signed requests,
 * login, a silent server, merging a stored port and the key encoder.
 */
package app.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

import stubs.PosBackend;

/** Requests as the screens send them, answered by the back-end stand-in, which checks the daily key. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {
    private PosBackend backend;
    private String address;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = new PosBackend("stubs/pos-seed.json");
        // Port 0 lets the backend pick a free port, which start returns.
        address = "127.0.0.1:" + backend.start(0);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Object send(int userId, int enterprise, RequestParam... params) {
        // commit writes before returning, so the task sees these values.
        context.getSharedPreferences("prefs", 0).edit()
                .putInt("pt.torvelio.comandas.PREFERENCE_USER_ID", userId)
                .putInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", enterprise).commit();
        // Single-element arrays let the anonymous callback set values that the loop reads.
        final Object[] answer = {null};
        final boolean[] done = {false};
        new ServerRequestTask(context, address, "TRANSCEIVE", new Callback() {
            @Override public void onData(Object data) { answer[0] = data; done[0] = true; }
            @Override public void onDone() { done[0] = true; }
        }).execute(params);
        // Callbacks are posted to the main looper, which Robolectric runs only when idled, so the
        // loop idles it until done or the ten seconds run out.
        for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // done is also set by onDone without data, so a null answer means the request ended with
        // nothing.
        assertTrue("no answer", done[0]);
        return answer[0];
    }

    @Test
    public void signsEachRequestWithTheUsersDailyKey() {
        Object tables = send(5, 1, new RequestParam("op", "tables"), new RequestParam("ent", "1"), new RequestParam("usrid", "5"));
        assertTrue(tables instanceof ArrayList);
        assertFalse(((ArrayList<?>) tables).isEmpty());

        // Another enterprise's key is refused, and the screens see no answer.
        assertNull(send(5, 2, new RequestParam("op", "tables"), new RequestParam("ent", "1"), new RequestParam("usrid", "5")));
    }

    @Test
    public void logsInWithoutAKeyAndAnEmptyValueForANullOne() {
        // With user and enterprise 0, no key is expected. The password goes Base64-encoded, and
        // the null extra value must not break the request.
        Object login = send(0, 0, new RequestParam("op", "login"), new RequestParam("usr", "ana"),
                new RequestParam("pwd", Base64.encodeToString("1234".getBytes(), Base64.NO_WRAP)), new RequestParam("extra", null));
        assertEquals(5, ((android.content.ContentValues) login).getAsInteger("id").intValue());
    }

    @Test
    public void aValueHoldingConnectOrLoginStillCarriesTheKey() {
        ArrayList<?> orders = (ArrayList<?>) send(5, 1, new RequestParam("op", "orders"), new RequestParam("ent", "1"), new RequestParam("usrid", "5"));
        String order = String.valueOf(((Category) orders.get(0)).getId());
        // The name value holds "connect", and the request must still pass the key check.
        assertEquals(1, send(5, 1, new RequestParam("op", "setordername"), new RequestParam("ent", "1"), new RequestParam("order", order),
                new RequestParam("name", "Equipa connect"), new RequestParam("usrid", "5")));
    }

    @Test
    public void aServerThatNeverAnswersEndsTheRequest() throws Exception {
        // Backlog 1 and no accept: the connection is made but never answered, so the task has to
        // end on its own.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            address = "127.0.0.1:" + silent.getLocalPort();
            assertNull(send(5, 1, new RequestParam("op", "tables"), new RequestParam("ent", "1"), new RequestParam("usrid", "5")));
        }
    }

    @Test
    public void aStoredPortJoinsTheStoredServerKeepingItsSchemeAndItsOwnPort() {
        android.content.SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        // An address that already carries a port keeps it, so port 9 is ignored and the stored
        // server is unchanged.
        prefs.edit().putString("pt.torvelio.comandas.PREFERENCE_SERVER", "http://" + address)
                .putInt("pt.torvelio.comandas.PREFERENCE_PORT", 9).commit();
        assertTrue(send(5, 1, new RequestParam("op", "tables"), new RequestParam("ent", "1"), new RequestParam("usrid", "5")) instanceof ArrayList);
        assertEquals("http://" + address, prefs.getString("pt.torvelio.comandas.PREFERENCE_SERVER", ""));

        // With NEWCON false and no port in the address, the stored port 9 is appended after the
        // host and written back, keeping https.
        prefs.edit().putBoolean("pt.torvelio.comandas.PREFERENCE_NEWCON", false)
                .putString("pt.torvelio.comandas.PREFERENCE_SERVER", "https://127.0.0.1").commit();
        send(5, 1, new RequestParam("op", "tables"), new RequestParam("ent", "1"), new RequestParam("usrid", "5"));
        assertEquals("https://127.0.0.1:9", prefs.getString("pt.torvelio.comandas.PREFERENCE_SERVER", ""));
    }

    @Test
    public void encodesTheKeyOfTheDay() {
        // A fixed input pinned to its expected output detects any change to the encoder.
        assertEquals("XK7T9I0L1K7O8JR8J4E2", new CodeEncoder().encode("000050000109122026", 0));
        Calendar today = Calendar.getInstance();
        // Raw key layout: user id and enterprise as five digits each, then day, month and
        // four-digit year; Calendar months start at 0, hence the +1.
        String raw = String.format("%05d%05d%02d%02d%04d", 5, 1, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
        // Changing only the user id must change the key.
        assertNotEquals(new CodeEncoder().encode(raw, 0), new CodeEncoder().encode(raw.replace("00005", "00007"), 0));
    }
}
