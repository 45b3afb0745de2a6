/*
 * Pairs a total amount with a list of Payment entries; the list is stored and returned as the same
 * reference.
 */
package app.data;

import java.util.ArrayList;

public class PaymentResult {

    private double amount = 0.0;
    private ArrayList<Payment> items;

    public PaymentResult(double amount, ArrayList<Payment> items) {
        this.amount = amount;
        this.items = items;
    }

    public ArrayList<Payment> getItems() {
        return items;
    }

    public double getAmount() {
        return amount;
    }
}
