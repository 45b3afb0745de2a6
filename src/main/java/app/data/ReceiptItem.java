package app.data;

public class ReceiptItem {
    private int position;
    private int code;
    private String unit;
    private String name;
    private String category;
    private String remark;
    private String label;
    private double total;
    private double quantity;
    private boolean printed;
    private boolean deleted;
    private String barcode;
    private int rank;

    public ReceiptItem(int code, double quantity, int position, String name, String unit, double total, String remark, boolean printed, boolean deleted, String barcode, String category, String label, int rank) {
        this.code = code;
        this.quantity = quantity;
        this.name = name;
        this.position = position;
        this.unit = unit;
        this.total = total;
        this.remark = remark;
        this.printed = printed;
        this.deleted = deleted;
        this.barcode = barcode;
        this.category = category;
        this.label = label;
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getCode() {
        return code;
    }

    public int getRank() {
        return rank;
    }

    public String getRemark() {
        return remark;
    }

    public double getTotal() {
        return total;
    }

    public int getPosition() {
        return position;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
