/*
 * Encodes a dotted firmware version as one comparable long, e.g. 3.13.0 becomes 3013000.
 */
package app.nfc.session;

/**
 * A firmware version "a.b.c" as one number that compares like the version: 3.14.0 is 3014000.
 */
public class Session {
    private final long version;

    public Session(String firmwareVersion) {
        long value = 0;
        String[] parts = firmwareVersion.split("\\.");
        // Missing parts count as 0, and any part after the third is ignored.
        for (int i = 0; i < 3; i++) {
            value = value * 1000 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        version = value;
    }

    public long getVersion() {
        return version;
    }
}
