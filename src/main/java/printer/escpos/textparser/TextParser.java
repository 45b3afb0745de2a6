package printer.escpos.textparser;

import app.markup.MarkupFormatter;
import app.markup.MarkupLine;
import printer.escpos.EscPosPrinter;

/**
 * Parses the markup for an EscPosPrinter: the lines are MarkupLines, laid out to the printer's
 * line width, with the style stacks of a MarkupFormatter carried from line to line.
 */
public class TextParser {
    private EscPosPrinter printer;
    private TextLine[] lines = new TextLine[0];

    public TextParser(EscPosPrinter printer) {
        this.printer = printer;
    }

    public void parse(String content) {
        lines = MarkupLine.parse(new MarkupFormatter(null), content, printer.getCharsPerLine(), printer.getPaddedWidth());
    }

    public TextLine[] getLines() {
        return lines;
    }
}
