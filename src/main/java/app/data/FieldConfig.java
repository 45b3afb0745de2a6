package app.data;

/**
 * Defaults to a combo box editor with an empty range.
 */
public class FieldConfig {

    public EditorKind editorType;
    public Range range;
    public int count;

    public FieldConfig() {
        this.setEditorType("default");
        range = new Range();
    }

    /**
     * Case-insensitive; unknown names become ComboBox.
     */
    public void setEditorType(String type) {
        switch (type.toLowerCase()) {
            case "counter":     // Counter
                editorType = EditorKind.Counter;
                break;
            case "editbox":     // EditBox
                editorType = EditorKind.EditBox;
                break;
            default:
                editorType = EditorKind.ComboBox;
        }
    }

    public int getCount() {
        return count;
    }

}
