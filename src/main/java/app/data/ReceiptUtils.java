/*
 * Collects stateless helpers used by the receipt code. It validates CPF and CNPJ numbers through
 * one shared check-digit routine, formats text and writes files for receipts, flattens bitmaps,
 * and looks up network state and IPv4 addresses. The only fields are the two constant weight
 * tables.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiptUtils {

    /**
     * Weights are aligned to the right end of the digits. A 9-digit base uses 10 down to 2, and
     * the 10-digit base for the second digit uses 11 down to 2.
     */
    private static final int[] cpfWeights = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    /**
     * A 12-digit base uses the last twelve weights, 5 4 3 2 9 and on down to 2. The 13-digit base
     * for the second digit uses all thirteen.
     */
    private static final int[] cnpjWeights = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    /**
     * True when there is an active network that is connected or connecting. getActiveNetworkInfo
     * returns null when no network is active.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Rejects anything that is not exactly 14 digits. It then recomputes both check digits from
     * the first 12, the second over the base plus the first, and compares the rebuilt string with
     * the input.
     */
    public static boolean isValidCnpj(String cnpj) {
        if (cnpj == null || cnpj.length() != 14 || !cnpj.matches("\\d+")) {
            return false;
        }

        Integer digito1 = computeCheckDigit(cnpj.substring(0, 12), cnpjWeights);
        Integer digito2 = computeCheckDigit(cnpj.substring(0, 12) + digito1, cnpjWeights);

        return cnpj.equals(cnpj.substring(0, 12) + digito1.toString() + digito2.toString());
    }

    /**
     * Same scheme for 11 digits with a 9-digit base.
     */
    public static boolean isValidCpf(String cpf) {
        if (cpf == null || cpf.length() != 11 || !cpf.matches("\\d+")) {
            return false;
        }

        Integer firstDigit = computeCheckDigit(cpf.substring(0, 9), cpfWeights);
        Integer secondDigit = computeCheckDigit(cpf.substring(0, 9) + firstDigit, cpfWeights);

        return cpf.equals(cpf.substring(0, 9) + firstDigit.toString() + secondDigit.toString());
    }

    /**
     * Sums each digit times its right-aligned weight, then takes 11 minus the remainder mod 11.
     * Remainders of 0 and 1 give 11 and 10, which map to 0, and a remainder of 5 gives 6.
     */
    private static int computeCheckDigit(String str, int[] weight) {
        int sum = 0;
        for (int index = str.length() - 1, digit; index >= 0; index--) {
            digit = Integer.parseInt(str.substring(index, index + 1));
            sum += digit * weight[weight.length - str.length() + index];
        }
        sum = 11 - sum % 11;
        return sum > 9 ? 0 : sum;
    }

    /**
     * Returns the first dotted quad whose parts are each 0 to 255. It returns "" when the text is
     * empty or holds no such quad, and a null text throws inside the try and also gives "".
     */
    public static String findIpAddress(String text) {
        try {
            // Search the text for the first IPv4 address
            if (!text.isEmpty()) {
                String ipv4Pattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
                Matcher matcher = Pattern.compile(ipv4Pattern).matcher(text);
                if (matcher.find()) {
                    return matcher.group();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Pads with spaces on the left up to the given length, and longer input is returned whole.
     * "Quant." at 8 becomes two spaces followed by Quant.
     */
    public static String padLeft(String input, int length) {
        return String.format("%1$" + length + "s", input);
    }

    /**
     * Rounds to the given number of decimals and swaps a comma separator for a dot, so 2.5 at
     * precision 2 prints 2.50 even in comma locales.
     */
    public static String formatDecimal(double value, int precision) {
        return String.format("%." + precision + "f", value).replace(",", ".");
    }

    /**
     * Creates the subfolder if needed, and logs and gives up when it cannot. An existing file with
     * the same name is overwritten, and write errors are logged rather than thrown.
     */
    public static void writeTextFile(Context context, final String data, String fileName, String subfolder) {
        Logger.log(context, "Utils", "Creating print file...");

        File logDir = new File(context.getFilesDir(), subfolder);
        if (!logDir.exists() && !logDir.mkdirs()) {
            Logger.log(context, "Utils", "Failed to create directory: " + logDir.getAbsolutePath());
            return;
        }

        File logFile = new File(logDir, fileName);

        FileOutputStream outputStream = null;
        OutputStreamWriter writer = null;

        try {
            outputStream = new FileOutputStream(logFile, false);
            writer = new OutputStreamWriter(outputStream);
            writer.write(data);
            writer.flush();
            Logger.log(context, "Utils", String.format("File %s created.", fileName));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(context, "Utils", "Error writing file: " + e.getMessage());
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (Exception e) { }
            }
            if (outputStream != null) {
                try { outputStream.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Draws a (potentially transparent) bitmap onto a white background and
     * recycles the source. Returns the source unchanged if that fails.
     */
    public static Bitmap flattenOnWhite(Bitmap source) {
        // A null source throws at getWidth and is returned as null by the catch.
        try {
            Bitmap flat = Bitmap.createBitmap(
                    source.getWidth(),
                    source.getHeight(),
                    source.getConfig());
            flat.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(flat);
            canvas.drawBitmap(source, 0, 0, null);
            source.recycle();
            return flat;
        } catch (Exception e) {
            e.printStackTrace();
            return source;
        }
    }
}
