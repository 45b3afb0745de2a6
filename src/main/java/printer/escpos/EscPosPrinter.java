/*
 * Turns marked-up text into printer output: print hands the text to TextParser, then walks its
 * lines, columns and elements, and each element writes itself to the EscPosBuilder. The
 * constructor derives the pixel width, padded width and per-character width from the paper
 * millimetres, dpi and characters per line, and the parser is built with this printer. A builder
 * that is null or not ready leaves print and printAndFeed doing nothing.
 */
package printer.escpos;

import app.data.LogHelper;
import printer.escpos.connection.PrinterConnection;
import printer.escpos.textparser.TextColumn;
import printer.escpos.textparser.TextElement;
import printer.escpos.textparser.TextLine;
import printer.escpos.textparser.TextParser;

public class EscPosPrinter {
    private EscPosBuilder builder = null;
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

    public EscPosPrinter(PrinterConnection connection, int dpi, float widthMm, int charsPerLine, int fontType) {
        this(connection != null ? new EscPosBuilder(connection) : null, dpi, widthMm, charsPerLine, fontType);
    }

    public EscPosPrinter(EscPosBuilder builder, int dpi, float widthMm, int charsPerLine, int fontType) {
        LogHelper.log("PrinterDPI", String.valueOf(dpi), 0);
        LogHelper.log("PrinterWidthMM", String.valueOf(widthMm), 0);
        LogHelper.log("CharsPerLine", String.valueOf(charsPerLine), 0);
        // A builder that is not ready is dropped, so later printing calls write nothing.
        if (builder != null && builder.isReady()) {
            this.builder = builder;
        }
        this.dpi = dpi;
        this.widthMm = widthMm;
        this.charsPerLine = charsPerLine;
        int widthPx = mmToPx(this.widthMm);

        // Rounds the width up to a multiple of eight pixels: 72 mm at 203 dpi gives 575 px, 575 %
        // 8 is 7, so padding is 1 and the padded width is 576; an exact multiple gets padding 0
        // through the outer % 8.
        int padding = (8 - widthPx % 8) % 8;
        paddedWidthPx = widthPx + padding;
        LogHelper.log("PrinterWidthPX", String.valueOf(widthPx), 0);
        // Integer division drops the remainder: 575 px over 48 characters gives 11 px per
        // character.
        charWidth = widthPx / this.charsPerLine;
        // A fontType of 0 leaves the builder's code page unchanged.
        if (this.builder != null && fontType != 0) {
            this.builder.setCodePage(fontType);
        }
    }

    public int mmToPx(float mm) {
        // Uses 25.4 mm per inch: 48 mm at 203 dpi is 9744 / 25.4 = 383.6, rounded to 384.
        return Math.round((mm * this.dpi) / 25.4f);
    }

    public EscPosPrinter print(String content) {
        if (this.builder != null && charsPerLine != 0) {
            if (content != null && !content.isEmpty()) {
                // The cut tag becomes the hex text of CUT_PAPER_ESC before parsing; null or empty
                // content skips the replace and goes to the parser as it is.
                content = content.replace("</cut>", toHex(EscPosBuilder.CUT_PAPER_ESC));
            }
            TextParser parser = new TextParser(this);
            parser.parse(content);

            TextLine[] lines = parser.getLines();
            for (TextLine line : lines) {
                TextColumn[] columns = line.getColumns();
                for (TextColumn column : columns) {
                    TextElement[] elements = column.getElements();
                    for (TextElement element : elements) {
                        element.print(this.builder);

                    }
                }
                // One lineFeed follows each parsed line, after all of its elements have been
                // written.
                this.builder.lineFeed();
            }
        }
        return this;
    }

    public EscPosPrinter printAndFeed(String content) {
        if (this.builder != null && charsPerLine != 0) {
            if (content != null && !content.isEmpty()) {
                content = content.replace("</cut>", toHex(EscPosBuilder.CUT_PAPER_ESC));
            }
            TextParser parser = new TextParser(this);
            parser.parse(content);

            TextLine[] lines = parser.getLines();
            for (TextLine line : lines) {
                TextColumn[] columns = line.getColumns();
                for (TextColumn column : columns) {
                    TextElement[] elements = column.getElements();
                    for (TextElement element : elements) {
                        element.print(this.builder);

                    }
                }
                // Unlike print, each line ends with newLine rather than lineFeed; everything else
                // matches print.
                this.builder.newLine();
            }
        }
        return this;
    }



    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive: byte -1 gives ff rather than a
            // sign-extended ffffffff, and 10 gives a, which is then padded to 0a.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }

        return sb.toString();
    }

}
