/*
 * Checked exception for a rejected tag; the message is the code's name, and getType() returns the
 * code itself so callers can branch on it.
 */
package app.nfc.error;

/**
 * A tag that can't be read as a device: its type tells why.
 */
public class NfcException extends Exception {

    public enum ErrorCode {
        NOT_NFC_INTENT,
        BAD_NDEF_FORMAT,
        FALSE_TLV,
        DAMAGED_NDEF,
        NOT_WEP_DEVICE,
        NOT_SUPPORTED
    }

    private final ErrorCode type;

    public NfcException(ErrorCode type) {
        super(type.name());
        this.type = type;
    }

    public ErrorCode getType() {
        return type;
    }
}
