/*
 * Decodes a 96-byte block of operating statistics: 22 four-byte values followed by 8 reserved
 * bytes. StatisticField gives the order and widths. parse reads the fields one after another,
 * decoding each and storing it through a private setter, and DeviceStatus passes in the matching
 * slice of its own record through fromBytes. parse is the only code that fills an instance, and a
 * buffer of any other size gives an all-zero object.
 */
package app.device;

import codec.ByteCodec;
import java.io.Serializable;
import java.nio.ByteBuffer;
import util.Converter;

public class UploadStatistics implements Serializable {

    /**
     * Every field is a long set from a four-byte int decode; the setter widens the int, so its
     * sign is kept as decoded.
     */
    private long secondsOfOperation;
    private long collectCount;
    private long collectSeconds;
    private long collectReceivedPkts;
    private long collectWrittenPkts;

    /**
     * The three upload groups ECL0, ECL1 and ECL2 share the same four fields and are laid out one
     * group after another in the record.
     */
    private long uploadCountEcl0;
    private long uploadSecondsEcl0;
    private long uploadPayloadBytesEcl0;
    private long uploadModemBytesEcl0;

    private long uploadCountEcl1;
    private long uploadSecondsEcl1;
    private long uploadPayloadBytesEcl1;
    private long uploadModemBytesEcl1;

    private long uploadCountEcl2;
    private long uploadSecondsEcl2;
    private long uploadPayloadBytesEcl2;
    private long uploadModemBytesEcl2;

    private long nfcWakeupCount;
    private long nfcAuthCount;
    private long nfcSecond;

    private long remoteCommandsCount;
    private long remoteCommandsSeconds;

    /**
     * These setters are private and only parse calls them, so nothing in this class changes an
     * instance after parse returns it.
     */
    private void setCollectCount(long collectCount) {
        this.collectCount = collectCount;
    }

    private void setCollectReceivedPkts(long collectReceivedPkts) {
        this.collectReceivedPkts = collectReceivedPkts;
    }

    private void setCollectSeconds(long collectSeconds) {
        this.collectSeconds = collectSeconds;
    }

    private void setCollectWrittenPkts(long collectWrittenPkts) {
        this.collectWrittenPkts = collectWrittenPkts;
    }

    private void setNfcAuthCount(long nfcAuthCount) {
        this.nfcAuthCount = nfcAuthCount;
    }

    private void setNfcSecond(long nfcSecond) {
        this.nfcSecond = nfcSecond;
    }

    private void setNfcWakeupCount(long nfcWakeupCount) {
        this.nfcWakeupCount = nfcWakeupCount;
    }

    private void setRemoteCommandsCount(long remoteCommandsCount) {
        this.remoteCommandsCount = remoteCommandsCount;
    }

    private void setRemoteCommandsSeconds(long remoteCommandsSeconds) {
        this.remoteCommandsSeconds = remoteCommandsSeconds;
    }

    private void setSecondsOfOperation(long secondsOfOperation) {
        this.secondsOfOperation = secondsOfOperation;
    }

    private void setUploadCountEcl0(long uploadCountEcl0) {
        this.uploadCountEcl0 = uploadCountEcl0;
    }

    private void setUploadCountEcl1(long uploadCountEcl1) {
        this.uploadCountEcl1 = uploadCountEcl1;
    }

    private void setUploadCountEcl2(long uploadCountEcl2) {
        this.uploadCountEcl2 = uploadCountEcl2;
    }

    private void setUploadModemBytesEcl0(long uploadModemBytesEcl0) {
        this.uploadModemBytesEcl0 = uploadModemBytesEcl0;
    }

    private void setUploadModemBytesEcl1(long uploadModemBytesEcl1) {
        this.uploadModemBytesEcl1 = uploadModemBytesEcl1;
    }

    private void setUploadModemBytesEcl2(long uploadModemBytesEcl2) {
        this.uploadModemBytesEcl2 = uploadModemBytesEcl2;
    }

    private void setUploadPayloadBytesEcl0(long uploadPayloadBytesEcl0) {
        this.uploadPayloadBytesEcl0 = uploadPayloadBytesEcl0;
    }

    private void setUploadPayloadBytesEcl1(long uploadPayloadBytesEcl1) {
        this.uploadPayloadBytesEcl1 = uploadPayloadBytesEcl1;
    }

    private void setUploadPayloadBytesEcl2(long uploadPayloadBytesEcl2) {
        this.uploadPayloadBytesEcl2 = uploadPayloadBytesEcl2;
    }

    private void setUploadSecondsEcl0(long uploadSecondsEcl0) {
        this.uploadSecondsEcl0 = uploadSecondsEcl0;
    }

    private void setUploadSecondsEcl1(long uploadSecondsEcl1) {
        this.uploadSecondsEcl1 = uploadSecondsEcl1;
    }

    private void setUploadSecondsEcl2(long uploadSecondsEcl2) {
        this.uploadSecondsEcl2 = uploadSecondsEcl2;
    }

