/*
 * Gives raw command access to a MifareUltralight tag. The static helpers read the NDEF TLV from
 * page 4 onward, and each read first polls the session registers until the memory is free. The
 * instance methods connect, read the register and SRAM page ranges, and write 64-byte SRAM
 * packets. All of them use the tag field set by the constructor or setTag, so connect comes before
 * reads and writes, and close comes after.
 */
package app.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.util.Log;

import app.nfc.error.NfcException;
import device.protocol.FrameUtils;

import java.io.IOException;
import java.util.Arrays;

public abstract class NfcTagAccessor {
    private MifareUltralight tag;

    /**
     * Returns true when the action is none of the three NFC discovery actions.
     */
    protected static boolean isNotTagIntent(Intent intent) {
        String action = intent.getAction();
        return !(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action));
    }

    public static NdefRecord[] readNdefRecords(MifareUltralight tag) throws FormatException, NfcException, IOException {
        tag.setTimeout(1000);
        // the TLV header is up to 4 bytes: tag, then 1 or 3 length bytes
        byte[] tlvHead = Arrays.copyOf(readBlocks(tag, 4, 4), 4);
        if (tlvHead[0] != 0x03) {
            throw new NfcException(NfcException.ErrorCode.FALSE_TLV);
        }
        int length;
        int indexTlv;
        // A length byte other than 0xFF is the whole length, and the payload starts at offset 2.
        if ((tlvHead[1] & 0xFF) != 0xFF) {// нет блоковой индикации
            length = tlvHead[1] & 0xFF;
            indexTlv = 2;
        } else {// блоковая индикация
            // Bytes 2 and 3 form a big-endian length, e.g. 03 FF 01 2C gives 0x012C = 300 with the
            // payload at offset 4.
            length = 0xFF00 & ((tlvHead[2] << 8) & 0xFF00)
                    | (tlvHead[3] & 0xFF);
            indexTlv = 4;
        }
        // Rereads from page 4 enough bytes to cover the header plus payload, then strips the
        // header and trims to length before parsing.
        byte[] dataTLV = readBlocks(tag, 4, indexTlv + length);
        byte[] ndefBlocks = Arrays.copyOf(Arrays.copyOfRange(dataTLV, indexTlv, dataTLV.length), length);
        return new NdefMessage(ndefBlocks).getRecords();
    }

    /**
     * A null tag is rejected with the NOT_NFC_INTENT code.
     */
    NfcTagAccessor(MifareUltralight tag) throws NfcException {
        this.tag = tag;
        if (this.tag == null) {
            throw new NfcException(NfcException.ErrorCode.NOT_NFC_INTENT);
        }
    }

    public static byte[] readBlocks(MifareUltralight tag, int firstBlock, int blocksCount) throws IOException {
        waitEepromReady(tag);
        // The end page is firstBlock plus ceil(blocksCount / 4), e.g. 4 and 302 give 4 + 76 = 80,
        // and the reply is cut to blocksCount bytes.
        byte[] command = {0x3A, (byte) firstBlock
                , (byte) ((int) Math.ceil(blocksCount / 4.0) + firstBlock)}; // READ
        byte[] rec = tag.transceive(command);
        if (rec == null) {
            throw new TagLostException();
        }
        return Arrays.copyOf(rec, blocksCount);
    }

    private byte[] transceiveChecked(byte[] command) throws IOException {
        byte[] response = tag.transceive(command);
        if (response == null) {
            throw new IOException("null");
        }
        return response;
    }

    private static void waitEepromReady(MifareUltralight tag) throws IOException {
        byte[] command = {0x30, (byte) 0xEC};
        // Polls the register page read at 0xEC for at most one second.
        long maxTime = System.currentTimeMillis() + 1000;
        boolean i2cLocked, rfLocked, passThrough;
        byte[] record;
        do {
            record = tag.transceive(command);
            i2cLocked = ((record[6] >> 6) & 0x01) == 0x01;
            rfLocked = ((record[6] >> 5) & 0x01) == 0x01;
            passThrough = ((record[0] >> 6) & 0x01) == 0x01;
        } while ((passThrough || i2cLocked) && (!rfLocked || i2cLocked) && System.currentTimeMillis() < maxTime);
        if (System.currentTimeMillis() > maxTime) {
            throw new IOException("Can't read EEPROM");
        }
    }

    public void close() {
        Log.i("gate", "closed");
        // On failure close is tried once more, and a second failure is ignored.
        try {
            tag.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                tag.close();
            } catch (IOException e1) {

            }
        }
    }

    public void connect() throws IOException {
        tag.connect();
        tag.setTimeout(1000);
        Log.i("gate", "connected");
    }

    protected byte[] readRange(int firstBlock, int lastBlock) throws IOException {
        byte[] command = {0x3A, (byte) firstBlock
                , (byte) lastBlock}; // READ
        return transceiveChecked(command);
    }

    /**
     * The command is the three prefix bytes followed by data, so its length is data.length + 3.
     */
    protected byte[] fastWriteSram(byte[] data) throws IOException {
        // The prefix writes pages 0xF0 through 0xFF.
        byte[] fastWrite = {(byte) 0xA6, (byte) 0xF0, (byte) 0xFF};
        byte[] command = new byte[data.length + 3];
        System.arraycopy(fastWrite, 0, command, 0, 3);
        System.arraycopy(data, 0, command, 3, data.length);
        return transceiveChecked(command);
    }

    public boolean isConnected() {
        return tag.isConnected();
    }

    public byte[] getTagId() {
        return tag.getTag().getId();
    }

    public byte[] readSessionRegisters() throws IOException {
        // Reads from 0xEC for one page per register index and keeps that many bytes.
        byte[] registers = readRange(0xEC, 0xEC + NfcSession.RegisterIndex.values().length);
        if (registers == null) {
            throw new TagLostException();
        }
        return Arrays.copyOf(registers, NfcSession.RegisterIndex.values().length);
    }

    byte[] readSram() throws IOException {
        return readRange(0xF0, 0xFF);
    }

    protected void setTag(MifareUltralight tag) {
        this.tag = tag;
    }

    boolean writeSram(byte[] packet) throws IOException {
        // Shorter packets are zero-padded to 64 bytes and longer ones are truncated.
        byte[] toSend = new byte[64];
        byte[] result;
        if (packet.length > 64) {
            packet = Arrays.copyOf(packet, 64);
        } else if (packet.length < 64) {
            System.arraycopy(packet, 0, toSend, 0, packet.length);
            packet = toSend;
        }
        FrameUtils.stampSequence(packet);
        result = fastWriteSram(packet);
        // Success means the first reply byte equals 0x0A.
        return result != null && result[0] == 0x0A;
    }
}
