/*
 * A piece of parsed text that writes itself to BluetoothEscPosBuilder.
 */
package printer.escpos.legacy;

import printer.escpos.BluetoothEscPosBuilder;

public interface LegacyTextElement {
    void print(BluetoothEscPosBuilder builder);
}
