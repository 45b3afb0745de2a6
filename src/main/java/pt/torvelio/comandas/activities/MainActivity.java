/*
 * Runs the app's home screen for taking orders. onCreate shows a blocking spinner. On first
 * launches it walks a chain of runtime permission requests, and whichever step completes the chain
 * calls loadPreferences. loadPreferences reads the server and credential settings, starts the
 * hardware service, hands fresh shared lists to the PrintSession singleton and wires the order
 * list. onResume then either starts loadAllData, when pendingDataLoad was set by auto-login or
 * configureSession, or lets syncWithServer connect or send the user to setup or login. Every
 * server call is a ServerRequestTask keyed by an "op" parameter, and its Callback stores results
 * in PrintSession and the activity's lists before the header and list are redrawn. Background
 * threads order their fetches by setting a loading flag before each request and polling it until
 * the callback clears it.
 */
package pt.torvelio.comandas.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;

import shared.app.core.adapters.OrderListAdapter;
import shared.app.core.adapters.OrderListItem;
import app.data.Seller;
import app.data.SettingsState;
import app.data.SellerList;
import app.data.PrintSession;
import app.data.Logger;
import app.data.Product;
import app.data.ReceiptUtils;
import app.data.ReceiptPrinter;
import app.data.ReceiptItem;
import app.data.Catalog;
import app.data.Category;
import app.data.OrderGroup;
import app.data.RequestParam;
import app.data.PaymentConfig;
import app.data.IncomingItem;
import app.data.ServerRequestTask;
import app.data.Callback;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;

import pt.torvelio.comandas.R;
import pt.torvelio.comandas.services.HardwareService;

public class MainActivity extends AppCompatActivity {
    /**
     * True when username, password, enterprise and user id are all present, or when auto-login
     * finds both ids set. connectToServer reads it to choose between staying on this screen and
     * opening LoginActivity. It is static so configureSession can set it without an instance.
     */
    private static boolean hasCredentials;
    /**
     * One-shot flag that loadPreferences sets to true. syncWithServer consumes it to open the
     * setup screen at most once per load, and connectToServer clears it after a successful connect
     * when credentials exist, so later resumes are not sent to setup.
     */
    private static boolean sessionReady;
    /**
     * Read from preferences or set by configureSession. Here they only feed the hasCredentials
     * test, where an empty string counts as missing.
     */
    private static String username;
    private static String password;
    /**
     * Sent as "usrid" and "ent" with every server request. A value of 0 means not logged in:
     * clearSession writes 0 for both unless auto-login is on. enterpriseId is a boxed Integer, and
     * loadPreferences assigns it before it is compared with > 0, which unboxes it.
     */
    static int userId;
    static Integer enterpriseId;
    /**
     * One-shot request for loadAllData, consumed and cleared in onResume. It is set by auto-login
     * in loadPreferences or by configureSession, and the RESET action clears it again.
     */
    private static boolean pendingDataLoad = false;
    /**
     * Set through setFinishOnResume. The next onResume clears it, wipes the session and finishes
     * the activity.
     */
    private static boolean finishOnResume = false;

    /**
     * The private "prefs" file. It holds the server, credential and auto-login settings and the
     * PERMISSIONS_CHECKED marker that ends the permission chain.
     */
    private SharedPreferences preferences;
    private String serverAddress;

    /**
     * The most recent error dialog from showErrorDialog, kept so onPause can dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Orders (Category objects) shared with PrintSession through setOrders. fetchOrders and a
     * successful add-order response replace the whole list rather than editing it, so PrintSession
     * is handed the new list each time.
     */
    private ArrayList<Category> orders;
    /**
     * Grouping rules, each linking a main order id to another order id. updateOrderList lists only
     * the orders whose rule names the current order as main.
     */
    private ArrayList<OrderGroup> orderGroups;
    /**
     * Filled by fetchTables and passed to PrintSession.setTables. The refresh thread colors the
     * action bar by the size of PrintSession's product list.
     */
    private ArrayList<Product> tables;
    /**
     * Items of the current order. refreshOrder replaces it with order.getItems(), or with an empty
     * list when no order is current. Only entries whose isDeleted() is false appear as rows in the
     * list.
     */
    private ArrayList<ReceiptItem> orderItems;
    private ListView orderListView;
    private TextView totalView, totalLabel;
    private ImageView orderImage, subOrderImage;
    private TextView subOrderView;

    /**
     * Static handle on the latest created instance, assigned at the start of onCreate.
     */
    public static Activity currentActivity;

    /**
     * Each flag means that permission step has been visited, not that it was granted.
     * checkAndRequestPermissions sets the flag before checking, so a denied permission is never
     * asked for again in this run.
     */
    private boolean permissionReadStorage, permissionWriteStorage, permissionManageStorage, permissionAllFiles, permissionBtScan, permissionBtConnect;
    /**
     * Keeps to one system permission prompt at a time. It is set just before each request and
     * cleared by onRequestPermissionsResult, by onActivityResult, or when all-files access is
     * already granted.
     */
    private boolean permissionRequestPending;
    private boolean autoLogin;
    /**
     * Handshake flags for background threads. A caller sets one to true before a fetch, and the
     * fetch's callback clears it in both onData and onDone. The waiting thread polls it, so it
     * moves on whether or not data arrived.
     */
    private volatile boolean ordersLoading, orderGroupsLoading, productsLoading, tablesLoading, sellersLoading, paymentLoading;

    /**
     * Spinner dialogs for the different server operations. orderProgress is shared by the
     * new-order and observation dialogs, and productsProgress by closeOrder and openProductAction.
     */
    ProgressDialog dataLoadDialog, printDialog, deleteProgress, newClientProgress, clientSetProgress, productsProgress, orderProgress, loadingDialog;
    /**
     * The most recently started request. onPause cancels only this one, and error branches read
     * its getResolvedServer() to show the server address.
     */
    ServerRequestTask currentTask;

    private AppCompatDialog newClientDialog, cpfCnpjDialog, observationDialog, deleteDialog, newOrderDialog, orderSettingsDialog;

    private EditText clientCodeInput, clientDescriptionInput, clientFantasyInput, clientTaxNumberInput, clientAddressInput, clientComplementInput, clientDoorNumberInput, clientNeighborhoodInput,
            clientZipCodeInput, cityInput, clientPhoneInput, clientMobileInput, clientEmailInput;
    private EditText orderCodeInput, orderNameInput, cpfCnpjInput;

    private Spinner stateSpinner;
    /**
     * cityCodeValue is filled from the postal-code lookup (getIbge) and sent as "ctcode"; it stays
     * null when no lookup has succeeded. sellerCode is recomputed on every OK click of the
     * new-order and order-settings dialogs.
     */
    private String cityCodeValue, sellerCode;

    private Spinner sellerSpinner;
    /**
     * Seller configuration taken from PrintSession.getSellerList. hasSellerSelection decides
     * whether a seller spinner is shown or the default seller is used.
     */
    private SellerList sellerConfig;
    private ImageButton productsButton;

    /**
     * Set by the RESET action so the syncWithServer call on the following resume does nothing.
     * syncWithServer resets it to false at the end of every call.
     */
    private boolean skipSync;
    /**
     * Name of the item chosen by long-press. It is sent as "code" in the observation request and
     * used as the key for setItemNote.
     */
    String selectedProductCode;
    /**
     * Polled by the thread started from the delete dialog. Every delete callback clears it in
     * onData and onDone, so the wait ends when any one of the deletion requests returns.
     */
    private boolean productDeleting;

    AutoCompleteTextView observationInput;
    /**
     * Remark of the long-pressed item, used to prefill the observation dialog.
     */
    private String observationText;

    String[] observationSuggestions = new String[0];

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the all-files-access settings screen started by requestAllFilesAccess.
        // That step counts as done whatever the user chose; the result is only logged.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            permissionAllFiles = true;
            permissionRequestPending = false;

