/*
 * Gives the setup record its mode byte from the ordinal, so MODE_TCFFAB yields 0.
 */
package app.device;

/**
 * wM-Bus mode in which the device builds its RSL; the value is the byte sent in the setup record.
 */
public enum WmBusMode {
    MODE_TCFFAB;

    public int getValue() {
        return ordinal();
    }
}
