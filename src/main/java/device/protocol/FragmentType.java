/*
 * Encodes a frame's two-bit fragment position into the top two bits of a byte and decodes it back,
 * ignoring the lower six bits.
 */
package device.protocol;

public enum FragmentType
{
    not_fragment((byte)0x00),
    first_fragment((byte)0x01),
    middle_fragment((byte)0x02),
    last_fragment((byte)0x03);

    private final byte bits;

    private FragmentType(byte bits) {
        this.bits = bits;
    }

    public byte toMask() {
        return (byte)(bits << 6);
    }

    public static FragmentType fromMask(byte mask6) {

        for(FragmentType type : FragmentType.values()) {
            // Keeping only bits 6-7 means 0xC5 matches last_fragment's mask 0xC0.
            if((mask6 & ~0x3F) == type.toMask()) {
                return type;
            }
        }

        return null;
    }
}
