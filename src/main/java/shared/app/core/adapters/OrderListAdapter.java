/*
 * Binds OrderListItems to item_order_row rows, with orderId choosing the kind: non-zero shows only
 * image and label, zero shows quantity, label and total. The printed flag sets the text colour and
 * the background.
 */
package shared.app.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.torvelio.comandas.R;

/**
 * Rows of MainActivity's order list: order rows show their image and description, line rows their
 * quantity, label and total, with printed lines greyed.
 */
public class OrderListAdapter extends ArrayAdapter<OrderListItem> {

    public OrderListAdapter(Context context, ArrayList<OrderListItem> items) {
        // Resource 0 is never used, because getView inflates its own row and does not call the
        // superclass.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_order_row, parent, false);
        OrderListItem item = getItem(position);
        // Every view's visibility, content and colour is set on each call, since a recycled row
        // may have held the other kind of item.
        boolean order = item.getOrderId() != 0;

        ImageView image = row.findViewById(R.id.rowImage);
        image.setVisibility(order ? View.VISIBLE : View.GONE);
        image.setImageBitmap(item.getImage());
        TextView quantity = row.findViewById(R.id.rowQty);
        quantity.setVisibility(order ? View.GONE : View.VISIBLE);
        quantity.setText(item.getQuantity());
        TextView total = row.findViewById(R.id.rowTotal);
        total.setVisibility(order ? View.GONE : View.VISIBLE);
        total.setText(item.getTotal());
        TextView label = row.findViewById(R.id.rowLabel);
        label.setText(item.getLabel());

        // Printed lines get dark grey text on linePrinted; others get textDark on transparent,
        // which undoes a recycled printed row.
        int color = getContext().getResources().getColor(item.isPrinted() ? R.color.colorDarkGrey : R.color.textDark);
        quantity.setTextColor(color);
        label.setTextColor(color);
        total.setTextColor(color);
        row.setBackgroundResource(item.isPrinted() ? R.color.linePrinted : android.R.color.transparent);
        return row;
    }
}
