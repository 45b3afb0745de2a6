package pt.torvelio.comandas.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;

import app.core.common.adapters.OrderGridAdapter;
import app.core.common.adapters.OrderItem;
import app.data.Callback;
import app.data.Catalog;
import app.data.Category;
import app.data.OrderGroup;
import app.data.Payment;
import app.data.PaymentCondition;
import app.data.PaymentConfig;
import app.data.PaymentResult;
import app.data.PrintSession;
import app.data.ReceiptPrinter;
import app.data.ReceiptUtils;
import app.data.RequestParam;
import app.data.Seller;
import app.data.SellerList;
import app.data.ServerRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.torvelio.comandas.R;

/**
 * Keeps its state in instance fields that the dialogs and their listeners share, so a dialog
 * opened later reads values an earlier dialog or request left behind, such as sellerCode,
 * clientCityCode or payments. Only sharedOrderId and pendingExit are static, so only they outlive
 * a single instance of the activity.
 */
public class OrderActivity extends AppCompatActivity
{
    /**
     * Read once in onCreate from the preference key; a missing key gives 0. Every request built
     * here sends it as the "ent" parameter.
     */
    private int enterpriseId;
    /**
     * Resolved from a seller name each time the new-order or settings OK button runs, and sent as
     * the "seller" parameter. It starts as an empty string, and stays empty when no seller name
     * matches and no default seller is set.
     */
    private String sellerCode;
    /**
     * Id of the order last tapped in the grid; 0 means none. toggleMenu hides the client items at
     * 0, onButtonOkClicked only finishes above 0, getSelectedOrderTotal returns 0 at 0, and
     * onResume always resets it to 0.
     */
    private int selectedOrderId;
    /**
     * Static copy of the tapped order id that survives a finished instance. onResume prints this
     * order when it is positive and differs from selectedOrderId, for example in a new instance
     * whose selectedOrderId is still 0. printOrder sets it back to 0 once an answer arrives.
     */
    private static int sharedOrderId;
    private int userId;
    /**
     * Taken from the session in onCreate and not replaced afterwards. When it is null, the close
     * button calls closeOrder directly, so the payments list sent is the empty one created in
     * onCreate.
     */
    private PaymentConfig paymentConfig;
    /**
     * Number of extra payment rows in the open payment dialog, reset to 0 by showPaymentDialog.
     * addPaymentRow increments it before checking the limit, so after six taps it holds 6 while
     * only four rows exist; loops over it look each row up by id and skip the ids that find
     * nothing.
     */
    private int extraPaymentCount;
    /**
     * Set from the zip lookup's getIbge value and sent as "ctcode" with a new client. It is not
     * cleared when the client dialog opens again, so it keeps the last looked-up value until
     * another lookup succeeds.
     */
    private String clientCityCode;

    /**
     * One progress dialog per kind of request; each is shown non-cancelable while its request runs
     * and is dismissed from both onData and onDone, so either callback ends the spinner.
     */
    ProgressDialog printDialog;
    ProgressDialog closeDialog;
    ProgressDialog newClientDialog;
    ProgressDialog addOrderDialog;
    ProgressDialog setClientDialog;
    ProgressDialog syncDialog;

    /**
     * Handshake between closeOrder's sync thread and the fetch callbacks: the thread sets a flag
     * to true, starts the fetch, and spins until onData or onDone sets it back to false.
     */
    boolean ordersLoading, groupsLoading;

    /**
     * Orders shown in the grid. It is replaced by fetchOrders and by a successful addorder answer,
     * and refreshOrderGrid reads it; a null list gives an empty grid.
     */
    private ArrayList<Category> orders;
    /**
     * Order groups from the session. An order whose id appears as a group's order id is left out
     * of the grid by isInOrderGroup.
     */
    private ArrayList<OrderGroup> orderGroups;
    private SellerList sellers;
    /**
     * Payment conditions from paymentConfig.getItems() when that list is non-empty, otherwise the
     * empty list created in onCreate. Spinner entries are mapped back to condition ids by
     * comparing descriptions against this list.
     */
    private ArrayList<PaymentCondition> paymentModes;
    /**
     * Filled by refreshOrderGrid in grid order, so grid position n maps to orderIds.get(n) and
     * orderNames.get(n). orderNames is also used to reject a new order code that is already on the
     * grid.
     */
    private ArrayList<Integer> orderIds;
    private ArrayList<String> orderNames;
    /**
     * Static flag checked in onResume: when true it is cleared,
     * MainActivity.setFinishOnResume(true) is called and this activity finishes.
     */
    private static boolean pendingExit;
    /**
     * Per-dialog list of payments used for the paymentclose preview. Index 0 is the main row and
     * index n is extra row n; showPaymentDialog replaces it with an empty list each time the
     * dialog opens.
     */
    private ArrayList<Payment> paymentEntries;

    /**
     * Last error dialog shown, kept so onPause can dismiss it.
     */
    private AlertDialog messageDialog;

    /**
     * Input dialogs; onPause dismisses every one of them except paymentDialog.
     */
    private AppCompatDialog numberDialog;
    private AppCompatDialog clientDialog;
    private AppCompatDialog orderDialog;
    private AppCompatDialog settingsDialog;
    private AppCompatDialog paymentDialog;

    private EditText numberInput;
    private EditText orderCodeInput;
    private EditText orderNameInput;
    private EditText paidValueInput;

    private EditText clientCodeInput;
    private EditText clientNameInput;
    private EditText clientFantasyInput;
    private EditText clientTaxInput;
    private EditText clientAddressInput;
    private EditText clientComplementInput;
    private EditText clientDoorInput;
    private EditText clientNeighborhoodInput;
    private EditText clientZipInput;
    private EditText clientCityInput;
    private EditText clientPhoneInput;
    private EditText clientMobileInput;
    private EditText clientEmailInput;

    private Spinner clientStateSpinner;
    private Spinner sellerSpinner;
    private Spinner paymentModeSpinner;
    private Spinner paymentModeDisabledSpinner;

    private TextView totalView;
    private TextView totalText;
    private TextView changeView;

    private ImageView orderImage;
    private GridView orderGrid;
    private ImageButton disabledOkButton;
    private ImageButton okOrderButton;

    /**
     * Holds the most recently created request. Each new request overwrites it, so onPause cancels
     * only the latest one, and the error branches read getResolvedServer from whatever request the
     * field holds when the answer arrives.
     */
    private ServerRequestTask request;

    /**
     * Back asks for confirmation first; only "Yes" lets the activity handle back normally, and
     * "No" just closes the dialog.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder dlg_builder = new AlertDialog.Builder(this);
        dlg_builder.setMessage(getString(R.string.exit_message));
        dlg_builder.setPositiveButton(getString(R.string.stYes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The qualified super is needed because a plain super inside the anonymous
                // listener would refer to the listener's own superclass.
                OrderActivity.super.onBackPressed();
            }
        });
        dlg_builder.setNegativeButton(getString(R.string.stNo), null);
        dlg_builder.show();
    }

    public void onButtonNewClicked(View view)
    {
        showNewOrderDialog();
    }

    /**
     * Leaving is allowed only once an order has been picked; with selectedOrderId at 0 the tap
     * does nothing.
     */
    public void onButtonOkClicked(View view)
    {
        if(selectedOrderId > 0)
            finish();
    }

