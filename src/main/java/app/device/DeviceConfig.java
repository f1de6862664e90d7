/*
 * Holds the settings a host sends to the device and packs them into a fixed byte record. Options
 * and flags are kept as enum sets and folded into bit masks by each enum's toMask. toBytes then
 * writes the masks and the minute-based times, converted to seconds, in the order and widths
 * ConfigSection lists, and leaves the rest of the record zero.
 */
package app.device;

import codec.ByteCodec;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Settings sent to the device as a fixed 36-byte record built by toBytes. updateWhitelist is not
 * part of it.
 */
public class DeviceConfig implements Serializable {

    /**
     * Enabled options, folded by toBytes into the two-byte Mode field; for example COLLECT_DATA
     * and UPLOAD_DATA give 4 | 8 = 12.
     */
    private final EnumSet<ConfigOption> options = EnumSet.noneOf(ConfigOption.class);
    private WmBusMode mode = WmBusMode.MODE_TCFFAB;
    private int timeoutMinutes;
    /**
     * Stored in minutes and sent as seconds, so the default 20 goes out as 1200.
     */
    private int buildRslTimeMinutes = 20;
    private final EnumSet<ConfigFlag> flags = EnumSet.noneOf(ConfigFlag.class);
    /**
     * Written as a single byte through encodeIntWithLength; the default is -127.
     */
    private int minRssi = -127;
    private boolean updateWhitelist;

    public void setTimeoutMinutes(int timeoutMinutes) {
        this.timeoutMinutes = timeoutMinutes;
    }
    public void setUpdateWhitelist(boolean updateWhitelist) {
        this.updateWhitelist = updateWhitelist;
    }
    public boolean getUpdateWhitelist() {
        return updateWhitelist;
    }
    public boolean hasOption(ConfigOption o) {
        return options.contains(o);
    }

    public void addOption(ConfigOption o) {
        options.add(o);
    }

    public void removeOption(ConfigOption o) {
        options.remove(o);
    }

    /**
     * Each option owns one bit of the Mode field; the highest, CONNECT_SERVER, is 32, so all six
     * set give 63.
     */
    public static enum ConfigOption {
        TEST_NB_1_CONNECTION(1 << 0),
        SET_DEVICE_TIME_VIA_NTP(1 << 1),
        COLLECT_DATA(1 << 2),
        UPLOAD_DATA(1 << 3),
        BUILD_RSL(1 << 4),
        CONNECT_SERVER(1 << 5);
        final int bitValue;

        ConfigOption(int bitValue) {
            this.bitValue = bitValue;
        }

        /**
         * ORs the bit of each member; an empty set gives 0, as the loop alone would.
         */
        static int toMask(EnumSet<ConfigOption> o) {
            if (o.isEmpty()) {
                return 0;
            }

            int mask = 0;
            for (ConfigOption f : o) {
                mask = mask | f.getBitValue();
            }
            return mask;
        }

        public int getBitValue() {
            return bitValue;
        }
    }

    public static enum ConfigFlag {
        WHITLIST(1 << 0),
        APPEND(1 << 1),
        DDL(1 << 2),
        /**
         * Bit 7 keeps the full mask inside the one-byte BuildRslFlags field; all four flags set
         * give 1 + 2 + 4 + 128 = 135.
         */
        _443(1 << 7),
        ;
        final int bitValue;

        ConfigFlag(int bitValue) {
            this.bitValue = bitValue;
        }

        static int toMask(EnumSet<ConfigFlag> o) {
            if (o.isEmpty()) {
                return 0;
            }

            int mask = 0;
            for (ConfigFlag f : o) {
                mask = mask | f.bitValue;
            }
            return mask;
        }
    }

    // Record layout in byte order, with the size of each field
    private enum ConfigSection {
        Mode(2),
        TimeBuildRSL(2),
        BuildRslWmBusMode(1),
        BuildRslFlags(1),
        BuildRslMinRssi(1),
        Timeout(2),
        RSVD(27);

        final int size;

        ConfigSection(int size) {
            this.size = size;
        }

        /**
         * Sums the widths in declaration order: 2 + 2 + 1 + 1 + 1 + 2 + 27 = 36 bytes.
         */
        private static int totalSize() {
            int rv = 0;
            for (ConfigSection e : values()) {
                rv += e.size;
            }
            return rv;
        }
    }

    public byte[] toBytes() {
        // allocate zero-fills the buffer and array() returns the whole backing array, so the 27
        // RSVD bytes, which are never written, go out as zeros.
        ByteBuffer bb = ByteBuffer.allocate(ConfigSection.totalSize());
        int optionsMask = ConfigOption.toMask(options);
        int flagsMask = ConfigFlag.toMask(flags);

        // Each int is encoded by ByteCodec, then cut or zero-padded by Arrays.copyOf to its
        // section width, keeping the leading bytes of the encoding. The puts must follow
        // ConfigSection order because each one advances the buffer position.
        bb.put(Arrays.copyOf(ByteCodec.encodeInt(optionsMask), ConfigSection.Mode.size));
        bb.put(Arrays.copyOf(ByteCodec.encodeInt(buildRslTimeMinutes * 60), ConfigSection.TimeBuildRSL.size));
        bb.put(Arrays.copyOf(ByteCodec.encodeInt(this.mode.getValue()), ConfigSection.BuildRslWmBusMode.size));
        bb.put(Arrays.copyOf(ByteCodec.encodeInt(flagsMask), ConfigSection.BuildRslFlags.size));
        bb.put(ByteCodec.encodeIntWithLength(this.minRssi, ConfigSection.BuildRslMinRssi.size));
        // Minutes become seconds here, and only the first two bytes of the encoding are kept, so
        // any part of the value beyond those bytes is not sent.
        bb.put(Arrays.copyOf(ByteCodec.encodeInt(timeoutMinutes * 60), ConfigSection.Timeout.size));
        return bb.array();
    }
}
