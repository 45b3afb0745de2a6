package app.data;

import java.util.ArrayList;

/**
 * Plain holder; lists are stored and returned by reference, so callers share and can modify them.
 */
public class SettingsState {

    private int width, height;

    private ArrayList<NamedValue> options;
    private ArrayList<Product2> items;

    private int selectedIndex;

    private boolean enabled;

    private int sortOrder;

    private boolean required;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public ArrayList<NamedValue> getOptions() {
        return this.options;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ArrayList<Product2> getItems() {
        return items;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isRequired() {
        return this.required;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public void setOptions(ArrayList<NamedValue> options) {
        this.options = options;
    }

    public void setItems(ArrayList<Product2> items) {
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
