/*
 * Shows the outcome of a device check either as a table of status icons or, when the result is not
 * valid, as a single text. The DeviceCheckResult comes from the activity-scoped InstallViewModel
 * through an observer registered in onCreate, which stores it in a field. onCreateView reads that
 * field, so the result must already be delivered when the view is built. Each row is set by
 * updateStatusIcon, which hides rows whose check was not required and picks an icon per status.
 * For statuses that have a message, it also makes the icon blink and open a popup on tap. The two
 * buttons either start over with a new device, closing the activity's session, or go back.
 */
package de.veldadex.swan2installer.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.nfc.NfcTag;

import de.veldadex.swan2installer.DeviceCheckResult;
import de.veldadex.swan2installer.MainActivity;
import de.veldadex.swan2installer.R;

import installer.InstallViewModel;

import java.text.DateFormat;
import java.util.Date;

public class ResultFragment extends Fragment {
    /**
     * Fragment for displaying the result of the device check
     */
    ImageView nb1View;
    ImageView signalQualityView;
    ImageView timeView;
    ImageView rslView;
    ImageView wlView;
    ImageView serverView;
    ImageView stepsDoneView;
    ImageView batteryView;
    TextView resultText;
    TableLayout resultTable;
    DeviceCheckResult result;
    /**
     * Kept in a field so onDestroy can remove the very instance that was registered; a new method
     * reference would not match it.
     */
    private final Observer<DeviceCheckResult> resultObserver = this::setResult;
    private NavController navController;

    private void onButtonClicked(View view) {
        // for changing the fragment use the navigation controller
        if (view.getId() == R.id.new_device) {
            // Moves to the start screen first, then asks the activity to close its session,
            // passing false.
            navController.navigate(R.id.action_resultFragment_to_startFragment);
            // close the session in the activity
            ((MainActivity) requireActivity()).closeSession(false);
        } else if (view.getId() == R.id.cancel_result) {
            navController.popBackStack();
        }
    }

    /**
     * The popup is shown below the icon itself, and the blinking set up in updateStatusIcon stops
     * once the message has been opened.
     */
    private static void showPopup(PopupWindow popup, ImageView imageView, View anchor) {
        popup.showAsDropDown(imageView);
        imageView.clearAnimation();
    }

