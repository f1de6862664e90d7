/*
 * Maps the four-bit message type field of a frame header to named kinds, covering commands, data,
 * acknowledgements, busy and several error replies.
 */
package device.protocol;

public enum MessageType
{
    command((byte) 0x0),
    data((byte) 0x1),
    ack((byte) 0x2),
    busy((byte) 0x3),
    invalid_command((byte) 0x4),// error
    invalid_data((byte) 0x5),// error
    command_forbidden((byte) 0x6),// error
    permission_denied((byte) 0x7),// error
    ack_delayed_result((byte) 0x8),
    sequence_error((byte)0x0A),// error
    buffer_overflow((byte)0x0B),// error
    command_error((byte)0x0C),// error
    command_param_error((byte)0x0D),// error
    abort((byte)0x0F);

    private final byte code;

    private MessageType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static MessageType fromCode(byte code4)
    {
        for(MessageType type : MessageType.values()) {
            // Only the low four bits are compared, so codes 0x9 and 0xE, which no constant uses,
            // fall through to abort.
            if((code4 & 0xF) == type.getCode()) {
                return type;
            }
        }

        return MessageType.abort;
    }
}