    /**
     * Sets up a full-screen immersive window, loads the ids from preferences and the lists from
     * the session, starts the action bar colour thread, fills the grid and wires the tap and
     * long-press handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams. FLAG_FULLSCREEN, WindowManager.LayoutParams. FLAG_FULLSCREEN);
        // Hides the status and navigation bars with sticky immersive mode; onWindowFocusChanged
        // applies the same flags again whenever focus returns.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(R.layout.activity_order);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Removing the toolbar's content insets lets the custom toolbar content start at the very
        // edge instead of after the default inset.
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        setupActionBar();

        // The private "prefs" file holds the enterprise and user ids; either missing key yields 0,
        // which is then sent to the server as is.
        SharedPreferences mPrefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        enterpriseId = mPrefs.getInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 0);
        userId = mPrefs.getInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 0);
        
        totalView = findViewById(R.id.totalView);
        orderImage = findViewById(R.id.orderId);
        totalText = findViewById(R.id.tvTotal);

        disabledOkButton = findViewById(R.id.btDisabled);
        okOrderButton = findViewById(R.id.btOkOrder);

        // Any finger-down on the toolbar opens TablesActivity; returning true marks every toolbar
        // touch as consumed.
        toolbar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    Intent superIntent = new Intent(OrderActivity.this, TablesActivity.class);
                    startActivity(superIntent);
                } 
                return true;
            }
        });

        // Tints the action bar while there are pending products
        Thread t = new Thread()
        {
            public void run()
            {
                // This thread polls the session every 300 ms until the activity is destroyed. The
                // bar is dark grey while products are pending and primary-coloured when there are
                // none.
                while(!isDestroyed())
                {
                    try
                    {
                        // The loop sleeps 300 ms between checks; an interruption is only logged
                        // and the loop goes on until isDestroyed() is true.
                        sleep(300);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The Thread objects handed to runOnUiThread are used only as Runnables, so
                    // their run bodies execute on the UI thread, where the action bar may be
                    // touched, and no extra thread is started.
                    if(PrintSession.getInstance(OrderActivity.this).getTables().size() > 0)
                    {
                        runOnUiThread(new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getSupportActionBar() != null)
                                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDarkGrey)));
                            }
                        }));
                    }
                    else
                    {
                        runOnUiThread(new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getSupportActionBar() != null)
                                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                            }
                        }));
                    }
                }
            }
        };

        t.start();

        orderGrid = findViewById(R.id.gvOrders);
        // These empty lists are created first, and orders and orderGroups are then replaced by the
        // session's own lists; the grid code copes with a null orders list.
        orders = new ArrayList<Category>();
        orderGroups = new ArrayList<OrderGroup>();
        orderIds = new ArrayList<Integer>();
        orderNames = new ArrayList<String>();

        orders = PrintSession.getInstance(this).getOrders();
        orderGroups = PrintSession.getInstance(this).getOrderGroups();

        // The list closeOrder serializes. It stays empty until an OK button in the payment dialog
        // replaces it with the entered rows.
        payments = new ArrayList<Payment>();
        paymentModes = new ArrayList<PaymentCondition>();
        paymentConfig = PrintSession.getInstance(this).getPaymentConfig();

        // paymentModes is replaced only when the config has a non-empty item list; otherwise it
        // stays empty and the loops that look up conditions find nothing, leaving the mode id at
        // 0.
        if(paymentConfig != null)
        {
            if (paymentConfig.getItems() != null && paymentConfig.getItems().size() > 0)
                paymentModes = paymentConfig.getItems();
        }

        // May be null; the dialogs treat a null list as "no seller choice".
        sellers = PrintSession.getInstance(this).getSellerList();

        // The grid is filled before the listeners are attached, so orderIds is already in grid
        // order when the first tap arrives.
        refreshOrderGrid();

        // A tap selects the order: position becomes an order id through orderIds, the id is stored
        // locally, statically and in the session, and the total, image and enabled OK button
        // appear. A position whose id the session cannot resolve leaves the total and image
        // hidden.
        orderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                v.setSelected(true);
                selectedOrderId = orderIds.get(position);
                sharedOrderId = selectedOrderId;

                PrintSession.getInstance(OrderActivity.this).selectCurrentOrder(orderIds.get(position));
                Category currentOrder = PrintSession.getInstance(OrderActivity.this).getCurrentOrder();

                if (currentOrder != null)
                {
                    PrintSession.getInstance(OrderActivity.this).selectSelectedOrder(currentOrder.getId());
                    totalView.setVisibility(View.VISIBLE);
                    // String.format uses the default locale, so a total of 12.5 may show as
                    // "12,50"; the payment code turns commas back into dots before parsing for
                    // that reason.
                    totalView.setText(String.format("%.2f", currentOrder.getTotal()));
                    totalText.setVisibility(View.VISIBLE);

                    orderImage.setVisibility(View.VISIBLE);

                    Bitmap bitmap;
                    byte[] sourceBytes = currentOrder.getImage();

                    // Missing or empty image bytes fall back to the logo resource; bytes that
                    // BitmapFactory cannot decode give a null bitmap, so the image view shows
                    // nothing.
                    if (sourceBytes != null && sourceBytes.length > 0)
                        bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
                    else
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                    orderImage.setImageBitmap(bitmap);

                    // The disabled OK button is swapped for the active one only after a valid
                    // selection, matching the selectedOrderId > 0 check in onButtonOkClicked.
                    if(disabledOkButton != null)
                        disabledOkButton.setVisibility(View.GONE);

                    if(okOrderButton != null)
                        okOrderButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // A long press selects the order the same way as a tap, then opens the settings dialog for
        // it instead of showing the OK button.
        orderGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                v.setSelected(true);
                selectedOrderId = orderIds.get(position);
                sharedOrderId = selectedOrderId;

                PrintSession.getInstance(OrderActivity.this).selectCurrentOrder(orderIds.get(position));
                Category currentOrder = PrintSession.getInstance(OrderActivity.this).getCurrentOrder();

                if (currentOrder != null)
                {
                    PrintSession.getInstance(OrderActivity.this).selectSelectedOrder(currentOrder.getId());
                    totalView.setVisibility(View.VISIBLE);
                    totalView.setText(String.format("%.2f", currentOrder.getTotal()));
                    totalText.setVisibility(View.VISIBLE);

                    orderImage.setVisibility(View.VISIBLE);

                    Bitmap bitmap;
                    byte[] sourceBytes = currentOrder.getImage();

                    if (sourceBytes != null && sourceBytes.length > 0)
                        bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
                    else
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                    orderImage.setImageBitmap(bitmap);

                    showOrderSettingsDialog();
                }

                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key finishes the activity directly here, before the key is passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            super.onPause();
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the open message and input dialogs and cancels the request held in the request field
     * when the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(messageDialog != null)
            messageDialog.dismiss();

        if(request != null)
            request.cancel(true);

        if(clientDialog != null)
            clientDialog.dismiss();

        if(numberDialog != null)
            numberDialog.dismiss();

        if(orderDialog != null)
            orderDialog.dismiss();

        if(settingsDialog != null)
            settingsDialog.dismiss();

        // Passing 0 for both animations turns off the transition animation when leaving.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is cleared before finishing so the exit happens only once per request.
        if(pendingExit)
        {
            pendingExit = false;

            MainActivity.setFinishOnResume(true);
            finish();
        }

        // Prints the order that a previous visit selected. Example: an order 42 is tapped, so both
        // ids are 42, and OK finishes; the next instance starts with selectedOrderId 0, so 42 > 0
        // and 42 != 0 trigger printing.
        if(sharedOrderId > 0 && sharedOrderId != selectedOrderId)
        {
            printDialog = new ProgressDialog(OrderActivity.this);
            printDialog.setMessage("Imprimir...");
            printDialog.setTitle("Imprimir");
            printDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            printDialog.show();
            // Made non-cancelable after show so the user cannot close it before printOrder
            // returns.
            printDialog.setCancelable(false);

            // printOrder builds and starts its request off the UI thread; the spinner is dismissed
            // as soon as printOrder returns.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    printOrder();
                    printDialog.dismiss();
                }
            }).start();
        }

        // Every resume drops the selection: the total, caption and image are hidden,
        // selectedOrderId goes to 0 and the session's current order is cleared, so the user has to
        // tap an order again.
        orderGrid.clearFocus();
        totalView.setVisibility(View.INVISIBLE);
        totalText.setVisibility(View.INVISIBLE);

        orderImage.setVisibility(View.INVISIBLE);

        selectedOrderId = 0;

        PrintSession.getInstance(this).clearCurrentOrder();

        overridePendingTransition(0, 0);
    }

    /**
     * The system can bring the bars back when focus changes, for example after a dialog or the
     * keyboard, so the immersive flags are reapplied on each change.
     */
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Opens the left-hand popup menu. The client entries are hidden while no order is selected,
     * and their handlers check selectedOrderId again and show a toast instead of a dialog at 0.
     */
    public void toggleMenu(View view)
    {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.activity_main_menu_left, popup.getMenu());

        if(selectedOrderId == 0)
        {
            Menu menu = popup.getMenu();
            menu.findItem(R.id.action_cpf_cnpj).setVisible(false);
            menu.findItem(R.id.action_new_client).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();

                // Exit finishes this activity and also calls MainActivity.setFinishOnResume(true).
                if (id == R.id.action_exit)
                {
                    finish();
                    MainActivity.setFinishOnResume(true);
                }

                if (id == R.id.action_cpf_cnpj)
                {
                    if(selectedOrderId > 0)
                        showClientNumberDialog();
                    else
                        Toast.makeText(OrderActivity.this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
                }

                if (id == R.id.action_new_client)
                {
                    if(selectedOrderId > 0)
                        showNewClientDialog();
                    else
                        Toast.makeText(OrderActivity.this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
                }

                // Returning true marks every menu item click as handled, including ids none of the
                // branches above match.
                return true;
            }
        });

