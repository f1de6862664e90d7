/*
 * Shows a waiting screen with a cancel button that returns to the previous screen and a result
 * button that asks the shared InstallViewModel for a result, with or without whitelist
 * synchronisation.
 */
package de.veldadex.swan2installer.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import de.veldadex.swan2installer.R;

import installer.Action;
import installer.InstallViewModel;

public class WaitFragment extends Fragment {
    /**
     * Fragment for displaying a waiting screen
     */
    private InstallViewModel viewModel;
    private NavController navController;

    private void onCancelClicked(View view) {
        navController.popBackStack();
    }

    /**
     * Unlike the start screen, which looks only at the whitelist-update setting, this also checks
     * data collection, and both default to true. For example, with whitelist update off and data
     * collection on, this screen sends WITH_WHITLIST while the start screen would send
     * WHITOUTWHITLIST.
     */
    private void onResultClicked(View view) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The whitelist is synchronised if data collection or the whitelist update is activated
        if (preferences.getBoolean(getString(R.string.collect_data_key), true) || preferences.getBoolean(getString(R.string.update_wl_key), true)) {
            viewModel.setAction(Action.WITH_WHITLIST);
        } else {
            viewModel.setAction(Action.WHITOUTWHITLIST);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(InstallViewModel.class);
        // Found through the activity's nav host, so that host must exist when this fragment is
        // created.
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment_content_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wait, container, false);
        Button cancelButton = view.findViewById(R.id.cancel_wait_button);
        Button resultButton = view.findViewById(R.id.result_wait_button);
        cancelButton.setOnClickListener(this::onCancelClicked);
        resultButton.setOnClickListener(this::onResultClicked);
        return view;
    }
}
