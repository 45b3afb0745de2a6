/*
 * A laid-out column of a parsed line, exposing its elements.
 */
package printer.escpos.legacy;

public interface LegacyTextColumn {
    LegacyTextElement[] getElements();
}
