/*
 * Shows the enterprise's tables as an image grid. The user can select a table, close it on the
 * server, add a table, or attach a tax number or a new client to the selected table.
 * updateTablesGrid rebuilds the adapter and the parallel tableIds list together, so each grid
 * position maps to a table id. Each server action checks its input, shows a non-cancelable
 * ProgressDialog, and starts a Thread that runs a ServerRequestTask; its Callback reads the result
 * code and dismisses the progress. selectedTableId is set by a grid tap, cleared on each resume,
 * and gates the close and client actions.
 */
package pt.torvelio.comandas.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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

import app.core.common.adapters.TablesAdapter;
import app.core.common.adapters.TableItem;
import app.data.Callback;
import app.data.PrintSession;
import app.data.Product;
import app.data.ProductGroup;
import app.data.ReceiptUtils;
import app.data.RequestParam;
import app.data.ServerRequestTask;

import pt.torvelio.comandas.R;

import java.util.ArrayList;

public class TablesActivity extends AppCompatActivity {

    /**
     * Progress dialogs for the five server flows. Each is created anew per request and shown with
     * setCancelable(false). The matching request's onData or onDone is the only code that
     * dismisses it. These fields have package access.
     */
    ProgressDialog     deleteProgress;
    ProgressDialog     setClientProgress;
    ProgressDialog     newClientProgress;
    ProgressDialog     newTableProgress;
    ProgressDialog     loadProgress;
    /**
     * Holds the dialog built by the latest showMessageDialog call, so onPause can dismiss it.
     * Earlier message dialogs are no longer referenced here.
     */
    private AlertDialog       errorDialog;
    /**
     * The three input dialogs are rebuilt each time their show method runs. Each field keeps only
     * the newest instance, which the callbacks and onPause dismiss.
     */
    private AppCompatDialog   clientDialog;
    private GridView          tablesGrid;
    private ImageView         tableImage;
    private TextView          totalView;
    /**
     * The EditText fields below are reassigned every time their dialog is shown. Listeners and
     * server callbacks read them through these fields, so they always act on the most recently
     * opened dialog's views.
     */
    private EditText          tableInput;
    private EditText          numberInput;
    private AppCompatDialog   tableDialog;
    private AppCompatDialog   numberDialog;
    private EditText          codeInput;
    private EditText          descriptionInput;
    private EditText          fantasyInput;
    private EditText          taxNumberInput;
    private EditText          addressInput;
    private EditText          neighborhoodInput;
    private EditText          zipCodeInput;
    private EditText          cityInput;
    private EditText          complementInput;
    private EditText          doorNumberInput;
    private Spinner           stateSpinner;
    private EditText          phoneInput;
    private EditText          mobileInput;
    private EditText          emailInput;
    /**
     * Set only by the zip code lookup in showNewClientDialog and sent as the ctcode parameter. It
     * keeps its last value, or the field default null, when no lookup has succeeded since the
     * activity was created.
     */
    private String            ibgeCode;
    /**
     * Each request overwrites this field. onPause cancels only the task stored here. The
     * server-error branches also read the resolved server from this field, so they use whichever
     * task was assigned last.
     */
    private ServerRequestTask serverTask;
    /**
     * Rows behind the grid. onCreate takes them from PrintSession. The tables and addtable replies
     * replace the whole list.
     */
    private ArrayList<Product> tables;
    /**
     * Parallel to tables: index i holds tables.get(i).getId(), which is also grid position i. The
     * grid click listener depends on this alignment.
     */
    private ArrayList<Integer> tableIds;
    /**
     * Handshake flag for the reload after a close. The waiting thread sets it to true before
     * calling loadTables, and loadTables' callback clears it in both onData and onDone.
     */
    private boolean tablesLoading;
    /**
     * 0 means no table is selected. A grid tap sets it and onResume resets it. The close,
     * set-client and new-client paths each require a value greater than 0.
     */
    private int    selectedTableId;

    //Preferences
    private int enterpriseId;
    /**
     * With enterpriseId above, read once in onCreate with a default of 0. The two values are sent
     * as the ent and usrid parameters on every server request.
     */
    private int userId;

    /**
     * Static, so the flag is shared by every instance of this activity. When onResume finds it
     * true, it clears it, asks MainActivity to finish on its own resume, and then finishes this
     * activity.
     */
    private static boolean     shouldFinishOnResume = false;



