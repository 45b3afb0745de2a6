/*
 * Holds fixed integer codes for connection types and device filters, read through getCode, and the
 * default TCP port that HardwareServiceClient connects to.
 */
package app.data;

public class Constants {

    public enum ConnectionType {

        /**
         * NONE uses -1, so valid connection codes start at zero.
         */
        NONE(-1),
        USB(0),
        BLUETOOTH(1),
        TCP(2),
        LOCAL(3),
        SHARED(4);

        private final int code;

        ConnectionType(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    public enum DeviceFilter {

        ALL(0),
        PRINTERS(1),
        COMS(3);

        private final int code;

        DeviceFilter(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    public static final Integer DEFAULT_PORT = 8888;

}
