/*
 * Lets the user pick products for the session's current order from a grid of the catalogue,
 * narrowed by product group or by search text, and gathers each pick as a pending IncomingItem
 * line in saleItems. A product tap does one of three things: it opens a ProductOptionDialog built
 * from the product's notes, opens a grill-option dialog, or adds or bumps a line directly, with
 * quantity and price dialogs after it when the product asks for them. The plus and minus buttons
 * then adjust the selected line. Group taps fetch that group's catalogue from the server through
 * loadGroups, whose answer rebuilds both grids in refreshLists. The OK button hands saleItems to
 * the PrintSession singleton, requests deletion of items marked deleted, and sends every
 * positive-quantity item of the current order in one encoded addproduct request before the
 * activity finishes.
 */
package pt.torvelio.comandas.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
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

import lib.app.core.adapters.GroupGridAdapter;
import lib.app.core.adapters.GrillAdapter;
import lib.app.core.adapters.GroupItem;
import lib.app.core.adapters.GrillItem;
import lib.app.core.adapters.ProductGridAdapter;
import lib.app.core.adapters.ProductItem;
import app.data.Callback;
import app.data.GrillOption;
import app.data.IncomingItem;
import app.data.NamedValue;
import app.data.Order;
import app.data.OrderListener;
import app.data.PrintSession;
import app.data.ProductOptionDialog;
import app.data.Product2;
import app.data.ReceiptItem;
import app.data.ReceiptUtils;
import app.data.RequestParam;
import app.data.ServerRequestTask;
import app.data.SettingsState;
import app.data.Category;

import pt.torvelio.comandas.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * The activity is its own search listener, so each change of the search text goes to
 * onQueryTextChange and narrows the product grid. The grid, dialog and server callbacks share the
 * fields below rather than passing values to one another, so a handler usually works on what an
 * earlier one left, such as the selected product set by a grid tap.
 */
