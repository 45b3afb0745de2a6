/*
 * Holds a catalog product: its id, code, name, price, group, barcode and grill types, grill
 * options, image bytes and notes. getOrder parses the notes with MenuParser into an Order, using
 * the product's name and price, and records in parseError whether parsing failed, which
 * hasParseError then reads. Fields without setters keep their constructor values, while the public
 * fields can be changed directly by any caller.
 */
package app.data;

import java.util.ArrayList;

public class Product2 {
    private int id;
    private String code;
    private String name;
    private double price;
    private int groupId;
    public int barcodeType;
    public int grillType;
    public ArrayList<GrillOption> grillOptions;
    public byte[] image;
    public String notes;
    /**
     * False until getOrder first runs; within this class only getOrder writes it.
     */
    public boolean parseError;

    /**
     * Only some arguments are stored.
     */
    public Product2(int id, String code, String name, int parentId, byte[] image, double price, int grillType, double quantity, String observations, int groupId, double posCounter, int barcodeType, String notes, ArrayList<GrillOption> grillOptions) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.image = image;
        this.price = price;
        this.grillType = grillType;
        this.groupId = groupId;
        this.barcodeType = barcodeType;
        this.grillOptions = grillOptions;
        this.notes = notes;
    }

    /**
     * Each call uses a new MenuParser built from notes, name and price. parseError is then
     * overwritten with the parser's getParseError result, so hasParseError reflects only the latest call.
     */
    public Order getOrder() {
        MenuParser parser = new MenuParser();
        Order order = parser.parseMenu(notes, this.name, this.price);
        this.parseError = parser.getParseError();
        return order;
    }

    public int getGrillType() {
        return grillType;
    }

    public int getBarcodeType() {
        return barcodeType;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it show in this product.
     */
    public byte[] getImage() {
        return image;
    }

    public String getNotes() {
        return notes;
    }

    public double getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }

    public ArrayList<GrillOption> getGrillOptions() {
        return grillOptions;
    }

    public boolean hasParseError() {
        return parseError;
    }
}
