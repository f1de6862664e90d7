package de.veldadex.swan2installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.LiveData;

import app.nfc.NfcTag;
import installer.Action;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.SwanDeviceStandIn;

public class ResultTest extends PhoneTest {

    private SwanDeviceStandIn replaceableDevice() {
        // Article A001-0119-001 with whitelist ids 11111111 and 22222222. The battery area starts
        // as 87%;3000, and after the battery is confirmed the first test expects some number
        // followed by ;12000.
        SwanDeviceStandIn device = ListsTest.deviceWithLists("A001-0119-001", new String[]{"11111111", "22222222"}, "22222222");
        device.setArea("Devicestatus", DeviceCheckResultTest.statusBytes(0, 2, 0, 0, 0, 3000));
        device.setArea("BatteryState", "87%;3000".getBytes(StandardCharsets.UTF_8));
        return device;
    }

    private int destination() {
        return activity.navController.getCurrentDestination().getId();
    }

    private int icon(int id) {
        // Drawable resource that an ImageView's image was created from, read from the drawable's
        // shadow.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int observers(LiveData<?> data) {
        // Reads LiveData's private observer map by reflection. Unlike hasObservers, this gives a
        // count, so one observer too many also shows.
        return ((SafeIterableMap<?, ?>) ReflectionHelpers.getField(data, "mObservers")).size();
    }

    @Test
    public void confirmedInputsAreWrittenCheckedAndShown() throws InterruptedException {
        startApp();
        SwanDeviceStandIn device = replaceableDevice();
        activity.findViewById(R.id.result_button).performClick();
        idle();
        hold(device);
        waitFor("battery screen", () -> destination() == R.id.replaceBatFragment);
        // The device is taken away while the battery screen is answered, then held again for the
        // write.
        SwanDeviceStandIn.takeAway();
        activity.findViewById(R.id.yes_radio_button).performClick();
        activity.findViewById(R.id.activate_bat).performClick();
        idle();
        activity.findViewById(R.id.activate_button).performClick();
        idle();
        hold(device);
        waitFor("result screen", () -> destination() == R.id.resultFragment);

        assertEquals(Arrays.toString(ListsTest.entries(true, "11111111", "22222222")), Arrays.toString(device.getArea("Whitelist")));
        assertTrue(new String(device.getArea("BatteryState"), StandardCharsets.UTF_8).matches("\\d+;12000"));
        assertEquals("356938035643809", ((TextView) activity.findViewById(R.id.imei_text_view)).getText().toString());
        // The date text must start with today's date in the JVM's default date format.
        String today = DateFormat.getDateInstance().format(new Date());
        assertTrue(((TextView) activity.findViewById(R.id.date_text_view)).getText().toString().startsWith(today));
        // With this status all seven check rows show the right icon, while the steps_done row and
        // the text result stay hidden.
        for (int row : new int[]{R.id.nb1_connection, R.id.signal_quality, R.id.time_set, R.id.rsl_received,
                R.id.wl_available, R.id.server_connection, R.id.battery_state}) {
            assertEquals(R.drawable.right, icon(row));
        }
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.steps_done).getParent()).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_result).getVisibility());

        // New device ends the session: back to start, with the activity's device and
        // NfcTag.settings both cleared.
        activity.findViewById(R.id.new_device).performClick();
        idle();
        assertEquals(R.id.startFragment, destination());
        assertNull(activity.device);
        assertNull(NfcTag.settings);
        // the screens left behind keep no observers on the view model
        assertFalse(viewModel().getResult().hasObservers());
        assertFalse(viewModel().getListEntries().hasObservers());
        // Lock state and action each keep exactly one observer.
        assertEquals(1, observers(viewModel().getLockState()));
        assertEquals(1, observers(viewModel().getAction()));
        // the old session's ping tick comes around before the next device is held
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hold(device);
        // Settings read again show that the next contact was handled as a new one.
        waitFor("the next contact read anew", () -> NfcTag.settings != null);
    }

    private void showResult(DeviceCheckResult result) {
        // The result is set before navigating, so it is already in the view model when the result
        // screen is created.
        viewModel().setResult(result);
        activity.navController.navigate(R.id.action_global_resultFragment);
        idle();
    }

    private static DeviceCheckResult check(int ecl, long uploadAge, long modemShift) {
        // Only the ecl, upload-age and modem-shift fields of the status vary; the other arguments
        // stay fixed across the tests.
        return new DeviceCheckResult.Builder(DeviceCheckResultTest.clockText(0), 30)
                .setDeviceInfo(DeviceCheckResultTest.status(modemShift, 2, ecl, uploadAge, 0, 3000)).build();
    }

    @Test
    public void warningsBlinkWithTheirPopupAndAnInvalidResultShowsOnlyItsText() {
        startApp();
        // An ecl of 1 makes the signal row blink, and clicking that row shows the signal-quality
        // warning.
        showResult(check(1, 0, 0));
        ImageView signal = activity.findViewById(R.id.signal_quality);
        assertNotNull(signal.getAnimation());
        signal.performClick();
        idle();
        assertTrue(showsText(activity.getString(R.string.signal_qualit_warn_msg)));

        activity.findViewById(R.id.cancel_result).performClick();
        idle();
        assertEquals(R.id.startFragment, destination());
        // An upload age of 120 turns the server row into the invalid icon and steps_done into
        // wrong; clicking the server row shows its warning.
        showResult(check(0, 120, 0));
        assertEquals(R.drawable.ic_baseline_unvalid_24, icon(R.id.server_connection));
        assertEquals(R.drawable.wrong, icon(R.id.steps_done));
        activity.findViewById(R.id.server_connection).performClick();
        idle();
        assertTrue(showsText(activity.getString(R.string.server_conn_invalid_warn)));

        activity.navController.popBackStack();
        // A modem shift of -31 * 60 = -1860 makes the result show only its text, and the table is
        // hidden.
        showResult(check(0, 0, -31 * 60));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_result).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabel_result).getVisibility());
    }

    @Test
    public void whitelistTooLongForTheDeviceEndsInOverflow() throws InterruptedException {
        startApp();
        SwanDeviceStandIn device = replaceableDevice();
        device.setCapacity("Whitelist", 5);
        // long enough to be sent in fragments, so the dialog shows the progress first
        List<String> whitelist = new ArrayList<>();
        // Sixteen ids from 10000000 to 1000000F, eight hex digits each.
        for (int i = 0; i < 16; i++) whitelist.add(String.format("%08X", 0x10000000 + i));
        viewModel().setWhitelist(whitelist);
        // The action is set directly, so the next contact writes the inputs without going through
        // the battery screen.
        viewModel().setAction(Action.Confirm_inputs);
        idle();
        hold(device);
        waitFor("wl_overflow snackbar", () -> showsText(activity.getString(R.string.wl_overflow)));
        // The dialog ends in ERROR with its button visible, and the state drops back to STANDBY.
        assertEquals(StatusDialog.Status.ERROR, TagContactTest.dialogState(activity));
        assertEquals(View.VISIBLE, activity.statusDialog.findViewById(R.id.button).getVisibility());
        assertEquals(Action.STANDBY, MainActivity.currentState);
        assertEquals(Arrays.toString(ListsTest.entries(true, "22222222")), Arrays.toString(device.getArea("Whitelist")));
    }
}
