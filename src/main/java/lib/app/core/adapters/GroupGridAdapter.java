/*
 * Shows each GroupItem as an item_text tile labelled by its toString; group tiles (flag 2) get the
 * cell background and all others cell_marked.
 */
package lib.app.core.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pt.torvelio.comandas.R;

/**
 * Text tiles of the groups strip; the Begin/Back tile has its own background.
 */
public class GroupGridAdapter extends ArrayAdapter<GroupItem> {

    public GroupGridAdapter(Context context, ArrayList<GroupItem> items) {
        super(context, R.layout.item_text, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View tile = super.getView(position, convertView, parent);
        // Set on every call, since a recycled tile keeps the last item's background.
        tile.setBackgroundResource(getItem(position).getFlag() == 2 ? R.drawable.cell : R.drawable.cell_marked);
        return tile;
    }
}
