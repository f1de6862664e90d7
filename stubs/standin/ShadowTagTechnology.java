/*
 * Stand-in for the phone's NFC stack (Robolectric shadow): connect / close / isConnected /
 * transceive of a tag technology reach the SwanDeviceStandIn held to the phone. A tag whose device
 * has been taken away fails them as a lost tag does.
 */
package standin;

import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTechnology {

    @RealObject
    TagTechnology real;

    // keeps the framework's own state (Tag.mConnectedTechnology, mIsConnected) right, so that its
    // checks of a connected tag pass
    private int tech() {
        return ReflectionHelpers.getField(real, "mSelectedTechnology");
    }

    private SwanDeviceStandIn device() throws IOException {
        SwanDeviceStandIn device = SwanDeviceStandIn.heldWith(real.getTag());
        if (device == null) {
            throw new TagLostException("Tag was lost.");
        }
        return device;
    }

    @Implementation
    protected void connect() throws IOException {
        device();
        if (!real.getTag().setConnectedTechnology(tech())) {
            throw new IOException("Only one TagTechnology can be connected at a time.");
        }
        ReflectionHelpers.setField(real, "mIsConnected", true);
    }

    @Implementation
    protected void reconnect() throws IOException {
        // This reconnect also works on a technology that is not connected, unlike Android, whose
        // reconnect then throws IllegalStateException.
        close();
        connect();
    }

    @Implementation
    protected void close() {
        ReflectionHelpers.setField(real, "mIsConnected", false);
        real.getTag().setTechnologyDisconnected();
    }

    @Implementation
    protected boolean isConnected() {
        // Unlike Android, which asks the NFC service whether the tag is still present, this stays
        // true after takeAway until close.
        return (boolean) ReflectionHelpers.getField(real, "mIsConnected")
                && real.getTag().getConnectedTechnology() == tech();
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return device().transceive(data);
    }
}
