/*
 * Immutable payment condition holding an id, a code and a description, each set once in the
 * constructor and read through getters.
 */
package app.data;

public class PaymentCondition {
    private final int id;
    private final String code;
    private final String description;

    public PaymentCondition(int id, String code, String description) {
        this.id = id;
        this.code = code;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
