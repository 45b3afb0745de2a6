package lib.app.core.adapters;

/**
 * A grill option tile: its name over its price.
 */
public class GrillItem {
    private String code;
    private String name;
    private double price;

    public GrillItem(String code, String name, double price) {
        this.code = code;
        this.name = name;
        this.price = price;
    }

    @Override
    public String toString() {
        return String.format("%s\n%.2f", name, price);
    }
}
