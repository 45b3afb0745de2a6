/*
 * Drives ESC/POS printing through a PrinterConnection with chainable text, barcode, newline, cut
 * and raw-byte writes, plus static helpers that build GS v 0 raster commands, such as a scaled and
 * centred QR code. Each writing method checks isConnected and returns this unchanged while the
 * link is down, so isReady is called first to connect. printText resends the stored codePage and
 * fixed style resets before each text, and treats text equal to the hex of CUT_PAPER_ESC as a
 * request to feed four lines and cut. printLine and cut flush the connection, while newLine,
 * writeBytes and writeData only write.
 */
package printer.escpos;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import printer.escpos.connection.PrinterConnection;

public class EscPosBuilder {
    // Code page command sent before each text
    private byte[] codePage = SELECT_CODE_PAGE;

    /**
     * Every write and flush goes through this connection; the builder holds no output of its own.
     */
    private PrinterConnection connection;

    public EscPosBuilder(PrinterConnection connection) {
        this.connection = connection;
    }

    // SET TYPE CODE PAGE
    public void setCodePage(Integer codepage) {
        // byteValue keeps only the low 8 bits of codepage, and a null Integer throws on unboxing.
        // The new command is used from the next printText on.
        this.codePage = new byte[]{0x1B, 0x74, codepage.byteValue()};
    }


    /**
     * Raw write with no code page or style prefix and no flush; writeData behaves the same.
     */
    public EscPosBuilder writeBytes(byte[] data) {
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(data);
        return this;
    }

    public EscPosBuilder writeData(byte[] data) {
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(data);
        return this;
    }

    // Raw line feed
    public EscPosBuilder newLine() {
        // Unlike lineFeed, this does not flush, so the byte may stay queued in the connection
        // until a later flush.
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(new byte[]{(byte) '\n'});
        return this;
    }

    /**
     * Allocates 8 header bytes plus widthInBytes * heightInBytes zeroed image bytes, which the
     * caller fills from offset 8. Example: widthInBytes 48 and heightInBytes 200 give 9608 bytes
     * with xL 48, xH 0, yL 200, yH 0.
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
        imageBytes[4] = (byte) (widthInBytes - (widthInBytes/256*256));       // xL - low byte
        imageBytes[5] = (byte) (widthInBytes/256);                            // xH - high byte

        // yL, yH (little-endian)
        imageBytes[6] = (byte) (heightInBytes - (heightInBytes/256*256));     // yL - low byte
        imageBytes[7] = (byte) (heightInBytes/256);                           // yH - high byte

        return imageBytes;
    }

    public EscPosBuilder cut() {
        if (!this.connection.isConnected()) {
            return this;
        }
        // The flush after the cut command pushes it, along with anything still queued, out to the
        // printer.
        this.connection.write(CUT_PAPER_ESC);
        this.connection.flush();
        return this;
    }

    // Line feed without alignment
    public EscPosBuilder lineFeed() {
        // Goes through printLine, so the newline is flushed immediately.
        this.printLine(null);
        return this;
    }

    public static byte[] qrToBitmap(String data, int size, int maxWidth) {
        ByteMatrix matrix = null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Encodes with error correction level L and a UTF-8 character-set hint. On
            // WriterException the matrix stays null, and an 8-byte header with zero dimensions is
            // returned.
            matrix = Encoder.encode(data, ErrorCorrectionLevel.L, hints).getMatrix();
        } catch (WriterException e) {
            e.printStackTrace();
        }

        if (matrix == null) return imageHeader(0, 0);

        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // The scale is rounded, so the QR may come out wider or narrower than size, but never wider
        // than maxWidth. Example: size 200 with a 25-module matrix gives 8; size 10 gives 0 and
        // returns early.
        int scaleFactor = Math.min(Math.round((float) size / (float) matrixWidth), maxWidth / matrixWidth);

        if (scaleFactor < 1) return imageHeader(0, 0);

        // width and rowWidth are in bytes. Because scaleFactor is at most maxWidth / matrixWidth,
        // width never exceeds rowWidth, so the padding is never negative. Example: 21 modules,
        // size 100, maxWidth 384 give scale 5, width ceil(105 / 8) = 14, rowWidth 48, offsetSize
        // 17, and 17 bytes of right padding.
        int width = (int) Math.ceil(matrixWidth * scaleFactor / 8f);
        int rowWidth = (int) Math.ceil(maxWidth / 8f);
        int offsetSize = (rowWidth - width) / 2;
        // The body holds matrixHeight * scaleFactor rows of rowWidth bytes; every row written below
        // is padded to exactly rowWidth bytes.
        byte[] result = imageHeader(rowWidth, matrixHeight * scaleFactor);
        int pos = 8;
        byte[] rowData = new byte[width];
        String byteStr = "";

        // Each matrix row y is packed into width bytes, most significant bit first. colorPixel
        // counts the bits the current module x has used, so each module spans scaleFactor bits.
        for (int y = 0; y < matrixHeight; y++) {
            int color = 0;
            int colorPixel = scaleFactor;
            int x = -1;
            for (int z = 0; z < width; z++) {
                for (int i = 0; i < 8; ) {
                    if (colorPixel == scaleFactor) {
                        x++;
                        // A dark module (value 1) becomes a 1 bit, a printed dot. Bit positions
                        // past the matrix width fill the last byte with 0; in the example above,
                        // the last 7 of 112 bits.
                        if (matrix.getWidth() > x && matrix.get(x, y) == 1) {
                            color = 1;
                        } else {
                            color = 0;
                        }
                        colorPixel = 0;
                    }
                    byteStr += color == 1 ? "1" : "0";
                    i++;
                    colorPixel++;
                }
                // Parsing eight binary digits yields 0 to 255. The cast keeps the same bits, so
                // values above 127 become negative bytes.
                rowData[z] = (byte) Integer.parseInt(byteStr, 2);
                byteStr = "";
            }

            // The packed row is repeated scaleFactor times to scale vertically. The zero bytes
            // before and after centre it within rowWidth.
            for (int m = 0; m < scaleFactor; m++) {
                System.arraycopy(new byte[offsetSize], 0, result, pos, offsetSize);
                pos += offsetSize;
                System.arraycopy(rowData, 0, result, pos, rowData.length);
                pos += rowData.length;
                System.arraycopy(new byte[rowWidth - offsetSize - rowData.length], 0, result, pos, rowWidth - offsetSize - rowData.length);
                pos += rowWidth - offsetSize - rowData.length;
            }
        }
        return result;
    }

    /**
     * Returns true at once when already connected; otherwise returns whatever connection.connect()
     * reports.
     */
    public boolean isReady() {
        if (this.connection.isConnected()) {
            return true;
        }
        return this.connection.connect();
    }

