/*
 * Static logging hook taking tag, message and indentation; calls have no effect.
 */
package app.data;

public class LogHelper {

    public static void log(String tag, String message, int indentationLevel) {
    }

}