        popup.show();
    }

    /**
     * Linear scan of the groups; returns true as soon as any group's order id equals id, and false
     * for an empty group list.
     */
    private boolean isInOrderGroup(int id)
    {
        for (OrderGroup orderGroup : orderGroups)
        {
            if (orderGroup.getOrderId() == id)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the grid from orders, skipping grouped orders. Example: orders 5, 7 and 9 with a
     * group holding order 7 give two cells and orderIds [5, 9], so a tap at position 1 selects
     * order 9. Cost is orders times groups comparisons.
     */
    private void refreshOrderGrid()
    {
        ArrayList<OrderItem> items = new ArrayList<OrderItem>();
        orderIds.clear();
        orderNames.clear();

        if (orders != null)
        {
            for (int i = 0; i < orders.size(); i++)
            {
                if (!isInOrderGroup(orders.get(i).getId()))
                {
                    Bitmap bitmap;
                    byte[] sourceBytes = orders.get(i).getImage();

                    if (sourceBytes != null && sourceBytes.length > 0)
                        bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
                    else
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

                    // The third OrderItem argument is true only for orders whose status is 2.
                    items.add(new OrderItem(orders.get(i).getDescription(), bitmap, (orders.get(i).getStatus() == 2)));
                    orderIds.add(orders.get(i).getId());
                    orderNames.add(orders.get(i).getName());
                }
            }
        }

        // A new adapter is created on each refresh instead of updating the old one, so the grid
        // always matches the lists rebuilt just above.
        OrderGridAdapter adapter = new OrderGridAdapter(this, items);
        orderGrid.setAdapter(adapter);
    }

    /**
     * Sends op "close" for the selected order with the payments as a JSON array, e.g.
     * [{"Payment":3,"Value":25.5}]; with no order selected the array stays empty and prints as
     * "[]". A negative result shows an error; any other result prints the receipt and reloads
     * orders and then groups behind a second spinner.
     */
    public void closeOrder()
    {
        JSONObject payment;
        JSONArray payments = new JSONArray();

        if(selectedOrderId > 0)
        {
            try
            {
                for (int i = 0; i < this.payments.size(); i++)
                {
                    payment = new JSONObject();
                    payment.put("Payment", this.payments.get(i).getPaymentMode());
                    payment.put("Value", this.payments.get(i).getValue());

                    payments.put(payment);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        closeDialog = new ProgressDialog(OrderActivity.this);
        closeDialog.setMessage(getString(R.string.ImprimirConta));
        closeDialog.setTitle(R.string.AComunicar);
        closeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        closeDialog.show();
        closeDialog.setCancelable(false);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                {
                    @Override
                    public void onData(Object result)
                    {
                        if (result != null)
                        {
                            // The result is expected to be an Integer; casting it to int unboxes
                            // it.
                            switch ((int) result)
                            {
                                case -1:
                                    showErrorDialog(getString(R.string.stErro), getString(R.string.error_unknown));
                                    break;
                                case -2:
                                    showErrorDialog(getString(R.string.stErro), getString(R.string.error_invalid_order));
                                    break;
                                case -3:
                                    showErrorDialog(getString(R.string.stErro), getString(R.string.error_order_not_exists));
                                    break;
                                default:

                                    // The receipt is printed before the order list is reloaded, so
                                    // it is printed while the session still holds the order being
                                    // closed.
                                    ReceiptPrinter.getInstance(OrderActivity.this).printReceipt();

                                    syncDialog = new ProgressDialog(OrderActivity.this);
                                    syncDialog.setMessage(getString(R.string.ACarregarDados));
                                    syncDialog.setTitle(R.string.AComunicar);
                                    syncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    syncDialog.show();
                                    syncDialog.setCancelable(false);

                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Orders are fetched first and groups only after the
                                            // orders callback has cleared ordersLoading, so the
                                            // two requests never run at the same time and the
                                            // request field holds one of them at a time.
                                            ordersLoading = true;

                                            fetchOrders();

                                            while(ordersLoading) {
                                                Log.d("OrderActivity", "Waiting for orders...");
                                            }

                                            groupsLoading = true;

                                            fetchOrderGroups();

                                            while(groupsLoading) {
                                                Log.d("OrderActivity", "Waiting for orders...");
                                            }

                                            syncDialog.dismiss();
                                        }
                                    }).start();

                                    break;
                            }

                            // closeDialog is dismissed here after the switch and again in onDone,
                            // so whichever callback runs ends the spinner.
                            closeDialog.dismiss();
                        }
                        else
                        {
                            // A null result means no usable answer; the message names the server
                            // address that ReceiptUtils.findIpAddress extracts from the request's
                            // resolved server.
                            String serverName = ReceiptUtils.findIpAddress(request.getResolvedServer());
                            showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverName));
                            closeDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDone()
                    {
                        closeDialog.dismiss();
                    }
                });

                request.execute(new RequestParam("op", "close"),
                        new RequestParam("ent", String.valueOf(enterpriseId)),
                        new RequestParam("order", String.valueOf(selectedOrderId)),
                        new RequestParam("payments", String.valueOf(payments)),
                        new RequestParam("usrid", String.valueOf(userId)));
            }
        }).start();
    }

    /**
     * Loads the order list with op "orders". A non-null result is taken as an ArrayList of
     * Category, stored in the field and the session, and shown through refreshOrderGrid; a null
     * result keeps the old list. Both callbacks clear ordersLoading so closeOrder's waiting loop
     * ends either way.
     */
    public void fetchOrders()
    {
        request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
        {
            @Override
            public void onData(Object result)
            {
                if(result != null)
                {
                    orders = (ArrayList<Category>) result;
                    PrintSession.getInstance(OrderActivity.this).setOrders(orders);
                    refreshOrderGrid();
                }

                ordersLoading = false;
            }

            @Override
            public void onDone()
            {
                ordersLoading = false;
            }
        });

        request.execute(new RequestParam("op", "orders"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    /**
     * Loads the order groups with op "ordersgroup" and stores a non-null result in the field and
     * the session. The grid is not rebuilt here, so new groups only change which orders are hidden
     * at the next refreshOrderGrid call.
     */
    public void fetchOrderGroups()
    {
        request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
        {
            @Override
            public void onData(Object result)
            {
                if(result != null)
                {
                    orderGroups = (ArrayList<OrderGroup>) result;
                    PrintSession.getInstance(OrderActivity.this).setOrderGroups(orderGroups);
                }

                groupsLoading = false;
            }

            @Override
            public void onDone()
            {
                groupsLoading = false;
            }
        });

        request.execute(new RequestParam("op", "ordersgroup"), new RequestParam("ent", String.valueOf(enterpriseId)), new RequestParam("usrid", String.valueOf(userId)));
    }

    /**
     * Builds the new-client form, looks up the zip code as it is typed, validates the required
     * fields and sends op "newclient" with every field and the selected order. On success the tax
     * number is saved on the session's current order and the form closes.
     */
    public void showNewClientDialog()
    {
        AlertDialog.Builder dlg_builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        dlg_builder.setTitle(getString(R.string.action_new_client));
        dlg_builder.setIcon(R.mipmap.ic_launcher);
        dlg_builder.setView(getLayoutInflater().inflate(R.layout.dialog_client, null));

        clientDialog = dlg_builder.create();
        // The window is styled before show because styleDialogWindow calls requestFeature, which
        // must run before the dialog installs its content.
        styleDialogWindow(clientDialog);
        clientDialog.show();

        // The views are looked up after show because an AlertDialog only has its content view once
        // it has been shown.
        clientCodeInput = clientDialog.findViewById(R.id.etCode);
        clientNameInput = clientDialog.findViewById(R.id.etDescription);
        clientFantasyInput = clientDialog.findViewById(R.id.etFantasy);
        clientTaxInput = clientDialog.findViewById(R.id.etTaxNumber);
        clientAddressInput = clientDialog.findViewById(R.id.etAddress);
        clientComplementInput = clientDialog.findViewById(R.id.etComplement);
        clientDoorInput = clientDialog.findViewById(R.id.etDoorNumber);
        clientNeighborhoodInput = clientDialog.findViewById(R.id.etNeighborhood);
        clientZipInput = clientDialog.findViewById(R.id.etZipCode);
        clientCityInput = clientDialog.findViewById(R.id.etCity);
        clientPhoneInput = clientDialog.findViewById(R.id.etPhone);
        clientMobileInput = clientDialog.findViewById(R.id.etMobile);
        clientEmailInput = clientDialog.findViewById(R.id.etEmail);

        clientStateSpinner = clientDialog.findViewById(R.id.spinnerState);

        // post defers the keyboard and repositioning until the focus change has been processed, so
        // the field is focused when showSoftInput runs.
        clientCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                clientCodeInput.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(clientCodeInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialog(clientDialog);
                    }
                });
            }
        });

        // Requesting focus fires the listener above, which opens the keyboard and moves the dialog
        // to the top.
        clientCodeInput.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        try
        {
            // SHOW_FORCED opens the keyboard even without a tap; the dismiss listener and the
            // success branch toggle it again to close it.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialog(clientDialog);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Fills the address fields from the zip code lookup
        clientZipInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Each edit starts a new thread that looks up the whole current text, so typing
                // eight digits starts eight lookups. Any exception from the lookup is caught and
                // logged, leaving the fields as they were.
                Thread t = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            ViaCEPClient client = new ViaCEPClient();
                            final ViaCEPEndereco endereco = client.getEndereco(clientZipInput.getText().toString());

                            if (endereco != null)
                            {
                                // The address fields can only be changed on the UI thread, so the
                                // result is handed over with runOnUiThread.
                                runOnUiThread(new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        clientAddressInput.setText(endereco.getLogradouro());
                                        clientComplementInput.setText(endereco.getComplemento());
                                        clientNeighborhoodInput.setText(endereco.getBairro());
                                        clientCityCode = endereco.getIbge();
                                        clientCityInput.setText(endereco.getLocalidade());

                                        SpinnerAdapter adapter = clientStateSpinner.getAdapter();

                                        // The state spinner is matched by comparing each item's
                                        // text with getUf(); when nothing matches the current
                                        // selection stays.
                                        for (int position = 0; position < adapter.getCount(); position++)
                                        {
                                            if (String.valueOf(adapter.getItem(position)).equals(endereco.getUf()))
                                            {
                                                clientStateSpinner.setSelection(position);
                                                break;
                                            }
                                        }
                                    }
                                }));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                t.start();
            }
        });

        Button okButton = clientDialog.findViewById(R.id.btOK);

        // Reads all fields, then runs the checks in order; each failing check sets an error and
        // overwrites focusView, so focus lands on the last failing field. Example: an empty code
        // and an empty city put focus on the city. Phone, mobile, email, complement, door and
        // state are never checked.
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String code = clientCodeInput.getText().toString();
                final String description = clientNameInput.getText().toString();
                final String fantasy = clientFantasyInput.getText().toString();
                final String number = clientTaxInput.getText().toString();
                final String address = clientAddressInput.getText().toString();
                final String neighborhood = clientNeighborhoodInput.getText().toString();
                final String zip = clientZipInput.getText().toString();
                final String city = clientCityInput.getText().toString();
                final String complement = clientComplementInput.getText().toString();
                final String door = clientDoorInput.getText().toString();
                final String state = String.valueOf(clientStateSpinner.getSelectedItem());
                final String phone = clientPhoneInput.getText().toString();
                String mobile = clientMobileInput.getText().toString();
                final String email = clientEmailInput.getText().toString();

                View focusView = null;

                boolean cancel = false;

                if (code.isEmpty())
                {
                    clientCodeInput.setError(getString(R.string.error_field_required));
                    focusView = clientCodeInput;
                    cancel = true;
                }

                if (description.isEmpty())
                {
                    clientNameInput.setError(getString(R.string.error_field_required));
                    focusView = clientNameInput;
                    cancel = true;
                }

                if (fantasy.isEmpty())
                {
                    clientFantasyInput.setError(getString(R.string.error_field_required));
                    focusView = clientFantasyInput;
                    cancel = true;
                }

                if (number.isEmpty())
                {
                    clientTaxInput.setError(getString(R.string.error_field_required));
                    focusView = clientTaxInput;
                    cancel = true;
                }

                // The tax number must pass either the CNPJ or the CPF check from ReceiptUtils;
                // failing both replaces any error set on that field just above.
                if (!ReceiptUtils.isValidCnpj(number) && !ReceiptUtils.isValidCpf(number))
                {
                    clientTaxInput.setError(getString(R.string.error_invalid_number));
                    focusView = clientTaxInput;
                    cancel = true;
                }

                if (address.isEmpty())
                {
                    clientAddressInput.setError(getString(R.string.error_field_required));
                    focusView = clientAddressInput;
                    cancel = true;
                }

                if (neighborhood.isEmpty())
                {
                    clientNeighborhoodInput.setError(getString(R.string.error_field_required));
                    focusView = clientNeighborhoodInput;
                    cancel = true;
                }

                if (zip.isEmpty())
                {
                    clientZipInput.setError(getString(R.string.error_field_required));
                    focusView = clientZipInput;
                    cancel = true;
                }

                if (city.isEmpty())
                {
                    clientCityInput.setError(getString(R.string.error_field_required));
                    focusView = clientCityInput;
                    cancel = true;
                }

                if (cancel)
                {
                    focusView.requestFocus();
                }
                else
                {
                    // Shown before the worker thread starts and dismissed by onData or onDone.
                    newClientDialog = new ProgressDialog(OrderActivity.this);
                    newClientDialog.setMessage(getString(R.string.AdicionarCliente));
                    newClientDialog.setTitle(R.string.AComunicar);
                    newClientDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    newClientDialog.show();
                    newClientDialog.setCancelable(false);

                    Runnable requestRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                            {
                                @Override
                                public void onData(Object result)
                                {
                                    if(result != null)
                                    {
                                        switch ((int) result)
                                        {
                                            // -1 and -2 are shown as errors on the code field and
                                            // leave the form open for correction; any other value
                                            // counts as success.
                                            case -1:
                                                clientCodeInput.setError(getString(R.string.error_unknown));
                                                clientCodeInput.requestFocus();
                                                break;
                                            case -2:
                                                clientCodeInput.setError(getString(R.string.error_client_already_exists));
                                                clientCodeInput.requestFocus();
                                                break;
                                            default:
                                                // onResume can clear the selection while the request
                                                // runs, so the tax number is only stored when an
                                                // order is still selected.
                                                if (selectedOrderId > 0)
                                                    PrintSession.getInstance(OrderActivity.this).setCurrentOrderTaxNumber(number);

                                                clientDialog.dismiss();

                                                if (inputManager != null)
                                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                                                break;
                                        }
                                    }
                                    else
                                    {
                                        String serverName = ReceiptUtils.findIpAddress(request.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverName));
                                    }

                                    newClientDialog.dismiss();
                                }

                                @Override
                                public void onDone()
                                {
                                    newClientDialog.dismiss();
                                }
                            });

                            // Every form value goes out as a named parameter, together with the
                            // order the client is attached to and the city code left by the last
                            // zip lookup.
                            request.execute(new RequestParam("op", "newclient"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("order", String.valueOf(selectedOrderId)),
                                    new RequestParam("code", code),
                                    new RequestParam("desc", description),
                                    new RequestParam("fant", fantasy),
                                    new RequestParam("number", number),
                                    new RequestParam("addr", address),
                                    new RequestParam("neigh", neighborhood),
                                    new RequestParam("zip", zip),
                                    new RequestParam("city", city),
                                    new RequestParam("comp", complement),
                                    new RequestParam("door", door),
                                    new RequestParam("state", state),
                                    new RequestParam("ctcode", clientCityCode),
                                    new RequestParam("phone", phone),
                                    new RequestParam("cel", mobile),
                                    new RequestParam("email", email),
                                    new RequestParam("usrid", String.valueOf(userId)));
                        }
                    };

                    new Thread(requestRunnable).start();
                }
            }
        });

        // Closing the dialog hides the keyboard attached to its window and then toggles the input
        // method once more.
        clientDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                if (dialog instanceof AppCompatDialog)
                {
                    AppCompatDialog d = (AppCompatDialog) dialog;
                    View currentFocus = d.getWindow().getDecorView();

                    if (currentFocus != null)
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    /**
     * Sets a CPF or CNPJ on the selected order with op "setclient". The field is prefilled with
     * the session's current order tax number.
     */
    public void showClientNumberDialog()
    {
        AlertDialog.Builder numberBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        numberBuilder.setTitle(getString(R.string.action_cpf_cnpj));
        numberBuilder.setIcon(R.mipmap.ic_launcher);
        numberBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_number, null));

        numberDialog = numberBuilder.create();
        styleDialogWindow(numberDialog);
        numberDialog.show();

        numberInput = numberDialog.findViewById(R.id.etNumber);

        // The field is prefilled with the number already stored on the current order; a stored
        // text equal to "null" is shown as an empty field.
        String number = PrintSession.getInstance(this).getCurrentOrderTaxNumber();

        numberInput.setText(number.equals("null") ? "" : number);

        numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                numberInput.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(numberInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialog(numberDialog);
                    }
                });
            }
        });

        numberInput.requestFocus();

        // A tap on the field moves the cursor to the end of the prefilled number.
        numberInput.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                numberInput.setSelection(numberInput.getText().length());
            }
        });

        final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        try
        {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialog(numberDialog);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final Button okButton = numberDialog.findViewById(R.id.btOK);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String number = numberInput.getText().toString();

                View focusView = null;
                boolean cancel = false;

                // The same empty and CPF/CNPJ checks as the client form; the validity check runs
                // even after the empty check has failed.
                if (number.isEmpty())
                {
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;
                }

                if (!ReceiptUtils.isValidCnpj(number) && !ReceiptUtils.isValidCpf(number))
                {
                    numberInput.setError(getString(R.string.error_invalid_number));
                    focusView = numberInput;
                    cancel = true;
                }

                if (cancel)
                {
                    focusView.requestFocus();
                }
                else
                {
                    setClientDialog = new ProgressDialog(OrderActivity.this);
                    setClientDialog.setMessage(getString(R.string.SetCliente));
                    setClientDialog.setTitle(R.string.AComunicar);
                    setClientDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    setClientDialog.show();
                    setClientDialog.setCancelable(false);

                    // The request runs on a worker thread; a null result shows the server error
                    // dialog and leaves the number dialog open.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                            {
                                @Override
                                public void onData(Object result)
                                {
                                    if(result != null)
                                    {
                                        // Results -1 to -4 are errors shown on the field. Any
                                        // other result saves the number as the current order tax number
                                        // and closes the dialog.
                                        switch ((int) result)
                                        {
                                            case -1:
                                                numberInput.setError(getString(R.string.error_unknown));
                                                numberInput.requestFocus();
                                                break;
                                            case -2:
                                                numberInput.setError(getString(R.string.error_invalid_order));
                                                numberInput.requestFocus();
                                                break;
                                            case -3:
                                                numberInput.setError(getString(R.string.error_invalid_number));
                                                numberInput.requestFocus();
                                                break;
                                            case -4:
                                                numberInput.setError(getString(R.string.error_order_not_exists));
                                                numberInput.requestFocus();
                                                break;
                                            default:
                                                PrintSession.getInstance(OrderActivity.this).setCurrentOrderTaxNumber(number);
                                                numberDialog.dismiss();

                                                if (inputManager != null)
                                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                                                break;
                                        }
                                    }
                                    else
                                    {
                                        String serverName = ReceiptUtils.findIpAddress(request.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverName));
                                    }

                                    setClientDialog.dismiss();
                                }

                                @Override
                                public void onDone()
                                {
                                    setClientDialog.dismiss();
                                }
                            });

                            // Sends the selected order and the validated number; the server's
                            // answer decides whether the session is updated.
                            request.execute(new RequestParam("op", "setclient"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("order", String.valueOf(selectedOrderId)),
                                    new RequestParam("number", number),
                                    new RequestParam("usrid", String.valueOf(userId)));
                        }
                    }).start();
                }
            }
        });

        numberDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                if (dialog instanceof AppCompatDialog)
                {
                    AppCompatDialog d = (AppCompatDialog) dialog;
                    View currentFocus = d.getWindow().getDecorView();

                    if (currentFocus != null)
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // Enter or the IME Done action presses OK; returning false lets the input method also
        // apply its own handling of the action.
        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        i == EditorInfo.IME_ACTION_DONE)
                {
                    okButton.performClick();
                }

                return false;
            }
        });
    }

    /**
     * Asks for a new order code and, when the seller list allows a choice, a seller. Op "addorder"
     * returns a Catalog whose orders and groups replace the session's and the grid's, or a
     * negative result shown on the code field.
     */
    public void showNewOrderDialog()
    {
        AlertDialog.Builder dlg_builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        dlg_builder.setTitle(getString(R.string.action_new_order));
        dlg_builder.setIcon(R.mipmap.ic_launcher);
        dlg_builder.setView(getLayoutInflater().inflate(R.layout.dialog_order, null));

        orderDialog = dlg_builder.create();
        styleDialogWindow(orderDialog);
        orderDialog.show();

        orderCodeInput = orderDialog.findViewById(R.id.etOrder);

        LinearLayout llSeller = orderDialog.findViewById(R.id.llSeller);
        sellerSpinner = orderDialog.findViewById(R.id.spinnerSeller);

        // The seller row is shown only when a seller list exists and allows a choice; otherwise it
        // is hidden and the default seller is used on OK.
        if(sellers != null && sellers.hasSellerSelection())
        {
            llSeller.setVisibility(View.VISIBLE);
            ArrayList<Seller> sellersList = sellers.getSellers();
            // The names array has one slot per seller, or length 0 when the list is null or empty,
            // which gives an empty spinner.
            String[] sellersNames = new String[(sellersList != null && sellersList.size() > 0) ? sellersList.size() : 0];
            if(sellersList != null)
            {
                for(int i = 0; i < sellersList.size(); i ++)
                {
                    sellersNames[i] = sellersList.get(i).getName();
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sellersNames);
            sellerSpinner.setAdapter(adapter);
        }
        else
        {
            llSeller.setVisibility(View.GONE);
        }

        orderCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                orderCodeInput.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(orderCodeInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialog(orderDialog);
                    }
                });
            }
        });

        orderCodeInput.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        try
        {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialog(orderDialog);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final Button okButton = orderDialog.findViewById(R.id.btOK);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String code = orderCodeInput.getText().toString();

                // Resolves the seller code. With a choice, the spinner's text is matched against
                // seller names and the first equal name gives the code; without a choice the
                // default seller is used when it is not empty. Example: with no choice and a
                // default of "S1", "S1" is sent.
                sellerCode = "";

                if(sellers != null)
                {
                    if(sellers.hasSellerSelection())
                    {
                        if(sellerSpinner.getAdapter() != null && sellerSpinner.getAdapter().getCount() > 0)
                        {
                            String seller = String.valueOf(sellerSpinner.getSelectedItem());

                            for(Seller s : sellers.getSellers())
                            {
                                if(s.getName().equals(seller))
                                {
                                    sellerCode = s.getCode();
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        if(sellers.getDefaultSeller() != null && !sellers.getDefaultSeller().isEmpty())
                            sellerCode = sellers.getDefaultSeller();
                    }
                }

                View focusView = null;

                boolean cancel = false;

                if (code.isEmpty())
                {
                    orderCodeInput.setError(getString(R.string.error_field_required));
                    focusView = orderCodeInput;
                    cancel = true;
                }

                // The code is rejected when it equals the name of an order on the grid; names of
                // grouped orders are not in orderNames and pass this check.
                if (orderNames.contains(code))
                {
                    orderCodeInput.setError(getString(R.string.error_already_exists));
                    focusView = orderCodeInput;
                    cancel = true;
                }

                if (cancel)
                {
                    focusView.requestFocus();
                }
                else
                {
                    addOrderDialog = new ProgressDialog(OrderActivity.this);
                    addOrderDialog.setMessage(getString(R.string.AdicionarOrder));
                    addOrderDialog.setTitle(R.string.AComunicar);
                    addOrderDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    addOrderDialog.show();
                    addOrderDialog.setCancelable(false);

                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                            {
                                @Override
                                public void onData(Object result)
                                {
                                    if(result != null)
                                    {
                                        // For this op the result is a Catalog; its getResult value
                                        // decides between an error on the code field and replacing
                                        // the order data.
                                        Catalog catalog = (Catalog) result;

                                        switch (catalog.getResult())
                                        {
                                            case -1:
                                                orderCodeInput.setError(getString(R.string.error_unknown));
                                                orderCodeInput.requestFocus();
                                                break;
                                            case -2:
                                                orderCodeInput.setError(getString(R.string.error_invalid_code));
                                                orderCodeInput.requestFocus();
                                                break;
                                            case -3:
                                                orderCodeInput.setError(getString(R.string.error_dont_exists));
                                                orderCodeInput.requestFocus();
                                                break;
                                            default:
                                                // The session and the local fields both take the
                                                // catalog's lists, so later fetches and the grid
                                                // start from the same data.
                                                PrintSession.getInstance(OrderActivity.this).setOrders(catalog.getOrders());
                                                PrintSession.getInstance(OrderActivity.this).setOrderGroups(catalog.getOrderGroups());
                                                orders = catalog.getOrders();
                                                orderGroups = catalog.getOrderGroups();
                                                orderIds.clear();
                                                orderNames.clear();
                                                refreshOrderGrid();

                                                for (int i = 0; i < orders.size(); i++)
                                                {
                                                    orderIds.add(orders.get(i).getId());
                                                    orderNames.add(orders.get(i).getName());
                                                }

                                                orderDialog.dismiss();

                                                if (inputManager != null)
                                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                                                break;
                                        }
                                    }
                                    else
                                    {
                                        String serverName = ReceiptUtils.findIpAddress(request.getResolvedServer());
                                        showErrorDialog(getString(R.string.stErro), String.format("%s %s", getString(R.string.stErroServidor), serverName));
                                    }

                                    addOrderDialog.dismiss();
                                }

                                @Override
                                public void onDone()
                                {
                                    addOrderDialog.dismiss();
                                }
                            });

                            // The seller parameter may be the empty string when no seller was
                            // resolved.
                            request.execute(new RequestParam("op", "addorder"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("code", code),
                                    new RequestParam("seller", sellerCode),
                                    new RequestParam("usrid", String.valueOf(userId)));
                        }
                    }).start();
                }
            }
        });

        // Enter or IME Done presses OK, as in the number dialog.
        orderCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        i == EditorInfo.IME_ACTION_DONE)
                {
                    okButton.performClick();
                }

                return false;
            }
        });

        orderDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                if (dialog instanceof AppCompatDialog)
                {
                    AppCompatDialog d = (AppCompatDialog) dialog;
                    View currentFocus = d.getWindow().getDecorView();

                    if (currentFocus != null)
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    /**
     * Opens the per-order dialog titled with the current order's description and its image as
     * icon. Its rows depend on session flags: a call-order button, a name field and a seller
     * spinner; OK sends name and seller updates, and Close starts payment or closing.
     */
    public void showOrderSettingsDialog()
    {
        if(PrintSession.getInstance(this).getCurrentOrder() != null)
        {
            AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
            settingsBuilder.setTitle(PrintSession.getInstance(this).getCurrentOrder().getDescription());

            Bitmap bitmap;
            byte[] sourceBytes = PrintSession.getInstance(this).getCurrentOrder().getImage();

            if (sourceBytes != null && sourceBytes.length > 0)
                bitmap = BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.length);
            else
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

            settingsBuilder.setIcon(new BitmapDrawable(bitmap));

            settingsBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_order_settings, null));

            settingsDialog = settingsBuilder.create();
            styleDialogWindow(settingsDialog);
            settingsDialog.show();

            // These flags are read once when the dialog opens; the OK handler uses the same
            // captured values.
            final boolean showName = PrintSession.getInstance(OrderActivity.this).isShowOrderName();
            final boolean callOrder = PrintSession.getInstance(OrderActivity.this).isCallOrders();
            // The seller row appears only when a seller list exists and allows a choice.
            final boolean showSeller = sellers != null && sellers.hasSellerSelection();

            Button btCallOrder = settingsDialog.findViewById(R.id.btCallOrder);
            LinearLayout llSeller = settingsDialog.findViewById(R.id.llSeller);
            LinearLayout llOrderName = settingsDialog.findViewById(R.id.llOrderName);

            if(callOrder)
                btCallOrder.setVisibility(View.VISIBLE);
            else
                btCallOrder.setVisibility(View.GONE);

            if(showName)
            {
                llOrderName.setVisibility(View.VISIBLE);
                orderNameInput = settingsDialog.findViewById(R.id.etOrderName);
                orderNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        orderNameInput.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(orderCodeInput, InputMethodManager.SHOW_IMPLICIT);
                                positionDialog(settingsDialog);
                            }
                        });
                    }
                });

                orderNameInput.requestFocus();
                orderNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        orderNameInput.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                imm.showSoftInput(orderNameInput, InputMethodManager.SHOW_IMPLICIT);
                                positionDialog(settingsDialog);
                            }
                        });
                    }
                });

                orderNameInput.requestFocus();
            }
            else
            {
                llOrderName.setVisibility(View.GONE);
            }

            if(showSeller)
            {
                llSeller.setVisibility(View.VISIBLE);
                sellerSpinner = settingsDialog.findViewById(R.id.spinnerSeller);
                ArrayList<Seller> sellersList = sellers.getSellers();
                // Length 0 for a null or empty seller list, giving an empty spinner.
                String[] sellersNames = new String[(sellersList != null && sellersList.size() > 0) ? sellersList.size() : 0];
                if(sellersList != null)
                {
                    for(int i = 0; i < sellersList.size(); i ++)
                    {
                        sellersNames[i] = sellersList.get(i).getName();
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sellersNames);
                sellerSpinner.setAdapter(adapter);
            }
            else
            {
                llSeller.setVisibility(View.GONE);
            }

            // The keyboard is forced open for the name field; each action below closes it again.
            final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            try
            {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                positionDialog(settingsDialog);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            final Button okButton = settingsDialog.findViewById(R.id.btOK);
            final Button closeButton = settingsDialog.findViewById(R.id.btClose);

            // Sends op "callorder" for the current order; a result of 1 reloads the order list.
            // The dialog closes right away without waiting for the answer.
            btCallOrder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                            {
                                @Override
                                public void onData(Object result)
                                {
                                    if(result != null)
                                    {
                                        switch ((int) result)
                                        {
                                            case 1:
                                                fetchOrders();
                                                break;
                                        }
                                    }
                                }

                                @Override
                                public void onDone() { }
                            });

                            request.execute(new RequestParam("op", "callorder"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("order", String.valueOf(PrintSession.getInstance(OrderActivity.this).getCurrentOrder().getId())),
                                    new RequestParam("usrid", String.valueOf(userId)));
                        }
                    }).start();

                    settingsDialog.dismiss();

                    if (inputManager != null)
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });

            // With a name row, an empty name shows an error; otherwise op "setordername" is sent
            // and the dialog closes. With a seller row, the spinner name is mapped to a code and
            // op "setorderseller" is sent. Each part closes the dialog on its own.
            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    View focusView = null;
                    boolean cancel = false;

                    if(showName)
                    {
                        final String name = orderNameInput.getText().toString();

                        if (name.isEmpty())
                        {
                            orderNameInput.setError(getString(R.string.error_field_required));
                            focusView = orderNameInput;
                            cancel = true;
                        }

                        if (cancel)
                        {
                            focusView.requestFocus();
                        }
                        else
                        {
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                                    {
                                        @Override
                                        public void onData(Object result)
                                        {
                                            if(result != null)
                                            {
                                                switch ((int) result)
                                                {
                                                    // Only result 1 reloads the orders so the new name
                                                    // appears; any other value is ignored.
                                                    case 1:
                                                        fetchOrders();
                                                        break;
                                                }
                                            }
                                        }

                                        @Override
                                        public void onDone() { }
                                    });

                                    request.execute(new RequestParam("op", "setordername"),
                                            new RequestParam("ent", String.valueOf(enterpriseId)),
                                            new RequestParam("order", String.valueOf(PrintSession.getInstance(OrderActivity.this).getCurrentOrder().getId())),
                                            new RequestParam("name", name),
                                            new RequestParam("usrid", String.valueOf(userId)));
                                }
                            }).start();

                            settingsDialog.dismiss();

                            if(inputManager != null)
                            {
                                if(getCurrentFocus() != null)
                                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            }
                        }
                    }

                    if(showSeller)
                    {
                        sellerCode = "";

                        if(sellerSpinner.getAdapter() != null && sellerSpinner.getAdapter().getCount() > 0)
                        {
                            String seller = String.valueOf(sellerSpinner.getSelectedItem());

                            for(Seller s : sellers.getSellers())
                            {
                                if(s.getName().equals(seller))
                                {
                                    sellerCode = s.getCode();
                                    // The seller code is stored on the session's current order
                                    // right away, before the server answers.
                                    PrintSession.getInstance(OrderActivity.this).getCurrentOrder().setSeller(sellerCode);
                                    break;
                                }
                            }
                        }

                        if (sellerCode.isEmpty())
                        {
                            focusView = sellerSpinner;
                            cancel = true;
                        }
                        else
                        {
                            // cancel is recomputed from the seller code alone, so a name error
                            // above does not stop the seller update.
                            cancel = false;
                        }

                        if (cancel)
                        {
                            focusView.requestFocus();
                        }
                        else
                        {
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
                                    {
                                        @Override
                                        public void onData(Object result) { }

                                        @Override
                                        public void onDone() { }
                                    });

                                    // The answer to this request is ignored; both callbacks are
                                    // empty.
                                    request.execute(new RequestParam("op", "setorderseller"),
                                            new RequestParam("ent", String.valueOf(enterpriseId)),
                                            new RequestParam("order", String.valueOf(PrintSession.getInstance(OrderActivity.this).getCurrentOrder().getId())),
                                            new RequestParam("seller", sellerCode),
                                            new RequestParam("usrid", String.valueOf(userId)));
                                }
                            }).start();

                            settingsDialog.dismiss();

                            if(inputManager != null)
                            {
                                if(getCurrentFocus() != null)
                                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            }
                        }
                    }
                }
            });

            // With a payment config the payment dialog collects the amounts; without one
            // closeOrder runs with the empty payments list. The settings dialog closes in both
            // cases.
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(paymentConfig != null)
                    {
                        showPaymentDialog();
                    }
                    else
                    {
                        closeOrder();
                    }

                    settingsDialog.dismiss();

                    if(inputManager != null)
                    {
                        if(getCurrentFocus() != null)
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
            });

            settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                    if (dialog instanceof AppCompatDialog)
                    {
                        AppCompatDialog d = (AppCompatDialog) dialog;
                        View currentFocus = d.getWindow().getDecorView();

                        if (currentFocus != null)
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }

                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            });
        }
    }

    /**
     * Gives a dialog window the same full-screen immersive flags as the activity; a null dialog is
     * ignored. Callers run it before show, since requestFeature only works before the content is
     * installed.
     */
    private void styleDialogWindow(AppCompatDialog dialog)
    {
        if(dialog != null)
        {
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Pins the dialog to the top centre, 100 pixels down, so the keyboard does not cover it. The
     * current window attributes are copied first so only gravity and y change.
     */
    private void positionDialog(AppCompatDialog d)
    {
        d.getWindow().setGravity(Gravity.TOP|Gravity.CENTER);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        wlp.copyFrom(d.getWindow().getAttributes());
        wlp.y = 100;
        d.getWindow().setAttributes(wlp);
    }

    /**
     * Payments sent by closeOrder; each OK button in the payment dialog replaces the list with the
     * amounts on screen.
     */
    private ArrayList<Payment> payments;

    /**
     * Called when a payment mode spinner changes. sourceId 0 means a main spinner; otherwise it is
     * an extra row's spinner id. The chosen description is turned into a condition id, the row's
     * amount is stored in paymentEntries, and all entries go to op "paymentclose", whose answer
     * updates the order total and rewrites the amounts.
     */
    public void onPaymentModeSelected(int position, final int sourceId)
    {
        // -1 is AdapterView.INVALID_POSITION, so nothing happens when no item is selected.
        if(position > -1)
        {
            if(paymentConfig != null)
            {
                final ArrayList<PaymentCondition> paymentModes = this.paymentModes;
                // paymentModeNames follows paymentModes index for index, so a spinner position
                // indexes both.
                String[] paymentModeNames = new String[(paymentModes != null && paymentModes.size() > 0) ? paymentModes.size() : 0];

                if(paymentModes != null)
                {
                    for(int j = 0; j < paymentModes.size(); j++)
                        paymentModeNames[j] = paymentModes.get(j).getDescription();
                }

                if(sourceId == 0)
                {
                    if(paidValueInput != null)
                    {
                        int paymentMode = 0;

                        // The mode id comes from the first condition whose description equals the
                        // selected text; 0 when none matches.
                        for(PaymentCondition p : paymentModes)
                        {
                            if(p.getDescription().equals(String.valueOf(paymentModeNames[position])))
                            {
                                paymentMode = p.getId();
                                break;
                            }
                        }
                        if(!paidValueInput.getText().toString().isEmpty())
                        {
                            // Commas become dots before parsing, so "12,50" gives 12.5; text that
                            // is still not a number after the swap makes parseDouble throw
                            // NumberFormatException.
                            Double value = Double.parseDouble(paidValueInput.getText().toString().replace(",", "."));

                            // The main row always uses entry 0: it is updated when present and
                            // created otherwise.
                            if(paymentEntries.size() > 0)
                            {
                                paymentEntries.get(0).setPaymentMode(paymentMode);
                                paymentEntries.get(0).setValue(value);
                            }
                            else
                            {
                                paymentEntries.add(new Payment(paymentMode, value));
                            }
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < extraPaymentCount; i++)
                    {
                        // Extra row n has spinner id 3000+n and amount id 3100+n. Example: spinner
                        // 3002 matches at i = 1, reads field 3102 and uses entry 2.
                        if (((i + 1) + 3000) == sourceId)
                        {
                            final EditText et = paymentDialog.findViewById(3100 + (i + 1));

                            if(et != null)
                            {
                                int paymentMode = 0;

                                for (PaymentCondition p : paymentModes)
                                {
                                    if (p.getDescription().equals(String.valueOf(paymentModeNames[position])))
                                    {
                                        paymentMode = p.getId();
                                        break;
                                    }
                                }

                                if (!et.getText().toString().isEmpty())
                                {
                                    Double value = Double.parseDouble(et.getText().toString().replace(",", "."));

                                    if(paymentEntries.size() > i + 1 && paymentEntries.get(i + 1) != null)
                                    {
                                        paymentEntries.get(i + 1).setPaymentMode(paymentMode);
                                        paymentEntries.get(i + 1).setValue(value);
                                    }
                                    else
                                    {
                                        paymentEntries.add(new Payment(paymentMode, value));
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
            }

            JSONObject payment;
            JSONArray payments = new JSONArray();

            // With no order selected the entries are not serialized and "[]" is sent.
            if(selectedOrderId > 0)
            {
                try
                {
                    for (int i = 0; i < paymentEntries.size(); i++)
                    {
                        payment = new JSONObject();
                        payment.put("Payment", paymentEntries.get(i).getPaymentMode());
                        payment.put("Value", paymentEntries.get(i).getValue());

                        payments.put(payment);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
            {
                @Override
                public void onData(Object result)
                {
                    if(result != null)
                    {
                        // For this op the result is a PaymentResult; its amount becomes the
                        // current order's total.
                        PaymentResult paymentResult = (PaymentResult)result;
                        Double totalOrder = paymentResult.getAmount();
                        // Each resume drops the selected order, so an answer that comes after one
                        // has no order to update.
                        if(PrintSession.getInstance(OrderActivity.this).getCurrentOrder() != null)
                            PrintSession.getInstance(OrderActivity.this).getCurrentOrder().setTotal(totalOrder);

                        ArrayList<Payment> payments = paymentResult.getItems();

                        for(int i = 0; i < payments.size(); i ++)
                        {
                            // Answer item 0 is written to the main amount field and item i to
                            // field 3100+i, the same rows the entries came from. setText fires
                            // each field's watcher, so the change is recalculated.
                            if(i == 0)
                            {
                                if(paidValueInput != null)
                                {
                                    paidValueInput.setText(String.format("%.2f", payments.get(i).getValue()));
                                }
                            }
                            else
                            {
                                EditText extraPaidValueInput = paymentDialog.findViewById(3100 + i);

                                if(extraPaidValueInput != null)
                                {
                                    extraPaidValueInput.setText(String.format("%.2f", payments.get(i).getValue()));
                                }
                            }
                        }
                    }
                }

                @Override
                public void onDone() { }
            });

            request.execute(new RequestParam("op", "paymentclose"),
                    new RequestParam("ent", String.valueOf(enterpriseId)),
                    new RequestParam("order", String.valueOf(selectedOrderId)),
                    new RequestParam("payments", String.valueOf(payments)),
                    new RequestParam("usrid", String.valueOf(userId)));
        }
    }

    /**
     * Builds the payment dialog: a main mode spinner and amount prefilled with the order total, a
     * change label, and buttons created in code. Payment type 1 uses a read-only mode spinner,
     * method buttons and up to eight coin buttons in two columns; other types get only add-row and
     * OK buttons.
     */
    public void showPaymentDialog()
    {
        AlertDialog.Builder paymentBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        addDialogTitle(paymentBuilder, getString(R.string.stPayment));

        // Reset before the new layout is inflated, because rows from an earlier dialog do not
        // exist in the new one.
        extraPaymentCount = 0;
        paymentBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_payment, null));

        paymentDialog = paymentBuilder.create();
        styleDialogWindow(paymentDialog);
        paymentDialog.show();

        float scale = getResources().getDisplayMetrics().density;
        LinearLayout llMainPayment = paymentDialog.findViewById(R.id.llMainPayment);
        ViewGroup.LayoutParams layoutParams = llMainPayment.getLayoutParams();
        // 40 dp converted to pixels and rounded: at density 2.0 this gives 80 px, at 1.5 it gives
        // 60.5 rounded down to 60.
        layoutParams.height = (int)(40 * scale + 0.5f);
        llMainPayment.setLayoutParams(layoutParams);

        LinearLayout llChange = paymentDialog.findViewById(R.id.llChange);
        ViewGroup.LayoutParams changeLayoutParams = llChange.getLayoutParams();
        changeLayoutParams.height = layoutParams.height;
        llChange.setLayoutParams(changeLayoutParams);

        paidValueInput = paymentDialog.findViewById(R.id.etPaidValue);
        // Prefilled with the selected order's total, e.g. 25.5 shows as "25.50" or "25,50"
        // depending on the locale.
        paidValueInput.setText(String.format("%.2f", getSelectedOrderTotal()));
        changeView = paymentDialog.findViewById(R.id.tvChange);

        paymentModeSpinner = paymentDialog.findViewById(R.id.spinnerPaymentMode);
        paymentModeDisabledSpinner = paymentDialog.findViewById(R.id.spinnerPaymentModeDisabled);

        // Each dialog starts with no entries, so the preview only sends rows chosen in this
        // dialog.
        paymentEntries = new ArrayList<Payment>();

        // Both main spinners report changes as source 0. Spinners also report their initial
        // selection, so a preview request can be sent as soon as the dialog opens.
        paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                onPaymentModeSelected(position, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        paymentModeDisabledSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                onPaymentModeSelected(position, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        if(paymentConfig != null)
        {
            final ArrayList<PaymentCondition> conditions = paymentConfig.getItems();
            String[] paymentModeNames = new String[(conditions != null && conditions.size() > 0) ? conditions.size() : 0];
            if(conditions != null)
            {
                for(int i = 0; i < conditions.size(); i++)
                    paymentModeNames[i] = conditions.get(i).getDescription();
            }

            // The two spinners share the same names but use different item layouts, one for the
            // editable spinner and one for the read-only one.
            ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, paymentModeNames);
            ArrayAdapter<String> spinAdapterDisabled = new ArrayAdapter<>(this, R.layout.spinner_item, paymentModeNames);

            paymentModeSpinner.setAdapter(spinAdapter);
            paymentModeDisabledSpinner.setAdapter(spinAdapterDisabled);

            // The configured default id is looked up in paymentModes; 0 or an id with no match
            // selects position 0. Example: default id 4 stored at index 2 selects position 2.
            int defaultSelection = paymentConfig.getPaymentDefault();
            int selection = 0;

            if(defaultSelection != 0)
            {
                for(int i = 0; i < paymentModes.size(); i++)
                {
                    if(paymentModes.get(i).getId() == defaultSelection)
                    {
                        selection = i;
                        break;
                    }
                }
            }

            paymentModeSpinner.setSelection(selection);
            paymentModeDisabledSpinner.setSelection(selection);

            final LinearLayout llDialogButtons = paymentDialog.findViewById(R.id.llDialogButtons);

            // Type 1 hides the editable spinner and shows the disabled one, so the mode can only
            // change through the method buttons.
            if(paymentConfig.getPaymentType() == 1)
            {
                paymentModeSpinner.setVisibility(View.GONE);
                paymentModeDisabledSpinner.setVisibility(View.VISIBLE);
                paymentModeDisabledSpinner.setEnabled(false);
                paymentModeDisabledSpinner.setClickable(false);

                // Each config list falls back to an empty list when it is null or empty, so the
                // loops below simply add nothing.
                final ArrayList<String> numericButtons = (paymentConfig.getCoinValues() != null && paymentConfig.getCoinValues().size() > 0) ? paymentConfig.getCoinValues() : new ArrayList<String>();
                final ArrayList<String> captionButtons = (paymentConfig.getCoinDescriptions() != null && paymentConfig.getCoinDescriptions().size() > 0) ? paymentConfig.getCoinDescriptions() : new ArrayList<String>();
                final ArrayList<String> paymentButtons = (paymentConfig.getPaymentMethods() != null && paymentConfig.getPaymentMethods().size() > 0) ? paymentConfig.getPaymentMethods() : new ArrayList<String>();

                // Buttons fill the column width, are 80 dp tall and share space equally through
                // weight 1.
                LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(80 * scale + 0.5f), 1.0f);
                Button btnPayment;
                Button btnAdd;

                // One button per configured method code that matches a condition's code; codes
                // without a match get no button. Clicking sets that mode on the focused row
                // through selectPaymentMode.
                if(paymentButtons.size() > 0)
                {
                    LinearLayout dialogButtonsRow = new LinearLayout(this);
                    dialogButtonsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    dialogButtonsRow.setOrientation(LinearLayout.VERTICAL);

                    for (final String pc : paymentButtons)
                    {
                        for(final PaymentCondition condition : paymentModes)
                        {
                            if(pc.equals(condition.getCode()))
                            {
                                btnPayment = new Button(this);
                                btnPayment.setTransformationMethod(null);
                                btnPayment.setText(condition.getDescription());
                                // Filled rectangle with a 1 px white outline, built by
                                // createButtonBackground.
                                btnPayment.setBackground(createButtonBackground(Color.parseColor("#AC5287"), Color.parseColor("#FFFFFF"), 1));
                                btnPayment.setTextColor(Color.parseColor("#FFFFFF"));
                                btnPayment.setLayoutParams(btnLayoutParams);
                                btnPayment.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        selectPaymentMode(paymentDialog, pc);
                                    }
                                });

                                dialogButtonsRow.addView(btnPayment);

                                break;
                            }
                        }
                    }

                    llDialogButtons.addView(dialogButtonsRow);
                }

                // Coin buttons are built only when values and captions are both non-empty and the
                // same length, so value i always has caption i.
                if(numericButtons.size() > 0 && captionButtons.size() > 0 && numericButtons.size() == captionButtons.size())
                {
                    LinearLayout dialogButtonsRow = new LinearLayout(this);
                    dialogButtonsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    dialogButtonsRow.setOrientation(LinearLayout.VERTICAL);

                    // Even positions go to the first column, at most four per column
                    ArrayList<Integer> firstColumnIndexes = new ArrayList<>();
                    int btnCounter = 1;

                    for(int i = 0; i < numericButtons.size(); i ++)
                    {
                        if(btnCounter < 5)
                        {
                            if (i % 2 == 0)
                            {
                                final String numericButton = numericButtons.get(i);

                                btnPayment = new Button(this);
                                btnPayment.setTransformationMethod(null);
                                btnPayment.setText(captionButtons.get(i));
                                btnPayment.setBackground(createButtonBackground(Color.parseColor("#D6A848"), Color.parseColor("#FFFFFF"), 1));
                                btnPayment.setTextColor(Color.parseColor("#FFFFFF"));
                                btnPayment.setLayoutParams(btnLayoutParams);
                                btnPayment.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        // Everything except digits, dots and commas is stripped,
                                        // then commas become dots. Example: "5,00 EUR" becomes
                                        // "5,00", then "5.00", giving 5.0, which fillFocusedInput
                                        // writes to the focused amount.
                                        Double value = Double.parseDouble(numericButton.replaceAll( "[^\\d.,]" , "" ).replace(",", "."));

                                        fillFocusedInput(value);
                                    }
                                });

                                dialogButtonsRow.addView(btnPayment);
                                btnCounter++;
                                firstColumnIndexes.add(i);
                            }
                        }
                    }

                    // The first column ends with the add-row button.
                    btnAdd = new Button(this);
                    btnAdd.setTransformationMethod(null);
                    btnAdd.setText(getString(R.string.stAddPayment));
                    btnAdd.setBackground(createButtonBackground(Color.parseColor("#92A2A8"), Color.parseColor("#FFFFFF"), 1));
                    btnAdd.setTextColor(Color.parseColor("#FFFFFF"));
                    btnAdd.setLayoutParams(btnLayoutParams);
                    btnAdd.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            addPaymentRow(paymentDialog);
                        }
                    });

                    dialogButtonsRow.addView(btnAdd);

                    llDialogButtons.addView(dialogButtonsRow);

                    LinearLayout secondButtonsColumn = new LinearLayout(this);
                    secondButtonsColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                    secondButtonsColumn.setOrientation(LinearLayout.VERTICAL);

                    btnCounter = 1;

                    // The second column takes the indexes the first skipped, again at most four.
                    // Example: with 10 coins the first column gets 0, 2, 4, 6 and this one 1, 3,
                    // 5, 7, so 8 and 9 get no button.
                    for(int i = 0; i < numericButtons.size(); i ++)
                    {
                        if(btnCounter < 5)
                        {
                            if(!firstColumnIndexes.contains(i))
                            {
                                final String numericButton = numericButtons.get(i);

                                btnPayment = new Button(this);
                                btnPayment.setTransformationMethod(null);
                                btnPayment.setText(captionButtons.get(i));
                                btnPayment.setBackground(createButtonBackground(Color.parseColor("#D6A848"), Color.parseColor("#FFFFFF"), 1));
                                btnPayment.setTextColor(Color.parseColor("#FFFFFF"));
                                btnPayment.setLayoutParams(btnLayoutParams);
                                btnPayment.setOnClickListener(new View.OnClickListener()
                                {
                                    public void onClick(View v)
                                    {
                                        Double value = Double.parseDouble(numericButton.replaceAll( "[^\\d.,]" , "" ).replace(",", "."));

                                        fillFocusedInput(value);
                                    }
                                });

                                secondButtonsColumn.addView(btnPayment);
                                btnCounter++;
                            }
                        }
                    }

                    // The second column ends with the OK button.
                    btnAdd = new Button(this);
                    btnAdd.setTransformationMethod(null);
                    btnAdd.setText(getString(R.string.stOK));
                    btnAdd.setBackground(createButtonBackground(Color.parseColor("#356E35"), Color.parseColor("#FFFFFF"), 1));
                    btnAdd.setTextColor(Color.parseColor("#FFFFFF"));
                    btnAdd.setLayoutParams(btnLayoutParams);
                    btnAdd.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Rebuilds payments from the read-only main spinner and amount plus
                            // each extra row with a non-empty amount, with mode id 0 when a
                            // description has no match, then calls closeOrder. This button does
                            // not dismiss the payment dialog.
                            payments = new ArrayList<>();

                            int paymentMode = 0;

                            if(paymentModeDisabledSpinner != null && paidValueInput != null)
                            {
                                for (PaymentCondition p : paymentModes)
                                {
                                    if (p.getDescription().equals(String.valueOf(paymentModeDisabledSpinner.getSelectedItem())))
                                    {
                                        paymentMode = p.getId();
                                        break;
                                    }
                                }
                                if (!paidValueInput.getText().toString().isEmpty())
                                {
                                    Double value = Double.parseDouble(paidValueInput.getText().toString().replace(",", "."));
                                    payments.add(new Payment(paymentMode, value));
                                }
                            }

                            // Rows are found by id; ids beyond the four rows actually created find
                            // nothing and are skipped.
                            for(int i = 0; i < extraPaymentCount; i ++)
                            {
                                final Spinner extraPaymentSpinner = paymentDialog.findViewById(3000 + (i + 1));
                                final EditText et = paymentDialog.findViewById(3100 + (i + 1));

                                if(extraPaymentSpinner != null && et != null)
                                {
                                    paymentMode = 0;

                                    for (PaymentCondition p : paymentModes)
                                    {
                                        if (p.getDescription().equals(String.valueOf(extraPaymentSpinner.getSelectedItem())))
                                        {
                                            paymentMode = p.getId();
                                            break;
                                        }
                                    }
                                    if (!et.getText().toString().isEmpty())
                                    {
                                        Double value = Double.parseDouble(et.getText().toString().replace(",", "."));
                                        payments.add(new Payment(paymentMode, value));
                                    }
                                }
                            }

                            closeOrder();
                        }
                    });

                    secondButtonsColumn.addView(btnAdd);

                    llDialogButtons.addView(secondButtonsColumn);
                }
            }
            else
            {
                // Other payment types keep the editable main spinner and put add-row and OK side
                // by side in one horizontal row.
                paymentModeDisabledSpinner.setVisibility(View.GONE);
                paymentModeSpinner.setVisibility(View.VISIBLE);

                LinearLayout dialogButtonsRow = new LinearLayout(this);
                dialogButtonsRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                dialogButtonsRow.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(80 * scale + 0.5f), 1.0f);
                Button btnAdd = new Button(this);

                btnAdd.setTransformationMethod(null);
                btnAdd.setText(getString(R.string.stAddPayment));
                btnAdd.setBackground(createButtonBackground(Color.parseColor("#92A2A8"), Color.parseColor("#FFFFFF"), 1));
                btnAdd.setTextColor(Color.parseColor("#FFFFFF"));
                btnAdd.setLayoutParams(btnLayoutParams);
                btnAdd.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        addPaymentRow(paymentDialog);
                    }
                });

                dialogButtonsRow.addView(btnAdd);

                Button btnOk = new Button(this);

                btnOk.setTransformationMethod(null);
                btnOk.setText(getString(R.string.stOK));
                btnOk.setBackground(createButtonBackground(Color.parseColor("#356E35"), Color.parseColor("#FFFFFF"), 1));
                btnOk.setTextColor(Color.parseColor("#FFFFFF"));
                btnOk.setLayoutParams(btnLayoutParams);
                btnOk.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Same collection as the type 1 OK button, but reads the editable main
                        // spinner; afterwards closeOrder runs and the dialog is dismissed.
                        payments = new ArrayList<>();

                        int paymentMode = 0;

                        if(paymentModeSpinner != null && paidValueInput != null)
                        {
                            for (PaymentCondition p : paymentModes)
                            {
                                if (p.getDescription().equals(String.valueOf(paymentModeSpinner.getSelectedItem())))
                                {
                                    paymentMode = p.getId();
                                    break;
                                }
                            }
                            if (!paidValueInput.getText().toString().isEmpty())
                            {
                                Double value = Double.parseDouble(paidValueInput.getText().toString().replace(",", "."));
                                payments.add(new Payment(paymentMode, value));
                            }
                        }

                        for(int i = 0; i < extraPaymentCount; i ++)
                        {
                            final Spinner extraPaymentSpinner = paymentDialog.findViewById(3000 + (i + 1));
                            final EditText et = paymentDialog.findViewById(3100 + (i + 1));

                            if(extraPaymentSpinner != null && et != null)
                            {
                                paymentMode = 0;

                                for (PaymentCondition p : paymentModes)
                                {
                                    if (p.getDescription().equals(String.valueOf(extraPaymentSpinner.getSelectedItem())))
                                    {
                                        paymentMode = p.getId();
                                        break;
                                    }
                                }
                                if (!et.getText().toString().isEmpty())
                                {
                                    Double value = Double.parseDouble(et.getText().toString().replace(",", "."));
                                    payments.add(new Payment(paymentMode, value));
                                }
                            }
                        }

                        closeOrder();

                        paymentDialog.dismiss();
                    }
                });

                dialogButtonsRow.addView(btnOk);

                llDialogButtons.addView(dialogButtonsRow);
            }
        }

        // Every edit below recomputes the change, on the UI thread that owns the change view.
        paidValueInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                paidValueInput.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(paidValueInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialog(paymentDialog);
                    }
                });
            }
        });

        // Focusing the amount selects its whole text, so typing replaces the prefilled total.
        paidValueInput.setSelectAllOnFocus(true);

        paidValueInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The Thread is only used as a Runnable; called from the UI thread, runOnUiThread
                // runs it at once. Exceptions such as a non-numeric amount are logged and the
                // change label keeps its old text.
                Thread t = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            updateChangeAmount();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                runOnUiThread(t);
            }
        });

        // Computed once on open; with the total prefilled as the amount the change starts at 0.00.
        updateChangeAmount();

        // Same keyboard cleanup as the other dialogs when the payment dialog closes.
        paymentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

                if (dialog instanceof AppCompatDialog)
                {
                    AppCompatDialog d = (AppCompatDialog) dialog;
                    View currentFocus = d.getWindow().getDecorView();

                    if (currentFocus != null)
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    /**
     * The window styling is applied to the new message dialog before it is shown.
     */
    private void showErrorDialog(String title, String message)
    {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(title);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // Kept in the field so onPause can dismiss it.
        messageDialog = dlgAlert.create();
        styleDialogWindow(messageDialog);
        messageDialog.show();
        // The button is styled after show() returns, because the button only exists once the dialog
        // has been created.
        messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Returns a two-layer background: a filled rectangle with an outline of the given stroke width
     * in pixels on top. The outline is drawn second, so it stays visible over the fill.
     */
    private static LayerDrawable createButtonBackground(int fillColor, int outlineColor, int width)
    {
        Drawable[] drawables = new Drawable[2];

        ShapeDrawable surface = new ShapeDrawable();
        ShapeDrawable outline = new ShapeDrawable();

        surface.setShape(new RectShape());
        surface.getPaint().setColor(fillColor);
        surface.getPaint().setAntiAlias(true);

        outline.setShape(new RectShape());
        outline.getPaint().setColor(outlineColor);
        outline.getPaint().setStyle(Paint.Style.STROKE);
        outline.getPaint().setStrokeWidth(width);
        outline.getPaint().setAntiAlias(true);

        drawables[0] = surface;
        drawables[1] = outline;

        return new LayerDrawable(drawables);
    }

    /**
     * Returns 0 when no order is selected, otherwise the session's current order total; the tap
     * handlers set both together and onResume clears both together.
     */
    private double getSelectedOrderTotal()
    {
        double total = 0;

        if(selectedOrderId != 0)
        {
            Category order =  PrintSession.getInstance(OrderActivity.this).getCurrentOrder();
            total = order.getTotal();
        }

        return total;
    }

    /**
     * Sends op "print" for sharedOrderId. Any answer resets sharedOrderId to 0, so a later resume
     * does not print the same order again; onDone leaves it unchanged.
     */
    private void printOrder()
    {
        request = new ServerRequestTask(OrderActivity.this, "TRANSCEIVE", new Callback()
        {
            @Override
            public void onData(Object result)
            {
                sharedOrderId = 0;
            }

            @Override
            public void onDone() { }
        });

        request.execute(new RequestParam("op", "print"),
                new RequestParam("ent", String.valueOf(enterpriseId)),
                new RequestParam("order", String.valueOf(sharedOrderId)),
                new RequestParam("usrid", String.valueOf(userId)));
    }

    /**
     * Change is the main amount plus every extra amount minus the order total, floored at 0.
     * Example: total 23.40, main 20,00 and an extra 5,00 give 25.00 - 23.40 = 1.60, shown as
     * "1.60" or "1,60"; paying 20,00 alone gives 0.00.
     */
    private void updateChangeAmount()
    {
        // An empty main amount shows 0.00 without reading the extra rows.
        if(paidValueInput.getText().toString().matches(""))
        {
            changeView.setText(String.format("%.2f", 0.0));
        }
        else
        {
            double paid = Double.parseDouble(paidValueInput.getText().toString().replace(",", "."));

            for(int i = 0; i < extraPaymentCount; i ++)
            {
                final EditText et = paymentDialog.findViewById(3100 + (i + 1));

                if(et != null && !et.getText().toString().matches(""))
                {
                    paid += Double.parseDouble(et.getText().toString().replace(",", "."));
                }
            }

            double change = paid - getSelectedOrderTotal();

            if(change < 0)
                change = 0;

            changeView.setText(String.format("%.2f", change));
        }
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            // Sets the menu icon as the up indicator but keeps home-as-up display turned off.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Returns the first extra amount field that has focus while the payment dialog is showing;
     * otherwise the main amount field even when it is not focused. Returns null only when the main
     * field is null or a lookup throws.
     */
    private EditText findFocusedPaymentInput()
    {
        EditText et;

        try
        {
            if(paymentDialog != null && paymentDialog.isShowing())
            {
                for (int i = 0; i < extraPaymentCount; i++)
                {
                    et = paymentDialog.findViewById(3100 + (i + 1));

                    if (et != null && et.hasFocus())
                        return et;
                }
            }

            if (paidValueInput != null)
                return paidValueInput;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the value with two decimals into the target amount field, which fires its watcher and
     * recalculates the change.
     */
    private void fillFocusedInput(double value)
    {
        try
        {
            EditText et = findFocusedPaymentInput();

            if(et != null)
                et.setText(String.format("%.2f", value));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a method code to a spinner position and selects it on the focused extra row, or on the
     * main spinner that matches the dialog mode. Setting a selection fires that spinner's
     * listener, which sends a new paymentclose preview.
     */
    private void selectPaymentMode(AppCompatDialog dialog, String paymentCode)
    {
        ArrayList<PaymentCondition> paymentModes = new ArrayList<>();
        int dialogMode = 0;

        if(this.paymentConfig != null)
        {
            if (this.paymentConfig.getItems() != null && this.paymentConfig.getItems().size() > 0)
            {
                paymentModes = this.paymentConfig.getItems();
                dialogMode = this.paymentConfig.getPaymentType();
            }
        }

        int position = 0;

        try
        {
            // The loop does not stop at a match, so with repeated codes the last match wins; an
            // unknown code keeps position 0.
            for(int j = 0; j < paymentModes.size(); j++)
            {
                if(paymentModes.get(j).getCode().equals(paymentCode))
                    position = j;
            }

            boolean focusedFound = false;

            for (int i = 0; i < extraPaymentCount; i++)
            {
                EditText et = dialog.findViewById(3100 + (i + 1));

                if (et != null && et.hasFocus())
                {
                    // This local spinner shadows the field only inside this block; the fallback
                    // below uses the field.
                    Spinner paymentModeSpinner = dialog.findViewById(3000 + (i + 1));

                    if (paymentModeSpinner != null)
                    {
                        paymentModeSpinner.setSelection(position);
                        focusedFound = true;
                    }

                    break;
                }
            }

            if(!focusedFound)
            {
                if(paidValueInput != null)
                {
                    // Mode 0 targets the editable main spinner and any other mode the read-only
                    // one, matching which of the two is visible.
                    if(dialogMode == 0)
                    {
                        if (paymentModeSpinner != null)
                            paymentModeSpinner.setSelection(position);
                    }
                    else
                    {
                        if (paymentModeDisabledSpinner != null)
                            paymentModeDisabledSpinner.setSelection(position);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds one extra payment row with a mode spinner (id 3000+n) and an amount field (id 3100+n)
     * to the dialog's extra layout. In payment type 1 the spinner is read-only. The new row takes
     * the mode of the previous row and gets focus.
     */
    public void addPaymentRow(AppCompatDialog d)
    {
        // The count is raised before the check, so the fifth and later taps return early but still
        // raise it, e.g. to 6 after six taps.
        extraPaymentCount ++;

        if(extraPaymentCount > 4)
            return;

        int dialogMode = 0;

        if(this.paymentConfig != null)
            dialogMode = this.paymentConfig.getPaymentType();

        float scale = getApplicationContext().getResources().getDisplayMetrics().density;

        LinearLayout extraPaymentLayout = d.findViewById(R.id.llExtraPayment);
        LinearLayout paymentRow = new LinearLayout(this);

        // Rows are 40 dp tall with 1 dp side margins, using the same rounding as the main row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(40 * scale + 0.5f), 1.0f);
        int margin = (int)(1 * scale + 0.5f);
        params.setMargins(margin, 0, margin, 0);
        paymentRow.setLayoutParams(params);
        paymentRow.setOrientation(LinearLayout.HORIZONTAL);

        Spinner newPaymentSpinner = (Spinner)getLayoutInflater().inflate(R.layout.spinner_layout, null);

        // Type 1 swaps in the disabled spinner layout before any id or listener is set.
        if(dialogMode == 1)
            newPaymentSpinner = (Spinner)getLayoutInflater().inflate(R.layout.spinner_layout_disabled, null);

        newPaymentSpinner.setId(3000 + extraPaymentCount);
        newPaymentSpinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        newPaymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // parent.getId() is 3000+n, which onPaymentModeSelected maps back to row n.
                onPaymentModeSelected(position, parent.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        if(this.paymentConfig != null)
        {
            if (this.paymentConfig.getItems() != null && this.paymentConfig.getItems().size() > 0)
            {
                final ArrayList<PaymentCondition> paymentModes = this.paymentConfig.getItems();
                String[] paymentModeNames = new String[(paymentModes != null && paymentModes.size() > 0) ? paymentModes.size() : 0];
                if(paymentModes != null)
                {
                    for(int i = 0; i < paymentModes.size(); i++)
                    {
                        paymentModeNames[i] = paymentModes.get(i).getDescription();
                    }
                }

                ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, paymentModeNames);

                if(dialogMode == 1)
                {
                    spinAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, paymentModeNames);
                    newPaymentSpinner.setBackground(null);
                    newPaymentSpinner.setEnabled(false);
                    newPaymentSpinner.setClickable(false);
                }

                newPaymentSpinner.setAdapter(spinAdapter);
            }
        }

        paymentRow.addView(newPaymentSpinner);

        // New rows start with the payment mode of the previous row
        Spinner paymentSpinner = d.findViewById(3000 + (extraPaymentCount - 1));

        // Row 1 looks up id 3000, which no row uses, so it copies the visible main spinner's
        // position instead.
        if(paymentSpinner == null)
        {
            Spinner mainPaymentSpinner = d.findViewById(R.id.spinnerPaymentMode);
            Spinner disabledPaymentSpinner = d.findViewById(R.id.spinnerPaymentModeDisabled);
            Spinner targetSpinner = mainPaymentSpinner;

            if(dialogMode == 1)
                targetSpinner = disabledPaymentSpinner;

            newPaymentSpinner.setSelection(targetSpinner.getSelectedItemPosition());
        }
        else
        {
            newPaymentSpinner.setSelection(paymentSpinner.getSelectedItemPosition());
        }

        final EditText et = new EditText(this);
        et.setId(3100 + extraPaymentCount);
        et.setHint(R.string.stPaidValue);
        et.setSingleLine(true);
        et.setMaxLines(1);
        et.setBackground(null);
        et.setTextSize(14f);
        // New rows start at 0.00, so adding a row does not change the computed change.
        et.setText(String.format("%.2f", 0.0));
        et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        // Opens a numeric keyboard that allows a decimal separator.
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                et.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                Thread t = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            updateChangeAmount();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                };

                runOnUiThread(t);
            }
        });

        paymentRow.addView(et);
        // Focusing the new field makes coin and method buttons apply to this row.
        et.requestFocus();

        extraPaymentLayout.addView(paymentRow);
    }

    /**
     * Replaces the dialog title with a text view in the primary colour, 10 dp left padding, 40 dp
     * tall and 20 sp text. The builder is returned, so calls can be chained.
     */
    private AlertDialog.Builder addDialogTitle(AlertDialog.Builder builder, String title)
    {
        float scale = getResources().getDisplayMetrics().density;
        TextView titleView = new TextView(this);
        titleView.setTextColor(getResources().getColor(R.color.colorPrimary));
        titleView.setPadding((int)(10 * scale), 0, 0, 0);
        titleView.setHeight((int) (40 * scale + 0.5f));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setText(title);
        builder.setCustomTitle(titleView);

        return builder;
    }
}
