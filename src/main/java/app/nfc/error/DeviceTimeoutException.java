/*
 * Builds its message from the wait in milliseconds, e.g. "no answer within 500 ms".
 */
package app.nfc.error;

/**
 * The device did not reach the awaited session state in time.
 */
public class DeviceTimeoutException extends DeviceOffException {

    public DeviceTimeoutException(long timeout) {
        super("no answer within " + timeout + " ms");
    }
}
