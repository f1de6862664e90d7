/*
 * Checked base exception carrying only a message; CommandException and DeviceTimeoutException
 * extend it.
 */
package app.nfc.error;

/**
 * The device does not answer as it should: the ping loop counts it as switched off.
 */
public class DeviceOffException extends Exception {

    public DeviceOffException(String message) {
        super(message);
    }
}
