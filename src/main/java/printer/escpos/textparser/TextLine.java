/*
 * One parsed text line, split into its printable columns.
 */
package printer.escpos.textparser;

public interface TextLine {
    TextColumn[] getColumns();
}
