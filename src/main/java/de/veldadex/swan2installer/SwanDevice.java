/*
 * Recognizes a supported device from the NFC intent and wraps it as a single shared NfcTag
 * subclass that issues device commands. fromIntent must be called first. It reads the tag,
 * requires exactly two NDEF records (a URI record and a MIME record with a JSON payload), and
 * stores the parsed settings, IMEI and session in NfcTag's shared static fields. It then
 * classifies the article number and creates the instance or points the existing one at the new
 * tag. The instance methods use the inherited transceive, readEncrypted and writeEncrypted calls
 * to read status, time, battery and lists, and to write a battery payload. resetCache clears the
 * shared state.
 */
package de.veldadex.swan2installer;

import util.ListUtils;

import android.content.Intent;
import android.nfc.NdefRecord;
import android.nfc.tech.MifareUltralight;

import app.device.DeviceStatus;
import app.nfc.GateListener;
import app.nfc.NfcTag;

import codec.ByteCodec;

import app.nfc.error.CommandException;
import app.nfc.error.DeviceTimeoutException;
import app.nfc.error.NfcException;

import device.protocol.MessageType;
import device.protocol.RequestType;

import app.nfc.session.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class for sending commands to an NFC tag of type Mifare Ultralight.
 **/

public class SwanDevice extends NfcTag {

    public enum DeviceType {
        SWAN2_NORMAL,
        SWAN2_REPLACEABLE,
        NOT_SWAN2,
    }

    /**
     * Overwritten by each successful or failed classification in fromIntent, and shared by all
     * callers.
     */
    public static DeviceType deviceType;
    private static SwanDevice instance;
    /**
     * This fixed session is compared with the firmware version from the settings in
     * hasRequiredFirmware.
     */
    private static final Session requiredVersion = new Session("3.11.0");

    private final static String[] normalArticleNumbers = {"A001-0069-001", "A001-0117-001", "A001-0127-001", "A001-0127-002", "A001-0117-002", "A001-0072-001", "A001-0072-003", "A001-0132-001"};
    private final static String[] replaceableArticleNumbers = {"A001-0119-001", "A001-0134-001", "A001-0127-003"};

    private final String articleNumber;

    protected SwanDevice(MifareUltralight tag, String articleNumber) throws NfcException {
        super(tag);
        this.articleNumber = articleNumber;
    }

    /**
     * Clears the tag data shared through NfcTag and the singleton, so the next fromIntent creates
     * a fresh instance.
     */
    public static void resetCache() {
        ndefRecords = null;
        settings = null;
        key = null;
        imei = null;
        instance = null;
    }

    /**
     * The normal list is searched before the replaceable list. A null or unknown article number
     * gives NOT_SWAN2, because equals never matches null.
     */
    private static DeviceType classifyArticleNumber(String articleNumber) {
        for (String an : normalArticleNumbers) {
            if (an.equals(articleNumber))
                return DeviceType.SWAN2_NORMAL;
        }

        for (String an : replaceableArticleNumbers) {
            if (an.equals(articleNumber))
                return DeviceType.SWAN2_REPLACEABLE;
        }

        return DeviceType.NOT_SWAN2;
    }

    public static SwanDevice fromIntent(Intent intent) throws NfcException, IOException {
        MifareUltralight tag = NfcTag.tagFromIntent(intent);
        // The records checked are those in the shared ndefRecords field, which is read after
        // tagFromIntent. Record 0 must be the expected URI, and record 1 must be a MIME record
        // holding the required labels.
        if (ndefRecords.length != 2 || isInvalidRecord(ndefRecords[1]) || isNotVeldadexUri(ndefRecords[0])) {
            throw new NfcException(NfcException.ErrorCode.NOT_WEP_DEVICE);
        }

        JSONObject settings;
        try {
            settings = readJsonPayload(ndefRecords[1]);
            // The local variable shadows the NfcTag field, so both are assigned to make the
            // settings visible to the other methods.
            NfcTag.settings = settings;
        } catch (JSONException e) {
            throw new NfcException(NfcException.ErrorCode.DAMAGED_NDEF);
        }
        String articleNumber = null;
        try {
            // isInvalidRecord already ensured article number and firmware version exist. A missing
            // IMEI throws here, which leaves the IMEI and session unchanged and is ignored.
            articleNumber = String.valueOf(settings.get(DeviceInfo.ARTICLE_NUMBER.getLabel()));
            NfcTag.imei = String.valueOf(NfcTag.settings.get(DeviceInfo.IMEI.getLabel()));
            NfcTag.session = new Session(String.valueOf(NfcTag.settings.get(DeviceInfo.FIRMWARE_VERSION.getLabel())));
        } catch (JSONException e) {
        }
        // A classification of NOT_SWAN2 is still stored in deviceType before the exception is
        // thrown.
        deviceType = classifyArticleNumber(articleNumber);
        if (deviceType == DeviceType.NOT_SWAN2) {
            throw new NfcException(NfcException.ErrorCode.NOT_SUPPORTED);
        }

        // A reused instance only receives the new tag and keeps the article number it was created
        // with; resetCache is needed to build a new instance.
        if (instance != null) {
            instance.setTag(tag);
        } else {
            instance = new SwanDevice(tag, articleNumber);
        }

        return instance;
    }

