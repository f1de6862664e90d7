/*
 * Lets the user say whether the device battery was replaced, then moves on either to whitelist
 * editing or straight to confirming the inputs. The radio choice is written into the
 * activity-scoped InstallViewModel. That keeps it beyond this screen, and it is read back to
 * preselect a button whenever the view is rebuilt. The whitelist-update setting, which defaults to
 * true, is read twice: once for the activate button's label and once for where the click leads, so
 * the two always agree.
 */
package de.veldadex.swan2installer.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import de.veldadex.swan2installer.R;

import installer.Action;
import installer.InstallViewModel;

public class ReplaceBatFragment extends Fragment {
    /**
     * Fragment for changing the battery of the selected device
     */
    RadioGroup radioGroup;
    Button cancelButton;
    Button activateButton;
    SharedPreferences preferences;
    private InstallViewModel viewModel;
    private NavController navController;

    private static void onStatusReceived(Action status) {
    }

    /**
     * Only the two known radio ids change the stored flag; any other id leaves it as it was.
     */
    private void onRadioChecked(RadioGroup radioGroup, int checkedId) {
        if (checkedId == R.id.yes_radio_button) {
            viewModel.setBatteryReplaced(true);
        } else if (checkedId == R.id.no_radio_button) {
            viewModel.setBatteryReplaced(false);
        }
    }

    private void onCancelClicked(View view) {
        navController.popBackStack();
    }

    /**
     * With whitelist updating on, the user goes to the whitelist screen, which sends the confirm
     * action itself; with it off, the confirm action is sent from here.
     */
    private void onActivateClicked(View view) {
        if (preferences.getBoolean(getString(R.string.update_wl_key), true)) {
            navController.navigate(R.id.action_global_whitelistFragment);
        } else {
            viewModel.setAction(Action.Confirm_inputs);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so every screen in the flow shares one view model and its
        // battery flag.
        viewModel = new ViewModelProvider(requireActivity()).get(InstallViewModel.class);
        viewModel.getAction().observe(this, ReplaceBatFragment::onStatusReceived);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment_content_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_replace_bat, container, false);
        activateButton = view.findViewById(R.id.activate_bat);
        radioGroup = view.findViewById(R.id.radio_group);
        if (preferences.getBoolean(getString(R.string.update_wl_key), true)) {
            activateButton.setText(R.string.edit_wl);
        } else {
            activateButton.setText(R.string.activate);
        }
        // The stored flag is applied before the listener is attached, so this preselection does
        // not run onRadioChecked and write the same value back.
        radioGroup.check(viewModel.isBatteryReplaced() ? R.id.yes_radio_button : R.id.no_radio_button);
        radioGroup.setOnCheckedChangeListener(this::onRadioChecked);
        cancelButton = view.findViewById(R.id.cancel_bat);
        cancelButton.setOnClickListener(this::onCancelClicked);
        activateButton.setOnClickListener(this::onActivateClicked);
        return view;
    }
}
