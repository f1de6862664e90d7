/*
 * With default settings all three modes are on, so the start description joins the intro, collect,
 * sync and upload texts in that order, and both buttons are enabled.
 */
package de.veldadex.swan2installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartScreenTest extends PhoneTest {

    @Test
    public void defaultSettingsDescribeAllModesAndEnableBothButtons() {
        startApp();
        String expected = activity.getString(R.string.start_info_text) + activity.getString(R.string.collect_data_info)
                + activity.getString(R.string.sync_time_info) + activity.getString(R.string.upload_data_info);
        assertEquals(expected, ((TextView) activity.findViewById(R.id.start_description)).getText().toString());
        assertTrue(activity.findViewById(R.id.start_button).isEnabled());
        assertTrue(activity.findViewById(R.id.result_button).isEnabled());
    }
}
