package shared.app.core.adapters;

import android.graphics.Bitmap;

/**
 * A row of MainActivity's order list: either an order grouped under the current one (image,
 * description and a non-zero order id) or a line of the current order (quantity, label, total and
 * whether it was printed; order id 0).
 */
public class OrderListItem {
    private Bitmap image;
    private String quantity;
    private String label;
    private String total;
    private boolean printed;
    private int orderId;

    public OrderListItem(Bitmap image, String description, int orderId) {
        this.image = image;
        this.label = description;
        this.orderId = orderId;
    }

    public OrderListItem(String quantity, String label, String total, boolean printed) {
        this.quantity = quantity;
        this.label = label;
        this.total = total;
        this.printed = printed;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return label;
    }

    public String getTotal() {
        return total;
    }

    public boolean isPrinted() {
        return printed;
    }

    public int getOrderId() {
        return orderId;
    }
}
