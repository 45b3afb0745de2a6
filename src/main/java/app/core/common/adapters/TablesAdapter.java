package app.core.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.torvelio.comandas.R;

/**
 * Image and name cells for the tables and orders grids. A marked cell (busy table, closed order)
 * has its own background, and a selected cell shows selected.
 */
public class TablesAdapter extends ArrayAdapter<TableItem> {

    public TablesAdapter(Context context, List<? extends TableItem> items) {
        super(context, 0, new ArrayList<TableItem>(items));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_cell, parent, false);
        TableItem item = getItem(position);
        ((ImageView) cell.findViewById(R.id.cellImage)).setImageBitmap(item.getImage());
        ((TextView) cell.findViewById(R.id.cellText)).setText(item.getName());
        cell.setBackgroundResource(item.isMarked() ? R.drawable.cell_marked : R.drawable.cell);
        return cell;
    }
}
