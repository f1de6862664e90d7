/*
 * Inflates the status dialog layout once and looks up its progress bar, texts, content layout and
 * button, so callers reach these views through fields instead of repeated findViewById calls.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.veldadex.swan2installer.R;

/**
 * The views of layout/dialog_status, as view binding would give them.
 */
public final class DialogStatusBinding {
    private final View root;
    public final ProgressBar progressBar;
    public final TextView percentText;
    public final TextView messageText;
    public final TextView titleText;
    public final LinearLayout contentLayout;
    public final Button button;

    private DialogStatusBinding(View root) {
        this.root = root;
        // Each lookup runs once, here; an id missing from the layout leaves its field null.
        progressBar = root.findViewById(R.id.progress_bar);
        percentText = root.findViewById(R.id.percent_text);
        messageText = root.findViewById(R.id.message_text);
        titleText = root.findViewById(R.id.title_text);
        contentLayout = root.findViewById(R.id.content_layout);
        button = root.findViewById(R.id.button);
    }

    public static DialogStatusBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root is attached nowhere until the caller places it.
        return new DialogStatusBinding(inflater.inflate(R.layout.dialog_status, null, false));
    }

    public View getRoot() {
        return root;
    }
}