            // Environment.isExternalStorageManager exists only on R and later, so the result
            // logging and the completion check are skipped on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    Logger.log(this, "MainActivity", String.format("Storage Permission Result: %s", "true"));
                } else {
                    Logger.log(this, "MainActivity", String.format("Storage Permission Result: %s", "false"));
                }

                // Ends the permission chain when every other step has been visited. Writing
                // PERMISSIONS_CHECKED makes later onCreate calls skip the chain and go straight to
                // loadPreferences.
                if (!preferences.getBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", false)) {
                    SharedPreferences.Editor editor = preferences.edit();

                    if (permissionReadStorage && permissionWriteStorage && permissionManageStorage && permissionBtConnect && permissionBtScan) {
                        editor.putBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", true);
                        editor.apply();

                        loadPreferences();
                    }
                }
            }
        }
    }

    public void onButtonNewClicked(View view) {
        // Opens the dialog that adds an order. The order is created under the current order
        // through the "main" parameter of the request.
        showNewOrderDialog();
    }

    public void onButtonOrdersClicked(View view) {
        // Both ids are 0 when nothing is chosen. If a selected order differs from the current one,
        // it is made current and the screen redrawn in place; for example selected 7 with current
        // 3 passes 7 to selectCurrentOrder. Otherwise OrderActivity is opened.
        int selectedOrder = PrintSession.getInstance(this).getSelectedOrderId();
        int currentOrder = PrintSession.getInstance(this).getCurrentOrderId();

        if (selectedOrder != 0 && currentOrder != 0 && selectedOrder != currentOrder) {
            PrintSession.getInstance(this).selectCurrentOrder(selectedOrder);
            refreshOrder();
        } else {
            Intent intent = new Intent(this, OrderActivity.class);
            startActivity(intent);
        }
    }

    public void onButtonProductsClicked(View view) {
        // Adding products needs a current order whose type is not 2. Type 2 is reported to the
        // user with the order-closed message.
        if (PrintSession.getInstance(this).getCurrentOrder() != null) {
            if (PrintSession.getInstance(this).getCurrentOrderStatus() != 2) {
                Intent intent = new Intent(this, ProductsActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.error_order_closed), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.error_invalid_order), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before anything else so the static reference points at this instance during the
        // whole setup.
        currentActivity = this;

        // The no-title feature has to be requested before setContentView, which runs below. The
        // same immersive flags are applied again in onWindowFocusChanged.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // This spinner stays up and cannot be cancelled. Only onResume dismisses it, on the
        // pendingDataLoad path just before loadAllData starts.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.AComunicar2));
        loadingDialog.setTitle(getString(R.string.AComunicar));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.show();
        loadingDialog.setCancelable(false);

        // Split orders start off and are switched on only if fetchProprietaryVersion later reports
        // "partner" as true.
        PrintSession.getInstance(this).setPartner(false);

        // Set the layout for the activity  R.layout.activity_main
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        setupActionBar();
        // Any touch-down on the toolbar opens TablesActivity. Returning true for every event
        // consumes all toolbar touches.
        toolbar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        Intent intent = new Intent(MainActivity.this, TablesActivity.class);
                        startActivity(intent);
                        break;
                }
                return true;
            }
        });

        // Loaded before the permission branch because checkAndRequestPermissions and
        // loadPreferences both read this file.
        preferences = getSharedPreferences("prefs", MODE_PRIVATE);

        // Views are looked up before loadPreferences runs, because it calls updateOrderList and
        // attaches listeners to orderListView.
        productsButton = findViewById(R.id.btProducts);
        orderListView = findViewById(R.id.lvOrder);
        totalView = findViewById(R.id.totalView);
        orderImage = findViewById(R.id.orderId);
        totalLabel = findViewById(R.id.totalText);
        subOrderImage = findViewById(R.id.subOrderId);
        subOrderView = findViewById(R.id.subOrderView);

        // Until PERMISSIONS_CHECKED is stored, onCreate starts the permission chain and returns.
        // loadPreferences then runs from whichever callback completes the chain, not from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!preferences.getBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", false)) {
                checkAndRequestPermissions();
                return;
            }
        }

        loadPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Wipes the stored password and ids unless auto-login is on, and always clears
        // PrintSession's current order.
        clearSession();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses return false without reaching super.onKeyDown, so the default back
        // handling there does not run from this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every dialog this activity can have open is dismissed here, and the latest request is
        // cancelled. Tasks started before currentTask was reassigned are not referenced and keep
        // running.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        if (newClientDialog != null) {
            newClientDialog.dismiss();
        }

        if (cpfCnpjDialog != null) {
            cpfCnpjDialog.dismiss();
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        if (newOrderDialog != null) {
            newOrderDialog.dismiss();
        }

        if (orderSettingsDialog != null) {
            orderSettingsDialog.dismiss();
        }

        if (observationDialog != null) {
            observationDialog.dismiss();
        }

        // A zero-animation transition, matching the one applied in onResume.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for a single permission, so only the first result is read. An empty
        // result array counts as denied.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // The codes match those used in checkAndRequestPermissions: 0 read storage, 1 write
        // storage, 2 manage storage, 3 Bluetooth connect, 4 Bluetooth scan. Each clears the
        // pending flag so the next step may prompt.
        switch (requestCode) {
            case 0:
                Logger.log(this, "MainActivity", String.format("Read External Permission Result: %s", String.valueOf(permissionGranted)));
                permissionRequestPending = false;
                break;
            case 1:
                Logger.log(this, "MainActivity", String.format("Write External Permission Result: %s", String.valueOf(permissionGranted)));
                permissionRequestPending = false;
                break;
            case 2:
                Logger.log(this, "MainActivity", String.format("Manage External Permission Result: %s", "true"));
                permissionRequestPending = false;
                break;
            case 3:
                Logger.log(this, "MainActivity", String.format("Bluetooth Connect Permission Result: %s", String.valueOf(permissionGranted)));
                permissionRequestPending = false;
                break;
            case 4:
                Logger.log(this, "MainActivity", String.format("Bluetooth Scan Permission Result: %s", String.valueOf(permissionGranted)));
                permissionRequestPending = false;
                break;
        }

        // Moves the chain forward: checkAndRequestPermissions prompts for the next unvisited
        // permission. When no prompt is pending and every step has been visited, the marker is
        // stored and preferences are loaded.
        if (!preferences.getBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", false)) {
            checkAndRequestPermissions();

            SharedPreferences.Editor editor = preferences.edit();

            if (!permissionRequestPending && permissionReadStorage && permissionWriteStorage && permissionManageStorage && permissionBtConnect && permissionBtScan) {
                editor.putBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", true);
                editor.apply();

                loadPreferences();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);

        // The one-shot load request set by auto-login or configureSession. The startup spinner is
        // replaced by loadAllData's own dialog.
        if (pendingDataLoad) {
            pendingDataLoad = false;

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            loadAllData();
        }

        // Redraws the header and list from PrintSession on every return to this screen, so changes
        // made in other activities are shown.
        refreshOrder();

        // Requested through setFinishOnResume. The session is wiped before finishing.
        if (finishOnResume) {
            finishOnResume = false;

            clearSession();

            finish();
        }

        // Runs on every resume. After a RESET, skipSync turns this call into a no-op once.
        syncWithServer();

        overridePendingTransition(0, 0);
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies the onCreate flags on each focus change so the system bars are hidden again
        // after dialogs or other windows.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public void toggleMenu(View view) {
        // Builds the left menu anchored on the tapped view. The CPF/CNPJ and new-client entries
        // are hidden when no order is current.
        PopupMenu popup = new PopupMenu(this, view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.activity_main_menu_left, popup.getMenu());

        if (PrintSession.getInstance(this).getCurrentOrder() == null) {
            Menu menu = popup.getMenu();
            menu.findItem(R.id.action_cpf_cnpj).setVisible(false);
            menu.findItem(R.id.action_new_client).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                // Exit wipes the session and finishes. The later id checks cannot match, so
                // nothing else runs for this item.
                if (id == R.id.action_exit) {
                    clearSession();

                    finish();
                }

                // Both client actions check again that a current order exists and has a positive
                // id, and show the choose-order message otherwise.
                if (id == R.id.action_cpf_cnpj) {
                    if (PrintSession.getInstance(MainActivity.this).getCurrentOrder() != null) {
                        if (PrintSession.getInstance(MainActivity.this).getCurrentOrderId() > 0) {
                            showCpfCnpjDialog();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
                    }
                }

                if (id == R.id.action_new_client) {
                    if (PrintSession.getInstance(MainActivity.this).getCurrentOrder() != null) {
                        if (PrintSession.getInstance(MainActivity.this).getCurrentOrderId() > 0) {
                            showNewClientDialog();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
        });

        popup.show();
    }

    private void checkAndRequestPermissions() {
        // Before M, permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // The chain runs in a fixed order: Bluetooth connect (code 3), Bluetooth scan (4), read
        // storage (0), write storage (1), manage storage (2), then all-files access. Each step
        // marks itself visited and prompts only when its permission is missing. A prompt sets
        // permissionRequestPending, and every later step waits for a later call. For example, on S
        // with nothing granted the first call asks only for connect; its result calls back in,
        // connect is skipped as visited, and scan is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!permissionBtConnect && !permissionRequestPending) {
                permissionBtConnect = true;

                if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestPending = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 3);
                }
            }
            if (!permissionBtScan && !permissionRequestPending) {
                permissionBtScan = true;

                if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestPending = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 4);
                }
            }
        } else {
            // Below S these Bluetooth permissions do not exist at runtime, so both steps are
            // marked done.
            permissionBtConnect = true;
            permissionBtScan = true;
        }

        if (!permissionReadStorage && !permissionRequestPending) {
            permissionReadStorage = true;

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionRequestPending = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }

        if (!permissionWriteStorage && !permissionRequestPending) {
            permissionWriteStorage = true;

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionRequestPending = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!permissionManageStorage && !permissionRequestPending) {
                permissionManageStorage = true;

                if (checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionRequestPending = true;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE}, 2);
                }
            }
        } else {
            // Below R the manage-storage step does not apply and is marked done.
            permissionManageStorage = true;
        }

        // This step has no visited flag of its own. permissionAllFiles becomes true only in
        // onActivityResult, in requestAllFilesAccess when access is already held, or below R.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!permissionAllFiles && !permissionRequestPending) {
                permissionRequestPending = true;
                requestAllFilesAccess();
            }
        } else {
            permissionAllFiles = true;
        }

        // Completes the chain when nothing is pending and every step, all-files included, has been
        // visited. This stores the marker and loads preferences.
        if (!preferences.getBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", false)) {
            SharedPreferences.Editor editor = preferences.edit();

            if (!permissionRequestPending && permissionReadStorage && permissionWriteStorage && permissionManageStorage && permissionAllFiles && permissionBtConnect && permissionBtScan) {
                editor.putBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", true);
                editor.apply();

                loadPreferences();
            }
        }
    }

    private void updateOrderList() {
        // Builds the rows in two passes. First come the orders grouped under the current order,
        // each with an image and a non-zero order id. Then come the current order's inactive
        // items. The click listeners tell the two kinds apart by getOrderId() being non-zero.
        ArrayList<OrderListItem> orderList = new ArrayList<>();

        int current = PrintSession.getInstance(this).getCurrentOrderId();

        // Only rules whose main order id equals the current order contribute rows. The inner loop
        // stops at the first order with a matching id.
        for (OrderGroup rule : orderGroups) {
            if (rule.getMainOrderId() == current) {
                for (Category order : orders) {
                    if (rule.getOrderId() == order.getId()) {
                        byte[] image = order.getImage();
                        // Empty or missing image bytes fall back to the logo drawable.
                        Bitmap imageBitmap = image != null && image.length > 0 ? BitmapFactory.decodeByteArray(image, 0, image.length) : BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                        orderList.add(new OrderListItem(imageBitmap, order.getDescription(), order.getId()));

                        break;
                    }
                }
            }
        }

        for (int i = 0; i < orderItems.size(); i++) {
            // Items whose isDeleted() is true are left out of the list. deleteSelectedProducts
            // later sends exactly those items for deletion.
            if (!orderItems.get(i).isDeleted()) {
                String label = orderItems.get(i).getDescription();

                // The label is the description, or the description followed by a space and the option
                // label when one is set; for example description A with option label B gives "A B".
                if (orderItems.get(i).getOptionLabel() != null && !orderItems.get(i).getOptionLabel().isEmpty()) {
                    label = String.format("%s %s", orderItems.get(i).getDescription(), orderItems.get(i).getOptionLabel());
                }

                // Formatting uses the default locale: a quantity of 2 becomes "2.0" and a total of
                // 12.5 becomes "12.50", or with a comma in locales that use one.
                orderList.add(new OrderListItem(String.format("%.1f", orderItems.get(i).getQuantity()), label, String.format("%.2f", orderItems.get(i).getTotal()), orderItems.get(i).isPrinted()));
            }
        }

        OrderListAdapter orderListAdapter = new OrderListAdapter(this, orderList);
        orderListView.setAdapter(orderListAdapter);
    }

    private ReceiptItem itemAt(int position) {
        // The item shown at a list position: the rows list the grouped orders first, then only
        // the items whose isDeleted() is false.
        ArrayList<ReceiptItem> shown = new ArrayList<>();

        for (ReceiptItem item : orderItems) {
            if (!item.isDeleted()) {
                shown.add(item);
            }
        }

        return shown.get(position - (orderListView.getAdapter().getCount() - shown.size()));
    }

    private void deleteSelectedProducts() {
        // Sends one "deleteproduct" request for every item in the current order whose isDeleted()
        // is true. The requests are not awaited here.
        ArrayList<ReceiptItem> items = PrintSession.getInstance(this).getCurrentOrder().getItems();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDeleted()) {
                new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
                    @Override
                    public void onData(Object result) {
                        if (result != null) {
                            int code = (int) result;

                            // A positive code returned by the server names the item to remove from
                            // the current order in PrintSession. Zero, negative or null responses
                            // change nothing locally.
                            if (code > 0) {
                                PrintSession.getInstance(MainActivity.this).removeItemFromOrder(PrintSession.getInstance(MainActivity.this).getCurrentOrder().getId(), code);
                            }
                        }

                        productDeleting = false;
                    }

                    @Override
                    public void onDone() {
                        productDeleting = false;
                    }
                }).execute(new RequestParam("op", "deleteproduct"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(PrintSession.getInstance(this).getCurrentOrder().getId())), new RequestParam("prod", String.valueOf(items.get(i).getId())), new RequestParam("usrid", String.valueOf(userId)));
            }
        }
    }

    private void loadPreferences() {
        // autoLogin is read first because clearSession, called next, checks it to decide whether
        // to wipe the stored password and ids.
        autoLogin = preferences.getBoolean("pt.torvelio.comandas.PREFERENCE_AUTO_LOGIN", false);

        // Without auto-login this writes an empty password and zero ids, and apply() updates the
        // in-memory preferences immediately. The reads below then see the wiped values. For
        // example, a stored user 5 becomes 0, so hasCredentials ends false and connectToServer
        // later opens the login screen.
        clearSession();

        // Lets PrintSession read its own settings from the same preferences before the session
        // lists are replaced below.
        PrintSession.getInstance(this).loadConfig(this, preferences);

        serverAddress = preferences.getString("pt.torvelio.comandas.PREFERENCE_SERVER", "");
        username = preferences.getString("pt.torvelio.comandas.PREFERENCE_USERNAME", "");
        password = preferences.getString("pt.torvelio.comandas.PREFERENCE_PASSWORD", "");

        enterpriseId = preferences.getInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 0);
        userId = preferences.getInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 0);

        sessionReady = true;
        // All four values are required. An empty username or password, or a zero id, leaves
        // hasCredentials false.
        hasCredentials = !username.isEmpty() && !password.isEmpty() && enterpriseId > 0 && userId > 0;

        // Auto-login needs only positive ids. It also sets pendingDataLoad, so the following
        // onResume starts loadAllData.
        if (autoLogin && enterpriseId > 0 && userId > 0) {
            hasCredentials = true;
            pendingDataLoad = true;
        }

        // The service is found by class name among the running services and started only when it
        // is absent.
        boolean running = isServiceRunning("pt.torvelio.comandas.services.HardwareService");

        if (!running) {
            startService(new Intent(this, HardwareService.class));
        }

        // When the service had to be started, connectPrinter is left to a ReadyCallback registered
        // through setReadyListener; when it was already running, the printer is connected at once.
        if (!running) {
            new HardwareService().setReadyListener(new HardwareService.ReadyCallback() {
                @Override
                public void onReady() {
                    PrintSession.getInstance(MainActivity.this).connectPrinter();
                }
            });
        } else {
            PrintSession.getInstance(this).connectPrinter();
        }

        // The RESET action clears the server address, credentials and pending load, then opens
        // setup. skipSync keeps the sync on the following resume from doing anything, so setup is
        // not opened a second time.
        if ("pt.torvelio.comandas.RESET".equals(getIntent().getAction())) {
            serverAddress = "";
            sessionReady = true;
            hasCredentials = false;
            pendingDataLoad = false;
            skipSync = true;

            openSetupScreen();
        }

        // New empty lists are handed to PrintSession, so this activity and PrintSession share the
        // same list objects until a fetch replaces them.
        orders = new ArrayList<>();
        tables = new ArrayList<>();
        orderGroups = new ArrayList<>();
        ArrayList<IncomingItem> itemList = new ArrayList<>();

        PrintSession.getInstance(this).setOrders(orders);
        PrintSession.getInstance(this).setOrderGroups(orderGroups);
        PrintSession.getInstance(this).setSaleItems(itemList);
        PrintSession.getInstance(this).setTables(tables);

        // updateOrderList below iterates orderItems, so it must not be null. When an order is
        // still current, its items are used instead.
        if (orderItems == null) {
            orderItems = new ArrayList<>();
        }

        if (PrintSession.getInstance(this).getCurrentOrder() != null) {
            orderItems = PrintSession.getInstance(this).getCurrentOrderItems();
        }

        sellerConfig = PrintSession.getInstance(this).getSellerList();

        // Runs after the lists above exist because it iterates orderGroups, orders and orderItems.
        updateOrderList();

        // Tapping an order row makes that order current and redraws. Tapping an item row opens
        // ProductsActivity with the item's name as "code" and its rank as "index", but only when
        // the order status is not 2 and the item is not printed.
        orderListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                OrderListItem listItem = (OrderListItem) parent.getItemAtPosition(position);

                if (listItem.getOrderId() != 0) {
                    PrintSession.getInstance(MainActivity.this).selectCurrentOrder(listItem.getOrderId());

                    refreshOrder();
                } else {
                    if (orderItems.size() > 0) {
                        if (PrintSession.getInstance(MainActivity.this).getCurrentOrderStatus() != 2) {
                            if (!itemAt(position).isPrinted()) {
                                Intent intent = new Intent(MainActivity.this, ProductsActivity.class);
                                intent.putExtra("code", itemAt(position).getCode());
                                intent.putExtra("index", itemAt(position).getLineNumber());
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        // A long-press on an order row opens its settings dialog. On an item row, a non-printed
        // item opens the product action with its remark preloaded for the observation dialog. A
        // printed item opens the cancel path only when PrintSession allows item cancellation.
        // Returning true consumes the press so no click follows.
        orderListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                OrderListItem listItem = (OrderListItem) parent.getItemAtPosition(position);

                if (listItem.getOrderId() != 0) {
                    showOrderSettingsDialog(listItem.getOrderId());
                } else {
                    if (orderItems.size() > 0) {
                        if (PrintSession.getInstance(MainActivity.this).getCurrentOrderStatus() != 2) {
                            selectedProductCode = itemAt(position).getCode();

                            if (!itemAt(position).isPrinted()) {
                                observationText = itemAt(position).getRemark();

                                openProductAction(position, true);
                            } else {
                                if (PrintSession.getInstance(MainActivity.this).isAllowItemCancel()) {
                                    openProductAction(position, false);
                                }
                            }
                        }
                    }
                }

                return true;
            }
        });
    }

    private void refreshOrder() {
        // Redraws the header and list from PrintSession's current order. With no current order it
        // hides the header and shows an empty list.
        Category order = PrintSession.getInstance(this).getCurrentOrder();

        if (order != null) {
            orderItems = order.getItems();

            // The total label shows the value from order.getTotal() with two decimals in the
            // default locale.
            totalView.setText(String.format("%.2f", order.getTotal()));

            Category subOrder = PrintSession.getInstance(this).getSelectedOrder();
            // When a selected order other than the current one exists, the large image shows the
            // selected order and the small sub-order image shows the current order, and both
            // sub-order views are made visible. Otherwise only the current order's image is shown.
            if (subOrder != null && subOrder.getId() != order.getId()) {
                byte[] image = subOrder.getImage();
                Bitmap imageBitmap = image != null && image.length > 0 ? BitmapFactory.decodeByteArray(image, 0, image.length) : BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                orderImage.setImageBitmap(imageBitmap);

                byte[] bitmapData = order.getImage();
                Bitmap bitmap;

                if (bitmapData != null && bitmapData.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                }
                subOrderImage.setImageBitmap(bitmap);

                subOrderImage.setVisibility(View.VISIBLE);
                subOrderView.setVisibility(View.VISIBLE);
            } else {
                byte[] image = order.getImage();
                Bitmap imageBitmap = image != null && image.length > 0 ? BitmapFactory.decodeByteArray(image, 0, image.length) : BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                orderImage.setImageBitmap(imageBitmap);

                subOrderImage.setVisibility(View.GONE);
                subOrderView.setVisibility(View.GONE);
            }

            totalView.setVisibility(View.VISIBLE);
            orderImage.setVisibility(View.VISIBLE);
            totalLabel.setVisibility(View.VISIBLE);

            // An order whose mode is 2 disables the products button; any other mode enables it.
            if (order.getStatus() != 2) {
                productsButton.setEnabled(true);
            } else {
                productsButton.setEnabled(false);
            }

            updateOrderList();
        } else {
            // The empty list keeps later index lookups into orderItems bounded by an empty size.
            orderItems = new ArrayList<>();

            totalView.setVisibility(View.INVISIBLE);
            orderImage.setVisibility(View.INVISIBLE);
            totalLabel.setVisibility(View.INVISIBLE);
            subOrderImage.setVisibility(View.GONE);
            subOrderView.setVisibility(View.GONE);

            ArrayList<OrderListItem> orderList = new ArrayList<>();
            OrderListAdapter orderListAdapter = new OrderListAdapter(this, orderList);
            orderListView.setAdapter(orderListAdapter);
        }
    }

    private void requestAllFilesAccess() {
        // Opens the per-app all-files settings page using a package URI. If that intent cannot be
        // started, the catch opens the general all-files settings list instead. Either result
        // arrives in onActivityResult with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);

                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, 1);
                }
            } else {
                // Access is already held, so this step finishes at once. That may complete the
                // chain, storing the marker and loading preferences.
                permissionAllFiles = true;
                permissionRequestPending = false;

                if (!preferences.getBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", false)) {
                    SharedPreferences.Editor editor = preferences.edit();

                    if (!permissionRequestPending && permissionReadStorage && permissionWriteStorage && permissionManageStorage && permissionAllFiles && permissionBtConnect && permissionBtScan) {
                        editor.putBoolean("pt.torvelio.comandas.PERMISSIONS_CHECKED", true);
                        editor.apply();

                        loadPreferences();
                    }
                }
            }
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public void openLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void connectToServer() {
        // Sends "connect" to the configured address on the thread-pool executor. A "result" of 1
        // means success. A null response or any other status opens the setup screen.
        currentTask = new ServerRequestTask(this, serverAddress, "TRANSCEIVE", 500, new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    ContentValues response = (ContentValues) result;
                    int status = response.getAsInteger("result");
                    if (status == 1) {
                        try {
                            // A non-empty "szImage" is written over the private file
                            // logo-black.png. A write failure is printed and does not stop the
                            // login decision below.
                            byte[] szImage = response.getAsByteArray("szImage");

                            if (szImage != null && szImage.length > 0) {
                                FileOutputStream fos = openFileOutput("logo-black.png", Context.MODE_PRIVATE);
                                fos.write(szImage);
                                fos.flush();
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // With credentials, sessionReady is cleared so a later syncWithServer does
                        // not bounce to setup. Without them the login screen opens.
                        if (hasCredentials) {
                            sessionReady = false;
                        } else {
                            openLoginScreen();
                        }
                    } else {
                        openSetupScreen();
                    }
                } else {
                    openSetupScreen();
                }
            }

            @Override
            public void onDone() {

            }
        });
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new RequestParam("op", "connect"));
    }

    public void clearSession() {
        // Without auto-login, the stored password and both ids are wiped and hasCredentials drops;
        // the username and server address stay. With auto-login they stay. The current order in
        // PrintSession is cleared in both cases.
        if (!autoLogin) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pt.torvelio.comandas.PREFERENCE_PASSWORD", "");

            editor.putInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 0);
            editor.putInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 0);

            editor.apply();

            hasCredentials = false;
        }

        PrintSession.getInstance(this).clearCurrentOrder();
    }

    public void fetchOrders() {
        // Fetches the "orders" list. A non-null result replaces the activity's list and
        // PrintSession's, then redraws. ordersLoading is cleared on every outcome so a waiting
        // thread always continues.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    orders = (ArrayList<Category>) result;

                    PrintSession.getInstance(MainActivity.this).setOrders(orders);

                    updateOrderList();
                }

                ordersLoading = false;
            }

            @Override
            public void onDone() {
                ordersLoading = false;
            }
        });
        currentTask.execute(new RequestParam("op", "orders"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void fetchOrderGroups() {
        // Fetches "ordersgroup" into orderGroups and PrintSession. The list is not redrawn here;
        // new groups appear at the next updateOrderList.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    orderGroups = (ArrayList<OrderGroup>) result;

                    PrintSession.getInstance(MainActivity.this).setOrderGroups(orderGroups);
                }

                orderGroupsLoading = false;
            }

            @Override
            public void onDone() {
                orderGroupsLoading = false;
            }
        });
        currentTask.execute(new RequestParam("op", "ordersgroup"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void fetchPaymentOptions() {
        // The "paymentoptions" result is a PaymentConfig, stored through setPaymentConfig. A null
        // result keeps the previous value.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    PaymentConfig paymentConfig = (PaymentConfig) result;

                    PrintSession.getInstance(MainActivity.this).setPaymentConfig(paymentConfig);
                }

                paymentLoading = false;
            }

            @Override
            public void onDone() {
                paymentLoading = false;
            }
        });
        currentTask.execute(new RequestParam("op", "paymentoptions"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void fetchProducts() {
        // The "products" result is a SettingsState, stored through setProducts. productsLoading
        // is cleared on every outcome.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    SettingsState settings = (SettingsState) result;

                    PrintSession.getInstance(MainActivity.this).setProducts(settings);
                }

                productsLoading = false;
            }

            @Override
            public void onDone() {
                productsLoading = false;
            }
        });
        currentTask.execute(new RequestParam("op", "products"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void fetchProprietaryVersion() {
        // The "partner" flag from "getproprietaryversion" sets the partner edition; a null response
        // turns it off. No loading flag is used, so loadAllData does not wait for this request.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    ContentValues data = (ContentValues) result;
                    boolean partner = data.getAsBoolean("partner");

                    PrintSession.getInstance(MainActivity.this).setPartner(partner);
                } else {
                    PrintSession.getInstance(MainActivity.this).setPartner(false);
                }
            }

            @Override
            public void onDone() {

            }
        });
        currentTask.execute(new RequestParam("op", "getproprietaryversion"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void fetchSellers() {
        // Stores the "sellers" result in PrintSession, then reads sellerConfig back from
        // PrintSession so both hold the same layout.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    SellerList sellers = (SellerList) result;

                    PrintSession.getInstance(MainActivity.this).setSellerList(sellers);

                    sellerConfig = PrintSession.getInstance(MainActivity.this).getSellerList();
                }

                sellersLoading = false;
            }

            @Override
            public void onDone() {
                sellersLoading = false;
            }
        });
        currentTask.execute(new RequestParam("op", "sellers"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void fetchTables() {
        // The "tables" result is a list of Product stored through setTables. The refresh
        // thread's action-bar color depends on this list.
        currentTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                if (result != null) {
                    tables = (ArrayList<Product>) result;

                    PrintSession.getInstance(MainActivity.this).setTables(tables);
                }

                tablesLoading = false;
            }

            @Override
            public void onDone() {
                tablesLoading = false;
            }
        });

        currentTask.execute(new RequestParam("op", "tables"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    public void syncWithServer() {
        // Every call reads the server address again from preferences. It connects only when an
        // address is set and PrintSession has not processed its config. Otherwise sessionReady,
        // which is one-shot, sends the user to setup once. For example, an empty address right
        // after loadPreferences opens setup on the first resume but not on later ones.
        if (!skipSync) {
            serverAddress = preferences.getString("pt.torvelio.comandas.PREFERENCE_SERVER", "");

            if (!serverAddress.isEmpty() && !PrintSession.getInstance(MainActivity.this).isConfigProcessed()) {
                connectToServer();
            } else {
                if (sessionReady) {
                    sessionReady = false;

                    openSetupScreen();
                }
            }
        }

        // skipSync lasts for exactly one call, whatever path was taken.
        skipSync = false;
    }

    public void loadAllData() {
        // The loading dialog cannot be cancelled and is dismissed by the loader thread once
        // products have arrived.
        dataLoadDialog = new ProgressDialog(this);
        dataLoadDialog.setMessage(getString(R.string.ACarregarDados));
        dataLoadDialog.setTitle(R.string.AComunicar);
        dataLoadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dataLoadDialog.show();
        dataLoadDialog.setCancelable(false);

        // Fetch order: proprietary version (not awaited), orders, order groups, sellers, payment
        // options, products. Each loading flag is set just before its fetch and polled until the
        // callback clears it. OrderActivity opens after the last fetch.
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                fetchProprietaryVersion();

                ordersLoading = true;
                fetchOrders();

                while (ordersLoading) {
                    Log.d("MainActivity", "Waiting for orders...");
                }

                orderGroupsLoading = true;
                fetchOrderGroups();

                while (orderGroupsLoading) {
                    Log.d("MainActivity", "Waiting for orders...");
                }

                sellersLoading = true;
                fetchSellers();

                while (sellersLoading) {
                    Log.d("MainActivity", "Waiting for sellers...");
                }

                paymentLoading = true;
                fetchPaymentOptions();

                while (paymentLoading) {
                    Log.d("MainActivity", "Waiting for payment conditions...");
                }

                productsLoading = true;
                fetchProducts();

                while (productsLoading) {
                    Log.d("MainActivity", "Waiting for products...");
                }

                dataLoadDialog.dismiss();

                Intent intent = new Intent(MainActivity.this, OrderActivity.class);

                startActivity(intent);
            }
        };

        // Set here, before either thread starts, so the refresh below waits until the loader's
        // products have arrived: no refresh answer then clears a flag that the loader waits on.
        productsLoading = true;

        // loadThread is passed as a Runnable, so its run() executes on the new wrapper thread.
        new Thread(loadThread).start();

        // Refresh loop that ends once the activity is destroyed. A cycle runs only while
        // productsLoading is false, so the first one follows the load above.
        // It sleeps 1 s, starts tables, orders and groups together, waits for all three flags,
        // sets the action-bar color, then sleeps 5 s, so cycles start at least 6 s apart.
        Thread syncThread = new Thread() {
            @Override
            public void run() {
                while (!isDestroyed()) {
                    if (!productsLoading) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }

                        ordersLoading = true;
                        tablesLoading = true;
                        orderGroupsLoading = true;

                        fetchTables();
                        fetchOrders();
                        fetchOrderGroups();

                        while (tablesLoading) {
                            Log.d("MainActivity", "Waiting for tables...");
                        }

                        while (ordersLoading) {
                            Log.d("MainActivity", "Waiting for orders...");
                        }

                        while (orderGroupsLoading) {
                            Log.d("MainActivity", "Waiting for orders...");
                        }

                        // colorDarkGrey is chosen when PrintSession holds any products, which
                        // fetchTables fills; colorPrimary otherwise. The ColorDrawable is handed
                        // to the action bar on the UI thread.
                        if (PrintSession.getInstance(MainActivity.this).getTables().size() > 0) {
                            MainActivity.this.runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDarkGrey)));
                                    }
                                }
                            }));
                        } else {
                            MainActivity.this.runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getSupportActionBar() != null) {
                                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                                    }
                                }
                            }));
                        }

                        // Pause before the next refresh
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        syncThread.start();
    }

    public void showNewClientDialog() {
        // Inflates the client form. configureDialogWindow must run before show() because it
        // requests a window feature. The form's views are looked up only after show(), once the
        // dialog's content exists.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        builder.setTitle(getString(R.string.action_new_client));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_client, null));

        newClientDialog = builder.create();
        configureDialogWindow(newClientDialog);
        newClientDialog.show();

        clientCodeInput = newClientDialog.findViewById(R.id.etCode);
        clientDescriptionInput = newClientDialog.findViewById(R.id.etDescription);
        clientFantasyInput = newClientDialog.findViewById(R.id.etFantasy);
        clientTaxNumberInput = newClientDialog.findViewById(R.id.etTaxNumber);
        clientAddressInput = newClientDialog.findViewById(R.id.etAddress);
        clientComplementInput = newClientDialog.findViewById(R.id.etComplement);
        clientDoorNumberInput = newClientDialog.findViewById(R.id.etDoorNumber);
        clientNeighborhoodInput = newClientDialog.findViewById(R.id.etNeighborhood);
        clientZipCodeInput = newClientDialog.findViewById(R.id.etZipCode);
        cityInput = newClientDialog.findViewById(R.id.etCity);
        clientPhoneInput = newClientDialog.findViewById(R.id.etPhone);
        clientMobileInput = newClientDialog.findViewById(R.id.etMobile);
        clientEmailInput = newClientDialog.findViewById(R.id.etEmail);
        stateSpinner = newClientDialog.findViewById(R.id.spinnerState);

        // Showing the keyboard is posted so it runs after the focus change has been applied. The
        // dialog is placed near the top again so the keyboard does not cover it.
        clientCodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clientCodeInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(clientCodeInput, InputMethodManager.SHOW_IMPLICIT);

                        centerDialog(newClientDialog);
                    }
                });
            }
        });

        // Focus and a forced keyboard make the code field ready for typing as soon as the dialog
        // appears.
        clientCodeInput.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        try {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            centerDialog(newClientDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every edit to the postal code starts a thread that looks it up with ViaCEPClient. On a
        // hit it fills street, complement, neighborhood and city, keeps the getIbge value as the
        // city code, and selects the state whose text equals getUf(). Lookup failures, such as a
        // partly typed code, are printed and ignored.
        clientZipCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            ViaCEPClient viaCEP = new ViaCEPClient();
                            final ViaCEPEndereco endereco = viaCEP.getEndereco(clientZipCodeInput.getText().toString());

                            if (endereco != null) {
                                runOnUiThread(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clientAddressInput.setText(endereco.getLogradouro());
                                        clientComplementInput.setText(endereco.getComplemento());
                                        clientNeighborhoodInput.setText(endereco.getBairro());

                                        cityCodeValue = endereco.getIbge();

                                        cityInput.setText(endereco.getLocalidade());

                                        SpinnerAdapter adapter = stateSpinner.getAdapter();

                                        // Uses the first spinner entry whose text matches the
                                        // state exactly. When none matches, the previous selection
                                        // stays.
                                        for (int i = 0; i < adapter.getCount(); i++) {
                                            if (String.valueOf(adapter.getItem(i)).equals(endereco.getUf())) {
                                                stateSpinner.setSelection(i);
                                                break;
                                            }
                                        }
                                    }
                                }));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });


        Button okButton = newClientDialog.findViewById(R.id.btOK);

        // Each failed check marks its field, and the last one to fail receives focus. For example,
        // an empty code and an empty city focus the city field. Complement, door number, phone,
        // mobile and email are optional.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = clientCodeInput.getText().toString();
                final String description = clientDescriptionInput.getText().toString();
                final String fantasy = clientFantasyInput.getText().toString();
                final String taxNumber = clientTaxNumberInput.getText().toString();
                final String address = clientAddressInput.getText().toString();
                final String neighborhood = clientNeighborhoodInput.getText().toString();
                final String zipCode = clientZipCodeInput.getText().toString();
                final String city = cityInput.getText().toString();
                final String complement = clientComplementInput.getText().toString();
                final String doorNumber = clientDoorNumberInput.getText().toString();
                final String state = String.valueOf(stateSpinner.getSelectedItem());
                String phone = clientPhoneInput.getText().toString();
                final String mobile = clientMobileInput.getText().toString();
                final String email = clientEmailInput.getText().toString();

                EditText focusView = null;
                boolean cancel = false;

                if (code.isEmpty()) {
                    clientCodeInput.setError(getString(R.string.error_field_required));
                    focusView = clientCodeInput;
                    cancel = true;
                }

                if (description.isEmpty()) {
                    clientDescriptionInput.setError(getString(R.string.error_field_required));
                    focusView = clientDescriptionInput;
                    cancel = true;
                }

                if (fantasy.isEmpty()) {
                    clientFantasyInput.setError(getString(R.string.error_field_required));
                    focusView = clientFantasyInput;
                    cancel = true;
                }

                if (taxNumber.isEmpty()) {
                    clientTaxNumberInput.setError(getString(R.string.error_field_required));
                    focusView = clientTaxNumberInput;
                    cancel = true;
                }

                // The tax number must pass the CNPJ or the CPF check, so an empty number fails
                // here too and keeps the tax field focused.
                if (!ReceiptUtils.isValidCnpj(taxNumber) && !ReceiptUtils.isValidCpf(taxNumber)) {
                    clientTaxNumberInput.setError(getString(R.string.error_invalid_number));
                    focusView = clientTaxNumberInput;
                    cancel = true;
                }

                if (address.isEmpty()) {
                    clientAddressInput.setError(getString(R.string.error_field_required));
                    focusView = clientAddressInput;
                    cancel = true;
                }

                if (neighborhood.isEmpty()) {
                    clientNeighborhoodInput.setError(getString(R.string.error_field_required));
                    focusView = clientNeighborhoodInput;
                    cancel = true;
                }

                if (zipCode.isEmpty()) {
                    clientZipCodeInput.setError(getString(R.string.error_field_required));
                    focusView = clientZipCodeInput;
                    cancel = true;
                }

                if (city.isEmpty()) {
                    cityInput.setError(getString(R.string.error_field_required));
                    focusView = cityInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    newClientProgress = new ProgressDialog(MainActivity.this);
                    newClientProgress.setMessage(getString(R.string.AdicionarCliente));
                    newClientProgress.setTitle(R.string.AComunicar);
                    newClientProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    newClientProgress.show();
                    newClientProgress.setCancelable(false);

                    // Sent from a background thread with the order id captured at send time.
                    // Response -2 means the client exists, -1 an unknown error, and any other code
                    // success. On success a positive order id gets the tax number as its name. A
                    // null response shows the server-error dialog with the resolved address.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            final int currentOrder = PrintSession.getInstance(MainActivity.this).getCurrentOrderId();

                            currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        int code = (int) result;

                                        if (code != -2) {
                                            if (code != -1) {
                                                if (currentOrder > 0) {
                                                    PrintSession.getInstance(MainActivity.this).setCurrentOrderTaxNumber(taxNumber);
                                                }

                                                newClientDialog.dismiss();
                                                if (imm != null) {
                                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                }
                                            } else {
                                                clientCodeInput.setError(getString(R.string.error_unknown));
                                                clientCodeInput.requestFocus();
                                            }
                                        } else {
                                            clientCodeInput.setError(getString(R.string.error_client_already_exists));
                                            clientCodeInput.requestFocus();
                                        }
                                    } else {
                                        String serverIp = ReceiptUtils.findIpAddress(currentTask.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                    }

                                    newClientProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    newClientProgress.dismiss();
                                }
                            });

                            currentTask.execute(new RequestParam("op", "newclient"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(currentOrder)), new RequestParam("code", code), new RequestParam("desc", description), new RequestParam("fant", fantasy), new RequestParam("number", taxNumber), new RequestParam("addr", address), new RequestParam("neigh", neighborhood), new RequestParam("zip", zipCode), new RequestParam("city", city), new RequestParam("comp", complement), new RequestParam("door", doorNumber), new RequestParam("state", state), new RequestParam("ctcode", cityCodeValue), new RequestParam("phone", phone), new RequestParam("cel", mobile), new RequestParam("email", email), new RequestParam("usrid", String.valueOf(userId)));
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        // On dismissal the keyboard is hidden using the dialog window's token, and the soft input
        // is then toggled once more.
        newClientDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (dialogInterface instanceof AppCompatDialog) {
                    AppCompatDialog dialog = (AppCompatDialog) dialogInterface;
                    View view = dialog.getWindow().getDecorView();

                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    public void showCpfCnpjDialog() {
        // Prefills the current order's tax number. The literal string "null" is shown as empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        builder.setTitle(getString(R.string.action_cpf_cnpj));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_number, null));

        cpfCnpjDialog = builder.create();
        configureDialogWindow(cpfCnpjDialog);
        cpfCnpjDialog.show();

        cpfCnpjInput = cpfCnpjDialog.findViewById(R.id.etNumber);

        String name = PrintSession.getInstance(this).getCurrentOrderTaxNumber();
        if (name.equals("null")) {
            name = "";
        }

        cpfCnpjInput.setText(name);
        cpfCnpjInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cpfCnpjInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(cpfCnpjInput, InputMethodManager.SHOW_IMPLICIT);

                        centerDialog(cpfCnpjDialog);
                    }
                });
            }
        });

        cpfCnpjInput.requestFocus();
        cpfCnpjInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting from the text length back to 0 selects the whole entry, so typing
                // replaces the number.
                cpfCnpjInput.setSelection(cpfCnpjInput.getText().length(), 0);
            }
        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        try {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            centerDialog(cpfCnpjDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button okButton = cpfCnpjDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String number = cpfCnpjInput.getText().toString();

                EditText focusView = null;
                boolean cancel = false;

                // An empty entry also fails the CPF/CNPJ check below, which sets the
                // invalid-number message in its place.
                if (number.isEmpty()) {
                    cpfCnpjInput.setError(getString(R.string.error_field_required));
                    focusView = cpfCnpjInput;
                    cancel = true;
                }

                if (!ReceiptUtils.isValidCnpj(number) && !ReceiptUtils.isValidCpf(number)) {
                    cpfCnpjInput.setError(getString(R.string.error_invalid_number));
                    focusView = cpfCnpjInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    clientSetProgress = new ProgressDialog(MainActivity.this);
                    clientSetProgress.setMessage(getString(R.string.SetCliente));
                    clientSetProgress.setTitle(R.string.AComunicar);
                    clientSetProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    clientSetProgress.show();
                    clientSetProgress.setCancelable(false);

                    // Sends "setclient" for the current order. -4 means the order does not exist,
                    // -3 an invalid number, -2 an invalid order, -1 an unknown error. Any other
                    // code stores the number as the order's tax number and closes the dialog.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        int code = (int) result;

                                        if (code != -4) {
                                            if (code != -3) {
                                                if (code != -2) {
                                                    if (code != -1) {
                                                        PrintSession.getInstance(MainActivity.this).setCurrentOrderTaxNumber(number);

                                                        cpfCnpjDialog.dismiss();
                                                        if (imm != null) {
                                                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        }
                                                    } else {
                                                        cpfCnpjInput.setError(getString(R.string.error_unknown));
                                                        cpfCnpjInput.requestFocus();
                                                    }
                                                } else {
                                                    cpfCnpjInput.setError(getString(R.string.error_invalid_order));
                                                    cpfCnpjInput.requestFocus();
                                                }
                                            } else {
                                                cpfCnpjInput.setError(getString(R.string.error_invalid_number));
                                                cpfCnpjInput.requestFocus();
                                            }
                                        } else {
                                            cpfCnpjInput.setError(getString(R.string.error_order_not_exists));
                                            cpfCnpjInput.requestFocus();
                                        }
                                    } else {
                                        String serverIp = ReceiptUtils.findIpAddress(currentTask.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                    }

                                    clientSetProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    clientSetProgress.dismiss();
                                }
                            });

                            int order = PrintSession.getInstance(MainActivity.this).getCurrentOrderId();

                            currentTask.execute(new RequestParam("op", "setclient"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(order)), new RequestParam("number", number), new RequestParam("usrid", String.valueOf(userId)));
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        cpfCnpjDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (dialogInterface instanceof AppCompatDialog) {
                    AppCompatDialog dialog = (AppCompatDialog) dialogInterface;
                    View view = dialog.getWindow().getDecorView();

                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // Enter or Done acts like tapping OK. Returning false leaves the keyboard's own handling
        // in place.
        cpfCnpjInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || id == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                }

                return false;
            }
        });
    }

    public void showNewOrderDialog() {
        // New-order form. The seller row is shown only when seller selection is configured, and
        // its spinner lists seller names in configuration order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        builder.setTitle(getString(R.string.action_new_order));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_order, null));

        newOrderDialog = builder.create();
        configureDialogWindow(newOrderDialog);
        newOrderDialog.show();

        orderCodeInput = newOrderDialog.findViewById(R.id.etOrder);
        LinearLayout llSeller = newOrderDialog.findViewById(R.id.llSeller);
        sellerSpinner = newOrderDialog.findViewById(R.id.spinnerSeller);

        if (sellerConfig != null && sellerConfig.hasSellerSelection()) {
            llSeller.setVisibility(View.VISIBLE);

            ArrayList<Seller> sellers = sellerConfig.getSellers();

            // A null or empty seller list gives a zero-length array, so the spinner shows no
            // entries.
            String[] items = new String[sellers != null && sellers.size() > 0 ? sellers.size() : 0];
            if (sellers != null) {
                for (int i = 0; i < sellers.size(); i++) {
                    items[i] = sellers.get(i).getName();
                }
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            sellerSpinner.setAdapter(spinnerAdapter);
        } else {
            llSeller.setVisibility(View.GONE);
        }

        orderCodeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                orderCodeInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(orderCodeInput, InputMethodManager.SHOW_IMPLICIT);

                        centerDialog(newOrderDialog);
                    }
                });
            }
        });

        orderCodeInput.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        try {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            centerDialog(newOrderDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button okButton = newOrderDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = orderCodeInput.getText().toString();

                // With selection on, the code of the first seller whose name equals the spinner
                // text is used; duplicate names resolve to the first. With selection off, a
                // non-empty default seller is used. Otherwise the code stays empty.
                sellerCode = "";

                if (sellerConfig != null && sellerConfig.hasSellerSelection()) {
                    if (sellerSpinner.getAdapter() != null && sellerSpinner.getAdapter().getCount() > 0) {
                        String sellerName = String.valueOf(sellerSpinner.getSelectedItem());

                        for (Seller seller : sellerConfig.getSellers()) {
                            if (seller.getName().equals(sellerName)) {
                                sellerCode = seller.getCode();

                                break;
                            }
                        }
                    }
                } else if (sellerConfig != null) {
                    if (sellerConfig.getDefaultSeller() != null && !sellerConfig.getDefaultSeller().isEmpty()) {
                        sellerCode = sellerConfig.getDefaultSeller();
                    }
                }

                EditText focusView = null;
                boolean cancel = false;

                if (code.isEmpty()) {
                    orderCodeInput.setError(getString(R.string.error_field_required));
                    focusView = orderCodeInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    orderProgress = new ProgressDialog(MainActivity.this);
                    orderProgress.setMessage(getString(R.string.AdicionarOrder));
                    orderProgress.setTitle(R.string.AComunicar);
                    orderProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    orderProgress.show();
                    orderProgress.setCancelable(false);

                    // Sends "addorder" with "main" set to the current order id, 0 when none, so
                    // the new order is grouped under it. Catalog status -5 means the order already
                    // exists, -4 the wrong order type, -3 a code that does not exist, -2 an
                    // invalid code, -1 an unknown error. Any other status replaces both lists from
                    // the catalog and redraws.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        Catalog catalog = (Catalog) result;

                                        int status = catalog.getResult();

                                        if (status != -5) {
                                            if (status != -4) {
                                                if (status != -3) {
                                                    if (status != -2) {
                                                        if (status != -1) {
                                                            PrintSession.getInstance(MainActivity.this).setOrders(catalog.getOrders());
                                                            PrintSession.getInstance(MainActivity.this).setOrderGroups(catalog.getOrderGroups());

                                                            orders = catalog.getOrders();
                                                            orderGroups = catalog.getOrderGroups();

                                                            updateOrderList();

                                                            newOrderDialog.dismiss();
                                                            if (imm != null) {
                                                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                            }
                                                        } else {
                                                            orderCodeInput.setError(getString(R.string.error_unknown));
                                                            orderCodeInput.requestFocus();
                                                        }
                                                    } else {
                                                        orderCodeInput.setError(getString(R.string.error_invalid_code));
                                                        orderCodeInput.requestFocus();
                                                    }
                                                } else {
                                                    orderCodeInput.setError(getString(R.string.error_dont_exists));
                                                    orderCodeInput.requestFocus();
                                                }
                                            } else {
                                                orderCodeInput.setError(getString(R.string.error_order_type));
                                                orderCodeInput.requestFocus();
                                            }
                                        } else {
                                            orderCodeInput.setError(getString(R.string.error_already_exists));
                                            orderCodeInput.requestFocus();
                                        }
                                    } else {
                                        String serverIp = ReceiptUtils.findIpAddress(currentTask.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                    }

                                    orderProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    orderProgress.dismiss();
                                }
                            });
                            currentTask.execute(new RequestParam("op", "addorder"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("code", code), new RequestParam("seller", sellerCode), new RequestParam("usrid", String.valueOf(userId)), new RequestParam("main", String.valueOf(PrintSession.getInstance(MainActivity.this).getCurrentOrderId())));
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        orderCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || id == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                }

                return false;
            }
        });

        newOrderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (dialogInterface instanceof AppCompatDialog) {
                    AppCompatDialog dialog = (AppCompatDialog) dialogInterface;
                    View view = dialog.getWindow().getDecorView();

                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    public void openSetupScreen() {
        Intent intent = new Intent(this, SetupActivity.class);
        startActivity(intent);
    }

    public static void setFinishOnResume(boolean value) {
        // Static so it can be called without an instance. The flag takes effect on the next
        // onResume.
        finishOnResume = value;
    }

    public void closeOrder(final int order) {
        // Sends "close" for the given order with an empty JSON array, "[]", as payments. -3 means
        // the order does not exist, -2 an invalid order, -1 an unknown error. Any other code
        // prints the receipt, then reloads orders and then groups in the background behind its own
        // spinner. printDialog is dismissed on every path.
        printDialog = new ProgressDialog(this);
        printDialog.setMessage(getString(R.string.ImprimirConta));
        printDialog.setTitle(R.string.AComunicar);
        printDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        printDialog.show();
        printDialog.setCancelable(false);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                    @Override
                    public void onData(Object result) {
                        if (result != null) {
                            int code = (int) result;

                            if (code != -3) {
                                if (code != -2) {
                                    if (code != -1) {
                                        ReceiptPrinter.getInstance(MainActivity.this).printReceipt();

                                        productsProgress = new ProgressDialog(MainActivity.this);
                                        productsProgress.setMessage(getString(R.string.ACarregarDados));
                                        productsProgress.setTitle(R.string.AComunicar);
                                        productsProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        productsProgress.show();
                                        productsProgress.setCancelable(false);

                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ordersLoading = true;
                                                fetchOrders();

                                                while (ordersLoading) {
                                                    Log.d("OrderActivity", "Waiting for orders...");
                                                }

                                                orderGroupsLoading = true;
                                                fetchOrderGroups();

                                                while (orderGroupsLoading) {
                                                    Log.d("OrderActivity", "Waiting for orders...");
                                                }

                                                productsProgress.dismiss();
                                            }
                                        });
                                        thread.start();
                                    } else {
                                        showErrorDialog(getString(R.string.stErro), getString(R.string.error_unknown));
                                    }
                                } else {
                                    showErrorDialog(getString(R.string.stErro), getString(R.string.error_invalid_order));
                                }
                            } else {
                                showErrorDialog(getString(R.string.stErro), getString(R.string.error_order_not_exists));
                            }

                            printDialog.dismiss();
                        } else {
                            String serverIp = ReceiptUtils.findIpAddress(currentTask.getResolvedServer());
                            showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverIp));

                            printDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDone() {
                        printDialog.dismiss();
                    }
                });
                currentTask.execute(new RequestParam("op", "close"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(order)), new RequestParam("payments", String.valueOf(new JSONArray())), new RequestParam("usrid", String.valueOf(userId)));
            }
        };

        new Thread(r).start();
    }

    public void showOrderSettingsDialog(final int orderId) {
        // The title and icon come from the first order in the list with this id. If none matches,
        // the title is empty and the logo is used.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        String orderCode = "";
        byte[] orderImage = null;

        for (Category order : orders) {
            if (order.getId() == orderId) {
                orderCode = order.getDescription();
                orderImage = order.getImage();

                break;
            }
        }

        builder.setTitle(orderCode);
        Bitmap bitmapImage = orderImage != null && orderImage.length > 0 ? BitmapFactory.decodeByteArray(orderImage, 0, orderImage.length) : BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        builder.setIcon(new BitmapDrawable(bitmapImage));
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_order_settings, null));

        orderSettingsDialog = builder.create();
        configureDialogWindow(orderSettingsDialog);
        orderSettingsDialog.show();

        // The name section appears when PrintSession enables order names; the seller section when
        // seller selection is configured. One OK click can send both updates.
        boolean showOrderName = PrintSession.getInstance(this).isShowOrderName();
        boolean sellerConfiguration = sellerConfig != null && sellerConfig.hasSellerSelection();

        final LinearLayout llSeller = orderSettingsDialog.findViewById(R.id.llSeller);
        final LinearLayout llOrderName = orderSettingsDialog.findViewById(R.id.llOrderName);

        if (showOrderName) {
            llOrderName.setVisibility(View.VISIBLE);

            orderNameInput = orderSettingsDialog.findViewById(R.id.etOrderName);
            orderNameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    orderNameInput.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(orderNameInput, InputMethodManager.SHOW_IMPLICIT);

                            centerDialog(orderSettingsDialog);
                        }
                    });
                }
            });

            orderNameInput.requestFocus();
            orderNameInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    orderNameInput.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(orderNameInput, InputMethodManager.SHOW_IMPLICIT);

                            centerDialog(orderSettingsDialog);
                        }
                    });
                }
            });

            orderNameInput.requestFocus();
        } else {
            llOrderName.setVisibility(View.GONE);
        }

        if (sellerConfiguration) {
            llSeller.setVisibility(View.VISIBLE);

            sellerSpinner = orderSettingsDialog.findViewById(R.id.spinnerSeller);

            ArrayList<Seller> sellers = sellerConfig.getSellers();

            String[] items = new String[sellers != null && sellers.size() > 0 ? sellers.size() : 0];
            if (sellers != null) {
                for (int i = 0; i < sellers.size(); i++) {
                    items[i] = sellers.get(i).getName();
                }
            }

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            sellerSpinner.setAdapter(spinnerAdapter);
        } else {
            llSeller.setVisibility(View.GONE);
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        try {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            centerDialog(orderSettingsDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button okButton = orderSettingsDialog.findViewById(R.id.btOK);
        Button closeButton = orderSettingsDialog.findViewById(R.id.btClose);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty name is sent as "setordername". A response of 1 refetches the orders
                // so the new name shows up.
                if (showOrderName) {
                    final String name = orderNameInput.getText().toString();

                    View focusView = null;
                    boolean cancel = false;

                    if (name.isEmpty()) {
                        orderNameInput.setError(getString(R.string.error_field_required));
                        focusView = orderNameInput;
                        cancel = true;
                    }

                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                                    @Override
                                    public void onData(Object result) {
                                        if (result != null) {
                                            int code = (int) result;

                                            if (code == 1) {
                                                fetchOrders();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDone() {
                                    }
                                });
                                currentTask.execute(new RequestParam("op", "setordername"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(orderId)), new RequestParam("name", name), new RequestParam("usrid", String.valueOf(userId)));
                            }
                        };

                        new Thread(r).start();

                        orderSettingsDialog.dismiss();

                        if (imm != null && getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }

                if (sellerConfiguration) {
                    View focusView = null;
                    boolean cancel = false;

                    // The seller code is looked up by the spinner's text. Every order in the local
                    // list with this id gets the code before the server answers. An empty code
                    // focuses the spinner and sends nothing.
                    sellerCode = "";

                    if (sellerSpinner.getAdapter() != null && sellerSpinner.getAdapter().getCount() > 0) {
                        String sellerName = String.valueOf(sellerSpinner.getSelectedItem());

                        for (Seller seller : sellerConfig.getSellers()) {
                            if (seller.getName().equals(sellerName)) {
                                sellerCode = seller.getCode();

                                for (Category order : orders) {
                                    if (order.getId() == orderId) {
                                        order.setSeller(sellerCode);
                                    }
                                }

                                break;
                            }
                        }
                    }

                    if (sellerCode.isEmpty()) {
                        focusView = sellerSpinner;
                        cancel = true;
                    }

                    if (cancel) {
                        focusView.requestFocus();
                    } else {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                                    @Override
                                    public void onData(Object result) {

                                    }

                                    @Override
                                    public void onDone() {
                                    }
                                });
                                currentTask.execute(new RequestParam("op", "setorderseller"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(orderId)), new RequestParam("seller", sellerCode), new RequestParam("usrid", String.valueOf(userId)));
                            }
                        };

                        new Thread(r).start();

                        orderSettingsDialog.dismiss();

                        if (imm != null && getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }
            }
        });

        // Closing runs closeOrder for this order and dismisses the dialog right away; closeOrder
        // shows its own progress and error dialogs.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOrder(orderId);

                orderSettingsDialog.dismiss();

                if (imm != null && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });

        orderSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (dialogInterface instanceof AppCompatDialog) {
                    AppCompatDialog dialog = (AppCompatDialog) dialogInterface;
                    View view = dialog.getWindow().getDecorView();

                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    private void centerDialog(AppCompatDialog dialog) {
        // Places the dialog top-center with a 100-pixel offset from the top edge. Copying the
        // current attributes first keeps the rest of the window layout unchanged.
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
        windowLayout.copyFrom(dialog.getWindow().getAttributes());
        windowLayout.y = 100;
        dialog.getWindow().setAttributes(windowLayout);
    }

    private void showErrorDialog(String title, String error) {
        // The positive button is recolored and bolded once the dialog is built. alertDialog keeps
        // the newest error dialog so onPause can dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(error);
        builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog = builder.create();
        configureDialogWindow(alertDialog);
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void configureDialogWindow(AppCompatDialog dialog) {
        // A null dialog is ignored. Callers run this before show(), because requestFeature throws
        // once content has been added; any such exception is only printed, and the system-UI flags
        // after it are skipped.
        if (dialog != null) {
            try {
                Window window = dialog.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showObservationDialog(String productDescription, byte[] productImage) {
        // Preloads the long-pressed item's remark and requires a non-empty observation. It sends
        // "observation" with selectedProductCode for the current order. -1 means an unknown error;
        // any other code stores the note locally with setItemNote and closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        builder.setTitle(productDescription);
        Bitmap bitmapImage = productImage != null && productImage.length > 0 ? BitmapFactory.decodeByteArray(productImage, 0, productImage.length) : BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setIcon(new BitmapDrawable(bitmapImage));
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_observation, null));

        observationDialog = builder.create();
        configureDialogWindow(observationDialog);
        observationDialog.show();

        observationInput = observationDialog.findViewById(R.id.etObservation);

        observationInput.setText(observationText);
        observationInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                observationInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(observationInput, InputMethodManager.SHOW_IMPLICIT);

                        centerDialog(observationDialog);
                    }
                });
            }
        });

        observationInput.requestFocus();
        observationInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                observationInput.setSelection(observationInput.getText().length(), 0);
            }
        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        try {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            centerDialog(observationDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button okButton = observationDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String observation = observationInput.getText().toString();

                EditText focusView = null;
                boolean cancel = false;

                if (observation.isEmpty()) {
                    observationInput.setError(getString(R.string.error_field_required));
                    focusView = observationInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    orderProgress = new ProgressDialog(MainActivity.this);
                    orderProgress.setMessage(getString(R.string.AdicionarObservacao));
                    orderProgress.setTitle(R.string.AComunicar);
                    orderProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    orderProgress.show();
                    orderProgress.setCancelable(false);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            currentTask = new ServerRequestTask(MainActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        int code = (int) result;

                                        if (code != -1) {
                                            PrintSession.getInstance(MainActivity.this).setItemNote(selectedProductCode, observation);

                                            observationDialog.dismiss();
                                            if (imm != null) {
                                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                            }
                                        } else {
                                            observationInput.setError(getString(R.string.error_unknown));
                                            observationInput.requestFocus();
                                        }
                                    } else {
                                        String serverIp = ReceiptUtils.findIpAddress(currentTask.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                    }

                                    orderProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    orderProgress.dismiss();
                                }
                            });
                            int order = PrintSession.getInstance(MainActivity.this).getCurrentOrderId();
                            currentTask.execute(new RequestParam("op", "observation"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("order", String.valueOf(order)), new RequestParam("code", selectedProductCode), new RequestParam("obs", observation), new RequestParam("usrid", String.valueOf(userId)));
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        observationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || id == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                }

                return false;
            }
        });

        observationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (dialogInterface instanceof AppCompatDialog) {
                    AppCompatDialog dialog = (AppCompatDialog) dialogInterface;
                    View view = dialog.getWindow().getDecorView();

                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    public void showDeleteDialog(final int position, String productDescription, byte[] productImage) {
        // The tapped position is treated as an index into the inactive items, the same ones
        // updateOrderList shows. That item is cancelled locally, then the items, list and total
        // are refreshed before any server call.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);

        builder.setTitle(productDescription);
        Bitmap bitmapImage = productImage != null && productImage.length > 0 ? BitmapFactory.decodeByteArray(productImage, 0, productImage.length) : BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        builder.setIcon(new BitmapDrawable(bitmapImage));
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_delete, null));

        deleteDialog = builder.create();
        configureDialogWindow(deleteDialog);
        deleteDialog.show();

        Button okButton = deleteDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintSession.getInstance(MainActivity.this).cancelItemById(itemAt(position).getId());

                orderItems = PrintSession.getInstance(MainActivity.this).getCurrentOrderItems();

                updateOrderList();

                Category order = PrintSession.getInstance(MainActivity.this).getCurrentOrder();

                if (order != null) {
                    totalView.setText(String.format("%.2f", order.getTotal()));
                }

                deleteDialog.dismiss();

                deleteProgress = new ProgressDialog(MainActivity.this);
                deleteProgress.setMessage(getString(R.string.ExcluindoProduto));
                deleteProgress.setTitle(R.string.AComunicar);
                deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                deleteProgress.show();
                deleteProgress.setCancelable(false);

                // Server deletion runs in the background behind a spinner. The thread sets
                // productDeleting, sends deletions for every item whose isDeleted() is true, and
                // waits until a callback clears the flag.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        productDeleting = true;

                        deleteSelectedProducts();

                        while (productDeleting) {
                            Log.d("MainActivity", "Waiting for product delete...");
                        }

                        deleteProgress.dismiss();
                    }
                });
                thread.start();
            }
        });
    }

    private void openProductAction(final int position, boolean observation) {
        // The spinner cannot be cancelled. ProductDetailsTask runs on its own thread with the
        // position and a flag: true on the observation path for non-printed items, false on the
        // cancel path.
        productsProgress = new ProgressDialog(this);
        productsProgress.setMessage(getString(R.string.ACarregarDados));
        productsProgress.setTitle(R.string.AComunicar);
        productsProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        productsProgress.show();
        productsProgress.setCancelable(false);

        Thread thread = new Thread(new ProductDetailsTask(MainActivity.this, observation, position));
        thread.start();
    }

    public static void configureSession(int userCode, String userName, String userPassword, int enterprise, boolean success) {
        // Static, so it can be called without an instance. It stores the login result and sets
        // pendingDataLoad, so the next onResume of this activity runs loadAllData.
        userId = userCode;
        username = userName;
        password = userPassword;
        enterpriseId = enterprise;

        hasCredentials = success;

        pendingDataLoad = true;
    }

    private boolean isServiceRunning(String serviceName) {
        // Integer.MAX_VALUE removes the limit on how many running services are returned. The match
        // is an exact comparison of class names.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
