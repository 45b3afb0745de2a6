/*
 * Sends ESC/POS commands and text over a BluetoothConnection to one BluetoothDevice, through
 * chainable methods that return this. Each writing method first checks isConnected and quietly
 * does nothing while the link is down, so connect has to succeed before output reaches the
 * printer. The codePage field set by setCodePage is resent before every printText call, together
 * with fixed font, bold and underline resets. printText also serves as a cut trigger: text that
 * parses as the hex of EscPosBuilder.CUT_PAPER_ESC feeds four lines and cuts instead of printing.
 */
package printer.escpos;

import android.bluetooth.BluetoothDevice;

import printer.bluetooth.BluetoothConnection;
import printer.bluetooth.callback.PrintCallback;

import java.io.IOException;

public class BluetoothEscPosBuilder implements PrintCallback {

    // Code page command sent before each text
    private byte[] codePage = SELECT_CODE_PAGE;
    private BluetoothDevice device;

    /**
     * Every write goes straight to this connection; the builder keeps no buffer of its own.
     */
    private BluetoothConnection connection;

    public BluetoothEscPosBuilder(BluetoothConnection connection, BluetoothDevice device) {
        this.connection = connection;
        this.device = device;
    }

    // SET TYPE CODE PAGE
    public void setCodePage(Integer codepage) {
        // byteValue keeps only the low 8 bits, so 256 sends 0. A null Integer throws on unboxing.
        // The new array replaces the default from the next printText on.
        this.codePage = new byte[]{0x1B, 0x74, codepage.byteValue()};
    }


    /**
     * Raw write with no code page or style prefix; it has the same effect as writeData.
     */
    public BluetoothEscPosBuilder writeBytes(byte[] data) {
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(data);
        return this;
    }

    public BluetoothEscPosBuilder writeData(byte[] data) {
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(data);
        return this;
    }

    /**
     * Returns true on both paths, whatever connection.connect(device) does, so isConnected is what
     * shows whether later writes will go out.
     */
    public boolean connect() {
        if (this.connection.isConnected()) {
            return true;
        }
        this.connection.connect(device);
        return true;
    }

    // Sends the full cut command
    public BluetoothEscPosBuilder cut() {
        if (!this.connection.isConnected()) {
            return this;
        }
        // The cut bytes come from CompatEscPosBuilder.CUT_PAPER_GS. The text-triggered path in
        // printText compares against a different constant.
        this.connection.write(CompatEscPosBuilder.CUT_PAPER_GS);
        return this;
    }

    public BluetoothEscPosBuilder lineFeed() {
        // Delegates to printLine with no alignment, so only a newline byte is written, and the
        // connection check happens there.
        this.printLine(null);
        return this;
    }

    /**
     * Allocates 8 header bytes plus widthInBytes * heightInBytes zeroed image bytes for the caller
     * to fill from offset 8. Example: widthInBytes 48 and heightInBytes 300 give a 14408-byte
     * array with xL 48, xH 0, yL 44, yH 1.
     */
    public static byte[] imageHeader(int widthInBytes, int heightInBytes) {
        // Create a byte array with the header and data
        byte[] imageBytes = new byte[8 + widthInBytes * heightInBytes];

        // GS v 0 header
        imageBytes[0] = 0x1D; // GS
        imageBytes[1] = 0x76; // v
        imageBytes[2] = 0x30; // 0
        imageBytes[3] = 0x00; // m (0 = normal density)

        // xL, xH (little-endian)
        imageBytes[4] = (byte) (widthInBytes - (widthInBytes / 256 * 256));       // xL - low byte
        imageBytes[5] = (byte) (widthInBytes / 256);                            // xH - high byte

        // yL, yH (little-endian)
        imageBytes[6] = (byte) (heightInBytes - (heightInBytes / 256 * 256));     // yL - low byte
        imageBytes[7] = (byte) (heightInBytes / 256);                           // yH - high byte

        return imageBytes;
    }

