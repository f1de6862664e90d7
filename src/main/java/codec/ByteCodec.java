/*
 * Static helpers that convert between little-endian record fields and Java values: reading ints,
 * text up to a zero byte and raw copies, and writing ints of a chosen byte length.
 */
package codec;

import device.protocol.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Little-endian field codec of the device's records, as ByteUtils and FrameUtils read them.
 */
public abstract class ByteCodec {

    /**
     * An unsigned value of 1 or 2 bytes, or a 4-byte int.
     */
    public static Integer decodeInt(byte[] bytes) {
        return ByteUtils.bytesToInt(bytes);
    }

    public static Integer decodeSignedInt(byte[] bytes) {
        // Only the first byte is read, sign-extended, so 0xFF gives -1.
        return (int) bytes[0];
    }

    /**
     * A 2-byte signed value as text, e.g. an RSRP of -105.
     */
    public static String decodeShortAsString(byte[] bytes) {
        // The cast to short reinterprets the low 16 bits as signed, so 0xFF97 becomes -105.
        return String.valueOf((short) (int) decodeInt(bytes));
    }

    /**
     * The text up to the first 0 byte.
     */
    public static String decodeString(byte[] bytes) {
        return new String(decode(bytes), StandardCharsets.UTF_8);
    }

    public static byte[] decodeRaw(byte[] bytes) {
        return bytes.clone();
    }

    /**
     * The bytes up to the first 0 byte.
     */
    public static byte[] decode(byte[] bytes) {
        int end = 0;
        // With no zero byte the whole array is kept; a leading zero gives an empty result.
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return Arrays.copyOf(bytes, end);
    }

    public static byte[] encodeInt(int value) {
        return encodeIntWithLength(value, 4);
    }

    public static byte[] encodeIntWithLength(int value, int length) {
        byte[] bytes = new byte[length];
        // Writes the low byte first: 600 with length 2 gives {0x58, 0x02}, and a length over 4
        // leaves the extra bytes zero.
        for (int i = 0; i < length && i < 4; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
