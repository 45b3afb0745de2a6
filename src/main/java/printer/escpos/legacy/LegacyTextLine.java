/*
 * One parsed line of legacy printer text, split into columns.
 */
package printer.escpos.legacy;

public interface LegacyTextLine {
    LegacyTextColumn[] getColumns();
}
