package printer.escpos;

/**
 * Holds a model, connection type, address and name. The fields are set only in the constructor
 * and have getters only.
 */
public class DeviceInfo {
    private String model;
    private int connectionType;
    private String address;
    private String name;

    public DeviceInfo(String model, int connectionType, String address, String name) {
        this.model = model;
        this.connectionType = connectionType;
        this.address = address;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getModel() {
        return model;
    }

    public int getConnectionType() {
        return connectionType;
    }
}
