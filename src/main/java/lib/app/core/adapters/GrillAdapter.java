package lib.app.core.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pt.torvelio.comandas.R;

/**
 * Text tiles of the grill dialog; a picked tile shows selected.
 */
public class GrillAdapter extends ArrayAdapter<GrillItem> {

    public GrillAdapter(Context context, ArrayList<GrillItem> items) {
        super(context, R.layout.item_text, items);
    }
}
