/*
 * Launcher: plays the phone's part under Robolectric (NFC present and switched on), starts
 * MainActivity and prints what the start screen shows. Run by the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.veldadex.swan2installer.MainActivity;
import de.veldadex.swan2installer.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("==== start screen ====");
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        System.out.println("description: " + ((TextView) activity.findViewById(R.id.start_description)).getText());
        for (int id : new int[]{R.id.start_button, R.id.result_button}) {
            ViewGroup button = activity.findViewById(id);
            System.out.println("button: " + ((TextView) button.getChildAt(0)).getText()
                    + (button.isEnabled() ? "" : " (disabled)"));
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        System.out.println("======================");
    }
}