    private static JSONObject readJsonPayload(NdefRecord record) throws JSONException {
        String payload = new String(record.getPayload(), StandardCharsets.UTF_8);
        return new JSONObject(payload);
    }

    /**
     * The checks short-circuit, so the JSON payload is parsed only for MIME records with a MIME
     * type.
     */
    private static boolean isInvalidRecord(NdefRecord ndefRecord) {
        return ndefRecord.getTnf() != NdefRecord.TNF_MIME_MEDIA ||
                ndefRecord.toMimeType() == null ||
                !containsDeviceIdLabels(ndefRecord);
    }

    private static boolean isNotVeldadexUri(NdefRecord ndefRecord) {
        return ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN ||
                !Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI) ||
                ndefRecord.toUri() == null ||
                !"https://www.vendor.example".equals(ndefRecord.toUri().toString());
    }

    private static boolean containsDeviceIdLabels(NdefRecord record) {
        try {
            JSONObject json = readJsonPayload(record);
            // True only when the firmware version, article number and ID labels are all present;
            // the IMEI is not required here. A payload that is not JSON counts as missing labels.
            return !(!json.has(DeviceInfo.FIRMWARE_VERSION.getLabel()) ||
                    !json.has(DeviceInfo.ARTICLE_NUMBER.getLabel()) ||
                    !json.has(DeviceInfo.ID.getLabel())
            );
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public DeviceStatus readDeviceStatus(GateListener gateListener) throws CommandException, DeviceTimeoutException, IOException {
        byte[] statusData = readEncrypted(Area.DEVICE_STATUS, gateListener);
        // A one-byte reply throws IllegalArgumentException, and a null reply returns null; any
        // longer reply is parsed as a DeviceStatus.
        if (statusData != null && statusData.length != 1) {
            return DeviceStatus.parse(ByteBuffer.wrap(statusData));
        } else if (statusData != null) {
            throw new IllegalArgumentException();
        }
        return null;
    }

    public String readDateTime() throws CommandException, DeviceTimeoutException, IOException {
        byte[] data = transceive(RequestType.getIsoDataTimeString, null, null, null);
        // The decoded bytes are turned into a String with the platform default charset.
        return new String(ByteCodec.decode(data));
    }

    public boolean hasRequiredFirmware() {
        try {
            Session session = new Session(String.valueOf(settings.get(DeviceInfo.FIRMWARE_VERSION.getLabel())));
            // A missing firmware version label returns false instead of throwing. The settings
            // used are those stored by the most recent fromIntent.
            return session.getVersion() >= requiredVersion.getVersion();
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean isPermissionDenied() throws CommandException, DeviceTimeoutException, IOException {
        byte[] response = transceive(RequestType.empty, null, null, null);
        // Only the first byte of the reply is classified, so an empty reply throws
        // ArrayIndexOutOfBoundsException.
        MessageType messageType = MessageType.fromCode(response[0]);
        return messageType == MessageType.permission_denied;
    }

    public String getBatteryLevel() throws CommandException, DeviceTimeoutException, IOException {
        byte[] levelBytes = readEncrypted(Area.BATTERY_STATE, null);
        // Keeps the text before the first ';' and then before the first '%'. For example,
        // "85%;3100" yields "85".
        return new String(levelBytes, StandardCharsets.UTF_8).split(";")[0].split("%")[0];
    }

    public List readRslEntries(GateListener listener) throws CommandException, DeviceTimeoutException, IOException {
        return ListUtils.parseEntries(readRsl(listener), false);
    }

    public List readWhitelistEntries(GateListener listener) throws CommandException, DeviceTimeoutException, IOException {
        return ListUtils.parseEntries(readWhitelist(listener), true);
    }

    /**
     * Sets new battery payload
     *
     * @return true if successfully changed
     */
    public boolean sendBatteryUpdate() throws CommandException, DeviceTimeoutException, IOException {
        // The current Unix time in seconds is joined with ';' and the constant, and the constant
        // is appended as decimal digits because string concatenation converts the int.
        String payload = String.valueOf(System.currentTimeMillis() / 1000L) + ';' + 0x2EE0;
        byte[] response = writeEncrypted(Area.BATTERY_STATE, payload.getBytes(), null);
        MessageType type = MessageType.fromCode(response[0]);
        boolean isAck = type == MessageType.ack;
        // The status is read again after the write, but its result is discarded, and the
        // acknowledgement alone decides the return value.
        readDeviceStatus(null);
        return isAck;
    }
}
