/*
 * A piece of parsed text that writes itself through EscPosBuilder.
 */
package printer.escpos.textparser;

import printer.escpos.EscPosBuilder;

public interface TextElement {
    void print(EscPosBuilder builder);
}