public class ProductsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private int enterpriseId;
    private int userId;
    private GridView productsGrid;
    private GridView groupsGrid;
    /**
     * Full product list from the latest SettingsState, either the session's at creation or a
     * loadGroups answer. Lookups by product id scan it from the start and stop at the first hit;
     * it supplies price, barcode type, grill type, notes and grill options.
     */
    private ArrayList<Product2> productInfos;
    /**
     * Group name and id pairs from the same SettingsState; refreshLists turns each one into a
     * button of the group strip, after the optional back button.
     */
    private ArrayList<NamedValue> groupEntries;
    /**
     * Product ids of the product grid, by grid position. Together with productNames and
     * productCodes it forms three parallel lists that refreshLists and the search filter rebuild
     * together. A grid tap reads all three at the tapped position, so they must match the
     * adapter's current items.
     */
    private ArrayList<Integer> productIds;
    /**
     * Group id for each position of the group grid; when a back button is shown, position 0 holds
     * backGroupId and the groups follow.
     */
    private ArrayList<Integer> groupIds;
    private ArrayList<String> productNames;
    private ArrayList<String> productCodes;
    /**
     * Pending lines picked on this screen and not yet handed to the session. A line is found again
     * by product id and current order id, and for grill products also by option code or
     * description. The OK button passes the list to PrintSession and starts a fresh one.
     */
    private ArrayList<IncomingItem> saleItems;
    /**
     * Id of the product last tapped or auto-selected, with 0 meaning none; the plus and minus
     * buttons do nothing while it is 0. Group taps, search changes, the back key and an
     * unconfirmed grill dialog reset it to 0.
     */
    private int selectedProductId;
    private String selectedProductCode;
    private String selectedProductName;
    private int selectedGroupId;
    /**
     * Code of the grill option picked in single-selection mode; plus and minus prefer the pending
     * line carrying this code.
     */
    private String selectedOptionCode;
    /**
     * Description built by a multiple grill selection, the product name followed by the picked
     * option names. Plus and minus use it to find the matching line when no option code matches.
     */
    private String selectedOptionsLabel;
    private TextView quantityView;
    private TextView quantityLabel;
    /**
     * Quantity shown under the grid with one decimal; it is a double so the quantity dialog can
     * take fractions such as 0.5.
     */
    private double quantity;
    /**
     * Price of the selected product. A tap takes it from the catalogue, and grill options or the
     * price dialog change it before it goes into a line.
     */
    private double unitPrice;
    /**
     * Target group of the back button in the group strip; the button is shown only when this and
     * navigationFlag are both above -1.
     */
    private int backGroupId;
    /**
     * Chooses the back button's text, the begin label for 0 and the back label for anything else,
     * and is also handed to that button's GroupItem as its second argument.
     */
    private int navigationFlag;
    /**
     * Column count handed to the product adapter; only the session catalogue in onCreate sets it,
     * and loadGroups leaves it as it was.
     */
    private int gridColumns;
    private LinearLayout groupsLayout;
    /**
     * Layout params of the group strip, kept so refreshLists can widen the strip to fit all group
     * buttons.
     */
    private ViewGroup.LayoutParams groupsLayoutParams;
    private ProductOptionDialog productDialog;
    /**
     * Order line number from the intent's index extra, or -1 when none was given. The delayed
     * auto-selection in refreshLists loads quantity, options and description only from the order
     * line with this number.
     */
    private int initialIndex;
    /**
     * Product code from the intent's code extra, or empty. It stays set for the life of the
     * activity, so every loadGroups answer looks it up again.
     */
    private String initialCode;
    /**
     * Code that the delayed task in refreshLists selects once the grid is built; it is empty when
     * the initial product is not in the catalogue.
     */
    private String pendingCode;
    private int initialGroupId;
    /**
     * With selectedGroupId at 0, showAllProducts or a false restrictToHomeGroup makes refreshLists
     * show the whole catalogue instead of only homeGroupId's products.
     */
    private boolean showAllProducts;
    private int homeGroupId;
    private boolean restrictToHomeGroup;
    private AppCompatDialog clientDialog;
    private EditText codeInput;
    private EditText descriptionInput;
    private EditText fantasyInput;
    private EditText taxNumberInput;
    private EditText addressInput;
    private EditText neighborhoodInput;
    private EditText zipCodeInput;
    private EditText cityInput;
    private EditText complementInput;
    private EditText doorNumberInput;
    private EditText phoneInput;
    private EditText mobileInput;
    private EditText emailInput;
    private Spinner stateSpinner;
    /**
     * City code from the last zip lookup that answered, sent as ctcode with a new client; it is
     * null before any lookup has answered.
     */
    private String cityIbgeCode;
    private AppCompatDialog cpfDialog;
    private EditText numberInput;
    private AppCompatDialog quantityDialog;
    private AppCompatDialog priceDialog;
    private EditText priceInput;
    private EditText quantityInput;
    private AppCompatDialog grillDialog;
    /**
     * Set by any grid tap or by OK in the grill dialog. When the dialog closes while it is still
     * false, the product selection is dropped.
     */
    private boolean grillConfirmed;
    /**
     * Options of the product shown in the grill dialog; tap positions index straight into it,
     * which matches the adapter built from the same list.
     */
    private ArrayList<GrillOption> grillOptions;
    private SearchView searchView;
    private ProductGridAdapter productAdapter;
    /**
     * Most recent request started by loadGroups, sendProducts or the client dialogs. Each new
     * request replaces it, so onPause cancels only the newest one, and the deleteproduct requests
     * are never stored here.
     */
    private ServerRequestTask serverTask;
    /**
     * Last alert from showAlert, kept so onPause can dismiss it.
     */
    private AlertDialog alertDialog;

    ProgressDialog sendProgress;
    ProgressDialog saveProgress;
    ProgressDialog clientProgress;
    /**
     * True from the OK button until the addproduct request answers or turns out not to be needed;
     * the worker thread started by the OK button loops until it is false.
     */
    private boolean sending;

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only the yes button runs the default back handling,
        // and no just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit_message));
        builder.setPositiveButton(getString(R.string.stYes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProductsActivity.super.onBackPressed();
                    }
                })
            .setNegativeButton(getString(R.string.stNo), null)
            .show();
    }

    /**
     * Decreases the selected product's quantity by one, never below zero, and writes it to the
     * pending line for that product in the current order that carries the selected option, or
     * to the product's first pending line when none does.
     */
    public void onButtonMinusClicked(View v) {
        hideSearch();
        if (selectedProductId > 0) {
            // The quantity stops at 0 rather than going negative; at 0 the line stays in saleItems
            // with quantity 0 and is not removed.
            if (quantity > 0) quantity--;
            quantityView.setText(String.format("%.1f", quantity));
            // The search stops at the first line of the selected product in the current order
            // whose option code equals selectedOptionCode or whose description equals
            // selectedOptionsLabel. Without such a line, the first line of the product is used.
            // For example, with lines for options A and B and selectedOptionCode B, the B line
            // changes even though A comes first.
            int line = -1;
            for (int i = 0; i < saleItems.size(); i++) {
                if (saleItems.get(i).getProductId() == selectedProductId && saleItems.get(i).getOrderId() == PrintSession.getInstance(this).getCurrentOrderId()) {
                    if (selectedOptionCode != null && !selectedOptionCode.isEmpty() && saleItems.get(i).getOptionCode().equals(selectedOptionCode)) {
                        line = i;
                        break;
                    }
                    else if (selectedOptionsLabel != null && !selectedOptionsLabel.isEmpty() && saleItems.get(i).getDescription().equals(selectedOptionsLabel)) {
                        line = i;
                        break;
                    }
                    else if (line == -1) line = i;
                }
            }
            // With no pending line for the product, only the number on screen changes.
            if (line > -1) saleItems.get(line).setQuantity(quantity);
            quantityLabel.setText(getString(R.string.stQuantity));
        }
    }

    /**
     * Writes the pending sale lines into the session and issues deletes for removed items. It then
     * sends the order, and a background thread finishes the activity only after sendProducts
     * clears the sending flag.
     */
    public void onButtonOkClicked(View v) {
        hideSearch();
        // The pending lines are handed to the session before anything is sent; sendProducts then
        // reads the current order's items from the session and never looks at saleItems.
        PrintSession.getInstance(this).updateOrderItems(saleItems);
        // Each item marked deleted gets its own deleteproduct request, and those answers arrive on
        // their own, apart from the send below.
        deleteRemovedProducts();
        // A fresh list keeps picks made after this point out of what was just handed over.
        saleItems = new ArrayList<>();
        sendProgress = new ProgressDialog(this);
        sendProgress.setMessage(getString(R.string.AtualizarProdutos));
        sendProgress.setTitle(R.string.AComunicar);
        sendProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sendProgress.show();
        sendProgress.setCancelable(false);
        // The lines are read on the UI thread, where the deleteproduct answers remove theirs from
        // the same list; read from another thread, a line could be skipped and never sent.
        sending = true;
        sendProducts();
        // The wait runs on its own thread so the UI thread stays free to deliver the request
        // callbacks that clear sending. The thread logs on every pass, and once the flag is false
        // it dismisses the progress dialog and finishes the activity.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (sending) Log.d("ProductsActivity", "Waiting for send products...");
                        sendProgress.dismiss();
                        finish();
                    }
                }).start();
    }

    /**
     * Increases the selected product's quantity by one and writes it to the pending line for that
     * product in the current order, chosen just as the minus button does.
     */
    public void onButtonPlusClicked(View v) {
        hideSearch();
        if (selectedProductId > 0) {
            // There is no upper bound and the step is 1, so a quantity of 2.5 from the quantity
            // dialog becomes 3.5.
            quantity++;
            quantityView.setText(String.format("%.1f", quantity));
            int line = -1;
            for (int i = 0; i < saleItems.size(); i++) {
                if (saleItems.get(i).getProductId() == selectedProductId && saleItems.get(i).getOrderId() == PrintSession.getInstance(this).getCurrentOrderId()) {
                    if (selectedOptionCode != null && !selectedOptionCode.isEmpty() && saleItems.get(i).getOptionCode().equals(selectedOptionCode)) {
                        line = i;
                        break;
                    }
                    else if (selectedOptionsLabel != null && !selectedOptionsLabel.isEmpty() && saleItems.get(i).getDescription().equals(selectedOptionsLabel)) {
                        line = i;
                        break;
                    }
                    else if (line == -1) line = i;
                }
            }
            if (line > -1) saleItems.get(line).setQuantity(quantity);
            quantityLabel.setText(getString(R.string.stQuantity));
        }
    }

    /**
     * Builds the screen in a set order: window flags and toolbar, preferences, the order images,
     * the tint thread, the grids and their click handlers, then the session catalogue and last the
     * intent extras. The extras come last because finding and selecting the initial product needs
     * productInfos and the filled grids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen and immersive sticky mode hide the status and navigation bars;
        // onWindowFocusChanged sets the same flags again on every focus change.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_products);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        setupToolbar();
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Both ids default to 0 when the preference is missing, and they go out with every server
        // request from this screen, as parameters or inside the encoded data.
        enterpriseId = prefs.getInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 0);
        userId = prefs.getInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 0);
        ImageView parentImg = findViewById(R.id.orderId);
        ImageView childImg = findViewById(R.id.subOrderId);
        TextView splitText = findViewById(R.id.subOrderView);

        // A press anywhere on the toolbar opens the search. Returning true consumes every touch
        // event, so the toolbar's own touch handling does not run.
        toolbar.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                showSearch();
                                break;
                        }
                        return true;
                    }
                });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = findViewById(R.id.search);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.GONE);

        // SearchView does not expose its text field directly, so the field is found by the
        // platform's resource name and given white bold text at the title size with no underline.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView searchText = searchView.findViewById(id);
        searchText.setTextColor(Color.WHITE);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_text_size));
        searchText.setTypeface(null, Typeface.BOLD);
        // The mask clears only the underline bit and keeps the other paint flags.
        searchText.setPaintFlags(searchText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

        parentImg.setVisibility(View.VISIBLE);
        // The session must have a current order here, as its id is read without a null check. When
        // a selected order differs from it, the selected order's image takes the main slot and the
        // current order's image takes the second slot, shown with the split text. Otherwise only
        // the current order's image shows.
        Category parentOrder = PrintSession.getInstance(this).getCurrentOrder();
        Category childOrder = PrintSession.getInstance(this).getSelectedOrder();
        if (childOrder == null || childOrder.getId() == parentOrder.getId()) {
            byte[] parentLogo = parentOrder.getImage();
            Bitmap parentBitmap;
            // A missing or empty image falls back to the app logo.
            if (parentLogo != null && parentLogo.length > 0)
                parentBitmap = BitmapFactory.decodeByteArray(parentLogo, 0, parentLogo.length);
            else
                parentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            parentImg.setImageBitmap(parentBitmap);
            childImg.setVisibility(View.GONE);
            splitText.setVisibility(View.GONE);
        }
        else {
            byte[] parentLogo = childOrder.getImage();
            Bitmap parentBitmap;
            if (parentLogo != null && parentLogo.length > 0)
                parentBitmap = BitmapFactory.decodeByteArray(parentLogo, 0, parentLogo.length);
            else
                parentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            parentImg.setImageBitmap(parentBitmap);

            byte[] childLogo = parentOrder.getImage();
            Bitmap childBitmap;
            if (childLogo != null && childLogo.length > 0)
                childBitmap = BitmapFactory.decodeByteArray(childLogo, 0, childLogo.length);
            else
                childBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            childImg.setImageBitmap(childBitmap);

            childImg.setVisibility(View.VISIBLE);
            splitText.setVisibility(View.VISIBLE);
        }

        // Tints the action bar while the session holds products, until the activity is destroyed
        new Thread() {
            @Override
            public void run() {
                // On every pass, 300 ms apart, the loop reads the session's tables and posts one
                // colour change to the UI thread: dark grey while there is at least one table, the
                // primary colour when there is none. The posted object is a Thread, but
                // runOnUiThread only runs it as a Runnable.
                while (!isDestroyed()) {
                    try {
                        // An interrupted sleep is only printed, and the loop carries on.
                        Thread.sleep(300);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (PrintSession.getInstance(ProductsActivity.this).getTables().size() > 0) {
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (ProductsActivity.this.getSupportActionBar() != null)
                                    ProductsActivity.this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorDarkGrey)));
                            }
                        }));
                    }
                    else {
                        runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (ProductsActivity.this.getSupportActionBar() != null)
                                    ProductsActivity.this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                            }
                        }));
                    }
                }
            }
        }.start();

        productsGrid = findViewById(R.id.gvProducts);
        groupsGrid = findViewById(R.id.gvGroups);
        quantityView = findViewById(R.id.quantView);
        quantityLabel = findViewById(R.id.quantText);
        groupsLayout = findViewById(R.id.llGroups);
        groupsLayoutParams = groupsLayout.getLayoutParams();
        productIds = new ArrayList<>();
        groupIds = new ArrayList<>();
        productNames = new ArrayList<>();
        productCodes = new ArrayList<>();
        groupEntries = new ArrayList<>();
        productInfos = new ArrayList<>();
        saleItems = PrintSession.getInstance(this).getSaleItems();
        // The pending list starts empty each time the screen is created; lines already in the
        // order are read through the session's current order when a product is tapped.
        saleItems = new ArrayList<>();

        productsGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        hideSearch();
                        view.setSelected(true);
                        // The tapped position indexes the three parallel lists, which refreshLists
                        // or the search filter rebuilt to match the grid.
                        selectedProductId = productIds.get(position);
                        selectedProductName = productNames.get(position);
                        selectedProductCode = productCodes.get(position);
                        // Quantity and price start from 0 on every tap and are then filled from
                        // the catalogue, the order and the pending lines below.
                        quantity = 0;
                        unitPrice = 0;
                        boolean hasQuantity = false;
                        boolean hasPrice = false;
                        boolean hasGrill = false;
                        Order order = null;
                        // The flags come from the first catalogue entry with this id: barcode type
                        // 1 asks for a quantity, 2 asks for a price, and any grill options mean
                        // the grill dialog. Only grill type 0 products with notes try to build an
                        // Order, and a parse error shows a toast and falls back to the plain path.
                        for (int i = 0; i < productInfos.size(); i++) {
                            if (productInfos.get(i).getId() == selectedProductId) {
                                if (productInfos.get(i).getBarcodeType() == 1) hasQuantity = true;
                                if (productInfos.get(i).getBarcodeType() == 2) hasPrice = true;
                                if (productInfos.get(i).getGrillOptions() != null &&
                                        productInfos.get(i).getGrillOptions().size() > 0) hasGrill = true;
                                unitPrice = productInfos.get(i).getPrice();
                                if (productInfos.get(i).getGrillType() == 0) {
                                    if (!productInfos.get(i).getNotes().isEmpty()) {
                                        order = productInfos.get(i).getOrder();
                                        if (productInfos.get(i).hasParseError()) {
                                            Toast.makeText(ProductsActivity.this, getString(R.string.stErrorWhileGettingProductXML),
                                                    Toast.LENGTH_SHORT).show();
                                            order = null;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        // An Order from the notes opens the option dialog, whose listener adds its
                        // own line; none of the steps below run then.
                        if (order != null) showProduct(order);

                        else {
                            // Takes the quantity and option of the current order's unprinted,
                            // undeleted lines with this code. The loop does not stop, so the last
                            // such line wins; two open lines with quantities 2 and 3 leave
                            // quantity at 3.
                            Category currentOrder = PrintSession.getInstance(ProductsActivity.this).getCurrentOrder();
                            String optionCode = "", optionLabel = "";
                            if (currentOrder != null && currentOrder.getItems().size() > 0) {
                                ArrayList<ReceiptItem> items = currentOrder.getItems();
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).getCode().equals(selectedProductCode) && !items.get(i).isPrinted() && !items.get(i).isDeleted()) {
                                        quantity = items.get(i).getQuantity();
                                        if (items.get(i).getOptionCode() != null && !items.get(i).getOptionCode().isEmpty()) {
                                            optionCode = items.get(i).getOptionCode();
                                            optionLabel = items.get(i).getOptionLabel();
                                        }
                                    }
                                }
                            }

                            // Products without grill options get their line right away, starting
                            // at quantity 1 when the order had none; grill products wait for the
                            // grill dialog.
                            if (!hasGrill) {
                                if (quantity == 0) quantity = 1;

                                boolean found = false;
                                // Every pending line of this product in the current order is
                                // updated, and its quantity replaces the one from the order.
                                // Unless the product asks for a quantity, each tap adds one, so a
                                // pending line at 2 becomes 3. With barcode type 1 it stays at 2
                                // and the quantity dialog follows.
                                for (int t = 0; t < saleItems.size(); t++) {
                                    if (saleItems.get(t).getProductId() == selectedProductId &&
                                        saleItems.get(t).getOrderId() == PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId()) {
                                        quantity = saleItems.get(t).getQuantity();
                                        if (!hasQuantity) quantity++;
                                        saleItems.get(t).setQuantity(quantity);
                                        saleItems.get(t).setQuantityChanged(false);
                                        saleItems.get(t).setOptionCode(optionCode);
                                        saleItems.get(t).setOptionLabel(optionLabel);
                                        found = true;
                                    }
                                }

                                // Without a pending line, a new one is created with the quantity
                                // found above and the catalogue price.
                                if (!found)
                                    saleItems.add(new IncomingItem(
                                            enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                            selectedProductId, selectedProductCode, selectedProductName,
                                            quantity, unitPrice, userId, false, false,
                                            optionCode, optionLabel, "", false));
                                quantityLabel.setText(getString(R.string.stQuantity));
                                quantityView.setText(String.format("%.1f", quantity));
                            }

                            // For grill products, the quantity and price dialogs come only after a
                            // single-option pick inside the grill dialog.
                            if (hasGrill)
                                showGrillDialog(hasQuantity, hasPrice);
                            else {
                                if (hasQuantity)
                                    showQuantityDialog();
                                if (hasPrice)
                                    showPriceDialog();
                            }
                        }
                    }
                });

        groupsGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        hideSearch();
                        view.setSelected(true);
                        // The product selection is cleared and the group's catalogue is requested.
                        // The grids change only when the answer arrives in loadGroups, so until
                        // then the old products stay on screen.
                        selectedGroupId = groupIds.get(position);
                        selectedProductId = 0;
                        quantity = 0;
                        unitPrice = 0;
                        selectedProductName = "";
                        selectedProductCode = "";
                        selectedOptionCode = "";
                        selectedOptionsLabel = "";
                        loadGroups();
                    }
                });

        // The session's catalogue fills the grids at once. When there is none, the lists stay
        // empty, productAdapter stays null, and showSearch opens nothing.
        SettingsState catalogue = PrintSession.getInstance(this).getProducts();
        if (catalogue != null) {
            productInfos = catalogue.getProducts();
            groupEntries = catalogue.getGroups();
            // The session settings object carries the back group id, the navigation flag
            // and the column count. loadGroups reads them the same
            // way, except for the column count.
            backGroupId = catalogue.getBackGroupId();
            navigationFlag = catalogue.getNavigationFlag();
            gridColumns = catalogue.getGridColumns();
            restrictToHomeGroup = catalogue.isRestrictToHomeGroup();
            homeGroupId = catalogue.getHomeGroupId();
            showAllProducts = catalogue.isShowAllProducts();
            refreshLists();
        }

        // The intent may carry a product code and an order line number. Both are read as
        // serializable extras and turned into text, and missing extras leave them empty.
        initialIndex = -1;
        initialCode = "";
        pendingCode = "";
        Bundle extra = getIntent().getExtras();
        String code = "";
        String index = "";
        if (extra != null) {
            if (extra.getSerializable("code") != null)
                code = extra.getSerializable("code").toString();
            if (extra.getSerializable("index") != null)
                index = extra.getSerializable("index").toString();
        }
        // When the code is found, the grid switches to that product's group and is rebuilt with
        // pendingCode set, so the delayed task in refreshLists selects the product. Only the first
        // catalogue product with the code counts; an unknown code leaves the current grid with no
        // pending selection.
        if (!code.isEmpty()) {
            initialCode = code;
            int prodIndex = -1;
            for (int i = 0; i < productInfos.size(); i++) {
                if (productInfos.get(i).getCode().equals(code)) {
                    prodIndex = i;
                    initialGroupId = productInfos.get(i).getGroupId();
                    break;
                }
            }
            if (prodIndex >= 0) {
                pendingCode = code;
                selectedGroupId = initialGroupId;
                refreshLists();
            } else pendingCode = "";
        }
        // initialIndex is set after refreshLists has been called; this works because the delayed
        // selection reads it only 500 ms later.
        if (!index.isEmpty()) initialIndex = Integer.parseInt(index);
    }

    /**
     * The back key clears the selection fields and finishes the activity, and the key event is
     * still passed on to the default handling afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onPause();

            selectedProductId = 0;
            quantity = 0;
            selectedProductName = "";
            selectedProductCode = "";
            selectedGroupId = 0;
            unitPrice = 0;
            selectedOptionCode = "";
            selectedOptionsLabel = "";

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaving the screen closes each stored dialog and cancels the request held in serverTask; the
     * progress dialogs and the product option dialog are not touched here.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null)
            alertDialog.dismiss();
        if (serverTask != null)
            serverTask.cancel(true);
        if (clientDialog != null)
            clientDialog.dismiss();
        if (cpfDialog != null)
            cpfDialog.dismiss();
        if (quantityDialog != null)
            quantityDialog.dismiss();
        if (priceDialog != null)
            priceDialog.dismiss();
        if (grillDialog != null)
            grillDialog.dismiss();
        // Zero animations make the switch away from this screen immediate.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the text hides the search view instead of filtering again.
        if (newText.length() > 0) {
            productAdapter.getFilter().filter(newText);

            // The 200 ms delay gives the adapter's asynchronous filter time to finish before its
            // result is read. The id, name and code lists are then rebuilt so grid positions match
            // the filtered items, on the UI thread, which reads them on each tap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Grid positions change with the filter, so the selected product is dropped
                    // before the lists are rebuilt.
                    selectedProductId = 0;
                    quantity = 0;
                    unitPrice = 0;
                    selectedProductName = "";
                    selectedProductCode = "";
                    selectedOptionCode = "";
                    selectedOptionsLabel = "";

                    ArrayList<ProductItem> result = productAdapter.getFilteredItems();
                    productIds.clear();
                    productNames.clear();
                    productCodes.clear();
                    // The outer loop follows the filtered items, so list order equals grid order.
                    // The id, name and code come from the catalogue entry with the same id, not
                    // from the adapter item.
                    for (int i = 0; i < result.size(); i++) {
                        for (int j = 0; j < productInfos.size(); j++) {
                            if (productInfos.get(j).getId() == result.get(i).getId()) {
                                productIds.add(productInfos.get(j).getId());
                                productNames.add(productInfos.get(j).getName());
                                productCodes.add(productInfos.get(j).getCode());
                            }
                        }
                    }
                }
            }, 200);
        }
        else {
            hideSearch();
        }
        return true;
    }

    /**
     * Returning false leaves a submit to the search view's default handling; filtering already
     * happens while typing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returning to the screen starts with the search closed and no transition animation.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
        hideSearch();
    }

    /**
     * The system can bring the bars back when focus moves, so the immersive flags from onCreate
     * are set again on every focus change.
     */
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Shows the left menu anchored at the tapped view. Exit finishes this screen and sets
     * MainActivity's finish-on-resume flag, and the other two entries open the tax-number and
     * new-client dialogs.
     */
    public void toggleMenu(View v) {
        hideSearch();
        PopupMenu popup = new PopupMenu(ProductsActivity.this, v);
        popup.getMenuInflater().inflate(R.menu.activity_main_menu_left, popup.getMenu());
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.action_exit) {
                            finish();
                            MainActivity.setFinishOnResume(true);
                        }
                        if (id == R.id.action_cpf_cnpj)
                            showCpfDialog();
                        if (id == R.id.action_new_client)
                            showNewClientDialog();
                        return true;
                    }
                });
        popup.show();
    }

    /**
     * Rebuilds the product grid, its three parallel lists and the group strip from productInfos
     * and groupEntries, and schedules the selection of pendingCode. With a group selected, only
     * that group's products show. With no group, homeGroupId's products are collected first and
     * then replaced by the whole catalogue when showAllProducts is true or restrictToHomeGroup is
     * false. For example, home group 5, restricted and not show-all, shows only group 5; with
     * homeGroupId 0 in the same setup the grid is empty.
     */
    private void refreshLists() {
        productIds.clear();
        productNames.clear();
        productCodes.clear();
        Bitmap icon;
        ArrayList<ProductItem> productIcons = new ArrayList<>();
        if (selectedGroupId == 0) {
            if (homeGroupId > 0) {
                for (int i = 0; i < productInfos.size(); i++) {
                    if (productInfos.get(i).getGroupId() == homeGroupId) {
                        // Images are decoded again on every rebuild, and a product without one
                        // gets the no-image drawable.
                        byte[] imgData = productInfos.get(i).getImage();
                        if (imgData != null && imgData.length > 0)
                            icon = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        else
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                        productIcons.add(new ProductItem(productInfos.get(i).getId(), productInfos.get(i).getCode(), productInfos.get(i).getName(), icon));
                        productIds.add(productInfos.get(i).getId());
                        productNames.add(productInfos.get(i).getName());
                        productCodes.add(productInfos.get(i).getCode());
                    }
                }
            }

            if (showAllProducts || !restrictToHomeGroup) {
                productIds.clear();
                productNames.clear();
                productCodes.clear();
                productIcons.clear();
                for (int i = 0; i < productInfos.size(); i++) {
                    byte[] imgData = productInfos.get(i).getImage();
                    if (imgData != null && imgData.length > 0)
                        icon = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    else
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                    productIcons.add(new ProductItem(productInfos.get(i).getId(), productInfos.get(i).getCode(), productInfos.get(i).getName(), icon));
                    productIds.add(productInfos.get(i).getId());
                    productNames.add(productInfos.get(i).getName());
                    productCodes.add(productInfos.get(i).getCode());
                }
            }
        } else {
            for (int i = 0; i < productInfos.size(); i++) {
                if (productInfos.get(i).getGroupId() == selectedGroupId) {
                    byte[] imgData = productInfos.get(i).getImage();
                    if (imgData != null && imgData.length > 0)
                        icon = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    else
                        icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                    productIcons.add(new ProductItem(productInfos.get(i).getId(), productInfos.get(i).getCode(), productInfos.get(i).getName(), icon));
                    productIds.add(productInfos.get(i).getId());
                    productNames.add(productInfos.get(i).getName());
                    productCodes.add(productInfos.get(i).getCode());
                }
            }
        }
        // A new adapter replaces the old one each time, so a filter applied to the previous
        // adapter does not carry over.
        productAdapter = new ProductGridAdapter(this, productIcons, gridColumns);
        productsGrid.setAdapter(productAdapter);

        // After 500 ms, the product with pendingCode is selected as if tapped. pendingCode is not
        // cleared here, so a later rebuild that still lists the code selects it again.
        Handler timer = new Handler();
        timer.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        int selectedIndex = -1;
                        if (!pendingCode.equals("")) {
                            for (int i = 0; i < productCodes.size(); i++) {
                                if (productCodes.get(i).equals(pendingCode)) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        }
                        if (selectedIndex != -1) {
                            // getChildAt returns null for a product beyond the views on screen;
                            // the product is then selected without being highlighted.
                            View view = productsGrid.getChildAt(selectedIndex);
                            if (view != null) view.setSelected(true);
                            selectedProductId = productIds.get(selectedIndex);
                            selectedProductName = productNames.get(selectedIndex);
                            selectedProductCode = productCodes.get(selectedIndex);
                            quantity = 0;
                            unitPrice = 0;
                            // grillType stays 0 when the product id is not in the catalogue.
                            int grillType = 0;
                            for (int i = 0; i < productInfos.size(); i++) {
                                if (productInfos.get(i).getId() == selectedProductId) {
                                    unitPrice = productInfos.get(i).getPrice();
                                    grillType = productInfos.get(i).getGrillType();
                                    break;
                                }
                            }
                            String optionCode = "", optionLabel = "", description = "";
                            Category currentOrder = PrintSession.getInstance(ProductsActivity.this).getCurrentOrder();
                            if (currentOrder != null && currentOrder.getItems().size() > 0) {
                                ArrayList<ReceiptItem> items = currentOrder.getItems();
                                for (int i = 0; i < items.size(); i++) {
                                    // Only an open order line with this code and with the line
                                    // number from the intent supplies the quantity, options and
                                    // description; with no such line the quantity falls back to 1.
                                    if (items.get(i).getCode().equals(selectedProductCode) &&
                                        items.get(i).getLineNumber() == initialIndex && !items.get(i).isPrinted() && !items.get(i).isDeleted()) {
                                        quantity = items.get(i).getQuantity();
                                        if (items.get(i).getOptionCode() != null && !items.get(i).getOptionCode().isEmpty()) {
                                            optionCode = items.get(i).getOptionCode();
                                            optionLabel = items.get(i).getOptionLabel();
                                        }
                                        description = items.get(i).getDescription();
                                        // For grill types 3, 4, 5, 7 and 8, the order line's total
                                        // replaces the catalogue price; a line with total 12.5
                                        // gives unitPrice 12.5 even when the catalogue price is
                                        // 10.
                                        if (grillType == 3 || grillType == 4 || grillType == 5 || grillType == 8 || grillType == 7)
                                            unitPrice = items.get(i).getTotal();
                                        break;
                                    }
                                }
                            }

                            if (quantity == 0) quantity = 1;

                            boolean found = false;
                            // Each pending line of this product in the current order takes the
                            // quantity. Types 3, 4, 5 and 8 also take the option code and label,
                            // and type 7 takes the description.
                            for (int t = 0; t < saleItems.size(); t++) {
                                if (saleItems.get(t).getProductId() == selectedProductId &&
                                        saleItems.get(t).getOrderId() == PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId()) {
                                    saleItems.get(t).setQuantity(quantity);
                                    saleItems.get(t).setQuantityChanged(false);
                                    if (grillType == 3 || grillType == 4 || grillType == 5 || grillType == 8) {
                                        saleItems.get(t).setOptionCode(optionCode);
                                        saleItems.get(t).setOptionLabel(optionLabel);
                                    } else if (grillType == 7)
                                        saleItems.get(t).setDescription(description);
                                    found = true;
                                }
                            }
                            // A new line carries the option code and label for types 3, 4, 5 and
                            // 8, uses the description as its name for type 7, and is a plain line
                            // for every other type.
                            if (!found) {
                                if (grillType == 3 || grillType == 4 || grillType == 5 || grillType == 8)
                                    saleItems.add(new IncomingItem(
                                            enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                            selectedProductId, selectedProductCode, selectedProductName,
                                            quantity, unitPrice, userId, false, true,
                                            optionCode, optionLabel, "", false));
                                else if (grillType == 7)
                                    saleItems.add(new IncomingItem(
                                            enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                            selectedProductId, selectedProductCode, description,
                                            quantity, unitPrice, userId, false, true,
                                            "", "", "", false));
                                else
                                    saleItems.add(new IncomingItem(
                                            enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                            selectedProductId, selectedProductCode, selectedProductName,
                                            quantity, unitPrice, userId, false, false,
                                            "", "", "", false));
                            }
                            quantityLabel.setText(getString(R.string.stQuantity));
                            quantityView.setText(String.format("%.1f", quantity));
                        }
                    }
                }, 500);

        // The strip starts with the back button when both ids allow it, built with navigationFlag
        // as its second argument. One button per group follows, each built with 2, and groupIds
        // keeps the same order.
        groupIds.clear();
        ArrayList<GroupItem> groupIcons = new ArrayList<>();

        if (backGroupId > -1 && navigationFlag > -1) {
            groupIcons.add(new GroupItem(navigationFlag == 0 ? getString(R.string.stBegin) : getString(R.string.stBack), navigationFlag));
            groupIds.add(backGroupId);
        }
        for (int i = 0; i < groupEntries.size(); i++) {
            groupIcons.add(new GroupItem(groupEntries.get(i).getName(), 2));
            groupIds.add(groupEntries.get(i).getValue());
        }
        GroupGridAdapter groupsAdapter = new GroupGridAdapter(this, groupIcons);
        groupsGrid.setAdapter(groupsAdapter);
        // The strip needs 78 dp per button plus 32 dp, converted to pixels, and takes the larger
        // of that and the screen width. For example, 5 buttons need 422 dp, which at a density of
        // 2 is 844 px; that exceeds a 720 px screen, so the strip gets 844 px.
        int stripWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, groupIds.size() * 78 + 32,
                getResources().getDisplayMetrics());
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        if (stripWidth > width) groupsLayoutParams.width = stripWidth;
        else groupsLayoutParams.width = width;
        groupsLayout.setLayoutParams(groupsLayoutParams);
    }

    /**
     * Sends one deleteproduct request for each item of the current order marked deleted, passing
     * the item's id. When an answer carries a positive id, that item is removed from the session's
     * current order. A null or non-positive answer leaves it there without a message.
     */
    private void deleteRemovedProducts() {
        ArrayList<ReceiptItem> items = PrintSession.getInstance(this).getCurrentOrder().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDeleted()) {
                ServerRequestTask reqTask = new ServerRequestTask(this, "TRANSCEIVE",
                        new Callback() {
                            @Override
                            public void onData(Object data) {
                                if (data != null) {
                                    // The answer is cast to Integer, so this operation must
                                    // deliver a number.
                                    int id = (Integer) data;
                                    if (id > 0)
                                        PrintSession.getInstance(ProductsActivity.this).removeItemFromOrder(
                                                PrintSession.getInstance(ProductsActivity.this).getCurrentOrder().getId(), id);
                                }
                            }
                            @Override
                            public void onDone() { }
                        });
                reqTask.execute(
                        new RequestParam("op", "deleteproduct"),
                        new RequestParam("ent", String.valueOf(enterpriseId)),
                        new RequestParam("order", String.valueOf(PrintSession.getInstance(this).getCurrentOrder().getId())),
                        new RequestParam("prod", String.valueOf(items.get(i).getId())),
                        new RequestParam("usrid", String.valueOf(userId)));
            }
        }
    }

    /**
     * The null check covers calls made before searchView is assigned. Iconifying, hiding and
     * clearing focus together close the search box and take focus from its text field.
     */
    private void hideSearch() {
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.setVisibility(View.GONE);
            searchView.clearFocus();
        }
    }

    /**
     * Sets the menu icon as the home indicator but keeps it hidden; the menu is opened through
     * toggleMenu.
     */
    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Turns every item of the current order with a positive quantity into one text line and sends
     * all lines as a single addproduct request. Items at 0 or below are skipped. sent records, in
     * order, which items became lines, so the answered ids can be matched back. With no line to
     * send, sending is cleared at once.
     */
    public void sendProducts() {
        ArrayList<String> commands = new ArrayList<>();
        final ArrayList<ReceiptItem> items = PrintSession.getInstance(this).getCurrentOrder().getItems();
        final ArrayList<ReceiptItem> sent = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Log.d("ProductsActivity", String.format("Sending product... Code %s ID %d", items.get(i).getCode(), items.get(i).getId()));
            if (items.get(i).getQuantity() > 0) {
                String entField = String.valueOf(enterpriseId);
                String orderField = String.valueOf(PrintSession.getInstance(this).getCurrentOrder().getId());
                String productField = String.valueOf(items.get(i).getProductId());
                String codeField = "" + items.get(i).getCode();
                String quantityField = String.valueOf(items.get(i).getQuantity());
                // The unit price sent is the line total divided by the quantity, so a total of 7.5
                // for 3 gives 2.5; the quantity is above 0 here, so the division is defined.
                String unitPriceField = String.valueOf(items.get(i).getTotal() / items.get(i).getQuantity());
                String totalField = String.valueOf(items.get(i).getTotal());
                String userField = String.valueOf(userId);
                // Concatenating with an empty string turns a null into the text null instead of
                // throwing, and that text is then sent as the field's value.
                String optionCodeField = "" + items.get(i).getOptionCode();
                String descriptionField = "" + items.get(i).getDescription();
                String notesField = "" + items.get(i).getRemark();
                String sellerField = "" + items.get(i).getSeller();
                // Each field is written as its length in nine digits followed by its value
                String data = String.format("%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s%09d%s\n",
                        entField.length(), entField, orderField.length(), orderField, productField.length(), productField,
                        codeField.length(), codeField, quantityField.length(), quantityField, unitPriceField.length(), unitPriceField,
                        totalField.length(), totalField, userField.length(), userField, optionCodeField.length(), optionCodeField,
                        descriptionField.length(), descriptionField, notesField.length(), notesField, sellerField.length(), sellerField);
                // For example, enterprise 12 is written as 00000000212: nine digits giving the
                // length 2, then the value. Twelve such fields and a newline make one line per
                // item.
                commands.add(data);
                sent.add(items.get(i));
            }
        }
        if (commands.size() > 0) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                DataOutputStream d = new DataOutputStream(b);
                // writeBytes keeps only the low eight bits of each char, so each char becomes one
                // byte and the nine-digit lengths, counted in chars, equal the byte counts.
                for (String command : commands) d.writeBytes(command);
                // NO_WRAP keeps the encoded text on one line, since it travels as a single request
                // parameter.
                String text = Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP);
                if (text.length() > 9) {
                    serverTask = new ServerRequestTask(this, "SEND",
                            new Callback() {
                                @SuppressWarnings("unchecked")
                                @Override
                                public void onData(Object data) {
                                    if (data != null) {
                                        // The server answers the ids in the order the lines were
                                        // sent. Zero-quantity items are not sent, so each id goes
                                        // to the sent line in its place, wherever that line now
                                        // stands in the order.
                                        ArrayList<Integer> ids = (ArrayList<Integer>) data;
                                        for (int i = 0; i < ids.size(); i++) {
                                            if (ids.get(i) > 0) {
                                                // Answered id i belongs to sent line i. The item is
                                                // found again by indexOf in the list taken at send
                                                // time, and the id is also written to the item at
                                                // the same position of the session's current order
                                                // list when that position exists.
                                                int position = items.indexOf(sent.get(i));
                                                if (position > -1) items.get(position).setId(ids.get(i));
                                                if (position > -1 && position < PrintSession.getInstance(ProductsActivity.this).getCurrentOrder().getItems().size())
                                                    PrintSession.getInstance(ProductsActivity.this).getCurrentOrder().getItems().get(position).setId(ids.get(i));
                                            }
                                        }
                                    }
                                    else {
                                        // On a null answer, the alert shows the server error text
                                        // followed by the address resolved from the server task.
                                        final String serverIp = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                        showAlert(getString(R.string.stErro),
                                                String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                    }
                                    // Clearing sending after either kind of answer lets the
                                    // waiting thread from the OK button dismiss the progress
                                    // dialog and finish; onDone clears it too.
                                    sending = false;
                                }
                                @Override
                                public void onDone() {
                                    sending = false;
                                }
                            });
                    serverTask.execute(
                            new RequestParam("op", "addproduct"),
                            new RequestParam("data", text));
                }
                else sending = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else sending = false;
    }

    public void showSearch() {
        // Search opens only when the session has the partner edition on. Otherwise an error alert is
        // shown.
        if (PrintSession.getInstance(this).isPartner()) {
            // With no product list yet (no catalogue in the session), there is nothing to search.
            if (searchView != null && productAdapter != null) {
                searchView.setIconified(false);
                searchView.setVisibility(View.VISIBLE);
                searchView.requestFocus();
                // An empty filter resets the grid to every product of the current adapter as the
                // search opens.
                productAdapter.getFilter().filter("");
            }
        }
        else showAlert(getString(R.string.stErro), getString(R.string.error_partner));
    }

    /**
     * Asks the server for the catalogue of selectedGroupId, with 0 meaning no group. An answer
     * replaces every catalogue field except the column count and rebuilds both grids. A null
     * answer changes nothing and shows no message.
     */
    public void loadGroups() {
        serverTask = new ServerRequestTask(this, "TRANSCEIVE",
                new Callback() {
                    @Override
                    public void onData(Object data) {
                        if (data != null) {
                            SettingsState catalogue = (SettingsState) data;
                            productInfos = catalogue.getProducts();
                            groupEntries = catalogue.getGroups();
                            backGroupId = catalogue.getBackGroupId();
                            navigationFlag = catalogue.getNavigationFlag();
                            restrictToHomeGroup = catalogue.isRestrictToHomeGroup();
                            homeGroupId = catalogue.getHomeGroupId();
                            showAllProducts = catalogue.isShowAllProducts();
                            refreshLists();

                            // The intent's product code is looked up again in every answer. When
                            // the product is there, selectedGroupId switches back to its group and
                            // the grid is rebuilt a second time with it pending. So while
                            // initialCode is set, a group tap whose answer contains that product
                            // lands on the product's group.
                            if (!initialCode.isEmpty()) {
                                int prodIndex = -1;
                                for (int i = 0; i < productInfos.size(); i++) {
                                    if (productInfos.get(i).getCode().equals(initialCode)) {
                                        prodIndex = i;
                                        initialGroupId = productInfos.get(i).getGroupId();
                                        break;
                                    }
                                }
                                if (prodIndex >= 0) {
                                    pendingCode = initialCode;
                                    selectedGroupId = initialGroupId;
                                    refreshLists();
                                } else pendingCode = "";
                            }
                        }
                    }
                    @Override
                    public void onDone() { }
                });
        serverTask.execute(
                new RequestParam("op", "group"),
                new RequestParam("grp", String.valueOf(selectedGroupId)),
                new RequestParam("ent", String.valueOf(enterpriseId)),
                new RequestParam("usrid", String.valueOf(userId)));
    }

    /**
     * Shows the new-client form, fills address fields from a zip lookup while the zip is typed,
     * and on OK checks the form and sends a newclient request. A successful answer stores the tax
     * number on the current order, when there is one, and closes the form.
     */
    public void showNewClientDialog() {
        hideSearch();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setTitle(getString(R.string.action_new_client));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_client, null));
        clientDialog = builder.create();
        applyDialogFlags(clientDialog);
        clientDialog.show();
        // An AlertDialog builds its content views on show(), so the fields are looked up only
        // after showing it.
        codeInput = clientDialog.findViewById(R.id.etCode);
        descriptionInput = clientDialog.findViewById(R.id.etDescription);
        fantasyInput = clientDialog.findViewById(R.id.etFantasy);
        taxNumberInput = clientDialog.findViewById(R.id.etTaxNumber);
        addressInput = clientDialog.findViewById(R.id.etAddress);
        complementInput = clientDialog.findViewById(R.id.etComplement);
        doorNumberInput = clientDialog.findViewById(R.id.etDoorNumber);
        neighborhoodInput = clientDialog.findViewById(R.id.etNeighborhood);
        zipCodeInput = clientDialog.findViewById(R.id.etZipCode);
        cityInput = clientDialog.findViewById(R.id.etCity);
        phoneInput = clientDialog.findViewById(R.id.etPhone);
        mobileInput = clientDialog.findViewById(R.id.etMobile);
        emailInput = clientDialog.findViewById(R.id.etEmail);
        stateSpinner = clientDialog.findViewById(R.id.spinnerState);

        // Each focus change, gained or lost, posts a request to show the keyboard for the code
        // field and moves the dialog to the top again.
        codeInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        codeInput.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
                                        centerDialog(clientDialog);
                                    }
                                });
                    }
                });
        codeInput.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // The keyboard is toggled with the forced flag when the form appears; the success path
            // and the dismiss listener toggle it again.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            centerDialog(clientDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        zipCodeInput.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every text change starts its own lookup thread with the whole current
                        // zip text, so a zip typed digit by digit starts one lookup per digit.
                        // Answers come back in any order, and the last one applied fills the
                        // fields. A lookup that throws, such as for a partial zip, is printed and
                        // leaves the fields as they were.
                        Thread vt = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    final ViaCEPEndereco endereco = new ViaCEPClient().getEndereco(zipCodeInput.getText().toString());
                                    if (endereco != null) {
                                        // The result is written to the views on the UI thread. The
                                        // state spinner moves to the first item whose text equals
                                        // the returned state code and stays put when none does.
                                        runOnUiThread(new Thread(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        addressInput.setText(endereco.getLogradouro());
                                                        complementInput.setText(endereco.getComplemento());
                                                        neighborhoodInput.setText(endereco.getBairro());
                                                        cityIbgeCode = endereco.getIbge();
                                                        cityInput.setText(endereco.getLocalidade());
                                                        SpinnerAdapter adapter = stateSpinner.getAdapter();
                                                        for (int n = 0; n < adapter.getCount(); n++) {
                                                            if (String.valueOf(adapter.getItem(n)).equals(endereco.getUf())) {
                                                                stateSpinner.setSelection(n);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };
                        vt.start();
                    }
                });

        final Button okButton = clientDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String code = codeInput.getText().toString();
                        final String desc = descriptionInput.getText().toString();
                        final String fantasy = fantasyInput.getText().toString();
                        final String taxNumber = taxNumberInput.getText().toString();
                        final String address = addressInput.getText().toString();
                        final String neigh = neighborhoodInput.getText().toString();
                        final String zip = zipCodeInput.getText().toString();
                        final String city = cityInput.getText().toString();
                        final String comp = complementInput.getText().toString();
                        final String door = doorNumberInput.getText().toString();
                        // The state is the spinner's selected item as text and is not checked.
                        final String state = String.valueOf(stateSpinner.getSelectedItem());
                        final String phone = phoneInput.getText().toString();
                        final String mobile = mobileInput.getText().toString();
                        final String email = emailInput.getText().toString();

                        // Each empty required field gets an error, and focusView ends at the last
                        // failing field in the order checked: with code and city both empty, city
                        // gets focus. Complement, door number, phone, mobile and email may be
                        // empty.
                        boolean cancel = false;
                        View focusView = null;

                        if (code.isEmpty()) {
                            codeInput.setError(getString(R.string.error_field_required));
                            focusView = codeInput;
                            cancel = true;
                        }

                        if (desc.isEmpty()) {
                            descriptionInput.setError(getString(R.string.error_field_required));
                            focusView = descriptionInput;
                            cancel = true;
                        }

                        if (fantasy.isEmpty()) {
                            fantasyInput.setError(getString(R.string.error_field_required));
                            focusView = fantasyInput;
                            cancel = true;
                        }

                        if (taxNumber.isEmpty()) {
                            taxNumberInput.setError(getString(R.string.error_field_required));
                            focusView = taxNumberInput;
                            cancel = true;
                        }

                        // The tax number must pass the CNPJ or the CPF check from ReceiptUtils.
                        if (!ReceiptUtils.isValidCnpj(taxNumber) && !ReceiptUtils.isValidCpf(taxNumber)) {
                            taxNumberInput.setError(getString(R.string.error_invalid_number));
                            focusView = taxNumberInput;
                            cancel = true;
                        }

                        if (address.isEmpty()) {
                            addressInput.setError(getString(R.string.error_field_required));
                            focusView = addressInput;
                            cancel = true;
                        }

                        if (neigh.isEmpty()) {
                            neighborhoodInput.setError(getString(R.string.error_field_required));
                            focusView = neighborhoodInput;
                            cancel = true;
                        }

                        if (zip.isEmpty()) {
                            zipCodeInput.setError(getString(R.string.error_field_required));
                            focusView = zipCodeInput;
                            cancel = true;
                        }

                        if (city.isEmpty()) {
                            cityInput.setError(getString(R.string.error_field_required));
                            focusView = cityInput;
                            cancel = true;
                        }

                        if (cancel) focusView.requestFocus();
                        else {
                            saveProgress = new ProgressDialog(ProductsActivity.this);
                            saveProgress.setMessage(getString(R.string.AdicionarCliente));
                            saveProgress.setTitle(R.string.AComunicar);
                            saveProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            saveProgress.show();
                            saveProgress.setCancelable(false);
                            // The request is built on a new thread, and the progress dialog is
                            // dismissed there right after execute returns.
                            Runnable clientTask = new Runnable() {
                                @Override
                                public void run() {
                                    // The order id is taken when the request starts, and the
                                    // answer handler decides on that value.
                                    final int orderId = PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId();
                                    serverTask = new ServerRequestTask(ProductsActivity.this, "TRANSCEIVE",
                                            new Callback() {
                                                @Override
                                                public void onData(Object data) {
                                                    if (data != null) {
                                                        // An answer of -2 marks the code as an existing
                                                        // client and -1 as an unknown error, both shown on
                                                        // the code field. Any other number closes the form,
                                                        // and the tax number is stored on the current order
                                                        // only when the order id was above 0.
                                                        int result = (Integer) data;
                                                        if (result == -2) {
                                                            codeInput.setError(getString(R.string.error_client_already_exists));
                                                            codeInput.requestFocus();
                                                        } else if (result == -1) {
                                                            codeInput.setError(getString(R.string.error_unknown));
                                                            codeInput.requestFocus();
                                                        } else {
                                                            if (orderId > 0)
                                                                PrintSession.getInstance(ProductsActivity.this).setCurrentOrderTaxNumber(taxNumber);
                                                            clientDialog.dismiss();
                                                            if (inputManager != null)
                                                                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        }
                                                    } else {
                                                        // A null answer shows the server alert with the
                                                        // resolved address and leaves the form open.
                                                        final String serverIp = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                                        showAlert(getString(R.string.stErro),
                                                                String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                                    }
                                                }
                                                @Override
                                                public void onDone() { }
                                            });
                                    serverTask.execute(
                                            new RequestParam("op", "newclient"),
                                            new RequestParam("ent", String.valueOf(enterpriseId)),
                                            new RequestParam("order", String.valueOf(orderId)),
                                            new RequestParam("code", code),
                                            new RequestParam("desc", desc),
                                            new RequestParam("fant", fantasy),
                                            new RequestParam("number", taxNumber),
                                            new RequestParam("addr", address),
                                            new RequestParam("neigh", neigh),
                                            new RequestParam("zip", zip),
                                            new RequestParam("city", city),
                                            new RequestParam("comp", comp),
                                            new RequestParam("door", door),
                                            new RequestParam("state", state),
                                            new RequestParam("ctcode", cityIbgeCode),
                                            new RequestParam("phone", phone),
                                            new RequestParam("cel", mobile),
                                            new RequestParam("email", email),
                                            new RequestParam("usrid", String.valueOf(userId)));
                                    saveProgress.dismiss();
                                }
                            };
                            new Thread(clientTask).start();
                        }
                    }
                });
        // On close, the keyboard tied to the dialog's window is hidden, and then the keyboard is
        // toggled with the implicit flag.
        clientDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (dialogInterface instanceof AppCompatDialog) {
                            View decorView = ((AppCompatDialog) dialogInterface).getWindow().getDecorView();
                            if (decorView != null)
                                inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                        }
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
    }

    /**
     * Asks for a CPF or CNPJ for the current order, prefilled with the number the session holds,
     * and on OK sends it with a setclient request. Any answer other than the four error codes
     * stores the number in the session and closes the dialog.
     */
    public void showCpfDialog() {
        hideSearch();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setTitle(getString(R.string.action_cpf_cnpj));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_number, null));
        cpfDialog = builder.create();
        applyDialogFlags(cpfDialog);
        cpfDialog.show();

        numberInput = cpfDialog.findViewById(R.id.etNumber);
        String number  = PrintSession.getInstance(ProductsActivity.this).getCurrentOrderTaxNumber();
        // The session's number can be the text null, which is shown as an empty field.
        if (number.equals("null")) number = "";
        numberInput.setText(number);
        numberInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        numberInput.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(numberInput, InputMethodManager.SHOW_IMPLICIT);
                                        centerDialog(cpfDialog);
                                    }
                                });
                    }
                });
        numberInput.requestFocus();
        numberInput.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap puts the cursor at the end of the text, so typing adds to the end.
                        numberInput.setSelection(numberInput.getText().length());
                    }
                });

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            centerDialog(cpfDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final Button okButton = cpfDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String numberText = numberInput.getText().toString();

                        boolean cancel = false;
                        View focusView = null;

                        if (numberText.isEmpty()) {
                            numberInput.setError(getString(R.string.error_field_required));
                            focusView = numberInput;
                            cancel = true;
                        }

                        // The number must pass ReceiptUtils's CNPJ or CPF check.
                        if (!ReceiptUtils.isValidCnpj(numberText) && !ReceiptUtils.isValidCpf(numberText)) {
                            numberInput.setError(getString(R.string.error_invalid_number));
                            focusView = numberInput;
                            cancel = true;
                        }

                        if (cancel) focusView.requestFocus();
                        else {
                            clientProgress = new ProgressDialog(ProductsActivity.this);
                            clientProgress.setMessage(getString(R.string.SetCliente));
                            clientProgress.setTitle(R.string.AComunicar);
                            clientProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            clientProgress.show();
                            clientProgress.setCancelable(false);
                            Runnable clientTask = new Runnable() {
                                @Override
                                public void run() {
                                    serverTask = new ServerRequestTask(ProductsActivity.this, "TRANSCEIVE",
                                            new Callback() {
                                                @Override
                                                public void onData(Object data) {
                                                    if (data != null) {
                                                        // Answers -4, -3, -2 and -1 each put their own error
                                                        // on the field and keep the dialog open; any other
                                                        // number stores the tax number on the session's
                                                        // current order.
                                                        int result = (Integer) data;
                                                        if (result == -4) {
                                                            numberInput.setError(getString(R.string.error_order_not_exists));
                                                            numberInput.requestFocus();
                                                        } else if (result == -3) {
                                                            numberInput.setError(getString(R.string.error_invalid_number));
                                                            numberInput.requestFocus();
                                                        } else if (result == -2) {
                                                            numberInput.setError(getString(R.string.error_invalid_order));
                                                            numberInput.requestFocus();
                                                        } else if (result == -1) {
                                                            numberInput.setError(getString(R.string.error_unknown));
                                                            numberInput.requestFocus();
                                                        } else {
                                                            PrintSession.getInstance(ProductsActivity.this).setCurrentOrderTaxNumber(numberText);
                                                            cpfDialog.dismiss();
                                                            if (inputManager != null)
                                                                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                        }
                                                    } else {
                                                        final String serverIp = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                                        showAlert(getString(R.string.stErro),
                                                                String.format("%s %s", getString(R.string.stErroServidor), serverIp));
                                                    }
                                                    // The progress dialog is closed after every answer
                                                    // and again in onDone.
                                                    clientProgress.dismiss();
                                                }
                                                @Override
                                                public void onDone() {
                                                    clientProgress.dismiss();
                                                }
                                            });
                                    serverTask.execute(
                                            new RequestParam("op", "setclient"),
                                            new RequestParam("ent", String.valueOf(enterpriseId)),
                                            new RequestParam("order", String.valueOf(PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId())),
                                            new RequestParam("number", numberText),
                                            new RequestParam("usrid", String.valueOf(userId)));
                                }
                            };
                            new Thread(clientTask).start();
                        }
                    }
                });
        cpfDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (dialogInterface instanceof AppCompatDialog) {
                            View decorView = ((AppCompatDialog) dialogInterface).getWindow().getDecorView();
                            if (decorView != null)
                                inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                        }
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
        numberInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Enter or the keyboard's done action acts as the OK button; returning
                        // false lets the default editor handling run as well.
                        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                            okButton.performClick();
                        return false;
                    }
                });
    }

    /**
     * Lets the user type a unit price for the selected product and writes it to every pending line
     * of that product in the current order, marking each one as price-changed. Without a pending
     * line, a new line with the current quantity is added.
     */
    public void showPriceDialog() {
        hideSearch();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setTitle(selectedProductName.toUpperCase());
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_price, null));
        priceDialog = builder.create();
        applyDialogFlags(priceDialog);
        priceDialog.show();

        priceInput = priceDialog.findViewById(R.id.etPrice);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // String.format uses the device's default locale, which can write a comma as the decimal
        // separator; the OK handler turns commas back into points before parsing.
        priceInput.setText(String.format("%.1f", unitPrice));
        priceInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        priceInput.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(priceInput, InputMethodManager.SHOW_IMPLICIT);
                                        centerDialog(priceDialog);
                                    }
                                });
                    }
                });
        priceInput.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            centerDialog(priceDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        priceInput.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        priceInput.setSelection(priceInput.getText().length());
                    }
                });

        final Button okButton =  priceDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String priceText = priceInput.getText().toString();

                        boolean cancel = false;
                        View focusView = null;

                        // A lone decimal separator holds no number, so it counts as empty.
                        if (priceText.replace(",", "").replace(".", "").isEmpty()) {
                            priceInput.setError(getString(R.string.error_field_required));
                            focusView = priceInput;
                            cancel = true;
                        }

                        if (cancel) focusView.requestFocus();
                        else {
                            // For example, 12,5 becomes 12.5.
                            unitPrice = Double.parseDouble(priceText.replace(",", "."));
                            boolean found = false;
                            for (int i = 0; i < saleItems.size(); i++) {
                                if (saleItems.get(i).getProductId() == selectedProductId &&
                                        saleItems.get(i).getOrderId() == PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId()) {
                                    saleItems.get(i).setPrice(unitPrice);
                                    saleItems.get(i).setPriceChanged(true);
                                    found = true;
                                }
                            }
                            if (!found)
                                saleItems.add(new IncomingItem(
                                        enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                        selectedProductId, selectedProductCode, selectedProductName,
                                        quantity, unitPrice, userId, false, true,
                                        "", "", "", false));
                            // Closing the dialog and toggling the keyboard happen only after a
                            // price passes the check.
                            priceDialog.dismiss();
                            if (inputManager != null)
                                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                });
        priceInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                            okButton.performClick();
                        return false;
                    }
                });
        priceDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (dialogInterface instanceof AppCompatDialog) {
                            View decorView = ((AppCompatDialog) dialogInterface).getWindow().getDecorView();
                            if (decorView != null)
                                inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                        }
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
    }

    /**
     * Lets the user type the selected product's quantity, which may be fractional. It shows the
     * new quantity under the grid and writes it to the product's pending lines in the current
     * order, or adds a line when there is none.
     */
    public void showQuantityDialog() {
        hideSearch();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setTitle(selectedProductName.toUpperCase());
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_quantity, null));
        quantityDialog = builder.create();
        applyDialogFlags(quantityDialog);
        quantityDialog.show();

        quantityInput = quantityDialog.findViewById(R.id.etQuantity);
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // A quantity of 0 is offered as 1.0 to start with.
        quantityInput.setText(String.format("%.1f", quantity > 0 ? quantity : 1.0));
        quantityInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        quantityInput.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT);
                                        centerDialog(quantityDialog);
                                    }
                                });
                    }
                });
        quantityInput.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            centerDialog(quantityDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        quantityInput.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        quantityInput.setSelection(quantityInput.getText().length());
                    }
                });

        final Button okButton =  quantityDialog.findViewById(R.id.btOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String quantityText = quantityInput.getText().toString();

                        boolean cancel = false;
                        View focusView = null;

                        // A lone decimal separator holds no number, so it counts as empty.
                        if (quantityText.replace(",", "").replace(".", "").isEmpty()) {
                            quantityInput.setError(getString(R.string.error_field_required));
                            focusView = quantityInput;
                            cancel = true;
                        }

                        if (cancel) focusView.requestFocus();
                        else {
                            // A comma is accepted as the decimal separator, so 1,5 gives 1.5, and
                            // the quantity under the grid is updated at once.
                            quantity = Double.parseDouble(quantityText.replace(",", "."));
                            quantityView.setText(String.format("%.1f", quantity));
                            quantityLabel.setText(getString(R.string.stQuantity));
                            boolean found = false;
                            // All pending lines of the product in the current order take the new
                            // quantity and are marked as changed by hand.
                            for (int i = 0; i < saleItems.size(); i++) {
                                if (saleItems.get(i).getProductId() == selectedProductId &&
                                        saleItems.get(i).getOrderId() == PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId()) {
                                    saleItems.get(i).setQuantity(quantity);
                                    saleItems.get(i).setQuantityChanged(true);
                                    found = true;
                                }
                            }
                            if (!found)
                                saleItems.add( new IncomingItem(
                                        enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                        selectedProductId, selectedProductCode, selectedProductName,
                                        quantity, unitPrice, userId, true, false,
                                        "", "", "", false));
                            quantityDialog.dismiss();
                            if (inputManager != null)
                                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                });
        quantityInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
                            okButton.performClick();
                        return false;
                    }
                });
        quantityDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (dialogInterface instanceof AppCompatDialog) {
                            View decorView = ((AppCompatDialog) dialogInterface).getWindow().getDecorView();
                            if (decorView != null)
                                inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                        }
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
    }

    /**
     * With top gravity, y is the offset from the top edge in pixels, so the dialog sits 100 px
     * below the top, centred across; the other window attributes are copied unchanged.
     */
    private void centerDialog(AppCompatDialog dialog) {
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.y = 100;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Opens the product option dialog for an Order built from the product's notes. Each update
     * from the dialog adds a new pending line and never merges into an existing one. The line
     * takes the dialog's quantity, the order's total as price, and the order's text as description
     * with its line breaks joined by a slash, so the two lines Sauce and Large become Sauce /
     * Large.
     */
    private void showProduct(Order order) {
        productDialog = new ProductOptionDialog(this);
        productDialog.setProduct(order);
        productDialog.setListener(
            new OrderListener() {
                @Override
                public void onOrderUpdated(Order order) {
                    if (order != null) {
                        quantity = order.getSettings().getQuantity();
                        String data = order.toText();
                        if (!data.isEmpty())
                            data = data.replace("\n", " / ");
                        saleItems.add(new IncomingItem(
                                enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                selectedProductId, selectedProductCode, selectedProductName,
                                quantity, order.getTotal(), userId, false, false,
                                "", "", data, true));
                        quantityLabel.setText(getString(R.string.stQuantity));
                        quantityView.setText(String.format("%.1f", quantity));
                    }
                }

                @Override
                public void onClose() {}
        });
        final Window window = productDialog.getWindow();
        // The window gets the same fullscreen flags and no-title feature as the other dialogs, and
        // they are set before show.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        productDialog.show();
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(window.getAttributes());
        // The dialog's current width is scaled to 80%. A layout constant (match or wrap parent)
        // is no width, so the screen's width is scaled instead.
        params.width = (int)((params.width > 0 ? params.width : getResources().getDisplayMetrics().widthPixels) * 0.8);
        productDialog.getWindow().setAttributes(params);
    }

    /**
     * Shows a one-button alert and keeps it in alertDialog so onPause can dismiss it.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.stOK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder.create();
        applyDialogFlags(alertDialog);
        alertDialog.show();

        // getButton returns the button only after show() has built the dialog's views, so the
        // styling comes after showing it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Gives a dialog the activity's fullscreen, no-title and immersive flags. It is called between
     * create() and show(), as requestFeature has to come before the dialog's content is set up.
     */
    private void applyDialogFlags(AppCompatDialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Shows the selected product's grill options. Grill types 5 and 8 hide the button row, 7 shows
     * it with multiple choice, and other types keep the layout's row. In single mode a tap prices
     * the option, adds or bumps the line for that option and closes the dialog, followed by the
     * quantity and price dialogs when asked for. In type 7, taps toggle options and OK builds one
     * line from all of them.
     */
    public void showGrillDialog(final boolean hasQuantity, final boolean hasPrice) {
        hideSearch();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog);
        builder.setTitle(selectedProductName.toUpperCase());
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_grill, null));
        grillDialog = builder.create();
        applyDialogFlags(grillDialog);
        grillDialog.show();

        final GridView grillGrid = grillDialog.findViewById(R.id.gvProductGrill);
        final Button okButton = grillDialog.findViewById(R.id.btOK);

        grillOptions = new ArrayList<>();
        ArrayList<GrillItem> grillItems = new ArrayList<>();
        int grillType = 0;
        // Options and type come from the catalogue entry of the selected product; with no entry
        // the grid is empty and the type stays 0.
        for (int i = 0; i < productInfos.size(); i++) {
            if (productInfos.get(i).getId() == selectedProductId) {
                grillOptions = productInfos.get(i).getGrillOptions();
                grillType = productInfos.get(i).getGrillType();
                for (int j = 0; j < grillOptions.size(); j++) {
                    GrillItem item = new GrillItem(grillOptions.get(j).getCode(), grillOptions.get(j).getName(), grillOptions.get(j).getPrice());
                    grillItems.add(item);
                }
            }
        }

        LinearLayout buttons = grillDialog.findViewById(R.id.llDialogButtons);
        if (grillType == 5 || grillType == 8) {
            if (buttons != null) buttons.setVisibility(View.GONE);
            grillDialog.setTitle(selectedProductName.toUpperCase());
        } else if (grillType == 7) {
            if (buttons != null) buttons.setVisibility(View.VISIBLE);
            grillDialog.setTitle(selectedProductName.toUpperCase());
            grillGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        }

        final GrillAdapter grillAdapter = new GrillAdapter(this, grillItems);
        grillGrid.setAdapter(grillAdapter);
        // Grid positions picked in type 7, kept in tap order.
        final ArrayList<Integer> grillSelection = new ArrayList<>();
        grillConfirmed = false;

        // A final copy is needed because grillType is reassigned above and the listeners capture
        // it.
        final int optionType = grillType;
        grillGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Any tap counts as confirmation, so dismissing the dialog afterwards
                        // keeps the product selected.
                        grillConfirmed = true;

                        // Multiple selection
                        if (optionType == 7) {
                            // A second tap on a position removes it; then every stored position's
                            // view is marked selected again.
                            int index = grillSelection.indexOf(position);
                            if (index > -1) {
                                grillSelection.remove(index);
                                view.setSelected(false);
                            }
                            else {
                                grillSelection.add(position);
                                view.setSelected(true);
                            }
                            for (int i = 0; i < grillSelection.size(); i++) {
                                View optionView = grillGrid.getChildAt(grillSelection.get(i));
                                if (optionView != null)
                                    optionView.setSelected(true);
                            }
                        }
                        // Single selection
                        else {
                            if (grillOptions != null && grillOptions.size() > 0) {
                                if (grillOptions.get(position) != null) {
                                    // The option sets the price by grill type: 3 and 4 replace it,
                                    // 5 adds to it and 8 keeps the larger. With a base of 10 and
                                    // an option of 4, types 3 and 4 give 4, type 5 gives 14 and
                                    // type 8 stays at 10; an option of 12 under type 8 gives 12.
                                    // Other types keep the price.
                                    if (optionType == 3 || optionType == 4)
                                        unitPrice = grillOptions.get(position).getPrice();
                                    else if (optionType == 5)
                                        unitPrice += grillOptions.get(position).getPrice();
                                    else if (optionType == 8) {
                                        double max = unitPrice;
                                        if (grillOptions.get(position).getPrice() > max)
                                            max = grillOptions.get(position).getPrice();
                                        unitPrice = max;
                                    }
                                    String code = grillOptions.get(position).getCode();
                                    String label = grillOptions.get(position).getName();
                                    selectedOptionCode = code;
                                    boolean found = false;
                                    // Every pending line with the same product, option code and
                                    // order gets one more unit, the new price and the option; the
                                    // count starts from the line's own quantity, so a line at 2
                                    // becomes 3.
                                    for (int i = 0; i < saleItems.size(); i++) {
                                        if (saleItems.get(i).getProductId() == selectedProductId &&
                                                saleItems.get(i).getOptionCode().equals(code) &&
                                                saleItems.get(i).getOrderId() == PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId()) {
                                            quantity = saleItems.get(i).getQuantity();
                                            quantity++;
                                            saleItems.get(i).setQuantity(quantity);
                                            saleItems.get(i).setPrice(unitPrice);
                                            saleItems.get(i).setPriceChanged(true);
                                            saleItems.get(i).setOptionCode(code);
                                            saleItems.get(i).setOptionLabel(label);
                                            found = true;
                                        }
                                    }
                                    // Without such a line, the quantity found on the product tap
                                    // is used, or 1 when it is 0, for a new line with this option.
                                    if (quantity == 0) quantity = 1;
                                    if (!found) {
                                        saleItems.add(new IncomingItem(
                                                enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                                selectedProductId, selectedProductCode, selectedProductName,
                                                quantity, unitPrice, userId, false, true,
                                                code, label, "", false));
                                    }
                                    quantityLabel.setText(getString(R.string.stQuantity));
                                    quantityView.setText(String.format("%.1f", quantity));
                                }
                            }
                            // Any single tap closes the dialog, including a tap on an empty option
                            // slot, and then the follow-up dialogs open.
                            grillDialog.dismiss();
                            if (hasQuantity) showQuantityDialog();
                            if (hasPrice) showPriceDialog();
                        }
                    }
                });

        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirms a multiple selection
                        if (optionType == 7) {
                            grillConfirmed = true;
                            // The description is the product name followed by each picked option
                            // name in tap order, and the option prices add to the unit price.
                            // Burger at 8 with Cheese at 1 and Bacon at 2 gives 11 and Burger
                            // Cheese Bacon with a trailing space; picking Bacon first gives a
                            // different description and so a separate line. With no pick, the
                            // plain name and price are used.
                            String description = selectedProductName;
                            if (grillSelection.size() > 0) {
                                String comp = "";
                                double delta = 0;
                                for (int t = 0; t < grillSelection.size(); t++) {
                                    int index = grillSelection.get(t);
                                    if (grillOptions != null && grillOptions.size() > 0) {
                                        if (grillOptions.get(index) != null) {
                                            delta += grillOptions.get(index).getPrice();
                                            comp += String.format("%s ", grillOptions.get(index).getName());
                                        }
                                    }
                                }
                                unitPrice += delta;
                                description = description + String.format(" %s", comp);
                            }
                            selectedOptionsLabel = description;
                            boolean found = false;
                            // A pending line of this product in the current order with exactly
                            // this description gets one more unit and the new price; otherwise a
                            // new line named by the description is added.
                            for (int i = 0; i < saleItems.size(); i++) {
                                if (saleItems.get(i).getProductId() == selectedProductId &&
                                        saleItems.get(i).getDescription().equals(description) &&
                                        saleItems.get(i).getOrderId() == PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId()) {
                                    quantity = saleItems.get(i).getQuantity();
                                    quantity++;
                                    saleItems.get(i).setQuantity(quantity);
                                    saleItems.get(i).setPrice(unitPrice);
                                    saleItems.get(i).setPriceChanged(true);
                                    found = true;
                                }
                            }
                            if (quantity == 0) quantity = 1;
                            if (!found) {
                                saleItems.add(new IncomingItem(
                                        enterpriseId, PrintSession.getInstance(ProductsActivity.this).getCurrentOrderId(),
                                        selectedProductId, selectedProductCode, description,
                                        quantity, unitPrice, userId, false, true,
                                        "", "", "", false));
                            }
                            quantityLabel.setText(getString(R.string.stQuantity));
                            quantityView.setText(String.format("%.1f", quantity));
                            // In this mode only OK closes the dialog, and grid taps just toggle
                            // options.
                            grillDialog.dismiss();
                        }
                    }
                });

        grillDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog without any pick or confirmation adds no line and
                        // leaves no product selected; the pending sale lines stay.
                        if (!grillConfirmed) selectedProductId = 0;
                    }
                });
    }
}
