package printer.escpos;

import app.markup.MarkupColumn;
import app.markup.MarkupElement;
import app.markup.MarkupFormatter;
import app.markup.MarkupLine;
import printer.escpos.connection.usb.UsbConnection;

/**
 * The built-in printer, driven through CompatEscPosBuilder. Like EscPosPrinter, the connection is
 * kept only if it reports ready; the markup is parsed by MarkupFormatter, and the cut tag becomes
 * the hex of the GS V cut that CompatEscPosBuilder reacts to.
 */
public class PrinterDevice {
    private CompatEscPosBuilder builder = null;
    private int charsPerLine;
    private int paddedWidthPx;
    private int charWidth;

    public PrinterDevice(UsbConnection connection, int dpi, float widthMm, int charsPerLine, int fontType) {
        CompatEscPosBuilder builder = new CompatEscPosBuilder(connection);
        if (builder.isReady()) {
            this.builder = builder;
        }
        this.charsPerLine = charsPerLine;
        int widthPx = Math.round((widthMm * dpi) / 25.4f);
        paddedWidthPx = widthPx + (8 - widthPx % 8) % 8;
        charWidth = widthPx / charsPerLine;
        if (this.builder != null && fontType != 0) {
            this.builder.setCodePage(fontType);
        }
    }

    public int getCharWidth() {
        return charWidth;
    }

    public int getCharsPerLine() {
        return charsPerLine;
    }

    public int getPaddedWidth() {
        return paddedWidthPx;
    }

    public PrinterDevice print(String content) {
        if (this.builder != null && content != null && charsPerLine != 0) {
            content = content.replace("</cut>", EscPosPrinter.toHex(CompatEscPosBuilder.CUT_PAPER_GS));
            for (MarkupLine line : new MarkupFormatter(this).setText(content).parseLines()) {
                for (MarkupColumn column : line.getColumns()) {
                    for (MarkupElement element : column.getElements()) {
                        element.print(this.builder);
                    }
                }
                this.builder.printLine(new byte[]{(byte) '\n'});
            }
        }
        return this;
    }
}
