package de.veldadex.swan2installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.nfc.NdefRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.SwanDeviceStandIn;

public class TagContactTest extends PhoneTest {

    /**
     * Id 12345678 and IMEI 356938035643809 are fixed; only the firmware and the article number
     * vary.
     */
    static SwanDeviceStandIn device(String firmware, String articleNumber) {
        return new SwanDeviceStandIn(firmware, articleNumber, "12345678", "356938035643809");
    }

    static StatusDialog.Status dialogState(MainActivity activity) {
        // Reads the dialog's private state field by reflection.
        return ReflectionHelpers.getField(activity.statusDialog, "state");
    }

    @Test
    public void heldDeviceIsPingedUntilMustBreakAndDismissedWhenTakenAway() throws InterruptedException {
        startApp();
        hold(device("3.14.0", "A001-0069-001"));
        waitFor("must-break dialog", () -> activity.statusDialog.isShowing()
                && dialogState(activity) == StatusDialog.Status.MUST_BREAK);

        SwanDeviceStandIn.takeAway();
        waitFor("dialog dismissed", () -> !activity.statusDialog.isShowing());
        assertEquals(SwanDevice.DeviceType.SWAN2_NORMAL, SwanDevice.deviceType);
    }

    @Test
    public void foreignAndUnsupportedTagsShowTheirToasts() throws InterruptedException {
        startApp();
        SwanDeviceStandIn otherSite = device("3.14.0", "A001-0069-001");
        // One tag has a foreign URI record followed by valid JSON; the other has only the URI
        // record. Both must give the use_veldadex toast.
        otherSite.setRecords(NdefRecord.createUri("https://www.example.org"),
                NdefRecord.createMime("application/json", "{\"FW\":\"3.14.0\",\"AN\":\"A001-0069-001\",\"ID\":\"1\"}".getBytes()));
        SwanDeviceStandIn oneRecord = device("3.14.0", "A001-0069-001");
        oneRecord.setRecords(NdefRecord.createUri("https://www.vendor.example"));

        for (SwanDeviceStandIn foreign : new SwanDeviceStandIn[]{otherSite, oneRecord}) {
            // Toasts are reset each round, so the wait sees this tag's toast and not the previous
            // one.
            ShadowToast.reset();
            hold(foreign);
            waitFor("use_veldadex toast", () -> activity.getString(R.string.use_veldadex).equals(ShadowToast.getTextOfLatestToast()));
        }

        ShadowToast.reset();
        // An unknown article number gives the notSupported toast, and the status dialog stays
        // closed.
        hold(device("3.14.0", "A001-9999-001"));
        waitFor("notSupported toast", () -> activity.getString(R.string.notSupported).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.statusDialog.isShowing());
    }
}
