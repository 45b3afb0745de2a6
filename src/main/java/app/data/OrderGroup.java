package app.data;

/**
 * Links an order to the main order it is grouped under.
 */
public class OrderGroup {
    private final int id;
    private final int mainOrderId;
    private final int orderId;

    public OrderGroup(int id, int mainOrderId, int orderId) {
        this.id = id;
        this.mainOrderId = mainOrderId;
        this.orderId = orderId;
    }

    public int getMainOrderId() {
        return mainOrderId;
    }

    public int getOrderId() {
        return orderId;
    }
}
