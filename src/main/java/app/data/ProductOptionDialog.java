/*
 * Builds a dialog where the user configures one product of an order. It places each of the
 * product's option fields (radio, checkbox, combobox or counter) into one of ten option slots,
 * adds a quantity editor chosen by the product settings, and recomputes the displayed price after
 * every interaction. setProduct and setListener must be called before the dialog is shown, because
 * onCreate reads the product and the dismiss and conclude handlers call the listener. Views are
 * found again through generated IDs kept in elementIds, while counterAmounts, checkBoxAmounts and
 * errors hold per-option running state. On conclude, collectProduct copies the product, writes the
 * selections into element counts and validates them, then either hands the copy to the listener or
 * shows the collected errors.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import pt.torvelio.comandas.R;

/**
 * Dialog for product XML
 */
public class ProductOptionDialog extends Dialog {
    /**
     * counterAmounts maps "Option<field.index>CounterAmount" to the current sum of all counters of
     * that option; it is seeded when the counters are built and changed only by the plus and minus
     * handlers. checkBoxAmounts maps "Option<field.index>CheckBoxAmount" to the number of ticked
     * boxes and is changed only by bindCheckBox.
     */
    private HashMap<String, Integer> counterAmounts, checkBoxAmounts;
    /**
     * Maps string keys such as "Option<field.index>Element<element.index>" or
     * "Option<field.index>ComboBox" to generated view IDs. Every price read and validation reads
     * views through it with findViewById, so the add methods must register a key before it is
     * read; a missing key would unbox null and throw.
     */
    private HashMap<String, Integer> elementIds;
    /**
     * Keyed by "Option<field.index>Error" or "EditBoxQuantity"; the conclude button passes the
     * product on only while this map is empty.
     */
    private HashMap<String, String> errors;
    private LayoutInflater inflater;
    private EditText observationEditText;
    /**
     * optionsLayout is the slot currently chosen by selectOptionLayout. Every add-option method
     * inflates into it and reads it, so it must be set immediately before each of those calls.
     */
    private LinearLayout optionsLayout, baseLayout, quantityLayout;
    private TextView valueText;
    private Order product;
    private OrderListener listener;
    /**
     * quantity multiplies the total only in the SumAllQuantities mode. Invalid or missing input
     * resets it to 1.0 instead of leaving the last valid value.
     */
    private Double quantity;
    private Button concludeButton;
    /**
     * Holds the most recently shown error alert.
     */
    private AlertDialog alertDialog;
    private EditText quantityEditText;
    /**
     * Inflated from product_xml_dialog but not attached. The option slots and the quantity layout
     * are looked up inside it, and onCreate attaches it to baseLayout only after everything has
     * been added.
     */
    private View dialogView;

    /**
     * Only the owning activity is passed here; the product and listener arrive later through the
     * setters, before the dialog is shown.
     */
    public ProductOptionDialog(Activity activity) {

        super(activity);

    }

