package app.data;

/**
 * A payment mode and a value. Both can change through the setters, and zero or negative values are
 * kept without any check.
 */
public class Payment {

    private int paymentMode;
    private double value;

    public Payment(int paymentMode, double value) {
        this.paymentMode = paymentMode;
        this.value = value;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public double getValue() {
        return value;
    }

    public void setPaymentMode(int paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
