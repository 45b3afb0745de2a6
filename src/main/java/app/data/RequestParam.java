package app.data;

/**
 * One name and value of a server request; a null value is sent as an empty one.
 */
public class RequestParam {
    private final String name;
    private final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value != null ? value : "";
    }
}
