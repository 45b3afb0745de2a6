package app.data;

/**
 * A quantity and a price. Both can change through the setters, and zero or negative values are
 * kept without any check.
 */
public class Payment {

    private int quantity;
    private double price;

    public Payment(int quantity, double price) {
        this.quantity = quantity;
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
