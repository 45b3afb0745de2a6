/*
 * Follows the same text-to-printer path as EscPosPrinter, but through LegacyTextParser and its
 * line, column and element types, writing to a BluetoothEscPosBuilder. Unlike EscPosPrinter, it
 * keeps a non-null builder without a readiness check, logs nothing, and offers only print. Widths
 * come from millimetres, dpi and characters per line in the same way.
 */
package printer.escpos;

import printer.escpos.legacy.LegacyTextColumn;
import printer.escpos.legacy.LegacyTextElement;
import printer.escpos.legacy.LegacyTextLine;
import printer.escpos.legacy.LegacyTextParser;

public class LegacyPrinter {
    private BluetoothEscPosBuilder builder = null;
    private float widthMm;
    private int dpi;
    private int charsPerLine;
    private int paddedWidthPx;
    private int charWidth;

    public int getCharWidth() {
        return charWidth;
    }

    public int getCharsPerLine() {
        return charsPerLine;
    }

    public int getPaddedWidth() {
        return paddedWidthPx;
    }

    public LegacyPrinter(BluetoothEscPosBuilder builder, int dpi, float widthMm, int charsPerLine, int fontType) {
        // Any non-null builder is kept; a null one leaves print doing nothing.
        if (builder != null) {
            this.builder = builder;
        }
        this.dpi = dpi;
        this.widthMm = widthMm;
        this.charsPerLine = charsPerLine;
        int widthPx = mmToPx(this.widthMm);

        // Rounds up to a multiple of eight pixels as EscPosPrinter does: 383 px gets padding 1 and
        // becomes 384.
        int padding = (8 - widthPx % 8) % 8;
        paddedWidthPx = widthPx + padding;
        charWidth = widthPx / this.charsPerLine;
        if (this.builder != null && fontType != 0) {
            this.builder.setCodePage(fontType);
        }
    }

    public int mmToPx(float mm) {
        return Math.round((mm * this.dpi) / 25.4f);
    }

    public LegacyPrinter print(String content) {
        if (this.builder != null && charsPerLine != 0) {
            if (content != null && !content.isEmpty()) {
                // The cut command bytes come from EscPosBuilder, not BluetoothEscPosBuilder, and
                // are turned into hex text before parsing.
                content = content.replace("</cut>", toHex(EscPosBuilder.CUT_PAPER_ESC));
            }
            LegacyTextParser parser = new LegacyTextParser(this);
            parser.parse(content);

            LegacyTextLine[] lines = parser.getLines();
            for (LegacyTextLine line : lines) {
                LegacyTextColumn[] columns = line.getColumns();
                for (LegacyTextColumn column : columns) {
                    LegacyTextElement[] elements = column.getElements();
                    for (LegacyTextElement element : elements) {
                        element.print(this.builder);

                    }
                }
                // Each parsed line ends with one lineFeed after its elements.
                this.builder.lineFeed();
            }
        }
        return this;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }

        return sb.toString();
    }
}
