package app.data;

/**
 * One of a product's grill options, with the price it sets or adds.
 */
public class GrillOption {
    private final String code;
    private final String name;
    private final double price;
    private final boolean option;

    public GrillOption(String code, String name, double price, boolean option) {
        this.code = code;
        this.name = name;
        this.price = price;
        this.option = option;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }
}
