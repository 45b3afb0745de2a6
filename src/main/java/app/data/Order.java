/*
 * Holds an order's input fields, a FieldConfig, totals and a note; toText joins each field's built
 * value and then handles the note.
 */
package app.data;

import java.util.ArrayList;
import java.util.Iterator;

public class Order implements Cloneable {

    public String name;

    public String remark;

    public ArrayList<InputField> fields = new ArrayList<>();

    public FieldConfig settings;

    public AggregateMode totalMode;
    public double subtotal;
    public double total;

    public String note;

    public Order() {
        settings = new FieldConfig();
        totalMode = AggregateMode.SumAllQuantities;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the fields list and settings.
     */
    public Object clone() throws CloneNotSupportedException{
        return super.clone();
    }

    public FieldConfig getSettings() {
        return settings;
    }

    public double getTotal() { return total; }

    public String toText() {
        String orderContent = "";
        for (InputField field : fields) {
            orderContent += field.buildValue();
        }

        if (note == null || note.isEmpty()) {
            if (!orderContent.isEmpty()) {
                // retirar o ultimo \n
                try {
                    // With no newline lastIndexOf gives -1, substring throws, and the catch keeps
                    // the text unchanged.
                    orderContent = orderContent.substring(0, orderContent.lastIndexOf("\n"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            // Appended right after the last field line, with its own newlines turned into spaces.
            orderContent += note.replace("\n", " ");
        }

        return orderContent;
    }

}
