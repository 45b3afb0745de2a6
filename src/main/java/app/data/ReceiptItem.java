/*
 * Holds one receipt line: product and line identity, code, description, option code and label,
 * remark, seller, quantity, line total, and printed and deleted flags. ReceiptPrinter reads the
 * code, description, quantity, total and remark to lay out each printed row.
 */
package app.data;

public class ReceiptItem {
    private int productId;
    private int id;
    private String description;
    private String code;
    private String optionLabel;
    /**
     * Printed on its own row below the line, with any line breaks turned into spaces.
     */
    private String remark;
    private String seller;
    /**
     * Line total rather than unit price. The receipt derives the unit value as total divided by
     * quantity, and a line whose total is zero ends the printed item list.
     */
    private double total;
    /**
     * May be fractional. The receipt prints it with two decimals and counts any quantity below 1
     * as one item.
     */
    private double quantity;
    /**
     * printed and lineNumber have getters but no setters, so they are fixed at construction.
     */
    private boolean printed;
    private boolean deleted;
    private String optionCode;
    private int lineNumber;

    /**
     * Arguments come in a different order from the fields: quantity is second, and the option
     * code, option label, seller and line number come last, so match positions carefully.
     */
    public ReceiptItem(int id, double quantity, int productId, String code, String description, double total, String remark, boolean printed, boolean deleted, String optionCode, String optionLabel, String seller, int lineNumber) {
        this.id = id;
        this.quantity = quantity;
        this.code = code;
        this.productId = productId;
        this.description = description;
        this.total = total;
        this.remark = remark;
        this.printed = printed;
        this.deleted = deleted;
        this.optionCode = optionCode;
        this.optionLabel = optionLabel;
        this.seller = seller;
        this.lineNumber = lineNumber;
    }

    public String getCode() {
        return code;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getId() {
        return id;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getRemark() {
        return remark;
    }

    public double getTotal() {
        return total;
    }

    public int getProductId() {
        return productId;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getSeller() {
        return seller;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setOptionLabel(String optionLabel) {
        this.optionLabel = optionLabel;
    }

    public String getOptionLabel() {
        return optionLabel;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