    // Record layout in byte order, with the size of each field
    private enum StatisticField {
        /**
         * Entries are read in this order, 4 bytes each: SecondsOfOperation at offset 0,
         * CollectCount at 4, and so on up to CollectWrittenPkts at 16.
         */
        SecondsOfOperation(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        CollectCount(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        CollectSeconds(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        CollectReceivedPkts(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        CollectWrittenPkts(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        /**
         * Each ECL group takes 16 bytes: ECL0 at offsets 20 to 35, ECL1 at 36 to 51 and ECL2 at 52
         * to 67.
         */
        UploadCountECL0(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadSecondsECL0(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadPayloadBytesECL0(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadModemBytesECL0(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        UploadCountECL1(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadSecondsECL1(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadPayloadBytesECL1(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadModemBytesECL1(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        UploadCountECL2(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadSecondsECL2(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadPayloadBytesECL2(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        UploadModemBytesECL2(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        /**
         * NfcWakeupCount starts at offset 68, and RemoteCommandsCount at 80.
         */
        NfcWakeupCount(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        NfcAuthCount(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        NfcSecond(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        RemoteCommandsCount(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),
        RemoteCommandsSeconds(4, bytes -> ByteCodec.decodeInt((byte[]) bytes)),

        /**
         * The last 8 bytes have no parser and no case in parse; they are read and dropped but
         * bring totalSize from 88 to 96.
         */
        Reserved(8, null);

        private final int size;
        private final Converter parser;

        StatisticField(final int size, final Converter parser) {
            this.size = size;
            this.parser = parser;
        }

        public int getSize() {
            return this.size;
        }

        /**
         * Sums widths in declaration order; adding an entry changes totalSize, and with it the
         * exact size parse accepts and the slice DeviceStatus reserves.
         */
        public static int totalSize() {
            int totalSize = 0;
            for (StatisticField e : values()) {
                totalSize += e.getSize();
            }
            return totalSize;
        }
    }

    /**
     * Computed once when the class initialises; DeviceStatus.StatusField uses it as the width of
     * its statistic entry.
     */
    public static final int totalSize = StatisticField.totalSize();

    /**
     * Wraps the array at position 0 without copying; an array of any length other than 96 gives an
     * all-zero result, and a null array makes wrap throw NullPointerException.
     */
    public static UploadStatistics fromBytes(byte[] input) {
        return parse(ByteBuffer.wrap(input));
    }

    /**
     * Returns null for a null buffer, and an all-zero instance when the capacity is not exactly
     * totalSize.
     */
    public static UploadStatistics parse(final ByteBuffer b) {
        if (b == null) {
            return null;
        }
        final UploadStatistics statistic = new UploadStatistics();
        // The check uses capacity, not remaining bytes, which matches the buffers fromBytes
        // builds: they start at position 0 and hold exactly the record.
        if (b.capacity() != totalSize) {
            return statistic;
        }

        for (StatisticField e : StatisticField.values()) {
            // Each field gets its own array, and b.get advances the position by its width, so the
            // loop order must match the record order.
            final byte[] bytes = new byte[e.getSize()];
            b.get(bytes);
            Serializable o = null;
            if (e.parser != null) {
                // Every entry except Reserved has a decodeInt parser, so o is null here only for
                // Reserved or when decodeInt itself returns null.
                o = (Serializable) e.parser.convert(bytes);
            }
            // Reserved has no case, so its value, always null, is dropped.
            switch (e) {
                case SecondsOfOperation:
                    // The (int) cast unboxes an Integer and the setter widens it to long; a null
                    // result is stored as 0.
                    statistic.setSecondsOfOperation(o == null ? 0 : (int) o);
                    break;
                case CollectCount:
                    statistic.setCollectCount(o == null ? 0 : (int) o);
                    break;
                case CollectSeconds:
                    statistic.setCollectSeconds(o == null ? 0 : (int) o);
                    break;
                case CollectReceivedPkts:
                    statistic.setCollectReceivedPkts(o == null ? 0 : (int) o);
                    break;
                case CollectWrittenPkts:
                    statistic.setCollectWrittenPkts(o == null ? 0 : (int) o);
                    break;
                case UploadCountECL0:
                    statistic.setUploadCountEcl0(o == null ? 0 : (int) o);
                    break;
                case UploadSecondsECL0:
                    statistic.setUploadSecondsEcl0(o == null ? 0 : (int) o);
                    break;
                case UploadPayloadBytesECL0:
                    statistic.setUploadPayloadBytesEcl0(o == null ? 0 : (int) o);
                    break;
                case UploadModemBytesECL0:
                    statistic.setUploadModemBytesEcl0(o == null ? 0 : (int) o);
                    break;
                case UploadCountECL1:
                    statistic.setUploadCountEcl1(o == null ? 0 : (int) o);
                    break;
                case UploadSecondsECL1:
                    statistic.setUploadSecondsEcl1(o == null ? 0 : (int) o);
                    break;
                case UploadPayloadBytesECL1:
                    statistic.setUploadPayloadBytesEcl1(o == null ? 0 : (int) o);
                    break;
                case UploadModemBytesECL1:
                    statistic.setUploadModemBytesEcl1(o == null ? 0 : (int) o);
                    break;
                case UploadCountECL2:
                    statistic.setUploadCountEcl2(o == null ? 0 : (int) o);
                    break;
                case UploadSecondsECL2:
                    statistic.setUploadSecondsEcl2(o == null ? 0 : (int) o);
                    break;
                case UploadPayloadBytesECL2:
                    statistic.setUploadPayloadBytesEcl2(o == null ? 0 : (int) o);
                    break;
                case UploadModemBytesECL2:
                    statistic.setUploadModemBytesEcl2(o == null ? 0 : (int) o);
                    break;
                case NfcWakeupCount:
                    statistic.setNfcWakeupCount(o == null ? 0 : (int) o);
                    break;
                case NfcAuthCount:
                    statistic.setNfcAuthCount(o == null ? 0 : (int) o);
                    break;
                case NfcSecond:
                    statistic.setNfcSecond(o == null ? 0 : (int) o);
                    break;
                case RemoteCommandsCount:
                    statistic.setRemoteCommandsCount(o == null ? 0 : (int) o);
                    break;
                case RemoteCommandsSeconds:
                    statistic.setRemoteCommandsSeconds(o == null ? 0 : (int) o);
                    break;
            }
        }

        return statistic;
    }
}
