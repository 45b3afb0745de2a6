package app.data;

public class Product {
    private int productId;
    private String name;
    private byte[] image;
    private int position;

    public Product(int productId, String productStringId, String name, byte[] image, int position)
    {
        this.productId = productId;
        this.name = name;
        this.image = image;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public int getProductId() {
        return productId;
    }

    public byte[] getImage() {
        return image;
    }

    public int getPosition() {
        return position;
    }
}
