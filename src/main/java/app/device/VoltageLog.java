/*
 * Decodes an 8-byte battery voltage log, the format of each depass slot in DeviceStatus, into five
 * values. VoltageField fixes the order and widths, and parse reads the fields in that order and
 * stores each through a private setter.
 */
package app.device;

import codec.ByteCodec;
import java.io.Serializable;
import java.nio.ByteBuffer;
import util.Converter;

public class VoltageLog implements Serializable {

    /**
     * Stored as longs though each comes from a one- or two-byte decode; temp is the only field
     * decoded with decodeSignedInt.
     */
    private long temp;
    private long duration;
    private long voltageEnd;
    private long voltageStart;
    private long voltageWithoutLoad;

    private void setDuration(long duration) {
        this.duration = duration;
    }

    private void setTemp(long temp) {
        this.temp = temp;
    }

    private void setVoltageEnd(long voltageEnd) {
        this.voltageEnd = voltageEnd;
    }

    private void setVoltageStart(long voltageStart) {
        this.voltageStart = voltageStart;
    }

    private void setVoltageWithoutLoad(long voltageWithoutLoad) {
        this.voltageWithoutLoad = voltageWithoutLoad;
    }

    // Record layout in byte order, with the size of each field
    private enum VoltageField {
        /**
         * The record order differs from the field declarations above: voltageWithoutLoad at offset
         * 0, voltageStart at 2, voltageEnd at 4, duration at 6 and temp at 7.
         */
        voltageWithoutLoad(2, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        voltageStart(2, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        voltageEnd(2, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        duration(1, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        temp(1, bytes -> ByteCodec.decodeSignedInt((byte[]) bytes)),

        ;

        private final int size;
        private final Converter parser;

        VoltageField(final int size, final Converter parser) {
            this.size = size;
            this.parser = parser;
        }

        public int getSize() {
            return this.size;
        }

        /**
         * Sums 2 + 2 + 2 + 1 + 1 = 8.
         */
        public static int totalSize() {
            int totalSize = 0;
            for (VoltageField e : values()) {
                totalSize += e.getSize();
            }
            return totalSize;
        }
    }

    /**
     * 8 bytes, the size of each depass slot in DeviceStatus.
     */
    public static final int totalSize = VoltageField.totalSize();

    /**
     * Wraps the array without copying; an array that is not exactly 8 bytes long gives an all-zero
     * log.
     */
    public static VoltageLog fromBytes(byte[] input) {
        return parse(ByteBuffer.wrap(input));
    }

    public static VoltageLog parse(final ByteBuffer b) {
        if (b == null) {
            return null;
        }
        final VoltageLog voltageLog = new VoltageLog();
        // Compares capacity, not remaining bytes, so the buffer must hold exactly the 8-byte
        // record, read from position 0.
        if (b.capacity() != totalSize) {
            return voltageLog;
        }

        for (VoltageField e : VoltageField.values()) {
            final byte[] bytes = new byte[e.getSize()];
            b.get(bytes);
            Serializable o = null;
            if (e.parser != null) {
                o = (Serializable) e.parser.convert(bytes);
            }
            // Each int result is widened to long by its setter, and a null result is stored as 0.
            switch (e) {
                case voltageWithoutLoad:
                    voltageLog.setVoltageWithoutLoad(o == null ? 0 : (int) o);
                    break;
                case voltageStart:
                    voltageLog.setVoltageStart(o == null ? 0 : (int) o);
                    break;
                case voltageEnd:
                    voltageLog.setVoltageEnd(o == null ? 0 : (int) o);
                    break;
                case duration:
                    voltageLog.setDuration(o == null ? 0 : (int) o);
                    break;
                case temp:
                    voltageLog.setTemp(o == null ? 0 : (int) o);
                    break;
            }
        }

        return voltageLog;
    }
}
