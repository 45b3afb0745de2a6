/*
 * A column of a parsed text line, holding its elements.
 */
package printer.escpos.textparser;

public interface TextColumn {
    TextElement[] getElements();
}
