/*
 * Three constants naming kinds of editable input control.
 */
package app.data;

public enum InputKind {
    ComboBox,
    Counter,
    EditBox
}
