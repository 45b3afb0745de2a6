package app.core.common.adapters;

import android.content.Context;

import java.util.ArrayList;

/**
 * The orders grid: the same cells as the tables grid.
 */
public class OrderGridAdapter extends TablesAdapter {

    public OrderGridAdapter(Context context, ArrayList<OrderItem> items) {
        super(context, items);
    }
}
