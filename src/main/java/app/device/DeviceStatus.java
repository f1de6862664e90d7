/*
 * Decodes a fixed-layout status record from the device into one object. StatusField lists every
 * field in wire order with its byte width and decoder. parse walks that list, reads each field's
 * bytes from the buffer in turn, decodes them and stores the result through a private setter.
 * Nested ModemInfo, UploadStats, UploadStatistics and VoltageLog values are built from their own
 * slices. Anything parse does not set keeps the defaults the constructor gives.
 */
package app.device;

import codec.ByteCodec;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import app.messages.SelfTestMessages;
import util.Converter;

public class DeviceStatus implements Serializable {
    /**
     * Computed once from StatusField; it includes the nested widths of ModemInfo, UploadStats,
     * UploadStatistics (96 bytes) and two VoltageLog slots (8 bytes each).
     */
    public static final int totalSize = StatusField.totalSize();

    private int fwVersionMajor;
    private int fwVersionMinor;
    private int fwVersionPatch;
    /**
     * Held in milliseconds: parse multiplies the decoded four-byte value by 1000, so a raw 1 is
     * stored as 1000.
     */
    private long unixtime;

    private int battVoltage0;
    private int battVoltage1;

    public int getBattVoltage0() {
        return battVoltage0;
    }

    public int getBattVoltage1() {
        return battVoltage1;
    }

    private int temp;
    private int minTemp;
    private int maxTemp;

    private int resetCounter;

    private EnumSet<StatusFlag> statusFlags;
    private ModemInfo nb1Info;

    public ModemInfo getNb1Info() {
        return nb1Info;
    }

    public UploadStats getLastUploadStatus() {
        return lastUploadStatus;
    }

    private UploadStats lastUploadStatus;
    private UploadStatistics statistic;
    private SelfTestResult selfTestReport;
    private VoltageLog battDepassSlotA;
    private VoltageLog battDepassSlotB;

    private int debugFlags;
    private String endSignature;
    private String articleNumber;

    /**
     * Sets a value for every object field, so a status returned for a short buffer holds empty
     * strings, an empty flag set and fresh nested objects instead of nulls; numeric fields stay 0.
     */
    public DeviceStatus() {
        articleNumber = "";
        statusFlags = EnumSet.noneOf(StatusFlag.class);
        nb1Info = new ModemInfo();
        lastUploadStatus = new UploadStats();
        statistic = new UploadStatistics();
        selfTestReport = SelfTestResult.SELFTEST_FAIL_UNKNOWN;
        battDepassSlotA = new VoltageLog();
        battDepassSlotB = new VoltageLog();
        endSignature = "";
    }

    public void setBattVoltage1(int battVoltage1) {
        this.battVoltage1 = battVoltage1;
    }

    /**
     * Stores the given set itself, not a copy; parse may pass null here.
     */
    public void setStatusFlags(EnumSet<StatusFlag> statusFlags) {
        this.statusFlags = statusFlags;
    }

    private void setArticleNumber(String articleNumber) {
        this.articleNumber = articleNumber;
    }

    private void setBattDepassSlotA(VoltageLog battDepassSlotA) {
        this.battDepassSlotA = battDepassSlotA;
    }

    private void setBattDepassSlotB(VoltageLog battDepassSlotB) {
        this.battDepassSlotB = battDepassSlotB;
    }

    private void setBattVoltage0(int battVoltage0) {
        this.battVoltage0 = battVoltage0;
    }

    private void setDebugFlags(int debugFlags) {
        this.debugFlags = debugFlags;
    }

    private void setStatistic(UploadStatistics statistic) {
        this.statistic = statistic;
    }

    private void setEndSignature(String endSignature) {
        this.endSignature = endSignature;
    }

    private void setFwVersionMajor(int fwVersionMajor) {
        this.fwVersionMajor = fwVersionMajor;
    }

