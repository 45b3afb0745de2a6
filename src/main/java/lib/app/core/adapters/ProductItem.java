/*
 * One product cell: the id serves as the grid's item id, the code and name are what the filter
 * matches, and the bitmap is drawn in the cell.
 */
package lib.app.core.adapters;

import android.graphics.Bitmap;

/**
 * A cell of the products grid.
 */
public class ProductItem {
    private int id;
    private String code;
    private String name;
    private Bitmap image;

    public ProductItem(int id, String code, String name, Bitmap image) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Bitmap getImage() {
        return image;
    }
}
