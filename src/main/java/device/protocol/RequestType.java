package device.protocol;

public enum RequestType
{
    empty(new byte[] { 0, 0 }, false),
    authentication(new byte[] {  }, true),
    resetLater(new byte[] {  }, true),
    reset1(new byte[] {  }, true),
    initializeFwUpdate(new byte[] {  }, true),
    transferFwUpdate(new byte[] {  }, false),
    verifyFwUpdate(new byte[] {  }, false),
    activateFwUpdateLater(new byte[] {  }, true),
    buildRSL(new byte[] {  }, true),
    setUnixTime(new byte[] {  }, true),
    getUnixTime(new byte[] {  }, false),
    getIsoDataTimeString(new byte[] {  }, false),
    writeWhiteList(new byte[] {  }, true),
    clearWhiteList(new byte[] {  }, true),
    readErrorLog(new byte[] {  }, true),
    clearErrorLog(new byte[] {  }, true),
    readConfigurations(new byte[] {  }, true),
    writeConfigurations(new byte[] {  }, true),
    readTime(new byte[] {  }, true),
    writeTime(new byte[] {  }, true),
    readDate(new byte[] {  }, true),
    writeDate(new byte[] {  }, true),
    setPassword(new byte[] {  }, true),
    resetSettings(new byte[] {  }, true),
    getDelayResult(new byte[] {  }, false),
    getStartIndexFwUpdate(new byte[] {  }, false),
    closeSession(new byte[] {  }, false),
    write_generic(new byte[] {  }, true),
    read_generic(new byte[] {  }, true),
    clear_generic(new byte[] {  }, true),
    write_generic_encrypted(new byte[] {  }, true),
    read_generic_encrypted(new byte[] {  }, true),
    setup_mode(new byte[] {  }, true),
    shipping_mode(new byte[] {  }, false),
    auth_request(new byte[] {  }, false),
    auth_response(new byte[] {  }, true),
    writeDeviceAddress(new byte[] { (byte)0xFE, 0 }, true),
    reserved(new byte[] { (byte)0xFF, 0 }, true),
    abort(new byte[] { (byte)0xFF, (byte)0xFF }, false);

    private final byte[] header;
    private final boolean firstFragmented;

    private RequestType(byte[] header, boolean firstFragmented) {
        this.header = header;
        this.firstFragmented = firstFragmented;
    }

    public byte[] buildHeader(boolean secured, boolean isWriteRequest) {
        byte[] h = new byte[4];

        byte maskFragmentType =
                (byte)((firstFragmented ? FragmentType.first_fragment : FragmentType.not_fragment).toMask());
        byte maskDirection = (byte)((isWriteRequest ? 1 : 0) << 5);
        byte maskSecured = (byte)((secured ? 1 : 0) << 4);

        h[0] = (byte) (MessageType.command.getCode() | maskFragmentType | maskDirection | maskSecured);

        System.arraycopy(header, 0, h, 2, 2);

        return h;
    }
}
