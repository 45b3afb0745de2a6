/*
 * Four option control kinds; parseMenu matches the same names, lower-cased, as plain strings.
 */
package app.data;

public enum OptionKind {
    ComboBox,
    RadioButton,
    CheckBox,
    Counter;
}
