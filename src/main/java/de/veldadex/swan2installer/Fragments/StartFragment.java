/*
 * Acts as the home screen: it offers starting an installation or viewing a result, and describes
 * what will run based on three settings. Clicks become Action values on the activity-scoped
 * InstallViewModel rather than direct navigation. The view model's lock state is observed into the
 * locked field and the lock menu icon. Because the menu may be created before or after that state
 * arrives, updateLockIcon and onCreateMenu both set the icon from the same field. onResume
 * rebuilds the description whenever the screen returns, so changes made in the settings show up at
 * once.
 */
package de.veldadex.swan2installer.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import de.veldadex.swan2installer.R;

import installer.Action;
import installer.InstallViewModel;

public class StartFragment extends Fragment {
    LinearLayout startButton;
    LinearLayout resultButton;
    TextView descriptionView;
    private InstallViewModel viewModel;
    /**
     * Cached so onCreateMenu can pick the right icon when the lock state arrived before the menu
     * existed.
     */
    private boolean locked = false;

    SharedPreferences preferences;
    /**
     * Null until the menu is created, which is why updateLockIcon checks it.
     */
    MenuItem lockMenuItem;

    private void onResultClicked(View view) {
        // The result can be viewed without synchronising the whitelist if the whitelist update is deactivated
        // Only the whitelist-update setting (default true) decides here. The wait screen also
        // takes data collection into account.
        if (preferences.getBoolean(getString(R.string.update_wl_key), true)) {
            viewModel.setAction(Action.WITH_WHITLIST);
        } else {
            viewModel.setAction(Action.WHITOUTWHITLIST);
        }
    }

    private void onStartClicked(View v) {
        viewModel.setAction(Action.INSTALL);
    }

    private void updateLockIcon(Boolean lockState){
        locked = lockState;
        if(lockMenuItem!=null){
            // true shows the open-lock icon and false the closed one, the same mapping
            // onCreateMenu uses.
            lockMenuItem.setIcon(locked ? R.drawable.ic_baseline_lock_open_24 : R.drawable.ic_baseline_lock_24);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel =new ViewModelProvider(requireActivity()).get(InstallViewModel.class);
        viewModel.getLockState().observe(this, this::updateLockIcon);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each of the three settings defaults to true when never saved, so a fresh install lists
        // all three modes. For example, collect on, sync off and upload on gives the start text
        // plus the collect and upload texts. With all three off, the no-mode text is shown and
        // both buttons are disabled.
        boolean mode_set = false;
        String text = getString(R.string.start_info_text);
        // Generate a description depending on the settings
        if (preferences.getBoolean(getString(R.string.collect_data_key), true)) {
            mode_set = true;
            text += getString(R.string.collect_data_info);
        }
        if (preferences.getBoolean(getString(R.string.sync_time_key), true)) {
            mode_set = true;
            text += getString(R.string.sync_time_info);
        }
        if (preferences.getBoolean(getString(R.string.upload_data_key), true)) {
            mode_set = true;
            text += getString(R.string.upload_data_info);
        }
        if (!mode_set) {
            descriptionView.setText(R.string.no_mode_choosed);
        } else {
            descriptionView.setText(text);
        }
        startButton.setEnabled(mode_set);
        resultButton.setEnabled(mode_set);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        descriptionView = view.findViewById(R.id.start_description);
        startButton = view.findViewById(R.id.start_button);
        resultButton = view.findViewById(R.id.result_button);
        resultButton.setOnClickListener(this::onResultClicked);

        startButton.setOnClickListener(this::onStartClicked);
        // creates the menu symbol
        requireActivity().addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu, menu);
                lockMenuItem = menu.findItem(R.id.lock);
                lockMenuItem.setIcon(locked ? R.drawable.ic_baseline_lock_open_24 : R.drawable.ic_baseline_lock_24);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Switch to the settings if the settings button was pressed
                if (menuItem.getItemId() == R.id.settings) {
                    NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment_content_main);
                    navController.navigate(R.id.action_startFragment_to_settingsFragment);
                }else if (menuItem.getItemId() == R.id.lock) {
                    // Only sets the locked state to true; the icon then changes through the
                    // lock-state observer, not here.
                    viewModel.setLocked(true);
                }
                // Returning true marks every selected item as handled by this provider.
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        return view;
    }
}
