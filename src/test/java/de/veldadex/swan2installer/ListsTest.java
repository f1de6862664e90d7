/*
 * Robolectric tests of reading, showing and editing the RSL and whitelist. entries() lays out id
 * areas as the device stores them, deviceWithLists puts them on a test device, and readLists
 * clicks the result button, holds the device and waits for the next screen. The article number
 * picks that screen: A001-0069-001 leads to the whitelist screen and A001-0119-001 to the battery
 * screen. Later steps drive the screens directly and read the outcome from the view model.
 */
package de.veldadex.swan2installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ProgressBar;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import installer.Action;
import installer.WhitelistAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SwanDeviceStandIn;

public class ListsTest extends PhoneTest {

    /** An area of 4-byte ids, little-endian; a whitelist entry carries a flag byte after its id. */
    static byte[] entries(boolean flagged, String... ids) {
        ByteBuffer buffer = ByteBuffer.allocate(ids.length * (flagged ? 5 : 4)).order(ByteOrder.LITTLE_ENDIAN);
        for (String id : ids) {
            // Parsing as a long lets ids up to FFFFFFFF through, and the cast keeps the low 32
            // bits, the same way ListUtils.toBuffer writes them.
            buffer.putInt((int) Long.parseLong(id, 16));
            if (flagged) {
                buffer.put((byte) 1);
            }
        }
        return buffer.array();
    }

    static SwanDeviceStandIn deviceWithLists(String articleNumber, String[] rsl, String... whitelist) {
        SwanDeviceStandIn device = TagContactTest.device("3.14.0", articleNumber);
        device.setArea("RSL", entries(false, rsl));
        device.setArea("Whitelist", entries(true, whitelist));
        return device;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    private int destination() {
        return activity.navController.getCurrentDestination().getId();
    }

    /** Result on the start screen, then the device held: its lists are read. */
    private void readLists(SwanDeviceStandIn device, int expectedScreen) throws InterruptedException {
        activity.findViewById(R.id.result_button).performClick();
        idle();
        hold(device);
        waitFor("screen after reading the lists", () -> destination() == expectedScreen);
    }

    @Test
    public void mergedListsAreShownAndAnEntryCanBeTakenOff() throws InterruptedException {
        startApp();
        readLists(deviceWithLists("A001-0069-001", new String[]{"11111111", "22222222", "33333333"}, "22222222"),
                R.id.whitelistFragment);
        // The RSL order is kept, and 22222222, which is on both lists, appears only once.
        assertEquals(Arrays.asList("11111111", "22222222", "33333333"), ((WhitelistAdapter) list().getAdapter()).getItems());

        // Removes the first row, 11111111, before activating.
        list().getChildAt(0).findViewById(R.id.remove_entry).performClick();
        idle();
        activity.findViewById(R.id.activate_button).performClick();
        idle();

        // Activating writes the kept rows into the whitelist and moves on to Confirm_inputs.
        assertEquals(Arrays.asList("22222222", "33333333"), viewModel().getWhitelist().getValue());
        assertEquals(Action.Confirm_inputs, viewModel().getAction().getValue());
    }

    @Test
    public void longRslArrivesWholeWithProgress() throws InterruptedException {
        startApp();
        String[] rsl = new String[40];
        for (int i = 0; i < rsl.length; i++) {
            // Ids 10000000 to 10000027 hex: 40 entries of 4 bytes, 160 bytes in all.
            rsl[i] = String.format("%08X", 0x10000000 + i);
        }
        readLists(deviceWithLists("A001-0069-001", rsl), R.id.whitelistFragment);
        assertEquals(Arrays.asList(rsl), viewModel().getRsl().getValue());
        // 160 bytes of ids arrive encrypted as IV + 176 bytes, in four frames
        assertEquals(192, ((ProgressBar) activity.statusDialog.findViewById(R.id.progress_bar)).getMax());
    }

    private String activateAndReadWarning() {
        activity.findViewById(R.id.activate_button).performClick();
        idle();
        // Returns the message of the most recent alert dialog, whichever warning it is.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void activateWarnsOnEmptyRslEmptyOrUnchangedWhitelist() {
        startApp();
        List<String> same = Arrays.asList("22222222");
        viewModel().setRsl(same);
        viewModel().setWhitelist(same);
        // All three lists are equal, so nothing would change and the unchanged warning is shown.
        viewModel().setListEntries(same);
        activity.navController.navigate(R.id.action_global_whitelistFragment);
        idle();

        assertEquals(activity.getString(R.string.unchanged_wl_warning), activateAndReadWarning());
        // Declining keeps the screen and sets no action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, viewModel().getAction().getValue());
        assertEquals(R.id.whitelistFragment, destination());

        // Removing the only row leaves the whitelist empty.
        list().getChildAt(0).findViewById(R.id.remove_entry).performClick();
        idle();
        assertEquals(activity.getString(R.string.empty_wl_warning), activateAndReadWarning());
        // Accepting the empty-whitelist warning still stores the empty list and confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new ArrayList<String>(), viewModel().getWhitelist().getValue());
        assertEquals(Action.Confirm_inputs, viewModel().getAction().getValue());

        viewModel().setRsl(new ArrayList<>());
        // The whitelist is still empty here, yet the RSL warning is the one shown, so the empty
        // RSL check comes first.
        assertEquals(activity.getString(R.string.empty_rsl_warning), activateAndReadWarning());
    }

    @Test
    public void batteryScreenKeepsTheChoiceAndActivatesFollowingTheWhitelistSetting() throws InterruptedException {
        startApp();
        readLists(deviceWithLists("A001-0119-001", new String[]{"11111111"}), R.id.replaceBatFragment);
        // Taken away right after reading, so the following steps run without a tag contact.
        SwanDeviceStandIn.takeAway();

        activity.findViewById(R.id.yes_radio_button).performClick();
        // The radio click updates the view model at once, without activating.
        assertTrue(viewModel().isBatteryReplaced());
        activity.findViewById(R.id.activate_bat).performClick();
        idle();
        // With the whitelist setting at its default, activating leads to the whitelist screen.
        assertEquals(R.id.whitelistFragment, destination());

        activity.findViewById(R.id.cancel_wl_button).performClick();
        idle();
        assertEquals(R.id.replaceBatFragment, destination());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.update_wl_key), false).commit();
        // With update_wl off, the same button skips the whitelist screen and confirms at once.
        activity.findViewById(R.id.activate_bat).performClick();
        idle();
        assertEquals(Action.Confirm_inputs, viewModel().getAction().getValue());

        // Cancelling on the battery screen returns to the start screen, not to the list screen.
        activity.findViewById(R.id.cancel_bat).performClick();
        idle();
        assertEquals(R.id.startFragment, destination());
    }
}
