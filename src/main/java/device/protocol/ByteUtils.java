/*
 * Decodes up to four bytes as a little-endian unsigned-per-byte integer; arrays longer than four
 * return zero.
 */
package device.protocol;

public abstract class ByteUtils
{
    public static Integer bytesToInt(byte[] bytes) {
        if (bytes.length > 4) return 0;
        int res = 0;
        for(int i = 0; i < bytes.length; i++) {
            // Byte i lands at bits 8*i, so {0x01, 0x02} gives 0x0201.
            res = res | ((0xFF & bytes[i]) << (8 * i));
        }
        return res;
    }
}
