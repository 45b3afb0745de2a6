/*
 * Read-only pair of an int value and a name; the constructor takes the value first.
 */
package app.data;

public class NamedValue {

    private String name;

    private int value;

    public NamedValue(int value, String name) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

}