    public BluetoothEscPosBuilder printText(String text, byte[] align, byte[] font, byte[] size) {
        if (!this.connection.isConnected()) {
            return this;
        }
        try {
            // Ordinary text fails to parse and yields null, which falls through to the print
            // branch. Because hexToBytes trims and reads hex pairs, "1B69", "1b69" and " 1B69 "
            // all match the cut command.
            byte[] databyte = hexToBytes(text);
            if (databyte != null && databyte.length > 0 && arraysEqual(databyte, EscPosBuilder.CUT_PAPER_ESC)) {
                // Four newlines advance the paper before the cut.
                this.lineFeed();
                this.lineFeed();
                this.lineFeed();
                this.lineFeed();
                this.cut();
            } else {
                // getBytes("UTF-8") declares UnsupportedEncodingException, an IOException, which
                // is why the catch below exists.
                byte[] bs = text.getBytes("UTF-8");
                // The resets go out before the caller's settings, so styles from an earlier call
                // do not carry over. A non-null font is sent after FONT_SMALL and replaces it,
                // since both are ESC ! mode commands.
                this.connection.write(this.codePage);
                this.connection.write(FONT_SMALL);
                this.connection.write(BOLD_OFF);
                this.connection.write(UNDERLINE_OFF);
                if (align != null) {
                    this.connection.write(align);
                }
                if (font != null) {
                    this.connection.write(font);
                }
                if (size != null) {
                    this.connection.write(size);
                }
                this.connection.write(bs);
            }
        } catch (IOException e) {
            // The error is only printed and this is still returned, so callers cannot see that
            // nothing was sent.
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Reads the trimmed string two characters at a time as hex. A trailing odd character is
     * ignored, so "1B690" also gives {0x1B, 0x69}. A non-hex pair or a null string lands in the
     * catch and returns null.
     */
    private byte[] hexToBytes(String hexStr) {
        try {
            String hexString = hexStr.trim();
            byte[] buffer = new byte[hexString.length() / 2];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Element-by-element comparison with the same result as java.util.Arrays.equals for byte
     * arrays.
     */
    private boolean arraysEqual(byte[] a, byte[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        int length = a.length;
        if (b.length != length) return false;
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    public BluetoothEscPosBuilder printBarcode(int barCodeType, String barCode, int height) {
        if (!this.connection.isConnected()) {
            return this;
        }

        // Types 0 to 3 take 11, 6, 12 and 7 input digits. Any other type leaves 0, and the method
        // returns without writing.
        int codeLength = 0;
        switch (barCodeType) {
            case 0:
                codeLength = 11;
                break;
            case 1:
                codeLength = 6;
                break;
            case 2:
                codeLength = 12;
                break;
            case 3:
                codeLength = 7;
                break;
            default:
                break;
        }

        // Input longer than codeLength is cut down to it; shorter input aborts with nothing
        // written.
        if (codeLength == 0 || barCode.length() < codeLength) return this;

        String code = barCode.substring(0, codeLength);

        // Weights digits 3, 1, 3, ... starting from the rightmost and appends (10 - sum mod 10)
        // mod 10. Example: type 3 with "1234567" sums 21+6+15+4+9+2+3 = 60, so 10 - 0 gives "10",
        // which the length check turns into "0", sending "12345670". A non-digit is caught and
        // nothing is written.
        if (barCodeType == 0 || barCodeType == 2 || barCodeType == 3) {
            try {
                int storedSum = 0;
                for (int i = 0; i < code.length(); i++) {
                    int charValue = Integer.parseInt(code.substring(code.length() - i - 1, code.length() - i), 10);
                    storedSum += i % 2 == 0 ? charValue * 3 : charValue;
                }
                storedSum %= 10;
                String checkSum = String.valueOf(10 - storedSum);
                if (checkSum.length() != 2) {
                    code += checkSum;
                } else {
                    code += "0";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return this;
            }
        }

        // If the first digit is not 0 or 1, a leading 0 is added and the last digit is dropped,
        // which keeps six digits: "523456" becomes "052345". No check digit is added for this
        // type.
        if (barCodeType == 1) {
            try {
                String ean = code.substring(0, 1);
                if (!ean.equals("0") && !ean.equals("1")) {
                    code = "0" + code.substring(0, 5);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return this;
            }
        }
        // Calculate code
        int codeSize = code.length();
        // The layout is GS k and the type, then one ASCII digit per character (digit + 48), then a
        // final byte left at 0 that ends the data.
        byte[] barcodeCommand = new byte[3 + codeSize + 1];
        byte[] codebar = {0x1D, 0x6B, (byte) barCodeType};
        System.arraycopy(codebar, 0, barcodeCommand, 0, codebar.length);
        for (int i = 0; i < codeSize; i++) {
            barcodeCommand[i + 3] = (byte) (Integer.parseInt(code.substring(i, i + 1), 10) + 48);
        }

        // Select height
        byte[] h = {0x1D, 0x68, (byte) height};
        this.connection.write(h);

        // Print
        this.connection.write(barcodeCommand);

        return this;
    }

    public BluetoothEscPosBuilder printLine(byte[] align) {
        if (!this.connection.isConnected()) {
            return this;
        }
        // The newline is written before align, so the alignment applies to the next line printed.
        this.connection.write(new byte[]{(byte) '\n'});
        if (align != null) {
            this.connection.write(align);
        }
        return this;
    }

    public static final byte[] SELECT_CODE_PAGE = {0x1B, 0x74, 0x06};

    // FONT STYLE
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};

    // Font TYPE
    public static final byte[] FONT_SMALL = {0x1B, 0x21, 0x03};

    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};

    /**
     * The PrintCallback handlers are empty, so connection events change no state in this builder.
     */
    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed() {
    }
}
