/*
 * Feeds a product grid from a list and narrows it with a text filter. Every getter reads
 * filteredItems, so positions and counts always refer to the filtered view. The filter scans the
 * full list off the main thread, then publishResults swaps filteredItems and redraws the grid.
 */
package lib.app.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import pt.torvelio.comandas.R;

/**
 * Image and name cells of the products grid, in the given number of columns (0 leaves the
 * layout's). Its filter keeps the products whose name or code holds the typed text.
 */
public class ProductGridAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final ArrayList<ProductItem> items;
    /**
     * The shown subset; it is the same list object as items until a filter result is published.
     */
    private ArrayList<ProductItem> filteredItems;
    private final int columns;

    public ProductGridAdapter(Context context, ArrayList<ProductItem> items, int columns) {
        this.context = context;
        this.items = items;
        this.filteredItems = items;
        this.columns = columns;
    }

    public ArrayList<ProductItem> getFilteredItems() {
        return filteredItems;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public ProductItem getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return filteredItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (columns > 0 && parent instanceof GridView && ((GridView) parent).getNumColumns() != columns)
            ((GridView) parent).setNumColumns(columns);
        // Reuses a recycled cell; both the image and the text are rewritten below, so nothing from
        // the old product remains.
        View cell = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_cell, parent, false);
        ProductItem item = getItem(position);
        ((ImageView) cell.findViewById(R.id.cellImage)).setImageBitmap(item.getImage());
        ((TextView) cell.findViewById(R.id.cellText)).setText(item.getName());
        return cell;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes empty text, which every name contains, so it restores
                // the whole list. Lower-casing both sides with Locale.ROOT makes the match ignore
                // case whatever the device language.
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                ArrayList<ProductItem> found = new ArrayList<>();
                for (ProductItem item : items) {
                    // String.valueOf keeps a product with no name or code from throwing. Example:
                    // typing "03" keeps a product whose code is "103".
                    if (String.valueOf(item.getName()).toLowerCase(Locale.ROOT).contains(text)
                            || String.valueOf(item.getCode()).toLowerCase(Locale.ROOT).contains(text))
                        found.add(item);
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the reference rather than editing a list leaves items whole for the
                // next search.
                filteredItems = (ArrayList<ProductItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
