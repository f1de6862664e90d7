/*
 * Robolectric tests of the install flow on the running activity. The start button sets
 * Action.INSTALL, and holding a device from TagContactTest.device(firmware, article) then writes
 * or refuses the 36-byte setup record before the app returns to STANDBY. The cases cover the
 * record's content, its dependence on the collect setting and the firmware, password access, and
 * refusal for old firmware or a busy device.
 */
package de.veldadex.swan2installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import installer.Action;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SwanDeviceStandIn;

public class InstallTest extends PhoneTest {

    private SwanDeviceStandIn installOn(SwanDeviceStandIn device) throws InterruptedException {
        activity.findViewById(R.id.start_button).performClick();
        idle();
        // Checked before the device is held, so a failure here points at the button rather than at
        // the tag contact.
        assertEquals(Action.INSTALL, MainActivity.currentState);
        hold(device);
        return device;
    }

    private boolean onWaitScreen() {
        return activity.navController.getCurrentDestination().getId() == R.id.waitFragment;
    }

    @Test
    public void startWritesTheSetupRecordAndOpensTheWaitScreen() throws InterruptedException {
        startApp();
        SwanDeviceStandIn device = installOn(TagContactTest.device("3.14.0", "A001-0069-001"));
        waitFor("wait screen", this::onWaitScreen);

        // Arrays.copyOf pads with zeros, so every byte after the ninth must be zero.
        byte[] expected = Arrays.copyOf(new byte[]{0x0E, 0x00, (byte) 0xB0, 0x04, 0x00, 0x00, (byte) 0x81, 0x58, 0x02}, 36);
        assertArrayEquals(expected, device.getSetupRecord());
        assertEquals(Action.STANDBY, MainActivity.currentState);
        assertEquals(StatusDialog.Status.DONE, TagContactTest.dialogState(activity));
    }

    @Test
    public void uploadModeFollowsCollectSettingAndFirmware() throws InterruptedException {
        startApp();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.collect_data_key), false).commit();

        SwanDeviceStandIn current = installOn(TagContactTest.device("3.14.0", "A001-0069-001"));
        waitFor("wait screen", this::onWaitScreen);
        // With collecting off, only the first two bytes are compared, and they differ between
        // firmware 3.14.0 and 3.13.0.
        assertArrayEquals(new byte[]{0x22, 0x00}, Arrays.copyOf(current.getSetupRecord(), 2));

        // The first device is taken away and the wait screen is popped, so the second contact
        // starts again from the start screen.
        SwanDeviceStandIn.takeAway();
        activity.navController.popBackStack();
        idle();
        SwanDeviceStandIn older = installOn(TagContactTest.device("3.13.0", "A001-0069-001"));
        waitFor("wait screen", this::onWaitScreen);
        assertArrayEquals(new byte[]{0x0A, 0x00}, Arrays.copyOf(older.getSetupRecord(), 2));
    }

    private void typePassword(String password) {
        waitFor("password dialog", () -> activity.passwordDialog.isShowing());
        ((EditText) find(activity.passwordDialog.getWindow().getDecorView(), view -> view instanceof EditText)).setText(password);
        activity.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneInstalls() throws InterruptedException {
        startApp();
        SwanDeviceStandIn device = TagContactTest.device("3.14.0", "A001-0069-001");
        device.setPassword("secret".getBytes());
        installOn(device);

        typePassword("wrong");
        // After each answer the device is held again; with the wrong key no setup record is
        // written.
        hold(device);
        waitFor("wrong_password toast", () -> activity.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(device.getSetupRecord());

        typePassword("secret");
        hold(device);
        waitFor("wait screen", this::onWaitScreen);
        assertEquals(36, device.getSetupRecord().length);
        // The right key both writes the record and leaves access granted.
        assertTrue(activity.device.isAccessGranted());
    }

    @Test
    public void oldFirmwareAndBusyDeviceEndInStandbyWithoutSetup() throws InterruptedException {
        startApp();
        SwanDeviceStandIn old = installOn(TagContactTest.device("3.10.0", "A001-0069-001"));
        // Firmware 3.10.0 is refused with the update snackbar before any setup record is written.
        waitFor("update_swan2 snackbar", () -> showsText(activity.getString(R.string.update_swan2)));
        assertEquals(Action.STANDBY, MainActivity.currentState);
        assertNull(old.getSetupRecord());

        // Taken away so that the busy device makes a new contact.
        SwanDeviceStandIn.takeAway();
        SwanDeviceStandIn busy = TagContactTest.device("3.14.0", "A001-0069-001");
        busy.setBusy(true);
        installOn(busy);
        waitFor("busy state", () -> TagContactTest.dialogState(activity) == StatusDialog.Status.BUSY
                && showsText(activity.getString(R.string.device_busy)));
        assertEquals(Action.STANDBY, MainActivity.currentState);
        assertNull(busy.getSetupRecord());
        assertFalse(onWaitScreen());
    }
}
