package printer.escpos;

/**
 * Holds a model, port, address and name. The fields are set only in the constructor and have
 * getters only.
 */
public class DeviceInfo {
    private String model;
    private int port;
    private String address;
    private String name;

    public DeviceInfo(String model, int port, String address, String name) {
        this.model = model;
        this.port = port;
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

    public int getPort() {
        return port;
    }
}
