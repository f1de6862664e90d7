/*
 * Drives a request/response exchange with a device through the SRAM of a MIFARE Ultralight tag,
 * using 64-byte frames whose first byte carries the message type, fragment type and flag bits.
 * tagFromIntent connects and reads the NDEF records. transceive then sends a command header
 * through writeCommand, optional argument fragments through sendArgument and optional data
 * fragments through sendData, and receiveData reassembles replies that span several frames. Every
 * SRAM write is preceded by waitForState polling for NFC_CAN_WRITE, and every read by
 * NFC_CAN_READ, so calls must keep that alternation. The static key and imei are shared by all
 * instances and derive the AES key used by the encrypted area reads and writes built on
 * transceive.
 */
package app.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

import app.nfc.error.CommandException;
import app.nfc.error.DeviceTimeoutException;
import app.nfc.error.NfcException;
import app.nfc.session.Session;
import device.protocol.FragmentType;
import device.protocol.FrameUtils;
import device.protocol.MessageType;
import device.protocol.RequestType;
import device.protocol.SecureFrame;

/**
 * Abstract base class for the NFC tags.
 */
public abstract class NfcTag extends NfcTagAccessor {
    public static Session session;
    /**
     * NdefRecords containing in tag.
     */
    protected static NdefRecord[] ndefRecords;
    public static JSONObject settings;
    /**
     * Static secret shared by all instances. Together with imei it feeds SecureFrame.hmacSha256 in
     * readEncrypted and writeEncrypted, so both must be set before any encrypted area access.
     */
    public static byte[] key;
    /**
     * getBytes() turns this into bytes with the platform default charset, and those bytes are the
     * message for the key derivation. A null value makes readEncrypted and writeEncrypted throw
     * NullPointerException.
     */
    public static String imei;
    /**
     * Controller for transport of large packets of data.
     */
    private volatile boolean transferring;
    /**
     * Whether this pass may talk to the device: it was authenticated or needs no password.
     */
    private boolean accessGranted;

    protected NfcTag(MifareUltralight mifareUltralight) throws NfcException {
        super(mifareUltralight);
    }

    /**
     * Checks the intent in three steps, and each failure throws NOT_NFC_INTENT: the action check,
     * a present EXTRA_TAG, and MifareUltralight.get returning non-null (it returns null for a tag
     * without that technology). It then connects and reads the NDEF records into the static
     * ndefRecords, replacing whatever the previous tag left there. On success the caller receives
     * an open connection and must close it.
     */
    protected static MifareUltralight tagFromIntent(Intent intent) throws NfcException, IOException {

        if (isNotTagIntent(intent)) {
            throw new NfcException(NfcException.ErrorCode.NOT_NFC_INTENT);
        }

        Parcelable tagExtra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tagExtra == null) {
            throw new NfcException(NfcException.ErrorCode.NOT_NFC_INTENT);
        }

