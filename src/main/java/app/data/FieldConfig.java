/*
 * Holds an editor kind, a Range and a quantity; the constructor defaults the kind to ComboBox and
 * creates an empty Range.
 */
package app.data;

public class FieldConfig {

    public InputKind editorType;
    public Range range;
    public int quantity;

    public FieldConfig() {
        this.setEditorType("default");
        range = new Range();
    }

    public void setEditorType(String type) {
        // Case-insensitive match; any other string, including "default", gives ComboBox.
        switch (type.toLowerCase()) {
            case "counter":     // Counter
                editorType = InputKind.Counter;
                break;
            case "editbox":     // EditBox
                editorType = InputKind.EditBox;
                break;
            default:
                editorType = InputKind.ComboBox;
        }
    }

    public int getQuantity() {
        return quantity;
    }

}
