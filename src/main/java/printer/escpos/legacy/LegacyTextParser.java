package printer.escpos.legacy;

import app.markup.MarkupFormatter;
import app.markup.MarkupLine;
import printer.escpos.LegacyPrinter;

/**
 * Parses the markup for a LegacyPrinter, the same way TextParser does for an EscPosPrinter.
 */
public class LegacyTextParser {
    private LegacyPrinter printer;
    private LegacyTextLine[] lines = new LegacyTextLine[0];

    public LegacyTextParser(LegacyPrinter printer) {
        this.printer = printer;
    }

    public void parse(String content) {
        lines = MarkupLine.parse(new MarkupFormatter(null), content, printer.getCharsPerLine(), printer.getPaddedWidth());
    }

    public LegacyTextLine[] getLines() {
        return lines;
    }
}
