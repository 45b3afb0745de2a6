/*
 * Holds one incoming order line: its order and product ids, code, description, quantity, price,
 * option code and label, remark and cancelled flag. Quantity, price, description and the option
 * code and label can be replaced through setters after construction. The ids, code, remark and
 * cancelled flag have no setters, so they keep the values given to the constructor.
 */
package app.data;

public class IncomingItem {
    private String code;
    private double quantity;
    private double price;
    private String description;
    private int orderId;
    private String optionLabel;
    private int productId;
    private String optionCode;
    private boolean cancelled;
    private String remark;

    /**
     * Of the fourteen arguments, enterpriseId, userId, quantityChanged and priceChanged are not
     * kept in any field; the rest are stored as given, nulls included.
     */
    public IncomingItem(int enterpriseId, int orderId, int productId, String code, String description, double quantity, double price, int userId, boolean quantityChanged, boolean priceChanged, String optionCode, String optionLabel, String remark, boolean cancelled) {
        this.orderId = orderId;
        this.productId = productId;
        this.code = code;
        this.quantity = quantity;
        this.price = price;
        this.description = description;
        this.optionCode = optionCode;
        this.optionLabel = optionLabel;
        this.remark = remark;
        this.cancelled = cancelled;
    }

    public void setQuantityChanged(boolean quantityChanged) {
    }

    public void setPriceChanged(boolean priceChanged) {
    }

    /**
     * No range check is made, so zero or negative prices are stored as they come.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Quantities are doubles, so fractional amounts such as 0.5 are kept as is.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrderId() {
        return orderId;
    }

    public double getPrice() {
        return price;
    }

    public int getProductId() {
        return productId;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public double getQuantity() {
        return quantity;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getOptionLabel() {
        return optionLabel;
    }

    public String getRemark() {
        return remark;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionLabel(String optionLabel) {
        this.optionLabel = optionLabel;
    }
}
