/*
 * Reads and writes fixed fields of a frame byte array: a sequence number at index 1 taken from a
 * static counter shared by all frames, a three-byte length at indexes 2 to 4, and a two-byte
 * fragment count at 5 and 6.
 */
package device.protocol;

import java.util.Arrays;

public abstract class FrameUtils
{
    private static int frameCounter = 0;

    public static void stampSequence(byte[] frame) {
        // The cast keeps only the low eight bits, so the stamped value repeats every 256 frames
        // while the counter keeps growing.
        frame[1] = (byte)(frameCounter);
        frameCounter++;
    }

    public static int readLength(byte[] frame) {
        byte[] arr = Arrays.copyOfRange(frame, 2, 5);
        return ByteUtils.bytesToInt(arr);
    }

    public static int readFragmentCount(byte[] frame) {
        byte[] arr = Arrays.copyOfRange(frame, 5, 7);
        return ByteUtils.bytesToInt(arr);
    }

    public static int fragmentCount(int packetLength) {
        if(packetLength <= 0) return 0;
        // Lengths up to 57 give one fragment and each further 62 bytes adds one: 120 gives 1 +
        // ceil(63/62) = 3.
        return 1 + (int)Math.ceil((packetLength - 57) / (double)62);
    }
}