    /**
     * Set the picture and the animation for the passed ImageView
     *
     * @param warnMsgId   passed, if a warning pop-up is necessary
     * @param errorMsgId  passed, if an error pop-up is necessary
     */
    private void updateStatusIcon(ImageView imageView, DeviceCheckResult.CheckStatus checkStatus, int warnMsgId, int errorMsgId) {
        // announce a popup window, if a message id is passed
        if ((checkStatus == DeviceCheckResult.CheckStatus.WARNING && warnMsgId != 0) || (checkStatus == DeviceCheckResult.CheckStatus.INVALID && errorMsgId != 0)) {
            // A message applies only when status and id match: WARNING with a nonzero warnMsgId,
            // or INVALID with a nonzero errorMsgId, where 0 means none. For example, the server
            // row passes both ids, so it blinks on WARNING and on INVALID, while the time row
            // passes 0, 0 and never blinks.
            PopupWindow popup = new PopupWindow(getContext());
            TextView textView = new TextView(getContext());
            // Set warning or error message
            textView.setText(checkStatus == DeviceCheckResult.CheckStatus.WARNING ? warnMsgId : errorMsgId);
            popup.setContentView(textView);
            popup.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.background_popup));
            // With a background drawable set, touching outside the popup dismisses it, so it needs
            // no close button.
            popup.setOutsideTouchable(true);
            // start Animation
            imageView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_animation));
            imageView.setOnClickListener(v -> showPopup(popup, imageView, v));
        }
        // Remove list if check dont be done
        if (checkStatus == DeviceCheckResult.CheckStatus.NOT_REQUIRED) {
            ((View) imageView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) imageView.getParent()).setVisibility(View.VISIBLE);
            // The parent shown here is the row holding the icon; NOT_REQUIRED hides that row
            // instead. INVALID gets the invalid icon, DONE the check mark, FAILED the cross, and
            // every other shown status, such as WARNING, the error icon.
            imageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), checkStatus == DeviceCheckResult.CheckStatus.INVALID ? R.drawable.ic_baseline_unvalid_24 : checkStatus == DeviceCheckResult.CheckStatus.DONE ? R.drawable.right : checkStatus == DeviceCheckResult.CheckStatus.FAILED ? R.drawable.wrong : R.drawable.ic_baseline_error_24));
        }
    }

    public DeviceCheckResult getResult() {
        return result;
    }

    public void setResult(DeviceCheckResult result) {
        this.result = result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-scoped, so a result set elsewhere in the install flow is visible here.
        InstallViewModel viewModel = new ViewModelProvider(requireActivity()).get(InstallViewModel.class);
        // get result from view model
        viewModel.getResult().observe(requireActivity(), resultObserver);
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment_content_main);
    }

    /**
     * The observer is bound to the activity so that the result is there before the view is built,
     * so it is removed here with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view model is fetched again through the activity because only the observer, not the
        // view model, is kept in a field.
        new ViewModelProvider(requireActivity()).get(InstallViewModel.class).getResult().removeObserver(resultObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        nb1View = view.findViewById(R.id.nb1_connection);
        signalQualityView = view.findViewById(R.id.signal_quality);
        timeView = view.findViewById(R.id.time_set);
        rslView = view.findViewById(R.id.rsl_received);
        wlView = view.findViewById(R.id.wl_available);
        serverView = view.findViewById(R.id.server_connection);
        stepsDoneView = view.findViewById(R.id.steps_done);
        resultTable = view.findViewById(R.id.tabel_result);
        resultText = view.findViewById(R.id.text_result);
        batteryView = view.findViewById(R.id.battery_state);
        TextView imeiText = view.findViewById(R.id.imei_text_view);
        TextView dateText = view.findViewById(R.id.date_text_view);
        // The IMEI is read from a static field on NfcTag that this fragment does not fill. The
        // date is the moment the view is built, formatted in the device locale's default style.
        imeiText.setText(NfcTag.imei);
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());
        dateText.setText(currentDateTimeString);
        Button newDevice = view.findViewById(R.id.new_device);
        newDevice.setOnClickListener(this::onButtonClicked);
        Button cancel = view.findViewById(R.id.cancel_result);
        cancel.setOnClickListener(this::onButtonClicked);
        // Exactly one of the text and the table is visible; an invalid result shows only the text
        // and skips all icon updates.
        resultText.setVisibility(getResult().isValid() ? View.GONE : View.VISIBLE);
        resultTable.setVisibility(getResult().isValid() ? View.VISIBLE : View.GONE);
        if (getResult().isValid()) {
            // Update the Images
            updateStatusIcon(nb1View, getResult().getTimeStatus(), 0, 0);
            // Only the signal, whitelist, server and battery rows pass warning texts, and only the
            // server row also passes an error text; the other rows show icons without a popup.
            updateStatusIcon(signalQualityView, getResult().getLinkStatus(), R.string.signal_qualit_warn_msg, 0);
            updateStatusIcon(timeView, getResult().getClockStatus(), 0, 0);
            updateStatusIcon(rslView, getResult().getRslStatus(), 0, 0);
            updateStatusIcon(wlView, getResult().getWhitelistStatus(), R.string.wl_warn_msg, 0);
            updateStatusIcon(serverView, getResult().getDeviceStatus(), R.string.server_conn_warn_msg, R.string.server_conn_invalid_warn);
            updateStatusIcon(stepsDoneView, getResult().getRangeStatus(), 0, 0);
            updateStatusIcon(batteryView, getResult().getBatteryStatus(), R.string.bat_warn_msg, 0);
        }
        return view;
    }
}
