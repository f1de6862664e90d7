/*
 * Shows one modal progress dialog whose title, message, icon, progress bar and single button are
 * reconfigured by updateState for each Status value. The layout is inflated in onCreate, which
 * runs when the dialog is first shown. updateState calls show before touching any view, so the
 * views exist when they are changed. Button clicks go to the owning Activity, which must implement
 * View.OnClickListener. The keep-screen-on window flag is set only in the UPDATE state and cleared
 * in most other states.
 */
package de.veldadex.swan2installer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import databinding.DialogStatusBinding;

import java.util.Locale;

public class StatusDialog extends AlertDialog {

    private final Activity activity;

    private ProgressBar progressBar;
    private TextView messageView, percentView, titleView;
    LinearLayout contentLayout;
    private Button cancelButton;

    /**
     * The value passed to updateState selects which view configuration is applied.
     */
    enum Status {WAITING, UPDATE, DISCONNECTD, ERROR, BUSY, DONE, MUST_BREAK}

    private Status state;

    protected StatusDialog(Activity context) {
        super(context);
        activity = context;
    }

    /**
     * Skips dismissal when the dialog is not showing, so repeated calls after it has closed do
     * nothing.
     */
    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

    /**
     * The view is set before super.onCreate, because AlertDialog installs its custom view while it
     * is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DialogStatusBinding binding = DialogStatusBinding.inflate(getLayoutInflater());
        setView(binding.getRoot());
        progressBar = binding.progressBar;
        percentView = binding.percentText;
        messageView = binding.messageText;
        titleView = binding.titleText;
        contentLayout = binding.contentLayout;
        cancelButton = binding.button;

        // The activity is cast to a click listener, so passing an Activity that does not implement
        // View.OnClickListener throws ClassCastException on creation.
        cancelButton.setOnClickListener((View.OnClickListener) activity);
        messageView.setText(R.string.wait_pair);
        progressBar.setIndeterminate(true);
        // The back key and outside touches cannot close the dialog, which leaves the button
        // handler in the Activity as the way to leave it.
        this.setCancelable(false);
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the state and reconfigures the views for it. curr and max matter only for UPDATE.
     */
    public void updateState(Status state, int curr, int max) {
        this.state = state;

        // show triggers onCreate on first use, which assigns the view fields used below.
        if (!isShowing())
            show();

        switch (state) {
            case WAITING: {
                setIcon(0);
                setTitleText(R.color.veldadexOrange, R.string.pairing);
                setMessageText(R.color.veldadexBlue, R.string.wait_pair);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                percentView.setVisibility(View.INVISIBLE);
                // The percent text is reset to "0 %" while hidden, so that it never displays a
                // stale value.
                percentView.setText(String.format(Locale.US, "%d %%", 0));
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.cancel);
                // Only WAITING and DISCONNECTD reset the button text color; the other states keep
                // whatever color was last set.
                cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                break;
            }
            // DONE and BUSY do not call setIcon, so an icon set by an earlier ERROR state stays
            // visible.
            case DONE: {
                setTitleText(R.color.veldadexGreen, R.string.done);
                setMessageText(R.color.veldadexBlue, R.string.rmv_dlg_msg_done);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.INVISIBLE);
                percentView.setVisibility(View.INVISIBLE);
                cancelButton.setText(R.string.ok);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            }
            case UPDATE: {
                setIcon(0);
                setTitleText(R.color.veldadexGreen, R.string.paired);
                // A message id of 0 leaves the previous message text and its color unchanged.
                setMessageText(R.color.veldadexOrange, 0);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setMax(max);
                progressBar.setProgress(curr);
                percentView.setVisibility(View.VISIBLE);
                // Integer percentage, truncated: curr 37 and max 150 give 3700 / 150 = 24, shown
                // as "24 %". A max of 0 throws ArithmeticException here.
                percentView.setText(String.format(Locale.US, "%d %%", curr * 100 / max));
                cancelButton.setText(R.string.cancel);
                cancelButton.setVisibility(View.INVISIBLE);
                break;
            }
            case DISCONNECTD: {
                setIcon(0);
                setTitleText(R.color.veldadexOrange, R.string.interrupted_connection);
                setMessageText(R.color.veldadexBlue, R.string.interrupt_msg);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                percentView.setVisibility(View.INVISIBLE);
                percentView.setText(String.format(Locale.US, "%d %%", 0));
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.cancel);
                cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                break;
            }
            case ERROR: {
                setIcon(R.drawable.wrong);
                setTitleText(R.color.error_color, R.string.rmv_dlg_title);
                setMessageText(R.color.veldadexBlue, R.string.rmv_dlg_msg);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.INVISIBLE);
                percentView.setVisibility(View.INVISIBLE);
                // The button is shown again, as UPDATE hides it.
                cancelButton.setText(R.string.ok);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            }
            case MUST_BREAK: {
                setIcon(0);
                setTitleText(R.color.error_color, R.string.rmv_dlg_title);
                setMessageText(R.color.veldadexBlue, R.string.rmv_dlg_msg);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.INVISIBLE);
                percentView.setVisibility(View.INVISIBLE);
                cancelButton.setText(R.string.ok);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            }
            case BUSY: {
                setTitleText(R.color.veldadexOrange, R.string.title_busy);
                setMessageText(R.color.veldadexBlue, R.string.device_busy);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                progressBar.setVisibility(View.INVISIBLE);
                percentView.setVisibility(View.INVISIBLE);
                cancelButton.setText(R.string.ok);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Does nothing before onCreate has assigned the view, or when the resource id is 0.
     * setTitleText below follows the same rule.
     */
    public void setMessageText(int color, int message) {
        if (messageView != null && message != 0) {
            messageView.setText(message);
            messageView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    public void setTitleText(int color, int title) {
        if (titleView != null && title != 0) {
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }
}