    @Override
    public void onBackPressed() {
        // Asks the user to confirm leaving before doing the default back handling.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.exit_message));

        alertDialogBuilder.setPositiveButton(getString(R.string.stYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The qualified super call runs the inherited back handling directly. Calling
                // onBackPressed() here would reach this override and open the confirmation dialog
                // again.
                TablesActivity.super.onBackPressed();
            }
        });

        // A null listener means No only closes the dialog and the activity stays.
        alertDialogBuilder.setNegativeButton(getString(R.string.stNo), null);
        alertDialogBuilder.show();
    }

    public void onButtonCloseClicked(View view) {
        // Closing needs a selected table, because the id sent as order is selectedTableId. With 0
        // the user only gets a toast.
        if(selectedTableId > 0){
            deleteProgress = new ProgressDialog(this);

            deleteProgress.setMessage(getString(R.string.ExcluindoMesa));
            deleteProgress.setTitle(R.string.AComunicar);
            deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            deleteProgress.show();
            // Made non-cancelable after show, so back or an outside tap cannot hide it. Only the
            // request callbacks dismiss it.
            deleteProgress.setCancelable(false);

            // The request is built and executed on a new thread, while the progress dialog was
            // already shown on the UI thread above.
            Runnable runCloseSelectedOrder = new Runnable() {
                public void run() {
                    serverTask = new ServerRequestTask(TablesActivity.this, "TRANSCEIVE", new Callback() {
                        @Override
                        public void onData(Object result) {
                            if (result != null) {
                                // The reply is unboxed as an Integer error code. A reply of any
                                // other type would throw ClassCastException here.
                                int errorCode = (int) result;
                                switch (errorCode) {
                                    case -1:
                                        showMessageDialog(TablesActivity.this.getString(R.string.stErro), TablesActivity.this.getString(R.string.error_unknown));
                                        break;
                                    case -2:
                                        showMessageDialog(TablesActivity.this.getString(R.string.stErro), TablesActivity.this.getString(R.string.error_invalid_order));
                                        break;
                                    case -3:
                                        showMessageDialog(TablesActivity.this.getString(R.string.stErro), TablesActivity.this.getString(R.string.error_order_not_exists));
                                        break;
                                    // Any code other than -1, -2 or -3 counts as success,
                                    // including 0 and positive values. It starts a full reload of
                                    // the table list from the server.
                                    default:
                                        loadProgress = new ProgressDialog(TablesActivity.this);
                                        loadProgress.setMessage(getString(R.string.ACarregarDados));
                                        loadProgress.setTitle(R.string.AComunicar);
                                        loadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        loadProgress.show();
                                        loadProgress.setCancelable(false);

                                        // Runs on its own thread because it blocks until the
                                        // reload finishes. The flag is set before loadTables is
                                        // called. If it were set after, a fast callback could
                                        // clear it first and the loop below would never end.
                                        Runnable runTables = new Runnable() {
                                            public void run() {
                                                tablesLoading = true;
                                                loadTables();
                                                // Spins and logs on each pass until loadTables'
                                                // onData or onDone sets tablesLoading to false. Only
                                                // then is loadProgress dismissed.
                                                while(tablesLoading == true) {
                                                    Log.d("onButtonCloseClicked", "bEspera1Orders");
                                                }
                                                loadProgress.dismiss();
                                            }
                                        };
                                        new Thread(runTables).start();

                                        Log.d("onButtonCloseClicked", "SetCloseSelectedOrder");
                                        Log.d("onButtonCloseClicked", "createAdapter");
                                        break;
                                }
                            } else {
                                // A null reply is reported as a server error. The message is the
                                // stErroServidor text, a space, and the address that
                                // ReceiptUtils.findIpAddress derives from the task's resolved
                                // server.
                                String ip = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                showMessageDialog(TablesActivity.this.getString(R.string.stErro), String.format("%s %s", TablesActivity.this.getString(R.string.stErroServidor), ip));
                            }

                            // Dismissed on every onData path and again in onDone. Whichever
                            // callback comes first hides the dialog.
                            deleteProgress.dismiss();
                        }

                        @Override
                        public void onDone() {
                            deleteProgress.dismiss();
                        }
                    });

                    // The selected id travels as order, with the enterprise and user ids taken
                    // from preferences.
                    serverTask.execute(new RequestParam("op", "tablesdelete"),
                            new RequestParam("ent", String.valueOf(enterpriseId)),
                            new RequestParam("order", String.valueOf(selectedTableId)),
                            new RequestParam("usrid", String.valueOf(userId))
                    );
                }
            };
            new Thread(runCloseSelectedOrder).start();
        }
        else {
            Toast.makeText(this, getString(R.string.stChooseOrder), Toast.LENGTH_SHORT).show();
        }
    }

    public void onButtonNewClicked(View view) {
        showNewTableDialog();
    }

    public void onButtonOkClicked(View view) {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. Moving this call below it would
        // make Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hides the status and navigation bars in sticky immersive mode. onWindowFocusChanged and
        // applyDialogFlags apply the same six flags again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tables);

        Toolbar topToolBar = findViewById(R.id.toolbar);
        // Zero insets let the toolbar's content start at the very left and right edges.
        topToolBar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(topToolBar);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        setupActionBar();

        //get preferences
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Both ids default to 0 when the preference is missing. Requests then send "0" for ent and
        // usrid.
        enterpriseId = prefs.getInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE", 0);
        userId = prefs.getInt("pt.torvelio.comandas.PREFERENCE_USER_ID", 0);
        totalView = findViewById(R.id.totalView);
        tableImage = findViewById(R.id.tablesId);
        tablesGrid = findViewById(R.id.gvTables);
        tables = new ArrayList<>();
        tableIds = new ArrayList<>();
        // The first grid comes from what PrintSession already holds, with no server call. In this
        // class, loadTables runs only after a successful close.
        tables = PrintSession.getInstance(this).getTables();
        // Also fills tableIds. This must happen before any tap, because the click listener reads
        // tableIds.get(position).
        updateTablesGrid();

        tablesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.setSelected(true);
                // The grid position picks the id from the parallel list. That id is stored locally
                // and as the session's current table.
                selectedTableId = tableIds.get(position);
                PrintSession.getInstance(TablesActivity.this).selectCurrentTable(tableIds.get(position));
                // The image is read back from the session's current table rather than from the
                // tapped row. If the session returns null, the image view keeps its previous
                // state.
                Product currentProduct = PrintSession.getInstance(TablesActivity.this).getCurrentTable();
                if (currentProduct != null) {
                    tableImage.setVisibility(View.VISIBLE);
                    byte[] imageData = currentProduct.getImage();
                    Bitmap productImage;

                    // A table without image bytes shows the logo drawable instead. For example, a
                    // table whose getImage() returns an empty array falls through to
                    // R.drawable.logo.
                    if (imageData != null && imageData.length > 0)
                        productImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    else
                        productImage = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                    tableImage.setImageBitmap(productImage);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always finishes the activity here, and the key is consumed, so the
            // confirmation dialog in onBackPressed only appears if another path calls onBackPressed.
            finish();
            return true;
        }

        // Keys other than back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every dialog held in a field is dismissed when the activity pauses. Only the most recent
        // server task is asked to cancel.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        if (serverTask != null) {
            serverTask.cancel(true);
        }

        if (clientDialog != null) {
            clientDialog.dismiss();
        }

        if (numberDialog != null) {
            numberDialog.dismiss();
        }

        if (tableDialog != null) {
            tableDialog.dismiss();
        }

        // Passing 0 for both animations turns off the transition animation. onResume does the
        // same.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared first, so the next instance does not finish too. finish() does not
        // return early, so the reset below still runs.
        if(shouldFinishOnResume) {
            shouldFinishOnResume = false;
            MainActivity.setFinishOnResume(true);
            finish();
        }

        // Each resume drops the selection. The total and image are hidden, the id goes back to 0,
        // and the session's current table is cleared, so the client menu items stay hidden until
        // the next tap.
        tablesGrid.clearFocus();
        totalView.setVisibility(View.INVISIBLE);
        tableImage.setVisibility(View.INVISIBLE);
        selectedTableId = 0;
        PrintSession.getInstance(TablesActivity.this).clearCurrentTable();
        overridePendingTransition(0, 0);
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags on every focus change, whether the window gains or loses
        // focus.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                          View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * LEFT hand side menu.
     * @param anchor view the menu is anchored to
     */
    public void toggleMenu(View anchor) {

        // A new popup is inflated on each call, so hiding items affects only this instance.
        PopupMenu menu = new PopupMenu (this, anchor);
        MenuInflater menuInflater = menu.getMenuInflater();
        menuInflater.inflate(R.menu.activity_main_menu_left, menu.getMenu());
        // The client actions are hidden when no table is selected. Their handlers check
        // selectedTableId > 0 again anyway.
        if(selectedTableId == 0) {
            Menu menuOpts;
            menuOpts = menu.getMenu();
            menuOpts.findItem(R.id.action_cpf_cnpj).setVisible(false);
            menuOpts.findItem(R.id.action_new_client).setVisible(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // The three ifs are checked one after another. Because the ids differ, at most one
                // of them matches.
                final int itemId = item.getItemId();
                if (itemId == R.id.action_exit) {
                    // finish() does not stop this method, so MainActivity is still told to finish
                    // on resume after the call.
                    finish();
                    MainActivity.setFinishOnResume(true);
                }
                if (itemId == R.id.action_cpf_cnpj) {
                    if(selectedTableId > 0)
                        showSetClientDialog();
                    else
                        Toast.makeText(TablesActivity.this, getString(R.string.stChooseTable), Toast.LENGTH_SHORT).show();
                }
                if (itemId == R.id.action_new_client) {
                    if(selectedTableId > 0)
                        showNewClientDialog();
                    else
                        Toast.makeText(TablesActivity.this, getString(R.string.stChooseTable), Toast.LENGTH_SHORT).show();
                }

                // Returning true marks every item click as handled, including items none of the
                // ifs match.
                return true;
            }
        });

        menu.show();
    }

    private void positionDialogTop(AppCompatDialog dialog) {
        // With TOP gravity, the window's y value is an offset from the top edge.
        dialog.getWindow().setGravity(Gravity.TOP| Gravity.CENTER);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // The current attributes are copied first, so only y changes. A fresh LayoutParams set on
        // its own would reset the dialog's other window settings.
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        // Places the dialog 100 pixels below the top. This is presumably to keep it above the soft
        // keyboard.
        wmlp.y = 100;
        dialog.getWindow().setAttributes(wmlp);
    }

    private void updateTablesGrid() {
        Bitmap bitmap = null;
        ArrayList<TableItem> imageItems = new ArrayList<>();
        // tableIds is cleared and then refilled in the same loop order as the adapter items. This
        // keeps grid position i and tableIds index i pointing at the same table.
        tableIds.clear();

        for (int i = 0; i < tables.size(); i++) {
            byte[] imageData = tables.get(i).getImage();

            // Each call decodes every table's image again. Empty or missing bytes fall back to the
            // logo resource.
            if (imageData != null && imageData.length > 0)
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            else
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

            // The third TableItem argument is true only when getStatus() returns exactly 2. Any
            // other value gives false.
            imageItems.add(new TableItem(tables.get(i).getName(), bitmap, tables.get(i).getStatus() == 2));
            tableIds.add(tables.get(i).getId());
        }

        // A new adapter replaces the previous one on each rebuild.
        TablesAdapter adapter = new TablesAdapter(this, imageItems);
        tablesGrid.setAdapter(adapter);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Sets the home indicator drawable, but the next line leaves the home/up button
            // disabled, so it is not shown from here.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public void loadTables() {
        serverTask = new ServerRequestTask(this, "TRANSCEIVE", new Callback() {
            @Override
            public void onData(Object result) {
                // A null reply leaves tables, the session list and the grid unchanged. The flag is
                // still cleared below, so a waiting thread is released.
                if(result != null) {
                    // Unchecked cast: the reply to op tables is taken to be an ArrayList of
                    // Product. The same list object is also handed to PrintSession.
                    tables = (ArrayList<Product>) result;
                    Log.d("Entrou tabelas", "Entrou tabelas");
                    PrintSession.getInstance(TablesActivity.this).setTables(tables);
                    updateTablesGrid();

                }
                tablesLoading = false;
            }

            @Override
            public void onDone() {
                // onDone clears the flag as well, so the waiting loop ends whichever callback
                // runs.
                tablesLoading = false;
            }
        });

        serverTask.execute(new RequestParam("op", "tables"),
                new RequestParam("ent", String.valueOf(enterpriseId)),
                new RequestParam("usrid", String.valueOf(userId))
        );
    }

    public void showNewClientDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder (TablesActivity.this, R.style.AppTheme_Dialog);

        builder.setTitle(getString(R.string.action_new_client));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_client, null));

        // The dialog is created, has its window flags applied, and is then shown. applyDialogFlags
        // calls requestFeature, which has to happen before the dialog is shown.
        clientDialog = builder.create();

        applyDialogFlags(clientDialog);
        clientDialog.show();

        // The views are looked up only after show(). An AlertDialog installs its content view when
        // it is first shown, and findViewById returns null before that.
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

        // Fires on both gaining and losing focus. The posted runnable shows the keyboard and
        // repositions the dialog after the focus change has been processed.
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                codeInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialogTop(clientDialog);
                    }
                });
            }
        });

        codeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try {

            // Forces the keyboard up and moves the dialog to the top. Any exception is only
            // printed, so the dialog stays open either way.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialogTop(clientDialog);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Looks up the address for the typed zip code and fills in the address fields.
        zipCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every text change starts its own lookup thread, so the network call stays off
                // the UI thread. The zip is read from the field when the thread runs. Overlapping
                // lookups fill the fields in the order they finish.
                new Thread() {
                    public void run() {
                        try {
                            ViaCEPClient viaCepClient = new ViaCEPClient();
                            final ViaCEPEndereco endereco = viaCepClient.getEndereco(zipCodeInput.getText().toString());

                            // A null result changes nothing. Any exception, for example from a
                            // partial zip code, is only printed.
                            if (endereco != null) {
                                // runOnUiThread receives a Thread object only as a Runnable. It is
                                // never started, so its run() executes on the UI thread, where the
                                // views can be changed.
                                runOnUiThread(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addressInput.setText(endereco.getLogradouro());
                                        complementInput.setText(endereco.getComplemento());
                                        neighborhoodInput.setText(endereco.getBairro());
                                        ibgeCode = endereco.getIbge();
                                        cityInput.setText(endereco.getLocalidade());

                                        SpinnerAdapter adapter = stateSpinner.getAdapter();

                                        // Selects the first spinner item whose String.valueOf text
                                        // equals the looked-up state code exactly. If nothing
                                        // matches, the current selection stays.
                                        for (int n = 0; n < adapter.getCount(); n++) {
                                            if (String.valueOf(adapter.getItem(n)).equals(endereco.getUf())) {
                                                stateSpinner.setSelection(n);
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

        final Button okButton = clientDialog.findViewById(R.id.btOK);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reads all fields at click time. complement, door number, phone, mobile and email
                // have no required check.
                String code = codeInput.getText().toString();
                String description = descriptionInput.getText().toString();
                String fantasy = fantasyInput.getText().toString();
                String taxNumber = taxNumberInput.getText().toString();
                String address = addressInput.getText().toString();
                String neighborhood = neighborhoodInput.getText().toString();
                String zipCode = zipCodeInput.getText().toString();
                String city = cityInput.getText().toString();
                String complement = complementInput.getText().toString();
                String doorNumber = doorNumberInput.getText().toString();
                // String.valueOf turns a null selection into the text "null", and that text is
                // what gets sent as state.
                String state = String.valueOf(stateSpinner.getSelectedItem());
                String phone = phoneInput.getText().toString();
                String mobile = mobileInput.getText().toString();
                String email = emailInput.getText().toString();
                View focusView = null;
                boolean cancel = false;

                // Each failed check sets its own error and overwrites focusView, so focus lands on
                // the last failing field in this order. For example, if both code and city are
                // empty, both fields show an error and city gets the focus.
                if (TextUtils.isEmpty(code)) {
                    codeInput.setError(getString(R.string.error_field_required));
                    focusView = codeInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(description)) {
                    descriptionInput.setError(getString(R.string.error_field_required));
                    focusView = descriptionInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(fantasy)) {
                    fantasyInput.setError(getString(R.string.error_field_required));
                    focusView = fantasyInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(taxNumber)) {
                    taxNumberInput.setError(getString(R.string.error_field_required));
                    focusView = taxNumberInput;
                    cancel = true;
                }

                // The tax number must pass the CNPJ or the CPF check. An empty value fails both
                // this check and the required one above. This later invalid-number error replaces
                // the required-field message on the same field.
                if (!ReceiptUtils.isValidCnpj(taxNumber) && !ReceiptUtils.isValidCpf(taxNumber)) {
                    taxNumberInput.setError(getString(R.string.error_invalid_number));
                    focusView = taxNumberInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(address)) {
                    addressInput.setError(getString(R.string.error_field_required));
                    focusView = addressInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(neighborhood)) {
                    neighborhoodInput.setError(getString(R.string.error_field_required));
                    focusView = neighborhoodInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(zipCode)) {
                    zipCodeInput.setError(getString(R.string.error_field_required));
                    focusView = zipCodeInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(city)) {
                    cityInput.setError(getString(R.string.error_field_required));
                    focusView = cityInput;
                    cancel = true;
                }

                // On any failure no request is sent and the dialog stays open.
                if (cancel) {
                    focusView.requestFocus();
                } else {

                    newClientProgress = new ProgressDialog(TablesActivity.this);

                    newClientProgress.setMessage(getString(R.string.AdicionarCliente));
                    newClientProgress.setTitle(R.string.AComunicar);
                    newClientProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    newClientProgress.show();
                    newClientProgress.setCancelable(false);

                    // The captured locals, including the tax number, are the values validated
                    // above. Editing the fields afterwards does not change what is sent.
                    Runnable r = new Runnable() {
                        public void run() {
                            serverTask = new ServerRequestTask(TablesActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        // -1 and -2 put an error on the code field and leave the
                                        // dialog open. Any other code is a success.
                                        int errorCode = (int) result;
                                        switch (errorCode) {
                                            case -1:
                                                codeInput.setError(getString(R.string.error_unknown));
                                                codeInput.requestFocus();
                                                break;
                                            case -2:
                                                codeInput.setError(getString(R.string.error_client_already_exists));
                                                codeInput.requestFocus();
                                                break;
                                            default:
                                                // The tax number is stored on the current order only
                                                // when a table is selected. Otherwise the client is
                                                // still created, but nothing is attached.
                                                if(selectedTableId > 0) {
                                                    PrintSession.getInstance(TablesActivity.this).setCurrentOrderTaxNumber(taxNumber);
                                                }

                                                // Dismissing runs the dismiss listener set below,
                                                // which hides the keyboard.
                                                clientDialog.dismiss();
                                                break;
                                        }
                                    } else {
                                        String ip = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                        showMessageDialog(TablesActivity.this.getString(R.string.stErro), String.format("%s %s", TablesActivity.this.getString(R.string.stErroServidor), ip));
                                    }

                                    // Dismissed on every onData path and again in onDone.
                                    newClientProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    newClientProgress.dismiss();
                                }
                            });
                            // "table" carries selectedTableId as it was when this request was
                            // built.
                            serverTask.execute(new RequestParam("op", "newclient"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("table", String.valueOf(selectedTableId)),
                                    new RequestParam("code", code),
                                    new RequestParam("desc", description),
                                    new RequestParam("fant", fantasy),
                                    new RequestParam("number", taxNumber),
                                    new RequestParam("addr", address),
                                    new RequestParam("neigh", neighborhood),
                                    new RequestParam("zip", zipCode),
                                    new RequestParam("city", city),
                                    new RequestParam("comp", complement),
                                    new RequestParam("door", doorNumber),
                                    new RequestParam("state", state),
                                    new RequestParam("ctcode", ibgeCode),
                                    new RequestParam("phone", phone),
                                    new RequestParam("cel", mobile),
                                    new RequestParam("email", email),
                                    new RequestParam("usrid", String.valueOf(userId))
                            );
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        // Hides the keyboard for the dialog's window, then toggles the soft input once more. The
        // final keyboard state depends on its state at that moment.
        clientDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The androidx AlertDialog extends AppCompatDialog, so this check passes for the
                // dialogs built here.
                if(dialog instanceof AppCompatDialog) {
                    View view = ((AppCompatDialog)dialog).getWindow().getDecorView();
                    if(view != null) {
                        imgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

    public void showSetClientDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder (TablesActivity.this, R.style.AppTheme_Dialog);

        builder.setTitle(getString(R.string.action_cpf_cnpj));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_number, null));

        numberDialog = builder.create();

        applyDialogFlags(numberDialog);
        numberDialog.show();

        // Looked up after show(), for the same reason as in showNewClientDialog.
        numberInput = numberDialog.findViewById(R.id.etNumber);

        numberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                numberInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(numberInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialogTop(numberDialog);
                    }
                });
            }
        });
        numberInput.requestFocus();
        numberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap selects the range between the end and the start, which is the whole
                // text. For "123" this is setSelection(3, 0).
                int length = numberInput.getText().length();
                numberInput.setSelection(length, 0);
            }
        });

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {

            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialogTop(numberDialog);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button okButton = numberDialog.findViewById(R.id.btOK);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String number = numberInput.getText().toString();
                View focusView = null;
                boolean cancel = false;

                // An empty number also fails the CNPJ/CPF check below, which replaces the
                // required-field message.
                if (TextUtils.isEmpty(number)) {
                    numberInput.setError(getString(R.string.error_field_required));
                    focusView = numberInput;
                    cancel = true;
                }

                // The request is sent only for a number that passes the CNPJ or the CPF check.
                if (!ReceiptUtils.isValidCnpj(number) && !ReceiptUtils.isValidCpf(number)) {
                    numberInput.setError(getString(R.string.error_invalid_number));
                    focusView = numberInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {

                    setClientProgress = new ProgressDialog(TablesActivity.this);

                    setClientProgress.setMessage(getString(R.string.SetCliente));
                    setClientProgress.setTitle(R.string.AComunicar);
                    setClientProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    setClientProgress.show();
                    setClientProgress.setCancelable(false);

                    Runnable r = new Runnable() {
                        public void run() {
                            serverTask = new ServerRequestTask(TablesActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        // Codes -1 to -4 map to field errors, and the dialog stays
                                        // open for a retry. Any other value stores the number as
                                        // the order's tax number.
                                        int errorCode = (int) result;
                                        switch (errorCode) {
                                            case -1:
                                                numberInput.setError(getString(R.string.error_unknown));
                                                numberInput.requestFocus();
                                                break;
                                            case -2:
                                                numberInput.setError(getString(R.string.error_invalid_table));
                                                numberInput.requestFocus();
                                                break;
                                            case -3:
                                                numberInput.setError(getString(R.string.error_invalid_number));
                                                numberInput.requestFocus();
                                                break;
                                            case -4:
                                                numberInput.setError(getString(R.string.error_table_not_exists));
                                                numberInput.requestFocus();
                                                break;
                                            default:
                                                // The number is stored as the order's tax number before the
                                                // dialog is dismissed.
                                                PrintSession.getInstance(TablesActivity.this).setCurrentOrderTaxNumber(number);
                                                // After dismissing, the keyboard is toggled here,
                                                // and the dismiss listener toggles it once more.
                                                numberDialog.dismiss();
                                                if (inputManager != null) {
                                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                }
                                                break;
                                        }
                                    } else {
                                        String ip = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                        showMessageDialog(TablesActivity.this.getString(R.string.stErro), String.format("%s %s", TablesActivity.this.getString(R.string.stErroServidor), ip));
                                    }

                                    setClientProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    setClientProgress.dismiss();
                                }
                            });

                            // Sends the number with the table id selected when the request was
                            // built.
                            serverTask.execute(new RequestParam("op", "setclient"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("table", String.valueOf(selectedTableId)),
                                    new RequestParam("number", number),
                                    new RequestParam("usrid", String.valueOf(userId))
                            );
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        numberDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(dialog instanceof AppCompatDialog) {
                    View view = ((AppCompatDialog)dialog).getWindow().getDecorView();
                    if(view != null) {
                        imgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id,
                                          KeyEvent keyEvent) {
                // Enter or the IME Done action triggers the same validation as the OK button.
                // Returning false leaves the event unconsumed, so default handling still runs.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || id == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                }
                return false;
            }
        });
    }

    public void showNewTableDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder (TablesActivity.this, R.style.AppTheme_Dialog);

        builder.setTitle(getString(R.string.action_new_table));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_table, null));

        tableDialog = builder.create();

        applyDialogFlags(tableDialog);
        tableDialog.show();

        tableInput = tableDialog.findViewById(R.id.etTable);
        // Requests a numeric keyboard. setRawInputType does not install a digits-only filter, so
        // the text can still hold other characters.
        tableInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        tableInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                tableInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(tableInput, InputMethodManager.SHOW_IMPLICIT);
                        positionDialogTop(tableDialog);
                    }
                });
            }
        });

        tableInput.requestFocus();
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try {

            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            positionDialogTop(tableDialog);

        } catch (Exception e) {
            e.printStackTrace();
        }

        final Button okButton = tableDialog.findViewById(R.id.btOK);

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String code = tableInput.getText().toString();
                View focusView = null;
                boolean cancel = false;

                // The only check is that the code is not empty. The server decides whether it is
                // valid.
                if (TextUtils.isEmpty(code)) {
                    tableInput.setError(getString(R.string.error_field_required));
                    focusView = tableInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {

                    newTableProgress = new ProgressDialog(TablesActivity.this);

                    newTableProgress.setMessage(getString(R.string.AdicionarMesa));
                    newTableProgress.setTitle(R.string.AComunicar);
                    newTableProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    newTableProgress.show();
                    newTableProgress.setCancelable(false);

                    Runnable r = new Runnable() {
                        public void run() {
                            serverTask = new ServerRequestTask(TablesActivity.this, "TRANSCEIVE", new Callback() {
                                @Override
                                public void onData(Object result) {
                                    if (result != null) {
                                        // For this request, the result is a ProductGroup whose
                                        // result carries the error code. A non-negative result means
                                        // success, and the group's tables become the new table
                                        // list.
                                        ProductGroup group = (ProductGroup) result;
                                        // Codes -1 to -3 put an error on the table field and keep
                                        // the dialog open. Any other value is a success.
                                        int errorCode = group.getResult();
                                        switch (errorCode) {
                                            case -1:
                                                tableInput.setError(getString(R.string.error_unknown));
                                                tableInput.requestFocus();
                                                break;
                                            case -2:
                                                tableInput.setError(getString(R.string.error_invalid_code));
                                                tableInput.requestFocus();
                                                break;
                                            case -3:
                                                tableInput.setError(getString(R.string.error_dont_exists));
                                                tableInput.requestFocus();
                                                break;
                                            default:
                                                // The session list and the local list are both
                                                // replaced with the group's tables, so they stay
                                                // the same.
                                                PrintSession.getInstance(TablesActivity.this).setTables(group.getTables());

                                                tables = group.getTables();
                                                tableIds.clear();
                                                updateTablesGrid();
                                                for(int i =0; i < tables.size(); i++) {
                                                    tableIds.add(tables.get(i).getId());
                                                }

                                                // The dialog is dismissed only on success. After
                                                // that, the keyboard is toggled here and again in
                                                // the dismiss listener.
                                                tableDialog.dismiss();
                                                if (inputManager != null) {
                                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                }
                                                break;
                                        }
                                    } else {
                                        String ip = ReceiptUtils.findIpAddress(serverTask.getResolvedServer());
                                        showMessageDialog(TablesActivity.this.getString(R.string.stErro), String.format("%s %s", TablesActivity.this.getString(R.string.stErroServidor), ip));
                                    }

                                    newTableProgress.dismiss();
                                }

                                @Override
                                public void onDone() {
                                    newTableProgress.dismiss();
                                }
                            });

                            // The typed code is sent as text, with the enterprise and user ids.
                            serverTask.execute(new RequestParam("op", "addtable"),
                                    new RequestParam("ent", String.valueOf(enterpriseId)),
                                    new RequestParam("code", code),
                                    new RequestParam("usrid", String.valueOf(userId))
                            );
                        }
                    };

                    new Thread(r).start();
                }
            }
        });

        tableDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(dialog instanceof AppCompatDialog) {
                    View view = ((AppCompatDialog)dialog).getWindow().getDecorView();
                    if(view != null) {
                        imgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // Enter or Done runs the OK button's click logic. Returning false leaves the event to
        // default handling.
        tableInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id,
                                          KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || id == EditorInfo.IME_ACTION_DONE) {
                    okButton.performClick();
                }
                return false;
            }
        });
    }

    private void applyDialogFlags(AppCompatDialog dialog) {
        // A null dialog is skipped. Callers run this between create() and show(), because
        // requestFeature has to precede showing the window.
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.requestFeature(Window.FEATURE_NO_TITLE);

            // Uses the same immersive flags as the activity, so opening a dialog does not bring
            // back the system bars.
            window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void showMessageDialog(String title, String message) {
        // Built without the dialog style that the input dialogs use.
        AlertDialog.Builder builder = new AlertDialog.Builder (TablesActivity.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only the newest message dialog is kept for onPause to dismiss.
        errorDialog = builder.create();
        applyDialogFlags(errorDialog);
        errorDialog.show();

        // getButton returns the buttons only after show(), so the color and bold styling must come
        // after the call above.
        errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

}