        MifareUltralight mifareUltralight = MifareUltralight.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));

        if (mifareUltralight == null) {
            throw new NfcException(NfcException.ErrorCode.NOT_NFC_INTENT);
        }

        // The connection must be open before the NDEF read. From here on, every failure path
        // closes the connection before throwing, so no half-open tag is returned.
        mifareUltralight.connect();

        try {
            ndefRecords = readNdefRecords(mifareUltralight);
        } catch (FormatException e) {
            // A malformed NDEF message is reported as BAD_NDEF_FORMAT after closing, and the
            // original FormatException is only printed.
            e.printStackTrace();
            mifareUltralight.close();
            throw new NfcException(NfcException.ErrorCode.BAD_NDEF_FORMAT);
        } catch (IOException e) {
            // I/O errors are rethrown unchanged, but only after the connection is closed.
            mifareUltralight.close();
            throw e;
        }


        return mifareUltralight;
    }

    /**
     * Sends a command with optional argument and data and returns the device's answer.
     */
    protected byte[] transceive(RequestType command, byte[] args, byte[] data,
                                GateListener listener) throws CommandException, DeviceTimeoutException, IOException {
        Log.i("ExampleNfcTag", "_____________________SEND_START____________________\n");
        Log.i("ExampleNfcTag", "Command is " + command + "\t Argument is " + ((args != null) ? args.length : "null")
                + "\t Data is: " + ((data != null) ? data.length : "null") + "\n");
        // One second bounds each state wait of the header exchange. The fragment helpers use their
        // own fixed one-second waits.
        final long waitingTimeout = 1000;
        byte[] received;
        MessageType answer;

        // writeCommand returns the device's first reply frame, and byte 0 of that frame decides
        // every branch below.
        received = writeCommand(command, waitingTimeout);

        if (listener != null) {
            // Bit 5 of the reply header is passed to the listener as an error message. The
            // exchange still continues, and the bit alone never throws.
            if ((received[0] >> 5 & 0x01) == 1) {
                listener.onMessage("answer of " + command + "has error");
            }
        }

        answer = MessageType.fromCode(received[0]);

        Log.i("ExampleNfcTag", "sending command answer is " + answer.toString() + "\n");

        // A busy reply aborts the whole exchange with I2C_BUSY and carries the raw frame to the
        // caller.
        if (answer == MessageType.busy) {
            Log.i("ExampleNfcTag", "the send inturrpted due busy answer\n_________________SEND_INTERRUPTED__________________\n");
            throw new CommandException(CommandException.Code.I2C_BUSY, received);
        }

        // Only data and ack continue the protocol. Any other type falls to the final else and
        // returns just its status byte.
        if (answer == MessageType.data || answer == MessageType.ack) {
            if (answer == MessageType.data) {
                // A data reply is only expected when the caller has nothing left to send. If args
                // or data are still pending, the caller gets a one-byte invalid_data status
                // instead of the payload.
                if (args == null && data == null) {
                    return receiveData(received, listener);
                } else {
                    Log.i("ExampleNfcTag", "send end due false position" + answer);
                    Log.i("ExampleNfcTag", "_____________________SEND_END______________________\n");
                    return new byte[]{MessageType.invalid_data.getCode()};
                }
            }

            // The answer here was ack, so the device accepted the header and the next stage
            // follows.
            if (args == null) {
                if (data == null) {
                    Log.i("ExampleNfcTag", "send end due " + answer);
                    Log.i("ExampleNfcTag", "_____________________SEND_END______________________\n");
                    // Copying one byte gives callers a uniform status-only result: length 1 means
                    // no payload, and authenticate relies on this.
                    return Arrays.copyOf(received, 1);
                } else {
                    // With no argument, the data goes out straight after the header, and the reply
                    // to the final data fragment decides the outcome.
                    received = sendData(data, listener);
                    if (listener != null) {
                        if ((received[0] >> 5 & 0x01) == 1) {
                            listener.onMessage("error bit while sending the data of " + command);
                        }
                    }
                    answer = MessageType.fromCode(received[0]);

                    if (answer == MessageType.busy) {
                        Log.i("ExampleNfcTag", "the send inturrpted due busy answer" +
                                "\n_________________SEND_INTERRUPTED__________________\n");
                        throw new CommandException(CommandException.Code.I2C_BUSY, received);
                    }

                    if (answer == MessageType.data) {
                        return receiveData(received, listener);
                    } else {
                        Log.i("ExampleNfcTag", "send end due " + answer.toString());
                        Log.i("ExampleNfcTag", "_____________________SEND_END____________________\n");
                        // Unlike the other status paths, this returns the whole 64-byte frame
                        // rather than a one-byte copy.
                        return received;
                    }
                }
            } else {
                // Arguments are sent before any data. sendArgument returns only the reply to its
                // last fragment.
                received = sendArgument(args);

                answer = MessageType.fromCode(received[0]);

                if (answer == MessageType.busy) {
                    Log.i("ExampleNfcTag", "the send inturrpted due busy answer\n_________________SEND_INTERRUPTED__________________\n");
                    throw new CommandException(CommandException.Code.I2C_BUSY, received);
                }

                if (answer == MessageType.data || answer == MessageType.ack) {
                    if (answer == MessageType.data) {
                        // After the argument, a data reply is accepted only if no data stage
                        // remains. Otherwise invalid_data is returned, as at the header stage.
                        if (data == null) {
                            return receiveData(received, listener);
                        } else {
                            answer = MessageType.invalid_data;
                            Log.i("ExampleNfcTag", "send end due " + answer + "\n");
                            Log.i("ExampleNfcTag", "_____________________SEND_END____________________\n");
                            return new byte[]{answer.getCode()};
                        }
                    }

                    if (data == null) {
                        Log.i("ExampleNfcTag", "send end due " + MessageType.fromCode(received[0]) + "\n");
                        Log.i("ExampleNfcTag", "_____________________SEND_END____________________\n");
                        return Arrays.copyOf(received, 1);
                    } else {
                        // A command with both argument and data runs three consecutive write
                        // stages (header, argument fragments, data fragments) before any payload
                        // is read back.
                        received = sendData(data, listener);
                        if (listener != null) {
                            if ((received[0] >> 5 & 0x01) == 1) {
                                listener.onMessage("error bit while sending the data of " + command);
                            }
                        }
                        answer = MessageType.fromCode(received[0]);

                        if (answer != MessageType.data) {
                            Log.i("ExampleNfcTag", "send end due " + answer.toString());
                            Log.i("ExampleNfcTag", "_____________________SEND_END____________________\n");
                            return received;
                        } else {
                            return receiveData(received, listener);
                        }
                    }
                } else {
                    // A reply to the argument that is neither ack nor data ends the exchange with
                    // its status byte.
                    Log.i("ExampleNfcTag", "send end due " + answer.toString());
                    Log.i("ExampleNfcTag", "_____________________SEND_END____________________\n");
                    return Arrays.copyOf(received, 1);
                }
            }
        } else {
            Log.i("ExampleNfcTag", "send end due " + answer);
            Log.i("ExampleNfcTag", "_____________________SEND_END______________________\n");
            return Arrays.copyOf(received, 1);
        }
    }

    /**
     * Waits until the tag session reaches the given state.
     *
     * @param state   expecting state.
     * @param timeout value in milliseconds.
     * @throws CommandException       if the SRAM pass-through is deactivated.
     * @throws DeviceTimeoutException if device timeout is out.
     * @throws IOException            if the tag communication fails.
     * @see #transceive(RequestType, byte[], byte[], GateListener)
     */
    public void waitForState(final NfcSession.SessionState state, long timeout) throws CommandException,
            DeviceTimeoutException, IOException {

        Log.i("ExampleNfcTag", "waitTag to be: " + state.toString() + " with timeout: " + timeout);

        // Absolute deadline. With timeout 0, the first mismatch already breaks the loop, so only a
        // state that matches immediately passes.
        final long deadline = System.currentTimeMillis() + timeout;

        // A new NfcSession is built on each call and refreshed in the loop, so nothing carries
        // over between waits.
        NfcSession nfcSession = new NfcSession(this);

        Log.i("ExampleNfcTag", "actual session regs is " + nfcSession.getState().toString());

        // Busy-polls, with no sleep between refresh calls, until the state matches or the deadline
        // passes.
        while (nfcSession.getState() != state) {
            if (System.currentTimeMillis() >= deadline) {
                break;
            } else {
                nfcSession.refresh();
            }
        }

        Log.i("ExampleNfcTag", "the new Status is " + nfcSession.getState().toString());

        // On timeout, the last observed state picks the error. NOT_PASS_THROUGH maps to
        // DEACTIVATED_SRAM; anything else maps to DeviceTimeoutException carrying the requested
        // timeout.
        if (nfcSession.getState() != state) {
            Log.i("ExampleNfcTag", "TIME IS OUT : failed to reach " + state);
            if (nfcSession.getState() == NfcSession.SessionState.NOT_PASS_THROUGH)
                throw new CommandException(CommandException.Code.DEACTIVATED_SRAM, null);
            else
                throw new DeviceTimeoutException(timeout);
        }
    }

    /**
     * Writes the command's header frame and returns the device's first reply. It waits for
     * NFC_CAN_WRITE before writing and NFC_CAN_READ before reading. A false result from writeSram
     * becomes an IOException instead of a read.
     */
    byte[] writeCommand(RequestType command, long timeout) throws CommandException, DeviceTimeoutException, IOException {
        byte[] response;
        waitForState(NfcSession.SessionState.NFC_CAN_WRITE, timeout);
        boolean result = writeSram(command.buildHeader(true, false));
        Log.i("ExampleNfcTag", "sendCommand: "
                + command + " status" + result);
        if (result) {
            waitForState(NfcSession.SessionState.NFC_CAN_READ, timeout);
            response = readSram();
            // Bit 4 set in a received header makes this side write an ack frame before continuing.
            // receiveData applies the same check to every fragment.
            if ((response[0] >> 4 & 0x01) == 1) {
                sendAck(1000);
            }
            Log.i("ExampleNfcTag", "sendCommand: status is " + MessageType.fromCode(response[0]));
            return response;
        } else {
            throw new IOException("can not write SRAM");
        }
    }

    /**
     * Writes a 64-byte frame whose only non-zero byte is the ack code in byte 0. It waits for
     * NFC_CAN_WRITE but reads no reply.
     */
    private void sendAck(long timeout) throws CommandException, DeviceTimeoutException, IOException {
        byte[] ack = new byte[64];
        ack[0] = MessageType.ack.getCode();
        waitForState(NfcSession.SessionState.NFC_CAN_WRITE, timeout);
        writeSram(ack);
    }

    /**
     * Splits args into 62-byte chunks placed at offset 2 of 64-byte frames, one chunk per frame,
     * and reads a reply only after the final frame. For 130 bytes, ceil(130/62.0) gives 3 frames
     * carrying 62, 62 and 6 bytes. An empty array sends nothing and returns the fresh 64-byte
     * buffer.
     */
    private byte[] sendArgument(byte[] args) throws CommandException, DeviceTimeoutException, IOException {
        int sended_bytes = 0;
        int sizeArgument = args.length;
        int packetCount = (int) Math.ceil(sizeArgument / 62.0);
        byte[] packet;
        byte[] received = new byte[64];

        Log.i("ExampleNfcTag", "sendArg: size " + sizeArgument + " packets: " + packetCount);

        packet = new byte[64];
        // The final frame's header is built once before the loop from the last_fragment mask, bit
        // 4 (the bit that triggers an ack on incoming frames) and the command type. Every earlier
        // frame uses middle_fragment.
        packet[0] = (byte) (FragmentType.last_fragment.toMask() | 0x10 | MessageType.command.getCode());
        for (int i = 0; i < packetCount; i++) {

            Log.i("ExampleNfcTag", "sendArg: send packet " + i + " of " + packetCount);

            if (i == packetCount - 1) {
                // Only this iteration writes into packet, so bytes past the remainder stay zero.
                System.arraycopy(args, sended_bytes, packet, 2, (sizeArgument - sended_bytes));
                waitForState(NfcSession.SessionState.NFC_CAN_WRITE, 1000);
                writeSram(packet);
                waitForState(NfcSession.SessionState.NFC_CAN_READ, 1000);
                received = readSram();
            } else {
                byte[] middlePacket = new byte[64];
                middlePacket[0] = (byte) (FragmentType.middle_fragment.toMask() | MessageType.command.getCode());
                // Byte 1 of each frame stays zero, and the 62 payload bytes fill offsets 2 to 63.
                System.arraycopy(args, sended_bytes, middlePacket, 2, 62 /*MAX_PACKET_SIZE*/);
                sended_bytes += 62;
                waitForState(NfcSession.SessionState.NFC_CAN_WRITE, 1000);
                writeSram(middlePacket);
            }
        }
        return received;
    }

    /**
     * Sends data as fragments. The first frame carries the total length and fragment count before
     * 57 payload bytes, and later frames carry up to 62 bytes each. A reply is read only after the
     * last or only fragment, and that frame is returned. The transferring flag is checked before
     * each fragment, and when it is false the transfer stops with THREAD_INTERRUPTED.
     */
    private byte[] sendData(byte[] data, GateListener listener)
            throws CommandException, DeviceTimeoutException, IOException {

        int sended_bytes = 0;
        int totalBytes = data.length;
        // This count must agree with the 57/62 layout below. Otherwise the last fragment's copy
        // length is negative or overruns the frame, and arraycopy throws.
        int packetCount = FrameUtils.fragmentCount(totalBytes);
        byte[] packet;
        byte[] received = new byte[64];

        Log.i("ExampleNfcTag", "sendData: size " + totalBytes + " packets: " + packetCount);

        byte[] size = new byte[3];
        byte[] count = new byte[2];
        // The length is stored little-endian in three bytes, so the field holds values below 2^24.
        // For example, 300 becomes 0x2C, 0x01, 0x00.
        size[2] = (byte) (totalBytes >> 16);
        size[1] = (byte) (totalBytes >> 8);
        size[0] = (byte) (totalBytes);
        // The fragment count is two bytes little-endian; for example, 4 becomes 0x04, 0x00.
        count[1] = (byte) (packetCount >> 8);
        count[0] = (byte) (packetCount);

        // Armed for this transfer; receiveData arms it the same way.
        transferring = true;

        for (int i = 0; i < packetCount; i++) {

            Log.i("ExampleNfcTag", "sendData: written bytes "
                    + sended_bytes + " of " + totalBytes + "\n");

            if (!transferring) {
                Log.i("ExampleNfcTag", "sendData: process interrupted\n");
                throw new CommandException(CommandException.Code.THREAD_INTERRUPTED, null);
            }

            // Single-fragment case: a not_fragment header plus bit 4, length and count at offsets
            // 2 to 6, and the whole payload from offset 7. This frame holds at most 57 bytes; more
            // makes arraycopy throw.
            if (i == 0 && i == packetCount - 1) {
                packet = new byte[64];
                packet[0] = (byte) (FragmentType.not_fragment.toMask() | 0x10 | MessageType.data.getCode());
                System.arraycopy(size, 0, packet, 2, 3);
                System.arraycopy(count, 0, packet, 5, 2);
                System.arraycopy(data, 0, packet, 7, totalBytes);
                waitForState(NfcSession.SessionState.NFC_CAN_WRITE, 1000);
                writeSram(packet);
                waitForState(NfcSession.SessionState.NFC_CAN_READ, 1000);
                received = readSram();
            } else {
                // Every multi-fragment frame waits for NFC_CAN_WRITE first. Only the last one also
                // waits for NFC_CAN_READ and reads the reply.
                waitForState(NfcSession.SessionState.NFC_CAN_WRITE, 1000);
                if (i == 0) {
                    packet = new byte[64];
                    packet[0] = (byte) (FragmentType.first_fragment.toMask() | MessageType.data.getCode());
                    System.arraycopy(size, 0, packet, 2, 3);
                    System.arraycopy(count, 0, packet, 5, 2);
                    // The first fragment carries 57 bytes because the five header bytes at offsets
                    // 2 to 6 take the rest of its payload area. With 150 bytes over three
                    // fragments, the chunks are 57, 62 and 31.
                    System.arraycopy(data, 0, packet, 7, 57);
                    sended_bytes += 57;
                    writeSram(packet);
                } else if (i == packetCount - 1) {
                    packet = new byte[64];
                    packet[0] = (byte) (FragmentType.last_fragment.toMask() | 0x10 | MessageType.data.getCode());
                    // Copies whatever remains, then pins sended_bytes to the total so the final
                    // progress report reads total of total.
                    System.arraycopy(data, sended_bytes, packet, 2, (totalBytes - sended_bytes));
                    sended_bytes = totalBytes;
                    writeSram(packet);
                    waitForState(NfcSession.SessionState.NFC_CAN_READ, 1000);
                    received = readSram();
                } else {
                    packet = new byte[64];
                    packet[0] = (byte) (FragmentType.middle_fragment.toMask() | MessageType.data.getCode());
                    System.arraycopy(data, sended_bytes, packet, 2, 62 /* MAX_PACKET_SIZE */);
                    sended_bytes += 62;
                    writeSram(packet);
                }
                // Progress is reported after each frame of a multi-fragment transfer, and never in
                // the single-fragment case.
                if (listener != null) {
                    listener.onProgress(sended_bytes, totalBytes);
                }
            }
        }
        return received;
    }

    /**
     * Reassembles a payload whose first frame the caller already read. answer holds the length and
     * fragment count, and further frames are read from SRAM until packetCount frames have been
     * consumed. The result is exactly dataSize bytes; for example, 200 bytes arrive as 57 + 62 +
     * 62 + 19 over four frames.
     */
    private byte[] receiveData(byte[] answer, GateListener listener) throws CommandException,
            DeviceTimeoutException, IOException {
        // A frame shorter than 64 bytes is treated as the tag having been lost.
        if (answer.length < 64) {
            Log.i("ExampleNfcTag", Arrays.toString(answer));
            throw new TagLostException();
        }
        if ((answer[0] >> 4 & 0x01) == 1) {
            sendAck(1000);
        }
        int dataSize = FrameUtils.readLength(answer);
        int packetCount = FrameUtils.readFragmentCount(answer);
        // The header is checked before allocating: a negative size or count, or more fragments
        // than the size needs, fails with IOException. Fewer fragments are accepted, and the
        // unfilled tail of the result stays zero.
        if (dataSize < 0 || packetCount < 0 || packetCount > FrameUtils.fragmentCount(dataSize)) {
            throw new IOException("invalid data header: size " + dataSize + " packets " + packetCount);
        }
        byte[] received = new byte[dataSize];
        byte[] readed;
        int received_bytes = 0;

        Log.i("ExampleNfcTag", "receiveData: receiving bytes " + dataSize + " packets: " + packetCount);

        FrameUtils.fragmentCount(dataSize);
        // The first frame's payload starts at offset 7, after the header fields. min caps the copy
        // at 57 bytes or at dataSize, so a 20-byte payload copies just 20.
        System.arraycopy(answer, 7, received, received_bytes, Math.min(dataSize - received_bytes, 57));
        received_bytes += Math.min(dataSize - received_bytes, 57);
        transferring = true;

        // Starts at 1 because the first frame arrived with the command reply.
        for (int i = 1; i < packetCount; i++) {

            Log.i("ExampleNfcTag", "receiveData: data received are " + received_bytes + " of " + dataSize);
            if (!transferring) {
                Log.i("ExampleNfcTag", "receiveData: reciving data is interrupted");
                throw new CommandException(CommandException.Code.THREAD_INTERRUPTED, null);
            }
            waitForState(NfcSession.SessionState.NFC_CAN_READ, 1000);
            readed = readSram();

            if (readed.length < 64) {
                Log.i("ExampleNfcTag", Arrays.toString(readed));
                throw new TagLostException();
            }

            // A busy frame mid-transfer aborts with I2C_BUSY and discards what has been gathered.
            if (MessageType.fromCode(readed[0]) == MessageType.busy) {
                Log.i("ExampleNfcTag", "the send inturrpted due busy answer\n_________________SEND_INTERRUPTED__________________");
                throw new CommandException(CommandException.Code.I2C_BUSY, readed);
            }

            if ((readed[0] >> 4 & 0x01) == 1) {
                sendAck(1000);
            }

            if (listener != null) {
                if ((readed[0] >> 5 & 0x01) == 1) {
                    listener.onMessage("Error while receiving data");
                }
                // Progress is reported before this frame's bytes are added, so it trails the real
                // count by one frame.
                listener.onProgress(received_bytes, dataSize);
            }
            // the fragment type is read but not checked
            if (i == packetCount - 1) {
                FragmentType.fromMask(readed[0]);
            } else {
                FragmentType.fromMask(readed[0]);
            }

            // Later frames carry payload from offset 2, and min trims the final frame to the bytes
            // still missing.
            System.arraycopy(readed, 2, received, received_bytes, Math.min(dataSize - received_bytes, 62));
            received_bytes += Math.min(dataSize - received_bytes, 62);
        }

        Log.i("ExampleNfcTag", "send end due recieving all data Received data size" + dataSize);
        Log.i("ExampleNfcTag", "_____________________SEND_END____________________");
        return received;
    }

    /**
     * Setup settings of {@link NfcTag} by setup mode.
     *
     * @param settings settings bytes sent as argument.
     * @return the answer of the device.
     * @throws CommandException   if command was finished with error.
     * @throws DeviceTimeoutException if device timeout is out.
     * @throws IOException        if the tag communication fails.
     * @see #transceive(RequestType, byte[], byte[], GateListener)
     */
    public MessageType setup(byte[] settings) throws CommandException, DeviceTimeoutException, IOException {
        // The settings bytes travel as the command argument; this parameter hides the static
        // settings field. The status returned is byte 0 of whatever transceive gives back.
        byte[] data = transceive(RequestType.setup_mode, settings, null, null);
        return MessageType.fromCode(data[0]);
    }

    /**
     * Sends an empty command to the device.
     *
     * @throws CommandException   if command was finished with error.
     * @throws DeviceTimeoutException if device timeout is out.
     * @throws IOException        if the tag communication fails.
     * @see #transceive(RequestType, byte[], byte[], GateListener)
     */
    public void flush() throws CommandException, DeviceTimeoutException, IOException {
        // Header-only exchange with no argument or data. The result is discarded, but busy replies
        // and state-wait timeouts still throw.
        transceive(RequestType.empty, null, null, null);
    }

    /**
     * Authentication the Device.
     *
     * @param password is private key of the {@link NfcTag}.
     * @return true if password is correctly, else false.
     * @throws CommandException   if command was finished with error.
     * @throws DeviceTimeoutException if device timeout is out.
     * @throws IOException        if the tag communication fails.
     * @see #transceive(RequestType, byte[], byte[], GateListener)
     */
    public boolean authenticate(byte[] password) throws CommandException, DeviceTimeoutException, IOException {
        Log.i("ExampleNfcTag", "auth start");
        // The request carries no argument. A one-byte result is taken as a plain status: ack means
        // success without a challenge-response round, and anything else means failure.
        byte[] reqAnswer = transceive(RequestType.auth_request, null, null, null);
        if (reqAnswer.length == 1) {
            Log.i("authTag", "authReq answer is: " + MessageType.fromCode(reqAnswer[0]).toString());
            return MessageType.fromCode(reqAnswer[0]) == MessageType.ack;
        } else {
            if (password != null) {
                SecureFrame sf;
                try {
                    Log.i("authTag", "encryption started with reqAnswer" + Arrays.toString(reqAnswer));
                    // Otherwise the reply payload is the challenge, which SecureFrame combines
                    // with the password. If the constructor rejects the input, the method returns
                    // false instead of throwing.
                    sf = new SecureFrame(password, reqAnswer);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.i("authTag", "encryption problem");
                    return false;
                }
                sf.encode();
                Log.i("authTag", "encryption result is " + Arrays.toString(sf.getEncoded()));
                // The encoded frame is the argument of auth_response, and only an ack reply counts
                // as authenticated.
                byte[] authResponse = transceive(RequestType.auth_response, sf.getEncoded(), null, null);
                Log.i("authTag", "authReq response is: " + MessageType.fromCode(authResponse[0]).toString());
                return MessageType.fromCode(authResponse[0]) == MessageType.ack;
            } else {
                // A null password with a challenge pending returns false without answering the
                // device.
                Log.i("authTag", "password is null");
                return false;
            }
        }
    }

    /**
     * Get the settings or state from Device. Depend on area that you send.
     *
     * @param area area of reading data.
     * @return information from {@link NfcTag}s area or command of error.
     * @throws CommandException   if command was finished with error.
     * @throws DeviceTimeoutException if device timeout is out.
     * @throws IOException        if the tag communication fails.
     * @see #transceive(RequestType, byte[], byte[], GateListener)
     */
    protected byte[] readEncrypted(Area area, GateListener listener) throws CommandException,
            DeviceTimeoutException, IOException {
        // The AES key is recomputed from the static key and imei on every call. The encrypted
        // label, header included, is the command argument, and the reply payload is decrypted with
        // the same key.
        byte[] aesKey = SecureFrame.hmacSha256(key, imei.getBytes(), 16);
        byte[] encrypted = encrypt(aesKey, area.getLabel().getBytes(), true);
        byte[] payload = transceive(RequestType.read_generic_encrypted, encrypted, null, listener);
        return decrypt(aesKey, payload);
    }

    /**
     * Unlike the read and write paths, the area label goes out unencrypted as the argument of
     * clear_generic. Only the reply's status byte is returned.
     */
    @SuppressWarnings("unused")
    protected MessageType clearArea(Area area) throws CommandException, DeviceTimeoutException, IOException {
        byte[] payload = transceive(RequestType.clear_generic, area.getLabel().getBytes(), null, null);
        return MessageType.fromCode(payload[0]);
    }

    /**
     * Encrypts the area label with its SecureFrame header kept and sends it as the argument, then
     * sends the data in the data stage, encrypted with the header stripped. The local named args
     * travels in transceive's data parameter. The result is the reply of the data stage, or a
     * one-byte status from an earlier stage.
     */
    protected byte[] writeEncrypted(Area area, byte[] data, GateListener listener) throws CommandException,
            DeviceTimeoutException, IOException {
        byte[] aesKey = SecureFrame.hmacSha256(key, imei.getBytes(), 16);
        byte[] encrypted = encrypt(aesKey, area.getLabel().getBytes(), true);
        byte[] args = encrypt(aesKey, data, false);
        return transceive(RequestType.write_generic_encrypted, encrypted, args, listener);
    }

    /**
     * Wraps data in an AES_CBC_WITH_IV frame, runs decryptIfCbc, and returns getEncoded. The
     * plaintext is read through the same accessor that encrypt uses for ciphertext.
     */
    byte[] decrypt(byte[] key, byte[] data) {
        SecureFrame sf = new SecureFrame(SecureFrame.ProtectionMode.AES_CBC_WITH_IV, key, data);
        sf.decryptIfCbc();
        return sf.getEncoded();
    }

    /**
     * keepHeader chooses between the full encoded frame and the body alone. For an encoded frame
     * of n bytes, the stripped result has n minus SecureFrame.headerLength() bytes, copied from
     * just after the header.
     */
    protected byte[] encrypt(byte[] key, byte[] data, Boolean keepHeader) {
        SecureFrame sf = new SecureFrame(SecureFrame.ProtectionMode.AES_CBC_WITH_IV, key, data);
        sf.encode();

        if (keepHeader) {
            return sf.getEncoded();
        } else {
            byte[] tmp = new byte[sf.getEncoded().length - SecureFrame.headerLength()];
            System.arraycopy(sf.getEncoded(), SecureFrame.headerLength(), tmp, 0, tmp.length);
            return tmp;
        }
    }

    public void setAccessGranted(boolean accessGranted) {
        this.accessGranted = accessGranted;
    }

    public boolean isAccessGranted() {
        return accessGranted;
    }

    public MessageType clearWhitelist() throws CommandException, DeviceTimeoutException, IOException {
        return clearArea(Area.WHITELIST);
    }

    /**
     * Announces READ_WHITELIST through listener.onError before the encrypted read; the same
     * listener then receives transfer progress.
     */
    public byte[] readWhitelist(GateListener listener) throws CommandException, DeviceTimeoutException, IOException {
        if (listener != null) {
            listener.onError(GateCode.READ_WHITELIST);
        }
        return readEncrypted(Area.WHITELIST, listener);
    }

    /**
     * Same pattern as readWhitelist, announcing READ_RSL and reading the RSL area.
     */
    public byte[] readRsl(GateListener listener) throws CommandException, DeviceTimeoutException, IOException {
        if (listener != null) {
            listener.onError(GateCode.READ_RSL);
        }
        return readEncrypted(Area.RSL, listener);
    }

    /**
     * An empty array clears the area instead of writing an encrypted empty payload, and in that
     * case the listener is not called. A null array throws NullPointerException. Otherwise the
     * status byte of the write reply is returned.
     */
    public MessageType writeWhitelist(byte[] data, GateListener listener) throws CommandException,
            DeviceTimeoutException, IOException {

        if (data.length == 0) {
            return clearWhitelist();
        } else {
            if (listener != null) {
                listener.onError(GateCode.WRITE_WHITELIST);
            }
            byte[] response = writeEncrypted(Area.WHITELIST, data, listener);
            return MessageType.fromCode(response[0]);
        }
    }

    /**
     * Two tags match when their classes share a simple name and their getTagId results hold equal
     * bytes.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!getClass().getSimpleName().equals(obj.getClass().getSimpleName())) return false;
        return Arrays.equals(getTagId(), ((NfcTag) obj).getTagId());
    }

    /**
     * NFC tag's area.
     */
    @SuppressWarnings("WeakerAccess")
    public enum Area {

        /**
         * Each label names the area to the device. It is sent as the label's getBytes(): encrypted
         * for reads and writes, plain for clears.
         */
        WHITELIST("Whitelist"),
        DEVICE_STATUS("Devicestatus"),
        RSL("RSL"),
        SETTINGS("Settings"),
        STATUS_FLAGS("Statusflags"),
        CREDENTIALS("Credentials"),
        BATTERY_STATE("BatteryState");

        final String label;

        Area(String label) {
            this.label = label;
        }

        /**
         * Get the label of the area.
         *
         * @return label of the area
         */
        public String getLabel() {
            return label;
        }

    }

    public enum DeviceInfo {

        /**
         * Each entry pairs a short label with a GateCode constant held in code.
         */
        FIRMWARE_VERSION("FW", GateCode.FIRMWARE),
        ARTICLE_NUMBER("AN", GateCode.ARTICLE),
        PROTOCOL_VERSION("PV", GateCode.PROTOCOL),
        ID("ID", GateCode.ID),
        IMEI("IMEI", GateCode.IMEI);

        private final String label;

        private final int code;

        DeviceInfo(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public String getLabel() {
            return label;
        }

    }
}
