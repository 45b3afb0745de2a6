package app.data;

import java.util.ArrayList;

public class ProductGroup {
    private int groupId;
    private ArrayList<Product> products;

    public ProductGroup(int groupId, ArrayList<Product> products)
    {
        this.groupId = groupId;
        this.products = products;
    }

    public int getGroupId() {
        return groupId;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}
