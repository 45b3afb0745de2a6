/*
 * Holds an id, name, image bytes and status set once by the constructor and exposed only through
 * getters; PrintSession keeps lists of these as its tables and picks one by id.
 */
package app.data;

public class Product {
    private int id;
    private String name;
    private byte[] image;
    private int status;

    public Product(int id, String code, String name, byte[] image, int status)
    {
        this.id = id;
        this.name = name;
        this.image = image;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public byte[] getImage() {
        return image;
    }

    public int getStatus() {
        return status;
    }
}