    public EscPosBuilder printText(String text, byte[] align, byte[] font, byte[] size) {
        if (!this.connection.isConnected()) {
            return this;
        }
        try {
            // Ordinary text fails hex parsing and gets null. Text such as "1B69", "1b69" or " 1B69
            // " matches CUT_PAPER_ESC and takes the cut branch instead.
            byte[] databyte = hexToBytes(text);
            if (databyte != null && databyte.length > 0 && arraysEqual(databyte, CUT_PAPER_ESC)) {
                // Each lineFeed writes and flushes a newline, so four lines of paper advance
                // before the cut.
                this.lineFeed();
                this.lineFeed();
                this.lineFeed();
                this.lineFeed();
                this.cut();
            } else {
                // getBytes("UTF-8") is what can throw the IOException caught below.
                byte[] bs = text.getBytes("UTF-8");
                // The resets are written before the caller's settings, so styles from an earlier
                // call do not leak into this text. A non-null font or size replaces FONT_SMALL's
                // mode, because they are all ESC ! commands.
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
     * Reads the trimmed string two characters at a time as hex; an odd trailing character is
     * dropped, so "1B690" also matches. Non-hex or null input returns null without logging.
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

    public EscPosBuilder printBarcode(int barCodeType, String barCode, int height) {
        if (!this.connection.isConnected()) {
            return this;
        }

        // Types 0 to 3 need 11, 6, 12 and 7 input digits. Any other type leaves 0, and nothing is
        // written.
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

        // Extra characters beyond codeLength are dropped by the substring; too few characters
        // abort the call.
        if (codeLength == 0 || barCode.length() < codeLength) return this;

        String code = barCode.substring(0, codeLength);

        // Weights digits 3, 1, 3, ... starting from the rightmost and appends (10 - sum mod 10)
        // mod 10. Example: type 0 with "12345678901" sums 3+0+27+8+21+6+15+4+9+2+3 = 98, so 10 - 8
        // appends "2", giving "123456789012". A non-digit is caught, and nothing is written.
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

        // If the first digit is neither 0 nor 1, a 0 is prefixed and the last digit is dropped,
        // keeping six digits: "712345" becomes "071234". This type gets no check digit.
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
        // then a closing byte left at 0; "12345670" gives 12 bytes.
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
     * The newline is flushed before the optional align, which is left queued and applies to the
     * next line printed.
     */
    public EscPosBuilder printLine(byte[] align) {
        if (!this.connection.isConnected()) {
            return this;
        }
        this.connection.write(new byte[]{(byte) '\n'});
        this.connection.flush();
        if (align != null) {
            this.connection.write(align);
        }
        return this;
    }
    /**
     * Default code page command, used until setCodePage replaces it.
     */
    public static final byte[] SELECT_CODE_PAGE = {0x1B, 0x74, 0x06};

    /**
     * Written by cut() and also the pattern printText compares hex text against.
     */
    public static final byte[] CUT_PAPER_ESC = {0x1B, 0X69};

    // ALIGN
    public static final byte[] ALIGN_LEFT = {0x1B, 0X61, 0X00};
    /**
     * Alignment commands for printText's align argument or printLine.
     */
    public static final byte[] ALIGN_CENTER = {0x1B, 0X61, 0X01};
    public static final byte[] ALIGN_RIGHT = {0x1B, 0X61, 0X02};

    // FONT STYLE
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
    /**
     * BOLD_OFF is sent by every printText before the caller's arguments, so BOLD_ON lasts only
     * until the next printText.
     */
    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};

    // Font TYPE
    public static final byte[] FONT_SMALL = {0x1B, 0x21, 0x03};

    /**
     * These share the ESC ! command with FONT_SMALL, so each replaces the whole print mode set
     * before it rather than combining with it.
     */
    public static final byte[] EMPHASIZED_FONT = {0x1B, 0x21, 0x08};
    public static final byte[] DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};
    public static final byte[] DOUBLE_WIDTH = {0x1B, 0x21, 0x20};
    public static final byte[] DOUBLE_SIZE = {0x1B, 0x21, 0x30};
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};
    public static final byte[] UNDERLINE_ON = {0x1B, 0x2D, 0x02};

}
