/*
 * Holds the outcome of a device check as eight independent statuses and derives them in a nested
 * Builder from a timestamp string, a minute tolerance and optional device data. The caller creates
 * a Builder with the timestamp and tolerance, sets whichever of device info, RSL, whitelist and
 * battery level it has, then calls build once. build parses and validates the timestamp, compares
 * it with the phone clock and the modem clock, grades link quality and upload status, and grades
 * list sizes and battery values. Any input that was never set yields NOT_REQUIRED for its checks.
 * The result object is immutable and only exposes getters plus an isValid shortcut.
 */
package de.veldadex.swan2installer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.device.DeviceStatus;
import app.device.ModemInfo;
import app.device.StatusCode;

public class DeviceCheckResult {

    /**
     * Each check ends in exactly one of these values. NOT_REQUIRED marks a check skipped for lack
     * of input, and INVALID is produced only by the modem time check and the upload status check.
     */
    public enum CheckStatus {
        DONE,
        WARNING,
        FAILED,
        INVALID,
        NOT_REQUIRED
    }

    private final CheckStatus timeStatus;
    private final CheckStatus linkStatus;
    private final CheckStatus rslStatus;
    private final CheckStatus whitelistStatus;
    private final CheckStatus deviceStatus;

    private final CheckStatus clockStatus;
    private final CheckStatus rangeStatus;
    private final CheckStatus batteryStatus;

    /**
     * Stores the statuses as given without checking them; all grading logic lives in
     * Builder.build.
     */
    public DeviceCheckResult(CheckStatus timeStatus, CheckStatus linkStatus, CheckStatus rslStatus, CheckStatus whitelistStatus, CheckStatus deviceStatus, CheckStatus clockStatus, CheckStatus rangeStatus, CheckStatus batteryStatus) {
        this.timeStatus = timeStatus;
        this.linkStatus = linkStatus;
        this.rslStatus = rslStatus;
        this.whitelistStatus = whitelistStatus;
        this.deviceStatus = deviceStatus;
        this.clockStatus = clockStatus;
        this.rangeStatus = rangeStatus;
        this.batteryStatus = batteryStatus;
    }

    /**
     * Reads the UTC offset from fixed positions of a timestamp already matched by the pattern in
     * build: the sign at index 19, hours at 20 to 21 and minutes at 23 to 24. For an offset of
     * "+02:30" this gives 30 + 2 * 60 = 150 minutes, which is 9,000,000 ms; "-02:30" gives
     * -9,000,000.
     */
    private static int parseOffsetMillis(String date) {
        int minutes = Integer.parseInt(date.substring(23, 25)) + Integer.parseInt(date.substring(20, 22)) * 60;
        char sign = date.charAt(19);
        if (sign == '-') minutes *= -1;
        return minutes * 60 * 1000;
    }

    public CheckStatus getRangeStatus() {
        return rangeStatus;
    }

    public CheckStatus getBatteryStatus() {
        return batteryStatus;
    }

    public CheckStatus getTimeStatus() {
        return timeStatus;
    }

    public CheckStatus getLinkStatus() {
        return linkStatus;
    }

    public CheckStatus getRslStatus() {
        return rslStatus;
    }

    public CheckStatus getDeviceStatus() {
        return deviceStatus;
    }

    public CheckStatus getClockStatus() {
        return clockStatus;
    }

    public CheckStatus getWhitelistStatus() {
        return whitelistStatus;
    }

    /**
     * Only an INVALID time status makes the result invalid, so results whose checks were skipped
     * as NOT_REQUIRED still count as valid.
     */
    public boolean isValid() {
        return timeStatus != CheckStatus.INVALID;
    }

    /**
     * The timestamp and tolerance are fixed at construction, and the other inputs stay null until
     * set. setBatteryLevel returns void, so it cannot be chained with the other setters.
     */
    public static class Builder {

        private final String timestamp;
        private final int toleranceMinutes;
        private List rsl;
        private List whitelist;
        private DeviceStatus deviceInfo;
        private String batteryLevel;

