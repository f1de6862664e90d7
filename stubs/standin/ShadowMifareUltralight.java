/*
 * Stand-in for the phone's NFC stack (Robolectric shadow): MifareUltralight's timeout goes to the
 * NFC service on a phone; here it is only kept.
 */
package standin;

import android.nfc.tech.MifareUltralight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MifareUltralight.class)
public class ShadowMifareUltralight extends ShadowTagTechnology {
    private int timeout = 618;

    @Implementation
    protected void setTimeout(int ms) {
        timeout = ms;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }
}
