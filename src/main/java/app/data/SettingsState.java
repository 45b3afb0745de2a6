/*
 * Mutable holder for navigation, grid and product-listing settings: group and product lists, a
 * grid column count, a home group with a restriction flag, a show-all flag, and two navigation
 * values. It only stores and returns values, applying no checks.
 */
package app.data;

import java.util.ArrayList;

public class SettingsState {

    /**
     * Both start at 0 until set; their meaning is decided by callers.
     */
    private int backGroupId, navigationFlag;

    /**
     * Null until set; the setters keep the caller's list object and the getters return it, so
     * changes made through either side are shared.
     */
    private ArrayList<NamedValue> groups;
    private ArrayList<Product2> products;

    private int gridColumns;

    /**
     * False, like showAllProducts, until its setter runs.
     */
    private boolean restrictToHomeGroup;

    private int homeGroupId;

    private boolean showAllProducts;

    public void setRestrictToHomeGroup(boolean restrictToHomeGroup) {
        this.restrictToHomeGroup = restrictToHomeGroup;
    }

    public void setShowAllProducts(boolean showAllProducts) {
        this.showAllProducts = showAllProducts;
    }

    public ArrayList<NamedValue> getGroups() {
        return this.groups;
    }

    public void setHomeGroupId(int homeGroupId) {
        this.homeGroupId = homeGroupId;
    }

    public ArrayList<Product2> getProducts() {
        return products;
    }

    public boolean isRestrictToHomeGroup() {
        return this.restrictToHomeGroup;
    }

    public boolean isShowAllProducts() {
        return this.showAllProducts;
    }

    public int getHomeGroupId() {
        return this.homeGroupId;
    }

    public void setGroups(ArrayList<NamedValue> groups) {
        this.groups = groups;
    }

    public void setProducts(ArrayList<Product2> products) {
        this.products = products;
    }

    public void setGridColumns(int gridColumns) {
        this.gridColumns = gridColumns;
    }

    public int getGridColumns() {
        return this.gridColumns;
    }

    public int getBackGroupId() {
        return backGroupId;
    }

    public int getNavigationFlag() {
        return navigationFlag;
    }

    public void setBackGroupId(int backGroupId) {
        this.backGroupId = backGroupId;
    }

    public void setNavigationFlag(int navigationFlag) {
        this.navigationFlag = navigationFlag;
    }
}
