/*
 * Immutable seller with an id, a code and a name; only the code and name have getters.
 */
package app.data;

public class Seller {
    private final int id;
    private final String code;
    private final String name;

    public Seller(int id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
