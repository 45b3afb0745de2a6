package app.core.common.adapters;

import android.graphics.Bitmap;

/**
 * A cell of the orders grid; the same cell as a table, marked when the order is closed.
 */
public class OrderItem extends TableItem {

    public OrderItem(String description, Bitmap image, boolean closed) {
        super(description, image, closed);
    }
}
