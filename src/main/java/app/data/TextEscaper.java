package app.data;

/**
 * Keeps free text from being read as printer markup: "&", "<" and "[" become entities, which the
 * markup parser turns back into the characters when it prints the text.
 */
public class TextEscaper {

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("[", "&#91;");
    }

    public static String unescape(String text) {
        return text.replace("&#91;", "[").replace("&lt;", "<").replace("&amp;", "&");
    }
}
