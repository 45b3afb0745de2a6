/*
 * Builds a row of dashes: createDashes(3) gives three dashes, a length of 0 gives 48, and a
 * negative length gives an empty string.
 */
package printer.escpos;

public class Separator {

    public static String createDashes(int length) {
        if (length == 0) {
            length = 48;
        }
        StringBuilder dashes = new StringBuilder();
        for (int i = 0; i < length; i++) {
            dashes.append("-");
        }
        return dashes.toString();
    }
}
