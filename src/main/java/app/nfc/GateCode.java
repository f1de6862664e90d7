/*
 * Plain int constants: list operations take 1 to 3 and device info labels 10 to 14, so the two
 * groups never share a value.
 */
package app.nfc;

/**
 * Codes reported to a GateListener and carried by the device info labels.
 */
public abstract class GateCode {
    public static final int READ_RSL = 1;
    public static final int READ_WHITELIST = 2;
    public static final int WRITE_WHITELIST = 3;

    public static final int FIRMWARE = 10;
    public static final int ARTICLE = 11;
    public static final int PROTOCOL = 12;
    public static final int ID = 13;
    public static final int IMEI = 14;
}
