package app.data;

import java.util.ArrayList;

public class Category {
    private int id;
    private String code;
    private String note;
    private int mode;
    private double total;
    private String name;
    private String description;
    private int sortOrder;
    private byte[] image;
    private ArrayList<ReceiptItem> items;

    public void setTotal(double total) {
        this.total = total;
    }

    public Category(int id, String name, String description, int sortOrder, byte[] image, ArrayList<ReceiptItem> items, double total, int mode, String note, String code) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.description = description;
        this.sortOrder = sortOrder;
        this.total = total;
        this.items = items;
        this.mode = mode;
        this.note = note;
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setNote(String note) {
        this.note = note;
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

    public String getCode() {
        return code;
    }

    public int getMode() {
        return mode;
    }

    public String getNote() {
        return note;
    }

    public double getTotal() {
        return total;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
