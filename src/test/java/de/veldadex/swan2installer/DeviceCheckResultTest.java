/*
 * Unit tests of DeviceCheckResult. statusBytes builds a little-endian status record of
 * DeviceStatus.totalSize, with battery voltages, modem time, ECL, link quality and last upload
 * status at fixed offsets, and status() parses it into a DeviceStatus. Each test builds a result
 * from the phone's clock text, 30, and optional lists, device info or battery level, then checks
 * the status of each part. All times are computed from the current clock, so the tests hold no
 * fixed dates.
 */
package de.veldadex.swan2installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.DeviceStatus;
import de.veldadex.swan2installer.DeviceCheckResult.CheckStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DeviceCheckResultTest {
    /**
     * The clock text and the modem time both use this +1 h offset, so an unshifted record agrees
     * with the phone clock.
     */
    static final ZoneOffset DEVICE_ZONE = ZoneOffset.ofHours(1);
    // offsets in the status record: modem info after 48 bytes, the last upload status after it
    private static final int MODEM = 48, UPLOAD = MODEM + 144;

    /** The device clock's text, shifted from now by the given seconds. */
    static String clockText(long shiftSeconds) {
        return OffsetDateTime.now(DEVICE_ZONE).plusSeconds(shiftSeconds)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    /**
     * A status record: modem time as the device's local time, shifted from now; its link quality
     * and ECL; the upload status, taken uploadAge seconds before the modem time; battery voltages.
     */
    static byte[] statusBytes(long modemShift, int quality, int ecl, long uploadAge, int uploadStatus, int voltage) {
        ByteBuffer b = ByteBuffer.allocate(DeviceStatus.totalSize).order(ByteOrder.LITTLE_ENDIAN);
        // Device local time in epoch seconds: with now at 1,000,000 and modemShift 0, this gives
        // 1,003,600.
        long modemLocal = System.currentTimeMillis() / 1000 + DEVICE_ZONE.getTotalSeconds() + modemShift;
        // Both battery voltage fields get the same value.
        b.putShort(24, (short) voltage).putShort(26, (short) voltage);
        b.putInt(MODEM, (int) modemLocal).put(MODEM + 69, (byte) ecl).put(MODEM + 102, (byte) quality);
        // The upload time is counted back from the modem time, so uploadAge is the upload's age on
        // the modem clock.
        b.putInt(UPLOAD, (int) (modemLocal - uploadAge)).putShort(UPLOAD + 4, (short) uploadStatus);
        return b.array();
    }

    static DeviceStatus status(long modemShift, int quality, int ecl, long uploadAge, int uploadStatus, int voltage) {
        return DeviceStatus.parse(ByteBuffer.wrap(statusBytes(modemShift, quality, ecl, uploadAge, uploadStatus, voltage)));
    }

    private static DeviceCheckResult check(DeviceStatus status) {
        // The clock text is current, so only the device info varies between cases.
        return new DeviceCheckResult.Builder(clockText(0), 30).setDeviceInfo(status).build();
    }

    @Test
    public void clockIsCheckedOnlyWithAWellFormedOffsetTimestamp() {
        DeviceCheckResult good = new DeviceCheckResult.Builder(clockText(0), 30).build();
        assertEquals(CheckStatus.DONE, good.getClockStatus());
        // A 60-second difference already fails the clock check.
        assertEquals(CheckStatus.FAILED, new DeviceCheckResult.Builder(clockText(60), 30).build().getClockStatus());

        DeviceCheckResult malformed = new DeviceCheckResult.Builder("2026-12-16 10:00:00", 30)
                .setRsl(Arrays.asList("11111111")).build();
        // Text without an offset fails the clock check, and the RSL and time checks then report
        // NOT_REQUIRED even though an RSL was given.
        assertEquals(CheckStatus.FAILED, malformed.getClockStatus());
        assertEquals(CheckStatus.NOT_REQUIRED, malformed.getRslStatus());
        assertEquals(CheckStatus.NOT_REQUIRED, malformed.getTimeStatus());
    }

    @Test
    public void modemTimeOutsideTheToleranceMakesTheResultInvalid() {
        // With 30 passed to the builder, a 29-minute gap passes and a 31-minute gap fails.
        DeviceCheckResult inTime = check(status(-29 * 60, 2, 0, 0, 0, 3000));
        assertEquals(CheckStatus.DONE, inTime.getTimeStatus());
        assertTrue(inTime.isValid());

        DeviceCheckResult late = check(status(-31 * 60, 2, 0, 0, 0, 3000));
        assertEquals(CheckStatus.INVALID, late.getTimeStatus());
        assertFalse(late.isValid());

        // Link quality 0 fails the time check even when the modem clock is exact.
        assertEquals(CheckStatus.FAILED, check(status(0, 0, 0, 0, 0, 3000)).getTimeStatus());
    }

    @Test
    public void linkIsGradedByEcl() {
        // ECL 0, 1 and 2 map to DONE, WARNING and FAILED.
        assertEquals(CheckStatus.DONE, check(status(0, 2, 0, 0, 0, 3000)).getLinkStatus());
        assertEquals(CheckStatus.WARNING, check(status(0, 2, 1, 0, 0, 3000)).getLinkStatus());
        assertEquals(CheckStatus.FAILED, check(status(0, 2, 2, 0, 0, 3000)).getLinkStatus());
        // no connection fails the time check, and with it the link
        assertEquals(CheckStatus.FAILED, check(status(0, 0, 0, 0, 0, 3000)).getLinkStatus());
    }

    @Test
    public void uploadStatusMustBeFreshAndSuccessful() {
        // An upload 90 seconds old counts as fresh, while one 120 seconds old is stale and also
        // fails the range check.
        DeviceCheckResult fresh = check(status(0, 2, 0, 90, 0, 3000));
        assertEquals(CheckStatus.DONE, fresh.getDeviceStatus());
        assertEquals(CheckStatus.NOT_REQUIRED, fresh.getRangeStatus());

        DeviceCheckResult stale = check(status(0, 2, 0, 120, 0, 3000));
        assertEquals(CheckStatus.INVALID, stale.getDeviceStatus());
        assertEquals(CheckStatus.FAILED, stale.getRangeStatus());

        // SWAN2_STATUSCODE_UL_LWM2M_DATA_READ_MISSING warns, SWAN2_STATUSCODE_FAILURE fails
        assertEquals(CheckStatus.WARNING, check(status(0, 2, 0, 0, (2 << 13) + (13 << 8) + 31, 3000)).getDeviceStatus());
        assertEquals(CheckStatus.FAILED, check(status(0, 2, 0, 0, 1, 3000)).getDeviceStatus());
    }

    @Test
    public void emptyListsFailOrWarn() {
        // With no device info set, the battery check is NOT_REQUIRED, while the empty lists are
        // still graded.
        DeviceCheckResult result = new DeviceCheckResult.Builder(clockText(0), 30)
                .setRsl(Collections.emptyList()).setWhitelist(Collections.emptyList()).build();
        assertEquals(CheckStatus.FAILED, result.getRslStatus());
        assertEquals(CheckStatus.WARNING, result.getWhitelistStatus());
        assertEquals(CheckStatus.NOT_REQUIRED, result.getBatteryStatus());
    }

    /**
     * Device info is needed for the voltage, and the level is passed as text.
     */
    private static CheckStatus battery(String level, int voltage) {
        DeviceCheckResult.Builder builder = new DeviceCheckResult.Builder(clockText(0), 30)
                .setDeviceInfo(status(0, 2, 0, 0, 0, voltage));
        builder.setBatteryLevel(level);
        return builder.build().getBatteryStatus();
    }

    @Test
    public void batteryIsGradedByLevelAndVoltage() {
        // At 3000, levels 87, 50 and 19 grade DONE, WARNING and FAILED; at 2800 the check fails
        // even with level 87.
        assertEquals(CheckStatus.DONE, battery("87", 3000));
        assertEquals(CheckStatus.WARNING, battery("50", 3000));
        assertEquals(CheckStatus.FAILED, battery("19", 3000));
        assertEquals(CheckStatus.FAILED, battery("87", 2800));
    }
}
