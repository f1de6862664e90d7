/*
 * Lists the command requests that can be sent, each with a two-byte command identifier and a flag
 * saying whether its frame is marked as a first fragment. buildHeader packs these into a four-byte
 * command header using FragmentType and MessageType for the bit fields of the first byte.
 */
package device.protocol;

public enum RequestType
{
    empty(new byte[] { 0, 0 }, false),
    authentication(new byte[] { 1, 0 }, true),
    resetLater(new byte[] { 2, 0 }, true),
    reset1(new byte[] { 3, 0 }, true),
    initializeFwUpdate(new byte[] { 4, 0 }, true),
    transferFwUpdate(new byte[] { 5, 0 }, false),
    verifyFwUpdate(new byte[] { 6, 0 }, false),
    activateFwUpdateLater(new byte[] { 7, 0 }, true),
    buildRSL(new byte[] { 8, 0 }, true),
    setUnixTime(new byte[] { 9, 0 }, true),
    getUnixTime(new byte[] { 10, 0 }, false),
    getIsoDataTimeString(new byte[] { 11, 0 }, false),
    writeWhiteList(new byte[] { 12, 0 }, true),
    clearWhiteList(new byte[] { 13, 0 }, true),
    readErrorLog(new byte[] { 14, 0 }, true),
    clearErrorLog(new byte[] { 15, 0 }, true),
    readConfigurations(new byte[] { 16, 0 }, true),
    writeConfigurations(new byte[] { 17, 0 }, true),
    readTime(new byte[] { 18, 0 }, true),
    writeTime(new byte[] { 19, 0 }, true),
    readDate(new byte[] { 20, 0 }, true),
    writeDate(new byte[] { 21, 0 }, true),
    setPassword(new byte[] { 22, 0 }, true),
    resetSettings(new byte[] { 23, 0 }, true),
    getDelayResult(new byte[] { 24, 0 }, false),
    getStartIndexFwUpdate(new byte[] { 25, 0 }, false),
    closeSession(new byte[] { 26, 0 }, false),
    write_generic(new byte[] { 27, 0 }, true),
    read_generic(new byte[] { 28, 0 }, true),
    clear_generic(new byte[] { 29, 0 }, true),
    write_generic_encrypted(new byte[] { 30, 0 }, true),
    read_generic_encrypted(new byte[] { 31, 0 }, true),
    setup_mode(new byte[] { 32, 0 }, true),
    shipping_mode(new byte[] { 33, 0 }, false),
    auth_request(new byte[] { 34, 0 }, false),
    auth_response(new byte[] { 35, 0 }, true),
    writeDeviceAddress(new byte[] { (byte)0xFE, 0 }, true),
    reserved(new byte[] { (byte)0xFF, 0 }, true),
    abort(new byte[] { (byte)0xFF, (byte)0xFF }, false);

    /**
     * Two-byte command identifier, copied into bytes 2 and 3 of the built header.
     */
    private final byte[] header;
    /**
     * When true the header marks a first fragment; otherwise it marks an unfragmented frame.
     */
    private final boolean firstFragmented;

    private RequestType(byte[] header, boolean firstFragmented) {
        this.header = header;
        this.firstFragmented = firstFragmented;
    }

    /**
     * Byte 0 holds fragment bits 6-7, direction bit 5, secured bit 4 and message type bits 0-3;
     * byte 1 is left zero.
     */
    public byte[] buildHeader(boolean secured, boolean isWriteRequest) {
        byte[] h = new byte[4];

        byte maskFragmentType =
                (firstFragmented ? FragmentType.first_fragment : FragmentType.not_fragment).toMask();
        // Bit 5 is set for write requests and clear for reads.
        byte maskDirection = (byte)((isWriteRequest ? 1 : 0) << 5);
        byte maskSecured = (byte)((secured ? 1 : 0) << 4);

        // For authentication sent secured as a write, this gives 0x40 | 0x20 | 0x10 | 0x0 = 0x70.
        h[0] = (byte) (MessageType.command.getCode() | maskFragmentType | maskDirection | maskSecured);

        // Copies exactly two identifier bytes into indexes 2 and 3, so each constant's array must
        // hold at least two bytes.
        System.arraycopy(header, 0, h, 2, 2);

        return h;
    }
}
