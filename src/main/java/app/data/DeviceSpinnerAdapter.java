/*
 * Spinner adapter that draws both the closed selection and each dropdown row from the same layout,
 * showing the one icon resource given at construction beside the item's text. The list passed in
 * is kept for text lookup and also handed to ArrayAdapter, so both read the same list object.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.torvelio.comandas.R;

public class DeviceSpinnerAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> items;
    private int iconResource;

    public DeviceSpinnerAdapter(Context context, List<String> items, int iconResource) {
        super(context, R.layout.spinner_item_device, items);
        this.context = context;
        this.items = items;
        this.iconResource = iconResource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; only a null convertView inflates a new one, and
        // icon and text are set on every call so stale content is overwritten.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.spinner_item_device, parent, false);
        }

        ImageView icon = convertView.findViewById(R.id.spinner_icon);
        TextView text = convertView.findViewById(R.id.spinner_text);

        icon.setImageResource(iconResource);
        text.setText(items.get(position));

        return convertView;
    }

}