    /**
     * Marks the element of the checked RadioButton as selected
     *
     * @param field Chosen option
     */
    private void selectRadioElement(InputField field) {

        // Writes the user's radio choice back into the elements: a checked button gives count 1
        // and every other button gives 0. The copy returned by collectProduct therefore records
        // exactly which buttons were checked.
        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;

            boolean isRadioButtonChecked = ((RadioButton) findViewById(elementIds.get(keyId))).isChecked();

            element.count = isRadioButtonChecked ? 1 : 0;

        }

    }

    /**
     * Call and initializes the basic methods to display all options
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order of these steps matters. initBaseLayout creates the inflater and dialogView
        // that every later step uses, and bindProductData creates the maps that addOptions fills.
        // updateTotal must run last because it reads a view for every field registered by
        // addOptions.
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.product_xml_dialog_base);

        initBaseLayout();

        initObservationAndConclude();

        bindProductData();

        addOptions();

        addQuantityView();

        // dialogView becomes visible only here, once all option and quantity views are in place.
        baseLayout.addView(dialogView);

        // Replaces the raw subtotal text set by bindProductData with the formatted price of the
        // default selections.
        updateTotal();

    }

    /**
     * Initialization of the layouts to serve as a basis for adding the views
     */
    private void initBaseLayout() {

        baseLayout = findViewById(R.id.productXMLDialogBase);
        inflater = LayoutInflater.from(getContext());
        // Passing baseLayout with attachToRoot false gives the inflated view the right layout
        // parameters without adding it yet.
        dialogView = inflater.inflate(R.layout.product_xml_dialog, baseLayout, false);

    }

    /**
     * Adds the views of every product option to its own layout, using the wider grids in landscape
     */
    private void addOptions() {

        // The Nth field goes into slot "ProductXMLOption<N>Layout", numbered from 1 by position in
        // product.fields rather than by field.index. From the eleventh field on,
        // selectOptionLayout returns null and no views are added for that field.
        int optionNumber = 1;

        for (InputField field : product.fields) {

            selectOptionLayout("ProductXMLOption" + optionNumber + "Layout");

            if (optionsLayout != null) {

                switch (field.fieldType) {

                    case RadioButton:

                        // In landscape, radio and checkbox options use five-column grids and
                        // counters a three-column grid. In portrait, radio and checkbox options
                        // use three columns and counters a single list.
                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            addRadioOptionGrid(field);
                            break;

                        }

                        addRadioOption(field);
                        break;
                    case CheckBox:

                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            addCheckBoxOptionGrid(field);
                            break;

                        }

                        addCheckBoxOptionCompact(field);
                        break;
                    case ComboBox:

                        // Comboboxes use the same layout in both orientations.
                        addComboBoxOption(field);
                        break;
                    case Counter:

                        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            addCounterOptionGrid(field);
                            break;

                        }

                        addCounterOptionCompact(field);
                        break;
                    // Any other field kind is given no views.
                    default:

                        break;
                }

            }

            optionNumber++;

        }

    }

    /**
     * Adds the necessary views to display in the quantity option/define
     */
    private void addQuantityView() {

        // Exactly one kind of quantity editor is placed in ProductXMLQuantity, chosen by
        // settings.editorType.
        quantityLayout = dialogView.findViewById(R.id.ProductXMLQuantity);

        FieldConfig settings = product.settings;
        Range range = settings.range;
        int max = range.max;
        int min = range.min;

        switch (settings.editorType) {

            case ComboBox:

                // The entries run from range.min to range.max, both included, rising by one. For
                // example, max 5 and min 2 give "2" to "5"; a maximum below the minimum (none given)
                // gives no entries.
                String[] values = new String[Math.max(max - min + 1, 0)];
                // The spinner is added to the layout before its entries are filled; the adapter
                // set below supplies them.
                final Spinner spinner = new Spinner(getContext());
                spinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_transparent));
                spinner.setPopupBackgroundResource(R.drawable.spinner_color);
                quantityLayout.addView(spinner);

                for (int j = 0; j < values.length; j++) {

                    // The local min is advanced with each entry, so after this loop it no longer
                    // holds range.min.
                    values[j] = String.valueOf(min);
                    min++;

                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, values);
                spinner.setAdapter(adapter);
                // Until this listener first fires, quantity keeps the 1.0 set by bindProductData.
                setSpinnerListener(spinner);

                break;
            case Counter:

                // The counter editor starts at range.min, and bindCounterButtons keeps it within
                // range.min..range.max.
                View counterLayoutView = inflater.inflate(R.layout.counter_layout, quantityLayout, false);
                final LinearLayout counterLinearLayout = counterLayoutView.findViewById(R.id.optionXMLCounterElementLayout);

                Button minusCounterButton = counterLinearLayout.findViewById(R.id.optionXMLCounterMinusButton);
                minusCounterButton.setText("-");
                final TextView counterTextView = counterLinearLayout.findViewById(R.id.optionXMLCounterValueText);
                counterTextView.setText(String.valueOf(min));
                // quantity is set together with the displayed text so that the first total matches
                // what the counter shows.
                quantity = (double) min;

                Button plusCounterButton = counterLinearLayout.findViewById(R.id.optionXMLCounterPlusButton);
                plusCounterButton.setText("+");

                bindCounterButtons(minusCounterButton, plusCounterButton, counterTextView);
                quantityLayout.addView(counterLayoutView);

                break;
            case EditBox:

                quantityEditText = new EditText(getContext());
                quantityEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Converts 4dp to pixels and rounds: at density 2.0 this gives (int)(8 + 0.5) = 8,
                // and at density 2.75 it gives (int)(11 + 0.5) = 11.
                int paddingEditText = (int) (getContext().getResources().getDisplayMetrics().density * 4 + 0.5f);
                quantityEditText.setPadding(paddingEditText, paddingEditText, paddingEditText, paddingEditText);
                quantityEditText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.border_transparent));
                // The text is set before bindQuantityEditText attaches its watcher, so this
                // initial value is not validated by it.
                quantityEditText.setText(String.valueOf(product.settings.range.min));
                quantity = (double) product.settings.range.min;
                quantityEditText.setSelectAllOnFocus(true);
                quantityLayout.addView(quantityEditText);

                bindQuantityEditText(quantityEditText);

                break;
            // Any other editor type adds no quantity view, and quantity stays 1.0.
            default:

                break;
        }

    }

    /**
     * Adds radiobuttons to display in the dialog
     *
     * @param field Entry field
     */
    private void addRadioOptionGrid(InputField field) {

        // Deals items into five columns by position. With 7 items, columns 1 to 5 take items 0 to
        // 4, all borders then advance by 5, and items 5 and 6 land in columns 1 and 2.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_radiobutton, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);

        TextView optionTitle = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();
        final RadioButton[] optionRBs = new RadioButton[nOptions];
        LinearLayout optionLL1 = optionView.findViewById(R.id.optionXMLRadioGroup1);
        LinearLayout optionLL2 = optionView.findViewById(R.id.optionXMLRadioGroup2);
        LinearLayout optionLL3 = optionView.findViewById(R.id.optionXMLRadioGroup3);
        LinearLayout optionLL4 = optionView.findViewById(R.id.optionXMLRadioGroup4);
        LinearLayout optionLL5 = optionView.findViewById(R.id.optionXMLRadioGroup5);
        int borderNumber1 = 0;
        int borderNumber2 = 1;
        int borderNumber3 = 2;
        int borderNumber4 = 3;
        int borderNumber5 = 4;

        for (int j = 0; j < nOptions; j++) {

            optionRBs[j] = new RadioButton(getContext());
            optionRBs[j].setText(field.items.get(j).getText());
            optionRBs[j].setId(RadioButton.generateViewId());

            // These are plain RadioButtons outside a RadioGroup, so several preselected items
            // would all start checked; bindRadioButtons enforces a single choice only when the
            // user clicks.
            if (field.items.get(j).getCount() > 0) {

                optionRBs[j].setChecked(true);

            }

            // Registers the button's generated ID so selectRadioElement and getCheckedRadioValue
            // can find it later.
            String keyId = "Option" + field.index + "Element" + field.items.get(j).index;
            elementIds.put(keyId, optionRBs[j].getId());

            if (j == borderNumber1) {

                optionLL1.addView(optionRBs[j]);

            } else if (j == borderNumber2) {

                optionLL2.addView(optionRBs[j]);

            } else if (j == borderNumber3) {

                optionLL3.addView(optionRBs[j]);

            } else if (j == borderNumber4) {

                optionLL4.addView(optionRBs[j]);

            } else if (j == borderNumber5) {

                optionLL5.addView(optionRBs[j]);
                borderNumber1 += 5;
                borderNumber2 += 5;
                borderNumber3 += 5;
                borderNumber4 += 5;
                borderNumber5 += 5;

            }

        }

        // Click handling is bound first; ensureRadioChecked then checks the first button if no
        // item had a count above zero.
        bindRadioButtons(optionRBs);
        ensureRadioChecked(optionRBs);
        optionsLayout.addView(optionView);

    }

    /**
     * Sets the title, remark and value labels of the dialog and initialises its state
     */
    private void bindProductData() {

        // Fills the title and remark texts, then shows the raw subtotal through Double.toString,
        // so 3.5 shows as "3.5" until updateTotal rewrites it with two decimals.
        TextView name = this.dialogView.findViewById(R.id.ProductXMLTitle);
        name.setText(this.product.name);
        TextView remark = this.dialogView.findViewById(R.id.ProductXMLRemark);
        remark.setText(this.product.remark);
        valueText = this.dialogView.findViewById(R.id.ProductXMLValue);
        String stValue = getContext().getResources().getString(R.string.product_xml_value_real);
        valueText.setText(stValue + Double.toString(this.product.subtotal));
        // The maps and the default quantity are created here, which is why this method must run
        // before addOptions and addQuantityView.
        this.elementIds = new HashMap<>();
        new HashMap<>();
        this.counterAmounts = new HashMap<>();
        this.checkBoxAmounts = new HashMap<>();
        this.errors = new HashMap<>();
        this.quantity = 1.0;

    }

    /**
     * Returns the field label followed by a separator
     *
     * @param field Item box
     * @return Label and separator
     */
    private String formatLabel(InputField field) {

        // Prefixes error messages with the option label, so a label "Size" gives "Size - ".
        return (field.getLabel() + " - ");

    }

    /**
     * Chooses the option to apply the maximum value to the total
     *
     * @param field Chosen option
     * @return Biggest total value
     */
    private Double maximumCheckedPrice(InputField field) {

        // Returns the highest price among checked boxes, starting from 0.0. With checked prices
        // 1.5 and 2.0 it returns 2.0; with nothing checked it returns 0.0.
        Double maxValue = 0.0;

        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;
            boolean isCheckBoxChecked = ((CheckBox) findViewById(elementIds.get(keyId))).isChecked();

            if (isCheckBoxChecked) {

                if (maxValue < element.getPrice()) {

                    maxValue = element.getPrice();

                }

            }

        }

        return maxValue;

    }

    /**
     * Initialise and {@link AdapterView.OnItemSelectedListener} for spinner (used for quantity)
     *
     * @param spinner The managed spinner
     */
    private void setSpinnerListener(final Spinner spinner) {
        // Quantity spinner listener: the selected entry's text is parsed as the new quantity.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // If nothing is selected, getSelectedItem returns null and toString throws;
                    // the catch below then falls back to a quantity of 1.0.
                    String quantityString = spinner.getSelectedItem().toString();
                    quantity = Double.valueOf(quantityString);

                } catch (Exception e) {

                    quantity = 1.0;

                }

                // The total is recomputed on every selection, whether parsing succeeded or not.
                updateTotal();

            }

            // Losing the selection leaves quantity unchanged.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Adds checkboxes to display in the dialog
     *
     * @param field Entry field
     */
    private void addCheckBoxOptionGrid(InputField field) {

        // Five-column checkbox grid; the items are dealt into columns exactly as in
        // addRadioOptionGrid.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_checkbox, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);

        TextView optionTitle = optionView.findViewById(R.id.optionXMLCheckBoxTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();
        final CheckBox[] optionCBs = new CheckBox[nOptions];
        LinearLayout optionLL = optionView.findViewById(R.id.optionXMLCheckBoxLinearLayout);
        LinearLayout optionLL1 = optionView.findViewById(R.id.optionXMLCheckBoxLL1);
        LinearLayout optionLL2 = optionView.findViewById(R.id.optionXMLCheckBoxLL2);
        LinearLayout optionLL3 = optionView.findViewById(R.id.optionXMLCheckBoxLL3);
        LinearLayout optionLL4 = optionView.findViewById(R.id.optionXMLCheckBoxLL4);
        LinearLayout optionLL5 = optionView.findViewById(R.id.optionXMLCheckBoxLL5);
        int borderNumber1 = 0;
        int borderNumber2 = 1;
        int borderNumber3 = 2;
        int borderNumber4 = 3;
        int borderNumber5 = 4;
        // This key ties the boxes of this option to their running count in checkBoxAmounts.
        String checkBoxKeyId = "Option" + field.index + "CheckBoxAmount";
        int checkBoxCounter = 0;

        for (int j = 0; j < nOptions; j++) {

            optionCBs[j] = new CheckBox(getContext());
            optionCBs[j].setText(field.items.get(j).getText());
            optionCBs[j].setId(CheckBox.generateViewId());
            // The click handler is bound before the preselection below. setChecked does not fire
            // an OnClickListener, so preselected boxes are counted by the loop here rather than by
            // the handler.
            bindCheckBox(optionCBs[j], field, checkBoxKeyId);

            if (field.items.get(j).getCount() > 0) {

                optionCBs[j].setChecked(true);

            }

            String keyId = "Option" + field.index + "Element" + field.items.get(j).index;
            elementIds.put(keyId, optionCBs[j].getId());

            if (j == borderNumber1) {

                optionLL1.addView(optionCBs[j]);

            } else if (j == borderNumber2) {

                optionLL2.addView(optionCBs[j]);

            } else if (j == borderNumber3) {

                optionLL3.addView(optionCBs[j]);

            } else if (j == borderNumber4) {

                optionLL4.addView(optionCBs[j]);

            } else if (j == borderNumber5) {

                optionLL5.addView(optionCBs[j]);
                borderNumber1 += 5;
                borderNumber2 += 5;
                borderNumber3 += 5;
                borderNumber4 += 5;
                borderNumber5 += 5;

            }

            // Counts the preselected boxes so that the seeded running count matches what is shown.
            if (optionCBs[j].isChecked()) {

                checkBoxCounter++;

            }

        }

        // The seed is not compared with field.maximum; that limit applies only to later clicks and
        // to validateCheckBoxOption on conclude.
        checkBoxAmounts.put(checkBoxKeyId, checkBoxCounter);

        optionsLayout.addView(optionView);

    }

    /**
     * Define the product as argument
     *
     * @param product A {@link Order} object
     */
    public void setProduct(Order product) {

        // Must be called before the dialog is shown, since onCreate reads this object.
        // collectProduct also writes the chosen quantity into this object's settings.
        this.product = product;

    }

    /**
     * Sets this dialog's listener
     *
     * @param listener The listener
     */
    public void setListener(OrderListener listener) {

        // The listener receives onOrderUpdated on a valid conclude and onClose on every dismissal.
        this.listener = listener;

    }

    /**
     * Hides the soft keyboard
     *
     * @param view The view whose window holds the keyboard
     */
    private void hideKeyboard(View view) {

        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Sets the product observation label, the value and an Listener for final button
     */
    private void initObservationAndConclude() {

        // Wires the observation box, the dismiss handling and the conclude button.
        this.observationEditText = this.dialogView.findViewById(R.id.ProductXMLObservation);
        LinearLayout llProductObservation = this.dialogView.findViewById(R.id.llProductXMLObservation);

        TextView productObservationTextView = dialogView.findViewById(R.id.ProductXMLObservationTV);

        // The observation box is shown only when the product remark is not null, and the remark is
        // used as its hint.
        if (product.remark != null) {

            llProductObservation.setVisibility(View.VISIBLE);
            productObservationTextView.setVisibility(View.VISIBLE);
            this.observationEditText.setHint(product.remark);
            // When the box loses focus, its focus is cleared and the soft keyboard is hidden.
            this.observationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (!hasFocus) {

                        observationEditText.clearFocus();
                        hideKeyboard(view);

                    }
                }
            });

        } else {

            llProductObservation.setVisibility(View.GONE);
            productObservationTextView.setVisibility(View.GONE);

        }

        this.concludeButton = this.dialogView.findViewById(R.id.ProductXMLConclude);

        // Sets the same focus behaviour for every product, replacing the listener set above when a
        // remark exists.
        this.observationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    observationEditText.clearFocus();
                    hideKeyboard(view);

                }
            }
        });

        // Runs on every dismissal, including the one after a valid conclude, so the listener then
        // receives onOrderUpdated followed by onClose.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                listener.onClose();

            }
        });

        this.concludeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // collectProduct also refreshes the errors map for the checkbox, counter and
                // edit-box quantity checks before it is tested below.
                Order orderProduct = collectProduct();

                // With no errors, the copy goes to the listener and the dialog closes. Otherwise
                // an alert titled "Produto Inválido" lists every error, and the dialog stays open.
                if (errors.isEmpty()) {
                    listener.onOrderUpdated(orderProduct);
                    dismiss();

                } else {

                    showErrorDialog("Produto Inválido");

                }

            }

        });

    }

    /**
     * Validates the typed quantity, keeps it within the configured limits and updates the total
     *
     * @param editText The quantity edit text
     */
    private void bindQuantityEditText(final EditText editText) {

        // Validates the quantity after every edit. Empty text is skipped here and handled when the
        // box loses focus and again in collectProduct.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // In the quantity editors, range.min is the lower bound and range.max the upper
                // bound. The error texts print them in that order too.
                int min = product.settings.range.min;
                int max = product.settings.range.max;

                if (!editText.getText().toString().isEmpty()) {

                    try {

                        // parseInt throws NumberFormatException for non-digits and for values
                        // beyond int range, such as "99999999999".
                        int typedQuantity = Integer.parseInt(editText.getText().toString());

                        // With min 1 and max 10, typing "12" sets quantity to 1.0 and shows the
                        // limit error followed by " Max: 10 | Min: 1", while the typed text stays
                        // in the box.
                        if ((typedQuantity >= min) && (typedQuantity <= max)) {

                            quantity = (double) typedQuantity;
                            updateTotal();

                        } else {

                            quantity = 1.0;
                            editText.setError(getResString(R.string.error_quantity_value_over_limits) + " Max: " + product.settings.range.max + " | Min: " + product.settings.range.min);
                            updateTotal();

                        }

                    } catch (NumberFormatException e) {

                        quantity = 1.0;
                        editText.setError(getResString(R.string.error_quantity_value_invalid));
                        updateTotal();

                    }

                }

            }
        });

        // On focus loss the keyboard is hidden, and an empty box resets quantity to 1.0 and shows
        // the required-quantity error.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {

                    editText.clearFocus();
                    hideKeyboard(view);

                    String quantityString = editText.getText().toString();

                    if (quantityString.isEmpty()) {

                        quantity = 1.0;
                        quantityEditText.setError(getResString(R.string.error_quantity_required) + " Max: " + product.settings.range.max + " | Min: " + product.settings.range.min);
                        updateTotal();

                    }

                }

            }
        });

    }

    /**
     * Count the chosen checkboxes
     *
     * @param field Chosen checkbox
     * @return Number of checked checkboxes
     */
    private int countCheckedCheckBoxes(InputField field) {

        // Counts the checked boxes of an option by reading each registered view. Used by the
        // SumHighestValueByQuantity checkbox price.
        int total = 0;

        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;
            boolean isCheckBoxChecked = ((CheckBox) findViewById(elementIds.get(keyId))).isChecked();

            if (isCheckBoxChecked) {

                total++;

            }

        }

        return total;

    }

    /**
     * Binds the decrement and increment buttons of the quantity counter
     * Keeps the value within the configured limits
     *
     * @param minusCounterButton Button decrement counter
     * @param plusCounterButton  Button increment counter
     * @param counterTextView    The quantity
     */
    private void bindCounterButtons(Button minusCounterButton, Button plusCounterButton, final TextView counterTextView) {

        // The displayed text is the counter's only state: each click parses it, applies the step,
        // and writes the result back together with quantity.
        minusCounterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int counterValue = Integer.parseInt(counterTextView.getText().toString());
                // The counter only moves while the new value stays within range.min..range.max.
                // Clicks past a bound are ignored.
                int min = product.settings.range.min;
                int minusRes = counterValue - 1;

                if (minusRes >= min) {

                    counterTextView.setText(String.valueOf(minusRes));
                    quantity = (double) minusRes;
                    updateTotal();

                }
            }
        });

        plusCounterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With max 3 and the counter at 3, the plus click computes 4, which is above 3, so
                // it is ignored.
                int counterValue = Integer.parseInt(counterTextView.getText().toString());
                int max = product.settings.range.max;
                int plusRes = counterValue + 1;

                if (plusRes <= max) {

                    counterTextView.setText(String.valueOf(plusRes));
                    quantity = (double) plusRes;
                    updateTotal();

                }

            }
        });

    }

    /**
     * Collects the chosen options and quantity into a copy of the product and checks them for errors
     */
    private Order collectProduct() {

        // Selections are written into a clone. If cloning is not supported, the dialog's own
        // product is used instead, so the writes below land on it directly.
        Order product = null;

        try {

            product = (Order) this.product.clone();

        } catch (CloneNotSupportedException e) {

            product = this.product;

        }

        // The note comes from the observation box even when that box is hidden, and the total is
        // recomputed, which also refreshes the price label.
        product.note = this.observationEditText.getText().toString();
        product.total = this.updateTotal();

        // Each field kind writes the chosen counts into its elements. Checkbox and counter fields
        // are validated as well, while radio and combobox fields are only recorded. The lookups
        // use field.index, which matches the keys registered for the displayed fields.
        for (InputField field : product.fields) {

            switch (field.fieldType) {

                case RadioButton:

                    selectRadioElement(field);
                    break;
                case CheckBox:

                    validateCheckBoxOption(field);
                    break;
                case ComboBox:

                    selectComboBoxElement(field);

                    break;
                case Counter:

                    validateCounterOption(field);
                    break;
            }

        }

        // The double quantity is rounded to the nearest int, so 2.0 becomes 2.
        int quantityInt = (int) Math.round(this.quantity);

        // The rounded quantity is stored on the dialog's own product settings.
        this.product.settings.quantity = quantityInt;

        // Only the EditBox editor puts an EditText as the first child of the quantity layout.
        // Spinner and counter editors fail the check below, so the EditBoxQuantity error can only
        // come from the edit box.
        View quantityView = dialogView.findViewById(R.id.ProductXMLQuantity);

        if (quantityView instanceof ViewGroup) {

            View editText = ((ViewGroup) quantityView).getChildAt(0);

            if (editText instanceof EditText) {

                int min = this.product.settings.range.min;
                int max = this.product.settings.range.max;

                String string = ((EditText) editText).getText().toString();

                // Empty text gives the required error, an out-of-range value gives the limits
                // error, and unparseable text gives the invalid error. Each is prefixed with
                // "Quantidade: - ", and showErrorDialog later strips the colon.
                if (!string.isEmpty()) {

                    try {

                        int typedQuantity = Integer.parseInt(string);

                        if ((typedQuantity >= min) && (typedQuantity <= max)) {

                            removeError("EditBoxQuantity");

                        } else {

                            putError("EditBoxQuantity", formatLabelText("Quantidade:") + getResString(R.string.error_quantity_value_over_limits) + " Max: " + this.product.settings.range.max + " | Min: " + this.product.settings.range.min);

                        }

                    } catch (NumberFormatException e) {

                        putError("EditBoxQuantity", formatLabelText("Quantidade:") + getResString(R.string.error_quantity_value_invalid));

                    }

                } else {

                    putError("EditBoxQuantity", formatLabelText("Quantidade:") + getResString(R.string.error_quantity_required));

                }

            }

        }

        // Returns the copy, or the dialog's own product if cloning failed.
        return product;
    }

    /**
     * Adds checkboxes to display in the dialog
     *
     * @param field Entry field
     */
    private void addCheckBoxOptionCompact(InputField field) {

        // Three-column checkbox layout: item j goes to column j mod 3, so with 4 items, items 0, 1
        // and 2 fill the columns and item 3 returns to the first. Counting and key registration
        // match addCheckBoxOptionGrid.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_checkbox, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);

        TextView optionTitle = optionView.findViewById(R.id.optionXMLCheckBoxTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();
        final CheckBox[] optionCBs = new CheckBox[nOptions];
        LinearLayout optionLL1 = optionView.findViewById(R.id.optionXMLCheckBoxLL1);
        LinearLayout optionLL2 = optionView.findViewById(R.id.optionXMLCheckBoxLL2);
        LinearLayout optionLL3 = optionView.findViewById(R.id.optionXMLCheckBoxLL3);
        int borderNumber1 = 0;
        int borderNumber2 = 1;
        int borderNumber3 = 2;
        String checkBoxKeyId = "Option" + field.index + "CheckBoxAmount";
        int checkBoxCounter = 0;

        for (int j = 0; j < nOptions; j++) {

            optionCBs[j] = new CheckBox(getContext());
            optionCBs[j].setText(field.items.get(j).getText());
            optionCBs[j].setId(CheckBox.generateViewId());
            bindCheckBox(optionCBs[j], field, checkBoxKeyId);

            if (field.items.get(j).getCount() > 0) {

                optionCBs[j].setChecked(true);

            }

            String keyId = "Option" + field.index + "Element" + field.items.get(j).index;
            elementIds.put(keyId, optionCBs[j].getId());

            if (j == borderNumber1) {

                optionLL1.addView(optionCBs[j]);

            } else if (j == borderNumber2) {

                optionLL2.addView(optionCBs[j]);

            } else if (j == borderNumber3) {

                optionLL3.addView(optionCBs[j]);
                borderNumber1 += 3;
                borderNumber2 += 3;
                borderNumber3 += 3;

            }

            if (optionCBs[j].isChecked()) {

                checkBoxCounter++;

            }

        }

        checkBoxAmounts.put(checkBoxKeyId, checkBoxCounter);

        optionsLayout.addView(optionView);

    }

    /**
     * Builds the selected item in the item combobox
     *
     * @param field Chosen item
     */
    private void selectComboBoxElement(InputField field) {

        // Clears every count first, so exactly one element, the spinner's current position, ends
        // with count 1.
        for (OptionElement element : field.items) {

            element.count = 0;

        }

        String keyId = "Option" + field.index + "ComboBox";

        Spinner spinner = findViewById(elementIds.get(keyId));
        int selected = spinner.getSelectedItemPosition();

        field.items.get(selected).count = 1;

    }

    /**
     * Selects the layout to add the respective view
     *
     * @param layoutId Id corresponding to the layout
     */
    private void selectOptionLayout(String layoutId) {

        // Turns the slot name into its resource ID. Only the ten names listed are known; any other
        // name gives null, which addOptions checks before adding views.
        switch (layoutId) {

            case "ProductXMLOption1Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption1Layout);
                break;

            case "ProductXMLOption2Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption2Layout);
                break;

            case "ProductXMLOption3Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption3Layout);
                break;

            case "ProductXMLOption4Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption4Layout);
                break;

            case "ProductXMLOption5Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption5Layout);
                break;

            case "ProductXMLOption6Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption6Layout);
                break;

            case "ProductXMLOption7Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption7Layout);
                break;

            case "ProductXMLOption8Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption8Layout);
                break;

            case "ProductXMLOption9Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption9Layout);
                break;

            case "ProductXMLOption10Layout":
                optionsLayout = dialogView.findViewById(R.id.ProductXMLOption10Layout);
                break;

            default:
                optionsLayout = null;
                break;

        }

    }

    /**
     * Checks for errors in the chosen item
     *
     * @param field Chosen item
     */
    private void validateCounterOption(InputField field) {

        // Reads each counter's text, stores it as the element's count, and sums the counts. With
        // minimum 1, maximum 3 and counters 2 and 2, the total 4 records the max error under this
        // option's key.
        String errorKeyId = "Option" + field.index + "Error";
        int total = 0;

        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;
            TextView counter = findViewById(elementIds.get(keyId));
            String value = counter.getText().toString();
            int valueInt = Integer.parseInt(value);

            element.count = valueInt;

            total += element.count;

        }

        // In this check field.minimum is the lower bound and field.maximum the upper bound of the
        // summed counters. A total equal to either bound passes.
        if (total < field.minimum) {

            String errorMessage = formatLabel(field) + getResString(R.string.error_option_min) + " Max = " + field.maximum + " Min = " + field.minimum;
            putError(errorKeyId, errorMessage);

        } else if (total > field.maximum) {

            String errorMessage = formatLabel(field) + getResString(R.string.error_option_max) + " Max = " + field.maximum + " Min = " + field.minimum;
            putError(errorKeyId, errorMessage);

        } else {

            removeError(errorKeyId);

        }

    }

    /**
     * Checks for errors in the chosen item
     *
     * @param field Chosen item
     */
    private void validateCheckBoxOption(InputField field) {

        // Each box's state is written to its element and counted. With minimum 1 and nothing
        // ticked, the total 0 records the min error; a later valid state removes that error.
        String errorKeyId = "Option" + field.index + "Error";

        int total = 0;

        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;

            boolean isCheckBoxChecked = ((CheckBox) findViewById(elementIds.get(keyId))).isChecked();

            // Checked elements count 1, unchecked ones (a default the user unticked too) 0.
            element.count = isCheckBoxChecked ? 1 : 0;
            total += element.count;

        }

        // Same bounds as the counter option: field.minimum is the lower limit and field.maximum
        // the upper limit on the number of checked boxes.
        if (total < field.minimum) {

            String errorMessage = formatLabel(field) + getResString(R.string.error_option_min) + " Max = " + field.maximum + " Min = " + field.minimum;
            putError(errorKeyId, errorMessage);

        } else if (total > field.maximum) {

            String errorMessage = formatLabel(field) + getResString(R.string.error_option_max) + " Max = " + field.maximum + " Min = " + field.minimum;
            putError(errorKeyId, errorMessage);

        } else {

            removeError(errorKeyId);

        }

    }

    /**
     * Adds a counter to display in the dialog
     *
     * @param field Dialog item field
     */
    private void addCounterOptionGrid(InputField field) {

        // Three-column counter grid. Each counter starts at its element's count, and those counts
        // are summed to seed counterAmounts.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_counter, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);

        TextView optionTitle = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();
        // One counter layout per element
        final LinearLayout[] optionElementLayout = new LinearLayout[nOptions];

        final Button[] optionMinusCounterButton = new Button[nOptions];
        final TextView[] optionQuantityCounterTextView = new TextView[nOptions];
        final Button[] optionPlusCounterButton = new Button[nOptions];
        final TextView[] optionDescriptionTextView = new TextView[nOptions];

        // Used only as the inflation parent for each counter layout.
        LinearLayout optionLL = optionView.findViewById(R.id.optionXMLCounterMainLinearLayout);
        LinearLayout optionLL1 = optionView.findViewById(R.id.optionXMLCounterLinearLayout1);
        LinearLayout optionLL2 = optionView.findViewById(R.id.optionXMLCounterLinearLayout2);
        LinearLayout optionLL3 = optionView.findViewById(R.id.optionXMLCounterLinearLayout3);
        int borderNumber1 = 0;
        int borderNumber2 = 1;
        int borderNumber3 = 2;

        String counterKeyId = "Option" + field.index + "CounterAmount";
        int counterCounter = 0;

        for (int j = 0; j < nOptions; j++) {

            final OptionElement element = field.items.get(j);

            // Every counter comes from the same counter_layout and so shares its view IDs. The
            // value text view gets a fresh generated ID below, so each findViewById call through
            // elementIds reaches the right counter.
            View counterLayoutView = inflater.inflate(R.layout.counter_layout, optionLL, false);
            optionElementLayout[j] = counterLayoutView.findViewById(R.id.optionXMLCounterElementLayout);

            optionMinusCounterButton[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterMinusButton);
            optionMinusCounterButton[j].setText("-");

            optionQuantityCounterTextView[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterValueText);
            optionQuantityCounterTextView[j].setText(String.valueOf(element.count));
            counterCounter += element.count;
            optionQuantityCounterTextView[j].setId(TextView.generateViewId());

            String keyId = "Option" + field.index + "Element" + element.index;
            elementIds.put(keyId, optionQuantityCounterTextView[j].getId());

            optionPlusCounterButton[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterPlusButton);
            optionPlusCounterButton[j].setText("+");

            optionDescriptionTextView[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterDescriptionText);
            optionDescriptionTextView[j].setText(element.getText());

            // Counter j goes to column j mod 3: borders 0, 1 and 2 advance by 3 after the third
            // column fills.
            if (j == borderNumber1) {

                optionLL1.addView(optionElementLayout[j]);

            } else if (j == borderNumber2) {

                optionLL2.addView(optionElementLayout[j]);

            } else if (j == borderNumber3) {

                optionLL3.addView(optionElementLayout[j]);
                borderNumber1 += 3;
                borderNumber2 += 3;
                borderNumber3 += 3;

            }

        }

        // The handlers read counterAmounts only when clicked, so seeding it after binding is
        // enough.
        bindIncrementButtons(optionPlusCounterButton, optionQuantityCounterTextView, field);
        bindDecrementButtons(optionMinusCounterButton, optionQuantityCounterTextView, field);
        counterAmounts.put(counterKeyId, counterCounter);

        optionsLayout.addView(optionView);

    }

    /**
     * Ensures only one RadioButton is selected at all times
     * Calls updateTotal function
     *
     * @param optionRBs RadioButton used
     */
    private void bindRadioButtons(final RadioButton[] optionRBs) {

        // Enforces a single choice by hand: a click unchecks every button and then checks the
        // clicked one. With three buttons, clicking the second gives false, true, false.
        for (int j = 0; j < optionRBs.length; j++) {

            final int finalJ = j;

            optionRBs[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int k = 0; k < optionRBs.length; k++) {

                        optionRBs[k].setChecked(false);

                    }

                    optionRBs[finalJ].setChecked(true);
                    updateTotal();

                }
            });

        }

    }

    /**
     * Updates the total amount after every interaction
     *
     * @return Returns the new total
     */
    private Double updateTotal() {

        // Gathers one value per field, according to its kind, and combines them with the subtotal
        // according to product.totalMode.
        final DecimalFormat decFor = new DecimalFormat("0.00");
        Double itemValue = this.product.subtotal;
        ArrayList<Double> fieldValues = new ArrayList<>();
        for (InputField field : this.product.fields) {

            // Field kinds other than these four contribute nothing to fieldValues.
            if (field.fieldType.equals(OptionKind.ComboBox)) {

                Double spinnerValue = getComboBoxValue(field);
                fieldValues.add(spinnerValue);

            }

            if (field.fieldType.equals(OptionKind.RadioButton)) {

                Double radioButtonValue = getCheckedRadioValue(field);
                fieldValues.add(radioButtonValue);

            }

            if (field.fieldType.equals(OptionKind.CheckBox)) {

                Double checkBoxValue = calculateCheckBoxOptionPrice(field);
                fieldValues.add(checkBoxValue);

            }
            if (field.fieldType.equals(OptionKind.Counter)) {

                Double counterValue = calculateCounterOptionPrice(field);
                fieldValues.add(counterValue);

            }

        }

        // With subtotal 5.00 and field values 1.00 and 0.50: SelectedValue gives 6.50, and
        // SumAllQuantities with quantity 2 gives (5.00 + 1.50) × 2 = 13.00.
        switch (this.product.totalMode) {

            case SelectedValue:

                for (Double value : fieldValues) {

                    itemValue += value;

                }

                break;
            case SumAllQuantities:

                for (Double value : fieldValues) {

                    itemValue += value;

                }

                itemValue = quantity * itemValue;
                break;
            // Starting from the subtotal, keeps the largest value and multiplies it by the number
            // of non-zero field values. Subtotal 5 with values 1, 0 and 7 gives 7 × 2 = 14; if
            // every value is 0, the count is 0 and so is the total.
            case SumHighestValueByQuantity: {

                int valueCounter = 0;

                for (Double value : fieldValues) {

                    if (value > itemValue) {

                        itemValue = value;

                    }

                    if (value != 0) {

                        valueCounter++;

                    }

                }

                itemValue = valueCounter * itemValue;
                break;
            }
            // Keeps the largest of the subtotal and the field values: 5 with values 1 and 7 gives
            // 7.
            case HighestValue:

                for (Double value : fieldValues) {

                    if (value > itemValue) {

                        itemValue = value;

                    }

                }

                break;
        }

        String stValue = getContext().getResources().getString(R.string.product_xml_value_real);
        // The label uses two decimals with the default locale's separator, so 6.5 shows as 6.50.
        valueText.setText(stValue + decFor.format(itemValue));

        // Returns the unrounded value: 6.499 is returned as is, while the label shows 6.50.
        return itemValue;

    }

    /**
     * Returns the selected item's value
     *
     * @param field Selected item
     * @return Selected value
     */
    private Double getComboBoxValue(InputField field) {

        // Returns the price of the item at the spinner's current position, read from the spinner
        // registered by addComboBoxOption.
        String keyId = "Option" + field.index + "ComboBox";

        Spinner spinner = findViewById(elementIds.get(keyId));
        int selected = spinner.getSelectedItemPosition();

        return field.items.get(selected).price;

    }

    /**
     * Adds a comboBox to the dialog
     *
     * @param field Dialog item field
     */
    private void addComboBoxOption(InputField field) {

        // Builds a spinner of item texts. The preselected entry is the last item with a count
        // above zero: counts 0, 1, 1 select index 2; with no such item, index 0 is selected.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_combobox, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);
        TextView optionTitle = optionView.findViewById(R.id.optionXMLComboBoxTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();

        Spinner optionSpinner = optionView.findViewById(R.id.optionXMLComboBoxSpinner);
        String[] options = new String[nOptions];
        optionSpinner.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.spinner_transparent));
        int defaultSelected = 0;

        for (int i = 0; i < nOptions; i++) {

            options[i] = field.items.get(i).getText();

            if (field.items.get(i).getCount() > 0) {

                defaultSelected = i;

            }

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, options);
        optionSpinner.setAdapter(adapter);

        optionSpinner.setSelection(defaultSelected);
        optionSpinner.setFocusable(true);
        optionSpinner.setFocusableInTouchMode(true);
        // The generated ID is registered under "Option<field.index>ComboBox" so getComboBoxValue
        // and selectComboBoxElement can find the spinner.
        optionSpinner.setId(Spinner.generateViewId());

        addSpinnerListener(optionSpinner);

        String keyId = "Option" + field.index + "ComboBox";
        elementIds.put(keyId, optionSpinner.getId());

        optionsLayout.addView(optionView);

    }

    /**
     * Count the sum of the selected items' price
     *
     * @param field Selected item
     * @return Sum Value
     */
    private Double sumSelectedCheckBoxesValue(InputField field) {

        // Adds the prices of the checked boxes: checked 1.0 and 0.5 give 1.5, and none checked
        // gives 0.0.
        Double totalItemValue = 0.0;

        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;
            boolean isCheckBoxChecked = ((CheckBox) findViewById(elementIds.get(keyId))).isChecked();

            if (isCheckBoxChecked) {

                totalItemValue += element.getPrice();

            }

        }

        return totalItemValue;

    }

    /**
     * Adds a radiobutton option to the dialog
     *
     * @param field Dialog item field
     */
    private void addRadioOption(InputField field) {

        // Portrait radio layout: item j goes to column j mod 3. Preselection, registration and
        // binding match addRadioOptionGrid.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_radiobutton, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);

        TextView optionTitle = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();
        final RadioButton[] optionRBs = new RadioButton[nOptions];
        LinearLayout optionLL1 = optionView.findViewById(R.id.optionXMLRadioGroup1);
        LinearLayout optionLL2 = optionView.findViewById(R.id.optionXMLRadioGroup2);
        LinearLayout optionLL3 = optionView.findViewById(R.id.optionXMLRadioGroup3);
        int borderNumber1 = 0;
        int borderNumber2 = 1;
        int borderNumber3 = 2;

        for (int j = 0; j < nOptions; j++) {

            optionRBs[j] = new RadioButton(getContext());
            optionRBs[j].setText(field.items.get(j).getText());
            optionRBs[j].setId(RadioButton.generateViewId());

            if (field.items.get(j).getCount() > 0) {

                optionRBs[j].setChecked(true);

            }

            String keyId = "Option" + field.index + "Element" + field.items.get(j).index;
            elementIds.put(keyId, optionRBs[j].getId());

            if (j == borderNumber1) {

                optionLL1.addView(optionRBs[j]);

            } else if (j == borderNumber2) {

                optionLL2.addView(optionRBs[j]);

            } else if (j == borderNumber3) {

                optionLL3.addView(optionRBs[j]);
                borderNumber1 += 3;
                borderNumber2 += 3;
                borderNumber3 += 3;

            }

        }

        bindRadioButtons(optionRBs);
        ensureRadioChecked(optionRBs);

        optionsLayout.addView(optionView);

    }

    /**
     * Selects the first RadioButton when none is selected
     *
     * @param optionRBs RadioButton used
     */
    private void ensureRadioChecked(RadioButton[] optionRBs) {

        // If no button is checked, the first one is checked. If several are checked, they are left
        // as they are.
        Boolean inputOK = false;

        for (int count = 0; count < optionRBs.length; count++) {

            if (optionRBs[count].isChecked()) {

                inputOK = true;

            }

        }

        if (!inputOK) {

            optionRBs[0].setChecked(true);

        }

    }

    /**
     * Script to call when to the decrement of a counter screen is clicked
     * Keeps the amounts from going below zero
     *
     * @param minusCounterButtons The decrement button
     * @param counterTextView     TextView with the quantity
     * @param field               The interacted field
     */
    private void bindDecrementButtons(final Button[] minusCounterButtons, final TextView[] counterTextView, final InputField field) {

        // elementIndex runs alongside j, and each listener captures its own copy, so each minus
        // button changes only its own counter.
        final String keyId = "Option" + field.index + "CounterAmount";
        int elementIndex = 0;

        for (int j = 0; j < minusCounterButtons.length; j++) {

            final int finalJ = elementIndex;

            minusCounterButtons[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int counterValue = Integer.parseInt(counterTextView[finalJ].getText().toString());
                    int counterTotal = counterAmounts.get(keyId);
                    counterTotal--;

                    // A decrement needs the element's counter above 0 and the option total still
                    // at or above 0. With counters 2 and 0, minus on the second sees 0 and does
                    // nothing.
                    if (counterTotal >= 0 && counterValue > 0) {

                        counterTextView[finalJ].setText(String.valueOf(counterValue - 1));
                        // Remove followed by put leaves the same result as a single put of the new
                        // total.
                        counterAmounts.remove(keyId);
                        counterAmounts.put(keyId, counterTotal);

                    }

                    // The total is recomputed even when the click was ignored.
                    updateTotal();

                }
            });

            elementIndex++;

        }

    }

    /**
     * Reads the counters of a counter option and computes its value
     *
     * @param field Chosen option
     * @return Option value
     */
    private Double calculateCounterOptionPrice(final InputField field) {

        // Builds two lists in item order, quantities read from the counter texts and prices from
        // the elements, which computeCounterPrice pairs by position.
        ArrayList<Double> itemsPrice = new ArrayList<>();
        ArrayList<Integer> quantities = new ArrayList<>();
        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;
            TextView counter = findViewById(elementIds.get(keyId));
            String unconvertedValue = counter.getText().toString();
            int convertedValue = Integer.parseInt(unconvertedValue);
            quantities.add(convertedValue);
            itemsPrice.add(element.getPrice());

        }

        return computeCounterPrice(field, itemsPrice, quantities);

    }

    /**
     * Script to call when to the increment of a counter screen is clicked
     * Limit the maximum amount to the configured one
     *
     * @param plusCounterButtons The increment button
     * @param counterTextView    TextView with the quantity
     * @param field              The interacted field
     */
    private void bindIncrementButtons(final Button[] plusCounterButtons, final TextView[] counterTextView, final InputField field) {

        // Each plus listener captures its own element index, as in bindDecrementButtons. Nothing
        // limits a single counter by itself; only the option total is capped.
        final String keyId = "Option" + field.index + "CounterAmount";
        int elementIndex = 0;

        for (int j = 0; j < plusCounterButtons.length; j++) {

            final int finalJ = elementIndex;

            plusCounterButtons[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int counterValue = Integer.parseInt(counterTextView[finalJ].getText().toString());
                    int counterTotal = counterAmounts.get(keyId);
                    counterTotal++;

                    // An increment is accepted only while the running total of all counters in
                    // this option stays at or below field.maximum. The running total is read from
                    // counterAmounts, not recomputed from the views.
                    if (counterTotal <= field.maximum) {

                        counterTextView[finalJ].setText(String.valueOf(counterValue + 1));
                        counterAmounts.remove(keyId);
                        counterAmounts.put(keyId, counterTotal);

                    }

                    updateTotal();

                }
            });

            elementIndex++;

        }

    }

    /**
     * Adds a counter to display in the dialog
     *
     * @param field Dialog item field
     */
    private void addCounterOptionCompact(InputField field) {

        // Portrait counter layout: all counters go into one list, with the same setup,
        // registration and seeding as addCounterOptionGrid.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View optionView = inflater.inflate(R.layout.product_option_counter, optionsLayout, false);
        optionsLayout.setVisibility(View.VISIBLE);

        TextView optionTitle = optionView.findViewById(R.id.optionXMLRadioButtonTitle);
        optionTitle.setText(field.label);

        int nOptions = field.items.size();
        // One counter layout per element
        final LinearLayout[] optionElementLayout = new LinearLayout[nOptions];

        final Button[] optionMinusCounterButton = new Button[nOptions];
        final TextView[] optionQuantityCounterTextView = new TextView[nOptions];
        final Button[] optionPlusCounterButton = new Button[nOptions];
        final TextView[] optionDescriptionTextView = new TextView[nOptions];

        LinearLayout optionLL = optionView.findViewById(R.id.optionXMLCounterLinearLayout);

        String counterKeyId = "Option" + field.index + "CounterAmount";
        int counterCounter = 0;

        for (int j = 0; j < nOptions; j++) {

            final OptionElement element = field.items.get(j);

            View counterLayoutView = inflater.inflate(R.layout.counter_layout, optionLL, false);
            optionElementLayout[j] = counterLayoutView.findViewById(R.id.optionXMLCounterElementLayout);

            optionMinusCounterButton[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterMinusButton);
            optionMinusCounterButton[j].setText("-");

            optionQuantityCounterTextView[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterValueText);
            optionQuantityCounterTextView[j].setText(String.valueOf(element.count));
            counterCounter += element.count;
            optionQuantityCounterTextView[j].setId(TextView.generateViewId());

            String keyId = "Option" + field.index + "Element" + element.index;
            elementIds.put(keyId, optionQuantityCounterTextView[j].getId());

            optionPlusCounterButton[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterPlusButton);
            optionPlusCounterButton[j].setText("+");

            optionDescriptionTextView[j] = optionElementLayout[j].findViewById(R.id.optionXMLCounterDescriptionText);
            optionDescriptionTextView[j].setText(element.getText());

            optionLL.addView(optionElementLayout[j]);

        }

        bindIncrementButtons(optionPlusCounterButton, optionQuantityCounterTextView, field);
        bindDecrementButtons(optionMinusCounterButton, optionQuantityCounterTextView, field);
        counterAmounts.put(counterKeyId, counterCounter);

        optionsLayout.addView(optionView);
    }

    /**
     * Updates the total whenever a combobox item is selected
     *
     * @param spinner The combobox spinner
     */
    private void addSpinnerListener(Spinner spinner) {
        // Every combobox selection recomputes the total; getComboBoxValue reads the selection from
        // the spinner itself.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                updateTotal();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shows the list of current errors in an alert
     *
     * @param message The dialog title
     */
    private void showErrorDialog(String message) {

        // One bullet per error, with colons removed, so "Quantidade: - …" becomes "Quantidade -
        // …". The errors appear in HashMap key order, which is not defined.
        String errorMessage = "";

        for (String errorString : errors.keySet()) {

            errorMessage += "• " + errors.get(errorString).replace(":", "") + "\n\n";

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(message)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.stOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });

        // show() creates and displays the alert; the reference kept is the shown instance.
        alertDialog = builder.create();
        alertDialog = builder.show();
        // Styling comes after show() because AlertDialog.getButton returns null until the dialog
        // has been created.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);

    }

    /**
     * Refresh or add a new error message to the list of errors
     *
     * @param keyId        Error key, to check if need to refresh or add
     * @param errorMessage Error message body
     */
    private void putError(String keyId, String errorMessage) {

        // A key holds only one message at a time: a newer message for the same key replaces the
        // older one.
        if (errors.containsKey(keyId)) {

            errors.remove(keyId);
            errors.put(keyId, errorMessage);

        } else {

            errors.put(keyId, errorMessage);

        }

    }

    /**
     * Remove an error message to the list of errors
     *
     * @param keyId Error key, to check if need to remove
     */
    private void removeError(String keyId) {

        // Removing an absent key does nothing.
        if (errors.containsKey(keyId)) {

            errors.remove(keyId);

        }

    }

    /**
     * Returns the given text followed by a separator
     *
     * @param text Label text
     * @return Text and separator
     */
    private String formatLabelText(String text) {

        // Adds the same " - " separator as formatLabel, for labels that are not field labels.
        return (text + " - ");

    }

    /**
     * Counts the ticks on a checkbox
     * Limit the maximum amount to the configured one
     *
     * @param checkBox   The clicked checkbox
     * @param field      The interacted field
     * @param keyCheckId The field associated id
     */
    private void bindCheckBox(final CheckBox checkBox, final InputField field, final String keyCheckId) {

        // Keeps checkBoxAmounts in step with user clicks and enforces field.maximum as the user
        // ticks boxes.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // By the time the click listener runs, the checkbox state has already toggled. A
                // change that would push the count below 0 or above field.maximum is undone by
                // resetting the box.
                int checkedCount = checkBoxAmounts.get(keyCheckId);
                int maximumItems = field.maximum;
                int change = 0;

                if (checkBox.isChecked()) {

                    change = 1;

                } else {

                    change = -1;

                }

                // For example, with 2 boxes ticked and field.maximum 2, ticking a third gives 3.
                // The box is then unchecked again, and the stored count stays 2.
                int newCount = checkedCount + change;
                boolean accepted = false;

                // An untick can only fail if the stored count is already 0; the box is then ticked
                // again.
                if (change == -1) {

                    if (newCount >= 0) {

                        accepted = true;

                    } else {

                        checkBox.setChecked(true);

                    }

                } else {

                    if (newCount <= maximumItems) {

                        accepted = true;

                    } else {

                        checkBox.setChecked(false);

                    }

                }

                if (accepted) {

                    checkBoxAmounts.remove(keyCheckId);
                    checkBoxAmounts.put(keyCheckId, newCount);

                }

                // The total is recomputed whether or not the change was accepted.
                updateTotal();

            }
        });

    }

    /**
     * Computes a checkbox option's value according to its value source
     *
     * @param field Chosen option
     * @return Option value
     */
    private Double calculateCheckBoxOptionPrice(final InputField field) {

        // SelectedValue and SumAllQuantities both sum the checked prices, since a box counts once.
        // SumHighestValueByQuantity with checked prices 1.0 and 2.5 gives 2 × 2.5 = 5.0, and
        // HighestValue gives 2.5.
        switch (field.valueSource) {

            case SelectedValue:
                return this.sumSelectedCheckBoxesValue(field);
            case SumHighestValueByQuantity:
                int checkedCounter = countCheckedCheckBoxes(field);
                Double highestValue = maximumCheckedPrice(field);
                return checkedCounter * highestValue;
            case SumAllQuantities:
                return this.sumSelectedCheckBoxesValue(field);
            case HighestValue:
                return this.maximumCheckedPrice(field);
        }

        // Any value source not listed above falls back to the plain sum of checked prices.
        return this.sumSelectedCheckBoxesValue(field);

    }

    /**
     * Sums the prices of the checked radio buttons of an option
     *
     * @param field Chosen option
     * @return Option value
     */
    private Double getCheckedRadioValue(final InputField field) {

        // Adds the prices of every checked button. This is normally one price, but several
        // preselected buttons would all count until the user clicks.
        Double totalItemValue = 0.0;

        for (OptionElement element : field.items) {

            String keyId = "Option" + field.index + "Element" + element.index;
            boolean isRBChecked = ((RadioButton) findViewById(elementIds.get(keyId))).isChecked();

            if (isRBChecked) {

                totalItemValue += element.getPrice();

            }

        }

        return totalItemValue;

    }

    /**
     * Computes a counter option's value according to its value source
     *
     * @param field      Chosen option
     * @param prices     The list of prices
     * @param quantities Quantities set on each counter
     * @return Option value
     */
    private Double computeCounterPrice(final InputField field, ArrayList<Double> prices, ArrayList<Integer> quantities) {

        // value starts at 0.0, so the highest-price modes never return a price at or below zero. i
        // is shared with the for-each loops below, which advance it by hand to stay aligned with
        // quantities.
        Double value = 0.0;
        int i = 0;

        switch (field.valueSource) {

            // Each element with a non-zero count adds its price once: prices 1.0 and 2.0 with
            // counts 3 and 0 give 1.0.
            case SelectedValue:

                for (Double price : prices) {

                    if (quantities.get(i) != 0) {
                        value += price;
                    }
                    i++;

                }

                break;
            // Price times count for each element: 1.0 × 3 + 2.0 × 0 = 3.0.
            case SumAllQuantities:

                for (i = 0; i < prices.size(); i++) {

                    double elementQuantity = quantities.get(i);
                    double costValue = prices.get(i);
                    value += costValue * elementQuantity;

                }

                break;
            // The highest price among counted elements, times the total count: prices 1.0 and 2.0
            // with counts 1 and 2 give 2.0 × 3 = 6.0.
            case SumHighestValueByQuantity:
                int totalQuantity = 0;

                for (i = 0; i < prices.size(); i++) {

                    Double costValue = prices.get(i);
                    int elementQuantity = quantities.get(i);
                    totalQuantity += elementQuantity;

                    if ((costValue > value) && (elementQuantity != 0)) {
                        value = costValue;
                    }

                }

                value = totalQuantity * value;
                break;
            // The highest price among elements with a non-zero count: counts 3 and 0 give 1.0, and
            // counts 1 and 2 give 2.0.
            case HighestValue:

                for (Double price : prices) {
                    int elementQuantity = quantities.get(i);
                    if ((price > value) && (elementQuantity != 0)) {
                        value = price;
                    }
                    i++;

                }

                break;
        }

        return value;

    }

    /**
     * Returns the text of a string resource
     *
     * @param resourceId The resource Id to be translated
     * @return Returned string
     */
    private String getResString(int resourceId) {

        // Looks up a string resource in the dialog context's resources; used for the localized
        // error texts.
        return getContext().getResources().getString(resourceId);

    }
}