    private void setFwVersionMinor(int fwVersionMinor) {
        this.fwVersionMinor = fwVersionMinor;
    }

    private void setFwVersionPatch(int fwVersionPatch) {
        this.fwVersionPatch = fwVersionPatch;
    }

    private void setLastUploadStatus(UploadStats lastUploadStatus) {
        this.lastUploadStatus = lastUploadStatus;
    }

    private void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    private void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    private void setNb1Info(ModemInfo nb1Info) {
        this.nb1Info = nb1Info;
    }

    private void setResetCounter(int resetCounter) {
        this.resetCounter = resetCounter;
    }

    private void setSelfTestReport(SelfTestResult selfTestReport) {
        this.selfTestReport = selfTestReport;
    }

    private void setTemp(int temp) {
        this.temp = temp;
    }

    private void setUnixtime(long unixtime) {
        this.unixtime = unixtime;
    }

    // Record layout in byte order, with the size of each field
    private enum StatusField {
        /**
         * Read and decoded, but parse has no case that stores it.
         */
        version(1, bytes -> ByteCodec.decodeInt((byte[]) bytes) ),
        articleNumber(16, bytes -> ByteCodec.decodeString((byte[]) bytes)),
        fwVersionMajor(1, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        fwVersionMinor(1, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        fwVersionPatch(1, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        unixtime(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        battVoltage0(2, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        battVoltage1(2, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        /**
         * The three temperature fields use decodeSignedInt, while the other integer fields use
         * decodeInt.
         */
        temp(1, bytes -> ByteCodec.decodeSignedInt((byte[]) bytes)),
        minTemp(1, bytes -> ByteCodec.decodeSignedInt((byte[]) bytes)),
        maxTemp(1, bytes -> ByteCodec.decodeSignedInt((byte[]) bytes)),

        /**
         * A null parser marks bytes that parse still reads, to keep later fields in place, but
         * never decodes; they still count in totalSize.
         */
        padding1(1, null),

        /**
         * Decoded to an int and turned into StatusFlag members by fromBits; statusflag1 below goes
         * through decodeRaw and has no case in parse.
         */
        statusflag0(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        statusflag1(4, bytes -> ByteCodec.decodeRaw((byte[]) bytes)),

        resetCounter(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        padding2(4, null),

        /**
         * Each nested record takes a slice of its type's SIZE or totalSize, which that type's
         * fromBytes then parses.
         */
        nb1Info(ModemInfo.SIZE, bytes -> ModemInfo.fromBytes((byte[]) bytes) ),
        lastUploadStatus(UploadStats.SIZE, bytes -> UploadStats.fromBytes((byte[]) bytes) ),
        statistic(UploadStatistics.totalSize, bytes -> UploadStatistics.fromBytes((byte[]) bytes) ),

        /**
         * watchdog, messageCounterLbus and setTimeUnixTimestamp are decoded with decodeRaw, but
         * parse stores none of them.
         */
        watchdog(24, bytes -> ByteCodec.decodeRaw((byte[]) bytes)),

        debugflags(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        messageCounterLbus(4, bytes -> ByteCodec.decodeRaw((byte[]) bytes)),
        setTimeUnixTimestamp(4, bytes -> ByteCodec.decodeRaw((byte[]) bytes)),
        /**
         * One byte, mapped to a SelfTestResult through fromCode.
         */
        selfTestReport(1, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        reservedBytes1(3, null),

        /**
         * VoltageLog.fromBytes parses only an input of exactly VoltageLog.totalSize bytes.
         */
        battDepassSlotA(VoltageLog.totalSize, bytes -> VoltageLog.fromBytes((byte[]) bytes)),
        battDepassSlotB(VoltageLog.totalSize, bytes -> VoltageLog.fromBytes((byte[]) bytes)),

        reservedBytes2(32, null),

        /**
         * A 19-byte string, followed by 5 bytes that are read and skipped.
         */
        endSignature(19, bytes -> ByteCodec.decodeString((byte[]) bytes)),
        padding3(5, null),
        ;

        private final int size;
        private final Converter parser;

        StatusField(final int size, final Converter parser) {
            this.size = size;
            this.parser = parser;
        }

        public int getSize() {
            return this.size;
        }

        /**
         * Sums every width in declaration order; moving, adding or resizing an entry changes both
         * totalSize and the offset of every later field.
         */
        public static int totalSize() {
            int totalSize = 0;
            for (StatusField e : values()) {
                totalSize += e.getSize();
            }
            return totalSize;
        }
    }

    public static enum StatusFlag {
        BATTERY_LOW_FLAG(1 << 0),
        BATTERY_CRITICAL_FLAG(1 << 1),
        BATTERY_EOL_FLAG(1 << 2),
        BC66_VOLTAGE_DROP(1 << 3),
        POWER_FAIL(1 << 4),
        DUP_FLT_OVERFLOW(1 << 5),
        RESERVED_2(1 << 6),
        RESERVED_3(1 << 7),
        SW_ERROR_FLAG(1 << 8),
        HW_ERROR_FLAG(1 << 9),
        ;


        private final int bitValue;

        StatusFlag(int bitValue) {
            this.bitValue = bitValue;
        }

        /**
         * Adds each member whose bit is set in bits and ignores bits no member defines. For bits
         * 0x301 the set is BATTERY_LOW_FLAG, SW_ERROR_FLAG and HW_ERROR_FLAG.
         */
        public static EnumSet<StatusFlag> fromBits(int bits) {
            EnumSet<StatusFlag> s = EnumSet.noneOf(StatusFlag.class);
            for (StatusFlag e : values()) {
                if ((e.getBitValue() & bits) == e.getBitValue()) {
                    s.add(e);
                }
            }

            return s;
        }

        public int getBitValue() {
            return bitValue;
        }
    }

    public static enum SelfTestResult {
        SELFTEST_NO_ERROR(0x00, SelfTestMessages.noError),
        SELFTEST_FAIL_EEPROM(0x01, SelfTestMessages.failEeprom),
        SELFTEST_FAIL_VARIANT(0x02, SelfTestMessages.failVariant),
        SELFTEST_FAIL_SETTINGS(0x03, SelfTestMessages.failSettings),
        SELFTEST_FAIL_WHITELIST(0x04, SelfTestMessages.failWhitelist),
        SELFTEST_FAIL_NDEF(0x05, SelfTestMessages.failNdef),
        SELFTEST_FAIL_CREDENTIALS(0x06, SelfTestMessages.failCredentials),
        SELFTEST_FAIL_MODEM(0x07, SelfTestMessages.failModem),
        SELFTEST_FAIL_STORAGE(0x08, SelfTestMessages.failStorage),
        SELFTEST_FAIL_WMBUS(0x09, SelfTestMessages.failWmbus),
        SELFTEST_FAIL_BATTERY(0x0a, SelfTestMessages.failBattery),
        SELFTEST_FAIL_UNKNOWN(0xff, SelfTestMessages.failUnknown),
        ;

        final int code;
        final int messageId;

        SelfTestResult(int code, int messageId) {
            this.code = code;
            this.messageId = messageId;
        }

        /**
         * Linear search by code; an unmatched code such as 0x42 maps to SELFTEST_FAIL_UNKNOWN, the
         * same member 0xff gives.
         */
        public static SelfTestResult fromCode(int code) {
            for (SelfTestResult e : SelfTestResult.values()) {
                if (e.code == code) {
                    return e;
                }
            }

            return SELFTEST_FAIL_UNKNOWN;
        }
    }

    /**
     * Returns null for a null buffer. Otherwise it reads from the buffer's current position and
     * advances it by exactly totalSize bytes, leaving any trailing bytes to the caller.
     */
    public static DeviceStatus parse(final ByteBuffer b) {
        if (b == null) {
            return null;
        }
        final DeviceStatus status = new DeviceStatus();
        // Larger buffers are accepted and trailing bytes ignored; when fewer than totalSize bytes
        // remain after the position, the constructor defaults are returned.
        if (b.remaining() < totalSize) {
            return status;
        }

        for (StatusField e : StatusField.values()) {
            // A fresh array per field, sized to its width; b.get fills it and moves the position
            // on, so the loop order alone decides which bytes each field gets.
            final byte[] bytes = new byte[e.getSize()];
            b.get(bytes);
            Serializable o = null;
            if (e.parser != null) {
                // The cast expects each decoder to return a Serializable, and the later (int)
                // casts expect an Integer; any other type throws ClassCastException.
                o = (Serializable) e.parser.convert(bytes);
            }
            // Entries with no case, such as version, padding and reserved fields, have already
            // consumed their bytes above; the switch drops their value.
            switch (e) {
                case articleNumber:
                    // A null decode result replaces the constructor's empty string with null;
                    // endSignature behaves the same.
                    status.setArticleNumber((String) o);
                    break;
                case fwVersionMajor:
                    status.setFwVersionMajor(o == null ? 0 : (int) o);
                    break;
                case fwVersionMinor:
                    status.setFwVersionMinor(o == null ? 0 : (int) o);
                    break;
                case fwVersionPatch:
                    status.setFwVersionPatch(o == null ? 0 : (int) o);
                    break;
                case unixtime:
                    // The cast binds before the multiplication, so the int is widened and
                    // multiplied as a long: 3,000,000 becomes 3,000,000,000 without int overflow.
                    status.setUnixtime(o == null ? 0 : (int) o * 1000L);
                    break;
                case battVoltage0:
                    status.setBattVoltage0(o == null ? 0 : (int) o);
                    break;
                case battVoltage1:
                    status.setBattVoltage1(o == null ? 0 : (int) o);
                    break;
                case temp:
                    status.setTemp(o == null ? 0 : (int) o);
                    break;
                case minTemp:
                    status.setMinTemp(o == null ? 0 : (int) o);
                    break;
                case maxTemp:
                    status.setMaxTemp(o == null ? 0 : (int) o);
                    break;
                case statusflag0:
                    // Unlike the other cases, a null result stores null rather than keeping the
                    // empty set the constructor made.
                    status.setStatusFlags(o == null ? null : StatusFlag.fromBits((int) o));
                    break;
                case resetCounter:
                    status.setResetCounter(o == null ? 0 : (int) o);
                    break;
                case nb1Info:
                    // Nested objects fall back to a new default instance when the decoder returns
                    // null, so they stay non-null.
                    status.setNb1Info(o == null ? new ModemInfo() : (ModemInfo) o);
                    break;
                case lastUploadStatus:
                    status.setLastUploadStatus(o == null ? new UploadStats() : (UploadStats) o);
                    break;
                case statistic:
                    status.setStatistic(o == null ? new UploadStatistics() : (UploadStatistics) o);
                    break;
                case selfTestReport:
                    // A null result gives the same SELFTEST_FAIL_UNKNOWN default the constructor
                    // uses.
                    status.setSelfTestReport(o == null ? SelfTestResult.SELFTEST_FAIL_UNKNOWN : SelfTestResult.fromCode((int) o));
                    break;

                case battDepassSlotA:
                    status.setBattDepassSlotA(o == null ? new VoltageLog() : (VoltageLog) o);
                    break;
                case battDepassSlotB:
                    status.setBattDepassSlotB(o == null ? new VoltageLog() : (VoltageLog) o);
                    break;

                case debugflags:
                    status.setDebugFlags(o == null ? 0 : (int) o);
                    break;
                case endSignature:
                    status.setEndSignature((String) o);
                    break;
            }
        }

        return status;
    }
}
