package pt.torvelio.comandas;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.data.PrintSession;
import app.data.ReceiptPrinter;
import pt.torvelio.comandas.activities.LoginActivity;
import pt.torvelio.comandas.activities.MainActivity;
import pt.torvelio.comandas.activities.OrderActivity;
import pt.torvelio.comandas.services.HardwareService;
import stubs.CepService;
import stubs.PosBackend;
import stubs.RedirectService;
import stubs.TcpPrinter;

/**
 * The phone and its user, for tests that run the app from its launcher: the stand-ins of stubs/
 * on 127.0.0.1, an activity stack, the permission prompts and the all-files settings page answered
 * with a yes, and started services created. Everything moves on in step(), which idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static PosBackend backend;
    protected static CepService cep;
    protected static RedirectService redirect;
    protected static TcpPrinter printer;
    /** The back-end's address as the app takes it, "127.0.0.1:<port>". */
    protected static String server;
    protected static int printerPort;

    protected Application app;
    /** The activity stack, top last. */
    protected final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    protected ServiceController<HardwareService> service;
    /** The threads that were alive when the test began. */
    private Set<Thread> earlierThreads;

    /**
     * Starts the stand-ins on the given ports (0: free ones), points the ViaCEP library at the CEP one
     * and https at the redirect service, whose certificate is trusted.
     */
    protected static void startStandIns(int backendPort, int cepPort, int redirectPort, int tcpPrinterPort, TcpPrinter tcpPrinter) throws Exception {
        backend = new PosBackend("stubs/pos-seed.json");
        server = "127.0.0.1:" + backend.start(backendPort);
        cep = new CepService("stubs/pos-seed.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cep.start(cepPort)));
        redirect = new RedirectService("stubs/pos-seed.json");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(redirect.start(redirectPort)));
        System.setProperty("javax.net.ssl.trustStore", RedirectService.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", RedirectService.KEY_STORE_PASSWORD);
        printer = tcpPrinter;
        java.net.ServerSocket free = new java.net.ServerSocket(tcpPrinterPort);
        printerPort = free.getLocalPort();
        free.close();
        printer.start(printerPort);
    }

    @BeforeClass
    public static void standIns() throws Exception {
        startStandIns(0, 0, 0, 0, new TcpPrinter(null));
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        backend.stop();
        cep.stop();
        redirect.stop();
        printer.stop();
    }

    @Before
    public void phone() {
        ShadowLog.setCaptureLogsEnabled(false);
        app = RuntimeEnvironment.getApplication();
        earlierThreads = Thread.getAllStackTraces().keySet();
        ShadowEnvironment.addExternalDir("sdcard");
        ReflectionHelpers.setStaticField(PrintSession.class, "instance", null);
        ReflectionHelpers.setStaticField(ReceiptPrinter.class, "instance", null);
        for (String field : new String[]{"hasCredentials", "sessionReady", "pendingDataLoad", "finishOnResume"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, field, false);
        }
    }

    @After
    public void powerOff() {
        // The printer set-up that the app began in this test (HardwareService's ready wait, then PrintSession's
        // request 1040) posts a toast to the main looper: the phone stays on until then, or the toast runs while
        // the next test's phone is set up, before it has an application.
        waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !earlierThreads.contains(thread.getKey())
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals("app.data.PrintSession$1")
                        || frame.getClassName().equals("pt.torvelio.comandas.services.HardwareService$1"))));
        if (service != null) {
            service.destroy();
        }
    }

    /** An earlier start on this phone: the permissions granted, the server's address and a TCP printer at 127.0.0.1 stored. */
    protected void storeSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        app.getSharedPreferences("prefs", 0).edit().putBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", true)
                .putString("pt.torvelio.comandas.PREFERENCE_SERVER", server)
                .putString("pt.torvelio.comandas.PREFERENCE_PRINTER", "127.0.0.1").putInt("pt.torvelio.comandas.PREFERENCE_PRINTER_TYPE", 2)
                .putString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", "127.0.0.1").commit();
    }

    /** Taps the launcher icon (or sends the given action to MainActivity): MainActivity is created and resumed. */
    protected MainActivity launch(String action) {
        Intent intent = action == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(action).setPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).create();
        // The phone creates a started service at once; MainActivity's printer set-up runs 2 s after it starts one.
        startServices();
        stack.add(main.start().postCreate(null).resume().visible());
        return (MainActivity) stack.get(0).get();
    }

    protected Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** One turn of the phone: runs the main looper, answers prompts, starts what was started, drops what finished. */
    protected void step() {
        shadowOf(getMainLooper()).idle();
        if (stack.isEmpty()) {
            return;
        }
        ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                // The permission prompt: the user allows each permission asked for.
                String[] names = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(app).grantPermissions(names);
                int[] granted = new int[names.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
                current.pause();
                ReflectionHelpers.callInstanceMethod(Activity.class, current.get(), "dispatchActivityResult",
                        ClassParameter.from(String.class, "@android:requestPermissions:"),
                        ClassParameter.from(int.class, shadowOf(current.get()).getLastRequestedPermission().requestCode),
                        ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
                        ClassParameter.from(String.class, "phone"));
                startServices();
                current.resume();
            } else if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())
                    || Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(started.getAction())) {
                // The all-files settings page: the user switches access on and comes back.
                shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                current.pause();
                shadowOf(current.get()).receiveResult(started, Activity.RESULT_OK, null);
                startServices();
                current.resume();
            } else if (started.getComponent() != null) {
                stack.get(stack.size() - 1).pause().stop();
                Class<? extends Activity> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), started.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, started).setup());
            }
        }
        startServices();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Creates the services that the app started (HardwareService, once). */
    private void startServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(HardwareService.class, started).create().startCommand(0, 1);
                // The app asks for no port; this one is the TCP printer stand-in's.
                ReflectionHelpers.setField(service.get(), "printerPort", printerPort);
            }
        }
    }

    /** Steps the phone until the condition holds; fails after 20 s. */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                List<String> screens = new ArrayList<>();
                stack.forEach(controller -> screens.add(controller.get().getClass().getSimpleName()));
                throw new AssertionError("timed out on " + screens);
            }
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Steps the phone until no thread of the activity's own (an inner Thread subclass of it) is alive. */
    protected void waitForThreadsToEnd(Activity activity) {
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getClass().getName().startsWith(activity.getClass().getName() + "$")
                && ReflectionHelpers.getField(thread, "this$0") == activity));
    }

    /** Steps the phone until an activity of the given class is on top, and returns it. */
    protected <T extends Activity> T waitFor(Class<T> type) {
        waitUntil(() -> !stack.isEmpty() && type.isInstance(top()));
        return type.cast(top());
    }

    /**
     * Steps until the session holds the tables that this test's Main fetched. Main's refresh threads
     * never end: an earlier test's Main can still hand in the tables of the back-end as it was then.
     */
    protected void waitForMainTables() {
        Object main = stack.get(0).get();
        waitUntil(() -> !PrintSession.getInstance(app).getTables().isEmpty() && PrintSession.getInstance(app).getTables() == ReflectionHelpers.getField(main, "tables"));
    }

    /** The showing dialog of the given activity, the latest one, or null. */
    protected static Dialog dialogOf(Activity activity) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Object context = dialogs.get(i).getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == activity && dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The texts shown in a view tree, an empty field's hint in brackets. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first view, depth first, whose text is the given one. */
    protected static View byText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    /** On the Login screen on top, types the user and password, taps to log in, and steps until the answer is in. */
    protected LoginActivity tapLogin(String user, String password) {
        LoginActivity login = (LoginActivity) top();
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.rlLogin).performClick();
        waitUntil(() -> top() != login || !(dialogOf(login) instanceof ProgressDialog));
        return login;
    }

    /** From the launcher with the settings stored, logs in and returns the orders screen that the first load opens. */
    protected OrderActivity loginAs(String user, String password) {
        storeSettings();
        launch(null);
        waitFor(LoginActivity.class);
        tapLogin(user, password);
        return waitFor(OrderActivity.class);
    }
}
