/*
 * Describes one form field with a label, its options and a kind, and builds the text it
 * contributes to an order. setType fixes the kind and its selection mode; buildValue then turns
 * options with a positive count into lines, detail lines for counters and plain lines for other
 * kinds.
 */
package app.data;

import java.util.ArrayList;

public class InputField {

    public OptionKind fieldType;
    public SelectionKind selectionMode;

    public String label;

    public ArrayList<OptionElement> items = new ArrayList<>();

    public AggregateMode valueSource;
    public int minimum;
    public int maximum;

    public int index;

    /**
     * Case-insensitive; unknown strings fall back to ComboBox. CheckBox and Counter leave
     * valueSource untouched, so it keeps any earlier value or stays null.
     */
    public void setType(String type) {
        switch (type.toLowerCase()) {
            case "combobox":            // ComboBox
                fieldType = OptionKind.ComboBox;
                selectionMode = SelectionKind.Simple;
                valueSource = AggregateMode.SelectedValue;
                break;
            case "checkbox":            // CheckBox
                fieldType = OptionKind.CheckBox;
                selectionMode = SelectionKind.Multiple;
                break;
            case "radiobutton":         // RadioButton
                fieldType = OptionKind.RadioButton;
                selectionMode = SelectionKind.Simple;
                valueSource = AggregateMode.SelectedValue;
                break;
            case "counter":             // Counter
                fieldType = OptionKind.Counter;
                selectionMode = SelectionKind.Multiple;
                break;
            default:
                fieldType = OptionKind.ComboBox;
                selectionMode = SelectionKind.Simple;
                valueSource = AggregateMode.SelectedValue;
        }
    }

    public String getLabel() {
        return label;
    }

    public String buildValue() {
        int selectedCount = 0;

        for (OptionElement option : items) {
            if (option.count > 0)
                selectedCount++;
        }

        String value = "";

        // No option with a positive count gives an empty string.
        if (selectedCount != 0) {
            if (fieldType == OptionKind.Counter) {
                for (OptionElement currentElement : items) {
                    if (currentElement.count > 0)
                        value += currentElement.toDetailLine();
                }
            }
            else {
                for (OptionElement currentElement : items) {
                    // Only a count of exactly 1 prints here, so a checkbox option with count 2
                    // counts as selected yet adds nothing.
                    if (currentElement.count == 1)
                        value += currentElement.toLine();
                }
            }
        }

        return value;
    }
}