        public Builder(String timestamp, int toleranceMinutes) {
            this.timestamp = timestamp;
            this.toleranceMinutes = toleranceMinutes;
        }

        public DeviceCheckResult build() {

            // Every branch below assigns each of these, which the compiler's definite assignment
            // check requires before the constructor call at the end.
            CheckStatus timeStatus, linkStatus, deviceStatus, rslStatus, whitelistStatus, rangeStatus;
            // The clock status stays FAILED whenever the timestamp is missing or malformed, or
            // fails to parse.
            CheckStatus clockStatus = CheckStatus.FAILED;
            CheckStatus batteryStatus = CheckStatus.NOT_REQUIRED;

            // check current timestamp
            if (this.timestamp == null || !this.timestamp.matches("^\\d{4}(-\\d{2}){2}T\\d{2}(:\\d{2}){2}[+\\-]\\d{2}:\\d{2}$")) {
                // Without a well-formed timestamp, all checks except the clock are skipped,
                // including the list and battery checks.
                timeStatus = linkStatus = rangeStatus = deviceStatus =
                        rslStatus = whitelistStatus = batteryStatus = CheckStatus.NOT_REQUIRED;
            } else {
                // The XXX pattern accepts offsets written as "+hh:mm", which is the form the regex
                // above enforces.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
                Date now = new Date();

                Date currentDateTime = null;
                try {
                    currentDateTime = simpleDateFormat.parse(this.timestamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (currentDateTime != null) {
                    // check device time
                    long timeDiff = Math.abs(currentDateTime.getTime() - now.getTime());
                    // The difference is truncated to whole seconds before comparing: 9,999 ms
                    // gives 9 and passes, while 10,000 ms gives 10 and fails.
                    if (timeDiff / 1000 < 10)
                        clockStatus = CheckStatus.DONE;
                    else
                        clockStatus = CheckStatus.FAILED;
                }

                if (deviceInfo != null && currentDateTime != null) {

                    // check modem time difference
                    long deviceTransmitTime = currentDateTime.getTime();
                    // The modem timestamp is shifted back by the offset of the given timestamp so
                    // that both values can be compared on the same scale. For an offset of +01:00,
                    // 3,600,000 ms are subtracted.
                    long deviceTime = deviceInfo.getNb1Info().getTimestampMillis() - parseOffsetMillis(timestamp);
                    // For a tolerance of 5 minutes this is 300 seconds, so a delta of 301 s gives
                    // INVALID and a delta of 300 s does not.
                    long toleranceSeconds = toleranceMinutes * 60;
                    long delta = Math.abs(deviceTime - deviceTransmitTime) / 1000;
                    if (delta > toleranceSeconds)
                        timeStatus = CheckStatus.INVALID;
                    else {
                        ModemInfo.ConnectionQuality quality = deviceInfo.getNb1Info().getConnectionQuality();
                        // Any other quality value, including null, grades the time check as
                        // FAILED, even though the clocks agree.
                        if (quality == ModemInfo.ConnectionQuality.MEDIUM || quality == ModemInfo.ConnectionQuality.STRONG || quality == ModemInfo.ConnectionQuality.WEAK)
                            timeStatus = CheckStatus.DONE;
                        else {
                            timeStatus = CheckStatus.FAILED;
                        }
                    }
                    // check modem link quality
                    int ecl = deviceInfo.getNb1Info().getEcl();
                    // An INVALID time status still grades the link by ECL; only FAILED forces the
                    // link to FAILED. ECL 0 gives DONE, 1 gives WARNING, and any other value such
                    // as 2 or -1 gives FAILED.
                    if (timeStatus != CheckStatus.FAILED) {
                        if (ecl == 0) {
                            linkStatus = CheckStatus.DONE;
                        } else if (ecl == 1) {
                            linkStatus = CheckStatus.WARNING;
                        } else {
                            linkStatus = CheckStatus.FAILED;
                        }
                    } else {
                        linkStatus = CheckStatus.FAILED;
                    }

                    // check device status
                    long deviceUpStatusTime = deviceInfo.getLastUploadStatus().getUnixtime();
                    long deviceDownTime = deviceInfo.getNb1Info().getTimestampMillis();
                    long absDevice = Math.abs(deviceUpStatusTime - deviceDownTime) / 1000;
                    // the upload status must belong to the same modem session
                    if (absDevice > 90) {
                        // The range status reports only this mismatch: it is FAILED here and
                        // NOT_REQUIRED in every other case.
                        deviceStatus = CheckStatus.INVALID;
                        rangeStatus = CheckStatus.FAILED;
                    } else {
                        if (timeStatus != CheckStatus.FAILED) {
                            // SUCCESS passes, and the two named upload error codes only warn.
                            // Every other code fails, as does any time status of FAILED.
                            if (deviceInfo.getLastUploadStatus().getStatus() == StatusCode.SWAN2_STATUSCODE_SUCCESS)
                                deviceStatus = CheckStatus.DONE;
                            else if (deviceInfo.getLastUploadStatus().getStatus() == StatusCode.SWAN2_STATUSCODE_UL_LWM2M_DATA_READ_MISSING || deviceInfo.getLastUploadStatus().getStatus() == StatusCode.SWAN2_STATUSCODE_UL_LWM2M_DATA_NOTIFY_FAILED) {
                                deviceStatus = CheckStatus.WARNING;
                            } else {
                                deviceStatus = CheckStatus.FAILED;
                            }
                        } else {
                            deviceStatus = CheckStatus.FAILED;
                        }
                        rangeStatus = CheckStatus.NOT_REQUIRED;
                    }
                } else {
                    // Without device info or a parsed timestamp, the modem-based checks are
                    // skipped, while the list and battery checks below still run.
                    timeStatus = linkStatus = rangeStatus =
                            deviceStatus = CheckStatus.NOT_REQUIRED;
                }
                // An empty RSL fails, while an empty whitelist only warns.
                if (rsl != null) {
                    if (rsl.size() == 0)
                        rslStatus = CheckStatus.FAILED;
                    else {
                        rslStatus = CheckStatus.DONE;
                    }
                } else
                    rslStatus = CheckStatus.NOT_REQUIRED;
                if (whitelist != null) {
                    if (whitelist.size() == 0)
                        whitelistStatus = CheckStatus.WARNING;
                    else {
                        whitelistStatus = CheckStatus.DONE;
                    }
                } else
                    whitelistStatus = CheckStatus.NOT_REQUIRED;
                if (batteryLevel != null) {
                    // Throws NumberFormatException for a non-numeric level. It also requires
                    // setDeviceInfo when a battery level is set, since deviceInfo is
                    // dereferenced next.
                    int level = Integer.parseInt(batteryLevel);
                    // Either voltage below 2900 or a level below 20 fails; levels 20 to 69
                    // warn and 70 or more pass.
                    if (deviceInfo.getBattVoltage0() >= 2900 && deviceInfo.getBattVoltage1() >= 2900 && level >= 20) {
                        if (level < 70) {
                            batteryStatus = CheckStatus.WARNING;
                        } else {
                            batteryStatus = CheckStatus.DONE;
                        }
                    } else {
                        batteryStatus = CheckStatus.FAILED;
                    }
                } else {
                    batteryStatus = CheckStatus.NOT_REQUIRED;
                }
            }

            // The field order of the constructor differs from the local declaration order, so new
            // statuses must be passed by position with care.
            return new DeviceCheckResult(timeStatus, linkStatus, rslStatus, whitelistStatus, deviceStatus, clockStatus, rangeStatus, batteryStatus);
        }

        public void setBatteryLevel(String batteryLevel) {
            this.batteryLevel = batteryLevel;
        }

        public Builder setRsl(List rsl) {
            this.rsl = rsl;
            return this;
        }

        public Builder setDeviceInfo(DeviceStatus deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        public Builder setWhitelist(List whitelist) {
            this.whitelist = whitelist;
            return this;
        }


    }

}
