package app.data;

import java.util.ArrayList;

public class Catalog {
    private int count;
    private ArrayList<Category> categories;
    private ArrayList<OrderGroup> tags;

    public Catalog(int count, ArrayList<Category> categories, ArrayList<OrderGroup> tags) {
        this.count = count;
        this.categories = categories;
        this.tags = tags;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<OrderGroup> getTags() {
        return tags;
    }

    public int getCount() {
        return this.count;
    }
}
