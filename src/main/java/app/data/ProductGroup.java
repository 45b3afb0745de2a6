/*
 * Pairs an integer result with a list of Product entries named tables, both fixed at construction
 * and exposed through getters.
 */
package app.data;

import java.util.ArrayList;

public class ProductGroup {
    private int result;
    private ArrayList<Product> tables;

    public ProductGroup(int result, ArrayList<Product> tables)
    {
        this.result = result;
        this.tables = tables;
    }

    public int getResult() {
        return result;
    }

    public ArrayList<Product> getTables() {
        return tables;
    }
}
