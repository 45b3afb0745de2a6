package printer.escpos.connection;

/**
 * A link to a printer that EscPosBuilder writes to. Writes on a link that is not connected, or
 * that fails, are dropped: the builder checks isConnected before each command.
 */
public abstract class PrinterConnection {

    public abstract boolean isConnected();

    public abstract boolean connect();

    public abstract void write(byte[] data);

    public void flush() {
    }

    public void close() {
    }
}
