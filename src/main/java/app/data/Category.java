/*
 * Holds one order record that ReceiptPrinter reads as the current order: identity, name and
 * description, status and type codes, an image, seller and tax number, a stored total and its
 * ReceiptItem lines.
 */
package app.data;

import java.util.ArrayList;

public class Category {
    private int id;
    private String seller;
    private String taxNumber;
    private int status;
    private double total;
    private String name;
    private String description;
    private int type;
    private byte[] image;
    /**
     * getItems returns this same list, so callers that add or remove lines change this order.
     * ReceiptPrinter stops printing at the first line whose total is zero.
     */
    private ArrayList<ReceiptItem> items;

    /**
     * The total is stored as given and never recomputed from items, so callers must keep the two
     * in step.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    /**
     * Arguments come in a different order from the fields, with total, status, taxNumber and
     * seller last, so match positions carefully when calling.
     */
    public Category(int id, String name, String description, int type, byte[] image, ArrayList<ReceiptItem> items, double total, int status, String taxNumber, String seller) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.description = description;
        this.type = type;
        this.total = total;
        this.items = items;
        this.status = status;
        this.taxNumber = taxNumber;
        this.seller = seller;
    }

    public String getDescription() {
        return description;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public byte[] getImage() {
        return image;
    }

    public ArrayList<ReceiptItem> getItems() {
        return items;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSeller() {
        return seller;
    }

    public int getStatus() {
        return status;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public double getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }
}
