package app.data;

import java.util.ArrayList;

/**
 * The sellers, whether the waiter picks one for a new order, and the seller used otherwise.
 */
public class SellerList {
    private final String defaultSeller;
    private final boolean sellerSelection;
    private final ArrayList<Seller> sellers;

    public SellerList(String defaultSeller, boolean sellerSelection, ArrayList<Seller> sellers) {
        this.defaultSeller = defaultSeller;
        this.sellerSelection = sellerSelection;
        this.sellers = sellers;
    }

    public String getDefaultSeller() {
        return defaultSeller;
    }

    public boolean hasSellerSelection() {
        return sellerSelection;
    }

    public ArrayList<Seller> getSellers() {
        return sellers;
    }
}
