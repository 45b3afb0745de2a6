package app.data;

import android.util.Base64;

/**
 * Base64 on one line, as images and passwords travel to and from the server.
 */
public class ByteEncoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
