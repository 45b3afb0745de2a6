/*
 * Holds an option's text, price, index and count as public fields; toLine ends the text with a
 * newline and toDetailLine adds the count in parentheses.
 */
package app.data;

public class OptionElement {
    public String text;
    public double price;
    public int index;
    public int count;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCount() {
        return count;
    }

    public double getPrice() {
        return price;
    }

    public String toLine() {
        return text + "\n";
    }

    public String toDetailLine() {
        return text + " (" + count + ")\n";
    }

    public String getText() {
        return text;
    }
}
