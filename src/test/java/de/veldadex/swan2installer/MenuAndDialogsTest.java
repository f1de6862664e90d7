/*
 * Drives MainActivity under Robolectric through its options menu, settings screen and dialogs, and
 * checks what each step leaves on screen and in shared state. Each test first calls startApp, then
 * acts by clicking menu items, buttons, back or up, and lets the main looper run with idle or
 * waitFor before it asserts. The settings screen is found through the navigation host's primary
 * child fragment. Its switches are toggled and read back from the default SharedPreferences, and
 * the start screen's description is compared with string resources joined for the modes still
 * switched on. The device tests hold a SwanDeviceStandIn and wait while the worker thread talks to
 * it.
 */
package de.veldadex.swan2installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import installer.Action;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.SwanDeviceStandIn;

public class MenuAndDialogsTest extends PhoneTest {

    /**
     * Id of the navigation destination shown now; the tests compare it with the R.id of a
     * fragment.
     */
    private int destination() {
        return activity.navController.getCurrentDestination().getId();
    }

    private String description() {
        return ((TextView) activity.findViewById(R.id.start_description)).getText().toString();
    }

    /**
     * Opens settings through the menu, lets the main looper finish the navigation, and asserts
     * where it landed before reading the fragment. The NavHostFragment's child manager holds the
     * shown fragment as its primary navigation fragment, so the preference screen is reached
     * without keeping any reference to it.
     */
    private PreferenceScreen openSettings() {
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        assertEquals(R.id.settingsFragment, destination());
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        return ((PreferenceFragmentCompat) settings).getPreferenceScreen();
    }

    private void switchOff(PreferenceScreen screen, int key) {
        // Each call assumes the switch starts on: a click on a switch that is already off turns it
        // on, and the assertion below then fails.
        TwoStatePreference preference = screen.findPreference(activity.getString(key));
        preference.performClick();
        // True is the default, so the assertion fails both when the click left the value on and
        // when nothing was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(key), true));
    }

    @Test
    public void settingsAreKeptAndTheStartScreenFollowsThem() {
        startApp();
        PreferenceScreen screen = openSettings();
        // Seven preferences are expected, and each must carry a non-empty title.
        assertEquals(7, screen.getPreferenceCount());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertFalse(screen.getPreference(i).getTitle().toString().isEmpty());
        }
        switchOff(screen, R.string.collect_data_key);
        activity.onBackPressed();
        idle();
        // With data collection off, the description is the intro text followed by the sync-time
        // and upload texts only, in that order.
        assertEquals(activity.getString(R.string.start_info_text) + activity.getString(R.string.sync_time_info)
                + activity.getString(R.string.upload_data_info), description());

        screen = openSettings();
        switchOff(screen, R.string.sync_time_key);
        switchOff(screen, R.string.upload_data_key);
        activity.onBackPressed();
        idle();
        // With all three modes off, the description falls back to no_mode_choosed and both the
        // start and result buttons are disabled.
        assertEquals(activity.getString(R.string.no_mode_choosed), description());
        assertFalse(activity.findViewById(R.id.start_button).isEnabled());
        assertFalse(activity.findViewById(R.id.result_button).isEnabled());
    }

    @Test
    public void lockSetsTheLockStateAndItsIcon() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.lock);
        idle();
        assertTrue(viewModel().getLockState().getValue());
        // The drawable's shadow records the resource it was created from, so the icon is compared
        // by resource id and not by pixels.
        int icon = shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.lock).getIcon()).getCreatedFromResId();
        assertEquals(R.drawable.ic_baseline_lock_open_24, icon);
    }

    /**
     * Takes Robolectric's latest dialog and asserts that it is showing with the exit title; the
     * callers then press one of its buttons.
     */
    private AlertDialog exitDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void backOrUpOnTheStartScreenAsksBeforeClosingTheSession() {
        startApp();
        // Going to settings and back first makes the next back press land on the start screen
        // rather than being taken by navigation.
        shadowOf(activity).clickMenuItem(R.id.settings);
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(R.id.startFragment, destination());

        // Back on the start screen opens the exit dialog; its negative button leaves the activity
        // running.
        activity.onBackPressed();
        exitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // Up behaves the same way; the positive button finishes the activity and clears its device
        // reference.
        activity.onSupportNavigateUp();
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(activity.device);
    }

    @Test
    public void missingOrSwitchedOffNfcIsReported() {
        // NFC hardware is present but switched off, overriding the enabled adapter set up in
        // PhoneTest.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        startApp();
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.nfcDisabled), shadowOf(off).getTitle().toString());
        // The positive button of the nfcDisabled dialog starts the system NFC settings screen.
        off.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_NFC_SETTINGS, settings.getAction());
        // The same dialog is pressed again, this time negative, which leads on to the exit dialog.
        off.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        exitDialog();

        // Without NFC hardware, a second start shows the nfc_supported dialog instead.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        startApp();
        assertEquals(activity.getString(R.string.nfc_supported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private void clickStatusButton() {
        activity.statusDialog.findViewById(R.id.button).performClick();
        idle();
    }

    @Test
    public void statusDialogButtonDismissesAndDropsToStandby() throws InterruptedException {
        startApp();
        hold(TagContactTest.device("3.14.0", "A001-0069-001"));
        waitFor("must-break dialog", () -> TagContactTest.dialogState(activity) == StatusDialog.Status.MUST_BREAK);
        SwanDeviceStandIn.takeAway();
        // In MUST_BREAK the status button only dismisses the dialog: the INSTALL state set here
        // must survive the click.
        MainActivity.currentState = Action.INSTALL;
        clickStatusButton();
        assertFalse(activity.statusDialog.isShowing());
        assertEquals(Action.INSTALL, MainActivity.currentState);

        // In the WAITING dialog shown after start, the same button also resets currentState to
        // STANDBY.
        activity.findViewById(R.id.start_button).performClick();
        waitFor("waiting dialog", () -> activity.statusDialog.isShowing());
        assertEquals(StatusDialog.Status.WAITING, TagContactTest.dialogState(activity));
        clickStatusButton();
        assertFalse(activity.statusDialog.isShowing());
        assertEquals(Action.STANDBY, MainActivity.currentState);
    }

    @Test
    public void lostLinkAndSilentDeviceAreReported() throws InterruptedException {
        startApp();
        activity.findViewById(R.id.start_button).performClick();
        waitFor("waiting dialog", () -> activity.statusDialog.isShowing());
        SwanDeviceStandIn lost = TagContactTest.device("3.14.0", "A001-0069-001");
        // The tag intent is captured while the device is held, and the device is taken away before
        // the intent is delivered. Every tag call of that contact then fails as on a lost tag, and
        // the dialog reaches DISCONNECTD.
        Intent contact = lost.hold();
        SwanDeviceStandIn.takeAway();
        controller.pause().newIntent(contact).resume();
        waitFor("disconnected state", () -> TagContactTest.dialogState(activity) == StatusDialog.Status.DISCONNECTD);

        SwanDeviceStandIn silent = TagContactTest.device("3.14.0", "A001-0069-001");
        silent.setSilent(true);
        hold(silent);
        waitFor("timout toast", () -> activity.getString(R.string.timout).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(silent.getSetupRecord());
    }
}
