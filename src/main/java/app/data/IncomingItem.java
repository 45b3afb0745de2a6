package app.data;

public class IncomingItem {
    private String name;
    private double scale;
    private double margin;
    private String footer;
    private int width;
    private String header;
    private int height;
    private String label;
    private boolean enabled;
    private String trailer;

    /**
     * Several fields take arguments with other names: width takes copies, height takes width,
     * footer takes deliveryNumber, label takes orientation, trailer takes d, and enabled takes
     * showQrCode.
     */
    public IncomingItem(int index, int copies, int width, String name, String deliveryNumber, double scale, double margin, int length, boolean singleDocument, boolean separateByTable, String orientation, String header, String d, boolean showQrCode) {
        this.width = copies;
        this.height = width;
        this.name = name;
        this.scale = scale;
        this.margin = margin;
        this.footer = deliveryNumber;
        this.label = orientation;
        this.header = header;
        this.trailer = d;
        this.enabled = showQrCode;
    }

    public void setAutoCut(boolean autoCut) {
    }

    public void setEnabled(boolean enabled) {
    }

    /**
     * The setters below replace the values set in the constructor, with no range or null checks.
     */
    public void setMargin(double margin) {
        this.margin = margin;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public int getWidth() {
        return width;
    }

    public double getMargin() {
        return margin;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public String getFooter() {
        return footer;
    }

    public double getScale() {
        return scale;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getHeader() {
        return header;
    }

    public String getTrailer() {
        return trailer;
    }

    public String getLabel() {
        return label;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
