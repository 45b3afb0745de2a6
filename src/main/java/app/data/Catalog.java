/*
 * Bundles a result code with a list of Category objects (held as orders) and a list of OrderGroup
 * objects. The constructor sets all three, and the getters return the stored lists themselves
 * rather than copies.
 */
package app.data;

import java.util.ArrayList;

public class Catalog {
    private int result;
    private ArrayList<Category> orders;
    private ArrayList<OrderGroup> orderGroups;

    public Catalog(int result, ArrayList<Category> orders, ArrayList<OrderGroup> orderGroups) {
        this.result = result;
        this.orders = orders;
        this.orderGroups = orderGroups;
    }

    public ArrayList<Category> getOrders() {
        return orders;
    }

    public ArrayList<OrderGroup> getOrderGroups() {
        return orderGroups;
    }

    public int getResult() {
        return this.result;
    }
}
