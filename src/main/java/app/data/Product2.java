package app.data;

import java.util.ArrayList;

public class Product2 {
    private int number;
    private String title;
    private String currency;
    private double amount;
    private int width;
    public int height;
    public int pages;
    /**
     * These fields are public, so other code can change them without going through this class.
     */
    public ArrayList<GrillOption> items;
    public byte[] logo;
    public String label;
    public boolean paid;

    /**
     * Only some arguments are stored. pages takes the width argument, width takes x, and height
     * takes y.
     */
    public Product2(int number, String title, String currency, int pages, byte[] logo, double amount, int width, double d, String logoSize, int x, double ad, int y, String label, ArrayList<GrillOption> items) {
        this.number = number;
        this.title = title;
        this.currency = currency;
        this.logo = logo;
        this.amount = amount;
        this.pages = width;
        this.width = x;
        this.height = y;
        this.items = items;
        this.label = label;
    }

    /**
     * Each call uses a new MenuParser built from label, currency and amount. paid is then
     * overwritten with the parser's getParseError result, so isPaid reflects only the latest call.
     */
    public Order charge() {
        MenuParser parser = new MenuParser();
        Order order = parser.parseMenu(label, this.currency, this.amount);
        this.paid = parser.getParseError();
        return order;
    }

    public int getPages() {
        return pages;
    }

    public int getHeight() {
        return height;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrency() {
        return currency;
    }

    public int getWidth() {
        return width;
    }

    public byte[] getLogo() {
        return logo;
    }

    public String getLabel() {
        return label;
    }

    public double getAmount() {
        return amount;
    }

    public int getNumber() {
        return number;
    }

    public ArrayList<GrillOption> getItems() {
        return items;
    }

    public boolean isPaid() {
        return paid;
    }
}
