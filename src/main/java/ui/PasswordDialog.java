/*
 * Dialog with a single masked text field; its OK button passes the typed text's UTF-8 bytes to the
 * listener, and its cancel button calls onCancel.
 */
package ui;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import de.veldadex.swan2installer.R;

import java.nio.charset.StandardCharsets;

/**
 * Asks for the password of a protected device; the typed text's UTF-8 bytes are the key.
 */
public class PasswordDialog extends AlertDialog {

    public interface Listener {
        void onPasswordEntered(byte[] key);

        void onCancel();
    }

    public PasswordDialog(Context context, int theme, Listener listener) {
        super(context, theme);
        EditText passwordText = new EditText(context);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTitle(R.string.password);
        setView(passwordText);
        // Not cancelable, so the back key and taps outside don't close it without one of the two
        // listener calls.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) ->
                listener.onPasswordEntered(passwordText.getText().toString().getBytes(StandardCharsets.UTF_8)));
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> listener.onCancel());
    }
}
