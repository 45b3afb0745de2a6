/*
 * Builds ESC/POS output for a UsbConnection through chainable text, barcode, space, cut and
 * raw-byte writes, plus a static QR-to-raster encoder. Each writing method checks isConnected and
 * returns this unchanged while the link is down; isReady opens the connection when needed.
 * printText puts the stored codePage and fixed style resets in front of each text. On devices
 * whose Build.MODEL contains "L400", the text is instead handed unstyled to connection.writeText.
 * Text equal to the hex of CUT_PAPER_GS counts as a cut request. qrToBitmap returns a complete GS
 * v 0 command as bytes, which writeBytes can send.
 */
package printer.escpos;

import android.os.Build;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import printer.escpos.connection.usb.UsbConnection;

public class CompatEscPosBuilder {

    // Code page command sent before each text
    private byte[] codePage = SELECT_CODE_PAGE;

    /**
     * All output goes through this USB connection; the builder holds no buffer of its own.
     */
    private UsbConnection connection;

    public CompatEscPosBuilder(UsbConnection connection) {
        this.connection = connection;
    }

    // SET TYPE CODE PAGE
    public void setCodePage(Integer codepage) {
        // byteValue keeps only the low 8 bits of codepage, for example 300 sends 44. The
        // replacement applies from the next printText on.
        this.codePage = new byte[]{0x1B, 0x74, codepage.byteValue()};
    }


    /**
     * Raw write with no code page or style prefix.
     */
    public CompatEscPosBuilder writeBytes(byte[] data) {
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(data);
        return this;
    }

    // Prints a single space (no newline)
    public CompatEscPosBuilder printSpace() {
        if (!this.connection.isConnected()) {
            return this;
        }
        try {
            // getBytes("UTF-8") declares UnsupportedEncodingException, an IOException, which is
            // the only reason for this catch.
            this.connection.write(" ".getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return this;
    }

    // Standard header for constructing an ESC/POS bitmap (default density 0)
    private static byte[] imageHeader(int widthInBytes, int heightInBytes) {
        // Header bytes 4 to 7 hold width and then height as little-endian 16-bit values: (byte)
        // keeps the low byte and >> 8 gives the high byte, so widthInBytes 48 gives 48, 0. The
        // body after offset 8 starts zeroed.
        byte[] command = new byte[widthInBytes * heightInBytes + 8];
        byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) widthInBytes, (byte) (widthInBytes >> 8), (byte) heightInBytes, (byte) (heightInBytes >> 8)};
        System.arraycopy(header, 0, command, 0, header.length);
        return command;
    }

    // Send a full cut command
    public CompatEscPosBuilder cut() {
        if (!this.connection.isConnected()) {
            return this;
        }
        // Writes only the cut command, with no paper feed before it; printText adds the spaces
        // itself.
        this.connection.write(CUT_PAPER_GS);
        return this;
    }


    // Build an ESC/POS bitmap binary for a QR code centered within 'width'
    public static byte[] qrToBitmap(String content, int px, int width) {
        ByteMatrix matrix = null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Uses error correction level L with a UTF-8 character-set hint. On WriterException
            // the matrix stays null, and the method returns an 8-byte header with zero width and
            // height.
            matrix = Encoder.encode(content, ErrorCorrectionLevel.L, hints).getMatrix();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (matrix == null) return imageHeader(0, 0);

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The rounded rate, kept within width, can be 0 for small px, in which case only a header
        // is returned.
        int rate = Math.min(Math.round((float) px / (float) matrixWidth), width / matrixWidth);

        if (rate < 1) return imageHeader(0, 0);

        // Since rate is at most width / matrixWidth, realWidth can never exceed printerWidth, so
        // dx and the right padding below are never negative. Example: a 25-module matrix with px
        // 200 and width 384 gives rate 8, realWidth 25 bytes, printerWidth 48, dx 11, and 12 bytes
        // of right padding.
        int realWidth = (int) Math.ceil(rate * matrixWidth / 8f);
        int printerWidth = (int) Math.ceil(width / 8f);
        int dx = (printerWidth - realWidth) / 2;
        // The image is rate * matrixHeight rows of printerWidth bytes each, which the copy loop
        // below fills exactly.
        byte[] result = imageHeader(printerWidth, rate * matrixHeight);
        int pos = 8;
        byte[] rowData = new byte[realWidth];
        String byteStr = "";
        // Each matrix row becomes realWidth bytes, built eight bits at a time with the most
        // significant bit first. rh counts how many bits the current module has used. When rh
        // reaches rate, the next module rw is read, so each module spans rate bits horizontally.
        for (int i = 0; i < matrixHeight; i++) {
            int cl = 0;
            int rh = rate;
            int rw = -1;
            for (int ii = 0; ii < realWidth; ii++) {
                for (int iii = 0; iii < 8; ) {
                    if (rh == rate) {
                        rw++;
                        // A dark module (value 1) becomes a 1 bit, which is a printed dot in GS v
                        // 0. Bits past the matrix's right edge, used to fill the last byte, are 0.
                        cl = matrix.getWidth() > rw ? (matrix.get(rw, i) == 1 ? 1 : 0) : 0;
                        rh = 0;
                    }
                    byteStr += cl == 1 ? "1" : "0";
                    iii++;
                    rh++;
                }
                // Parsing an 8-character binary string gives 0 to 255. The cast stores values
                // above 127 as negative bytes with the same bit pattern.
                rowData[ii] = (byte) Integer.parseInt(byteStr, 2);
                byteStr = "";
            }
            // The finished row is copied rate times for vertical scaling. Each copy is left-padded
            // with dx zero bytes and right-padded to printerWidth, which centres the code.
            for (int row = 0; row < rate; row++) {
                System.arraycopy(new byte[dx], 0, result, pos, dx);
                pos += dx;
                System.arraycopy(rowData, 0, result, pos, rowData.length);
                pos += rowData.length;
                System.arraycopy(new byte[printerWidth - dx - rowData.length], 0, result, pos, printerWidth - dx - rowData.length);
                pos += printerWidth - dx - rowData.length;
            }
        }
        return result;
    }


