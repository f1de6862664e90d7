/*
 * Exception for a broken-off command whose message is the code name plus the answered frame, e.g.
 * "I2C_BUSY [1, 2]"; no getter returns the code.
 */
package app.nfc.error;

import java.util.Arrays;

/**
 * A command that the device broke off, with the frame it answered (null when there was none).
 */
public class CommandException extends DeviceOffException {

    public enum Code {
        I2C_BUSY,
        DEACTIVATED_SRAM,
        THREAD_INTERRUPTED
    }

    public CommandException(Code code, byte[] received) {
        super(code + (received != null ? " " + Arrays.toString(received) : ""));
    }
}
