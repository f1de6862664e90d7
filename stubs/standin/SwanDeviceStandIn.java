/*
 * Stand-in for the metering device and its NTAG I2C tag, held to the phone under Robolectric. It
 * answers the tag commands and SRAM frames that the app sends (app.nfc.NfcTag, device.protocol)
 * from its own state: the NDEF JSON (FW, AN, ID, IMEI), an optional password key,
 * the bytes of each area, its clock, a busy switch and a silent one. It keeps what it was sent.
 * Not the device's firmware: a plain stand-in that lets the app's code run.
 */
package standin;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SwanDeviceStandIn {
    // request codes (the two header bytes, low byte first)
    private static final int EMPTY = 0;
    private static final int GET_ISO_DATE_TIME = 11;
    private static final int CLEAR_GENERIC = 29;
    private static final int WRITE_GENERIC_ENCRYPTED = 30;
    private static final int READ_GENERIC_ENCRYPTED = 31;
    private static final int SETUP_MODE = 32;
    private static final int AUTH_REQUEST = 34;
    private static final int AUTH_RESPONSE = 35;
    // message types
    private static final int COMMAND = 0x0, DATA = 0x1, ACK = 0x2, BUSY = 0x3, INVALID_COMMAND = 0x4,
            INVALID_DATA = 0x5, PERMISSION_DENIED = 0x7;
    // fragment types
    private static final int NOT_FRAGMENT = 0, FIRST = 1, MIDDLE = 2, LAST = 3;
    private static final int SETUP_RECORD_SIZE = 36;
    private static final int AES_CMAC = 1;
    // session registers: NC_REG at byte 0 of page EC, NS_REG at byte 6; the SRAM at pages F0..FF
    private static final int NC_REG = 0xEC * 4, NS_REG = 0xEC * 4 + 6, SRAM = 0xF0 * 4;
    private static final int PHONE_WRITES_NC = 0x41, PHONE_READS_NC = 0x40;
    private static final int PHONE_WRITES_NS = 0x21, PHONE_READS_NS = 0x29;

    private static SwanDeviceStandIn held;
    private static Tag heldTag;

    private final String imei;
    private NdefRecord[] records;
    private byte[] password;
    private final Map<String, byte[]> areas = new HashMap<>();
    private final Map<String, Integer> capacities = new HashMap<>();
    private Clock clock = Clock.system(ZoneOffset.ofHours(1));
    private boolean busy;
    private boolean silent;
    private byte[] setupRecord;

    private final byte[] memory = new byte[256 * 4];
    private final Deque<byte[]> replies = new ArrayDeque<>();
    private final ByteArrayOutputStream argument = new ByteArrayOutputStream();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int dataSize;
    private int request = -1;
    private String writeLabel;
    private byte[] nonce;
    private boolean authenticated;
    private final SecureRandom random = new SecureRandom();

    public SwanDeviceStandIn(String firmware, String articleNumber, String id, String imei) {
        this.imei = imei;
        try {
            JSONObject json = new JSONObject().put("FW", firmware).put("AN", articleNumber)
                    .put("ID", id).put("IMEI", imei);
            records = new NdefRecord[]{NdefRecord.createUri("https://www.vendor.example"),
                    NdefRecord.createMime("application/json", json.toString().getBytes(StandardCharsets.UTF_8))};
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- what whoever drives the device sets and reads ----

    /** The NDEF records on the tag, in place of the device's own two. */
    public synchronized void setRecords(NdefRecord... records) {
        this.records = records;
    }

    /** A password key: the device then answers only an authenticated contact. */
    public synchronized void setPassword(byte[] key) {
        password = key;
    }

    public synchronized void setArea(String label, byte[] bytes) {
        areas.put(label, bytes);
    }

    public synchronized byte[] getArea(String label) {
        return areas.get(label);
    }

    /** At most this many bytes fit into the area; a longer write is answered invalid_data. */
    public synchronized void setCapacity(String label, int bytes) {
        capacities.put(label, bytes);
    }

    /** The device's clock, whose zone gives the UTC offset of its time text. */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** A silent device takes frames but no longer replies. */
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The last setup record received, or null. */
    public synchronized byte[] getSetupRecord() {
        return setupRecord;
    }

    /** Holds the device to the phone: a new contact, and the tag intent the phone's NFC gives. */
    public Intent hold() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", false);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, imei.getBytes(StandardCharsets.US_ASCII)),
                ClassParameter.from(int[].class, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT}),
                ClassParameter.from(Bundle[].class, new Bundle[]{nfcA, ultralight}),
                ClassParameter.from(long.class, 0L));
        synchronized (this) {
            replies.clear();
            request = -1;
            authenticated = false;
            writeNdef();
            updateRegisters();
        }
        synchronized (SwanDeviceStandIn.class) {
            held = this;
            heldTag = tag;
        }
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Takes the device away: every call on its tag now fails as on a lost tag. */
    public static synchronized void takeAway() {
        held = null;
        heldTag = null;
    }

    /** The device of this contact, or null when the tag is no longer in the field. */
    static synchronized SwanDeviceStandIn heldWith(Tag tag) {
        return tag == heldTag ? held : null;
    }

    // ---- the tag ----

    synchronized byte[] transceive(byte[] command) throws IOException {
        switch (command[0] & 0xFF) {
            case 0x30: { // READ: 4 pages
                int start = (command[1] & 0xFF) * 4;
                return Arrays.copyOfRange(memory, start, start + 16);
            }
            case 0x3A: { // FAST_READ first..last
                int first = command[1] & 0xFF, last = command[2] & 0xFF;
                byte[] pages = Arrays.copyOfRange(memory, first * 4, (last + 1) * 4);
                if (first <= 0xFF && last >= 0xFF && !replies.isEmpty()) {
                    replies.poll(); // the phone has taken the reply out of the SRAM
                    updateRegisters();
                }
                return pages;
            }
            case 0xA6: // SRAM write
                // The start and end pages in command[1] and command[2] are ignored: every write
                // lands as one SRAM frame.
                onFrame(Arrays.copyOfRange(command, 3, 3 + 64));
                return new byte[]{0x0A};
            default:
                throw new IOException("unknown tag command " + (command[0] & 0xFF));
        }
    }

    private void writeNdef() {
        byte[] message = new NdefMessage(records).toByteArray();
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        if (message.length < 0xFF) {
            tlv.write(message.length);
        } else {
            tlv.write(0xFF);
            tlv.write(message.length >> 8);
            tlv.write(message.length);
        }
        tlv.write(message, 0, message.length);
        tlv.write(0xFE);
        Arrays.fill(memory, 4 * 4, NC_REG, (byte) 0);
        System.arraycopy(tlv.toByteArray(), 0, memory, 4 * 4, tlv.size());
    }

    private void updateRegisters() {
        byte[] reply = replies.peek();
        if (reply != null) {
            System.arraycopy(reply, 0, memory, SRAM, 64);
        }
        memory[NC_REG] = (byte) (reply != null ? PHONE_READS_NC : PHONE_WRITES_NC);
        memory[NS_REG] = (byte) (reply != null ? PHONE_READS_NS : PHONE_WRITES_NS);
    }

    // ---- frames ----

    private void onFrame(byte[] frame) {
        if (silent) {
            return;
        }
        int type = frame[0] & 0x0F;
        int fragment = (frame[0] >> 6) & 0x03;
        if (type == COMMAND) {
            if (fragment == NOT_FRAGMENT || fragment == FIRST) {
                onCommand((frame[2] & 0xFF) | (frame[3] & 0xFF) << 8, fragment == FIRST);
            } else {
                argument.write(frame, 2, 62);
                if (fragment == LAST) {
                    execute(argument.toByteArray());
                }
            }
        } else if (type == DATA) {
            if (fragment == NOT_FRAGMENT || fragment == FIRST) {
                data.reset();
                dataSize = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF) << 16;
                data.write(frame, 7, 57);
            } else {
                data.write(frame, 2, 62);
            }
            if (fragment == NOT_FRAGMENT || fragment == LAST) {
                onData(Arrays.copyOf(data.toByteArray(), dataSize));
            }
        }
        updateRegisters();
    }

    private void onCommand(int code, boolean takesArgument) {
        if (busy) {
            reply(BUSY);
            return;
        }
        request = code;
        argument.reset();
        if (takesArgument) {
            reply(ACK);
        } else {
            execute(null);
        }
    }

    private void execute(byte[] arg) {
        if (password != null && !authenticated && request != AUTH_REQUEST && request != AUTH_RESPONSE) {
            reply(PERMISSION_DENIED);
            return;
        }
        try {
            switch (request) {
                case EMPTY:
                    reply(ACK);
                    break;
                case AUTH_REQUEST:
                    if (password == null) {
                        reply(ACK);
                    } else {
                        nonce = new byte[16];
                        random.nextBytes(nonce);
                        byte[] challenge = new byte[2 + nonce.length];
                        challenge[0] = AES_CMAC;
                        challenge[1] = (byte) nonce.length;
                        System.arraycopy(nonce, 0, challenge, 2, nonce.length);
                        replyData(challenge);
                    }
                    break;
                case AUTH_RESPONSE:
                    authenticated = password != null && nonce != null
                            && Arrays.equals(Arrays.copyOfRange(arg, 2, 2 + (arg[1] & 0xFF)), expectedMac());
                    reply(authenticated ? ACK : PERMISSION_DENIED);
                    break;
                case SETUP_MODE:
                    setupRecord = Arrays.copyOf(arg, SETUP_RECORD_SIZE);
                    reply(ACK);
                    break;
                case GET_ISO_DATE_TIME:
                    replyData(ZonedDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
                            .getBytes(StandardCharsets.US_ASCII));
                    break;
                case READ_GENERIC_ENCRYPTED: {
                    byte[] bytes = areas.getOrDefault(label(decrypt(encryptedArgument(arg))), new byte[0]);
                    replyData(encrypt(bytes));
                    break;
                }
                case WRITE_GENERIC_ENCRYPTED:
                    writeLabel = label(decrypt(encryptedArgument(arg)));
                    reply(ACK);
                    break;
                case CLEAR_GENERIC:
                    areas.put(label(arg), new byte[0]);
                    reply(ACK);
                    break;
                default:
                    reply(INVALID_COMMAND);
            }
        } catch (GeneralSecurityException e) {
            reply(INVALID_DATA);
        }
    }

    private void onData(byte[] bytes) {
        if (request != WRITE_GENERIC_ENCRYPTED || writeLabel == null) {
            reply(INVALID_COMMAND);
            return;
        }
        try {
            byte[] plain = decrypt(bytes);
            if (plain.length > capacities.getOrDefault(writeLabel, Integer.MAX_VALUE)) {
                reply(INVALID_DATA);
            } else {
                areas.put(writeLabel, plain);
                reply(ACK);
            }
        } catch (GeneralSecurityException e) {
            reply(INVALID_DATA);
        }
        writeLabel = null;
    }

    private void reply(int type) {
        byte[] frame = new byte[64];
        frame[0] = (byte) type;
        replies.add(frame);
    }

    /** Data frames: size and count in the first, payload from byte 7, then 62 bytes a frame. */
    private void replyData(byte[] payload) {
        int count = payload.length == 0 ? 0 : 1 + (int) Math.ceil((payload.length - 57) / 62.0);
        int sent = 0;
        for (int i = 0; i < Math.max(count, 1); i++) {
            byte[] frame = new byte[64];
            int fragment = count <= 1 ? NOT_FRAGMENT : i == 0 ? FIRST : i == count - 1 ? LAST : MIDDLE;
            frame[0] = (byte) (fragment << 6 | DATA);
            int offset = 2;
            if (i == 0) {
                frame[2] = (byte) payload.length;
                frame[3] = (byte) (payload.length >> 8);
                frame[4] = (byte) (payload.length >> 16);
                frame[5] = (byte) count;
                frame[6] = (byte) (count >> 8);
                offset = 7;
            }
            int length = Math.min(64 - offset, payload.length - sent);
            System.arraycopy(payload, sent, frame, offset, length);
            sent += length;
            replies.add(frame);
        }
    }

    // ---- crypto ----

    private byte[] expectedMac() {
        byte[] message = new byte[nonce.length + password.length];
        System.arraycopy(nonce, 0, message, 0, nonce.length);
        System.arraycopy(password, 0, message, nonce.length, password.length);
        byte[] padded = Arrays.copyOf(message, (message.length / 16 + 1) * 16);
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(Arrays.copyOf(password, 16)));
        cmac.update(padded, 0, padded.length);
        byte[] mac = new byte[cmac.getMacSize()];
        cmac.doFinal(mac, 0);
        return mac;
    }

    /** HMAC-SHA256 over the IMEI, keyed with the password (or nothing), cut to an AES-128 key. */
    private byte[] areaKey() {
        HMac hmac = new HMac(new SHA256Digest());
        hmac.init(new KeyParameter(password != null ? password : new byte[0]));
        byte[] text = imei.getBytes(StandardCharsets.UTF_8);
        hmac.update(text, 0, text.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return Arrays.copyOf(out, 16);
    }

    /** An argument [mode, length, IV + cipher text] without its header and padding. */
    private static byte[] encryptedArgument(byte[] arg) {
        return Arrays.copyOfRange(arg, 2, 2 + (arg[1] & 0xFF));
    }

    private byte[] decrypt(byte[] ivAndCipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(areaKey(), "AES"),
                new IvParameterSpec(Arrays.copyOf(ivAndCipherText, 16)));
        return cipher.doFinal(ivAndCipherText, 16, ivAndCipherText.length - 16);
    }

    private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(areaKey(), "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, 16 + cipherText.length);
        System.arraycopy(cipherText, 0, out, 16, cipherText.length);
        return out;
    }

    /** An area label: the text up to the first 0 byte. */
    private static String label(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