    /**
     * Returns true at once when already connected; otherwise returns the result of
     * connection.connect().
     */
    public boolean isReady() {
        if (this.connection.isConnected()) {
            return true;
        }
        return this.connection.connect();
    }

    public CompatEscPosBuilder printText(String text, byte[] align, byte[] font, byte[] size) {
        if (!this.connection.isConnected()) {
            return this;
        }
        try {
            // Ordinary text returns null here and goes on to be printed. Text such as "1D5601", in
            // either case and with surrounding spaces, matches CUT_PAPER_GS and triggers the cut
            // branch.
            byte[] databyte = hexToBytes(text);
            if (databyte != null && databyte.length > 0 && arraysEqual(databyte, CUT_PAPER_GS)) {
                // Four spaces, not newlines, are written before the cut.
                this.printSpace();
                this.printSpace();
                this.printSpace();
                this.printSpace();
                this.cut();
            } else if (Build.MODEL.contains("L400")) {
                this.connection.writeText(text);
            } else {
                // getBytes("UTF-8") is what can throw the IOException caught below.
                byte[] bs = text.getBytes("UTF-8");
                // The resets are written before the caller's settings, so styles from an earlier
                // call do not carry over. A non-null font or size replaces FONT_SMALL's mode,
                // because all of them are ESC ! commands.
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
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Reads the trimmed string as hex pairs and ignores any odd trailing character. Non-hex or
     * null input prints a stack trace and returns null; printText then prints the text normally.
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
            ex.printStackTrace();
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

    // Writes the given bytes as they are
    public CompatEscPosBuilder printLine(byte[] data) {
        if (!this.connection.isConnected()) {
            return this;
        }
        // Nothing is added around data, so a null here goes straight to write.
        this.connection.write(data);
        return this;
    }

    // Print a barcode of specified type and content with given render height
    public CompatEscPosBuilder printBarcode(int barCodeType, String barCode, int height) {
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

        // Longer input is truncated to codeLength; shorter input returns with nothing written.
        if (codeLength == 0 || barCode.length() < codeLength) return this;

        String code = barCode.substring(0, codeLength);

        // Weights digits 3, 1, 3, ... from the rightmost and appends (10 - sum mod 10) mod 10.
        // Example: type 2 with "123456789012" sums 6+1+0+9+24+7+18+5+12+3+6+1 = 92, so 10 - 2
        // appends "8". A sum ending in 0 gives "10", which the length check turns into "0".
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

        // A first digit other than 0 or 1 is replaced by a leading 0 and the last digit is
        // dropped, keeping six digits: "912345" becomes "091234". No check digit is added for this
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
        // The command is GS k and the type, then each digit as its ASCII character (digit + 48),
        // then a closing byte left at 0.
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

    /**
     * Default code page command, used until setCodePage replaces it.
     */
    public static final byte[] SELECT_CODE_PAGE = {0x1B, 0x74, 0x06};
    /**
     * Used both by cut() and as the pattern printText compares hex text against.
     */
    public static final byte[] CUT_PAPER_GS = {0x1D, 0x56, 0x01};

    // ALIGN
    public static final byte[] ALIGN_LEFT = {0x1B, 0X61, 0X00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0X61, 0X01};
    public static final byte[] ALIGN_RIGHT = {0x1B, 0X61, 0X02};


    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};


    public static final byte[] FONT_SMALL = {0x1B, 0x21, 0x03};

    /**
     * These share the ESC ! command with FONT_SMALL, so each one replaces the whole print mode set
     * before it rather than adding to it.
     */
    public static final byte[] EMPHASIZED_FONT = {0x1B, 0x21, 0x08};
    public static final byte[] DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};
    public static final byte[] DOUBLE_WIDTH = {0x1B, 0x21, 0x20};
    public static final byte[] DOUBLE_SIZE = {0x1B, 0x21, 0x30};
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};
    /**
     * Sent as printText's font or size argument, this stays in effect for the rest of that call's
     * text; the next printText turns it off with UNDERLINE_OFF.
     */
    public static final byte[] UNDERLINE_ON = {0x1B, 0x2D, 0x02};

}
