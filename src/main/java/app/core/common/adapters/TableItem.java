package app.core.common.adapters;

import android.graphics.Bitmap;

/**
 * A cell of the tables grid: name, image, and whether the table is busy (shown apart).
 */
public class TableItem {
    private String name;
    private Bitmap image;
    private boolean marked;

    public TableItem(String name, Bitmap image, boolean marked) {
        this.name = name;
        this.image = image;
        this.marked = marked;
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }

    public boolean isMarked() {
        return marked;
    }
}
