/*
 * Lists the whitelist entries in a RecyclerView and lets the user confirm them for installation.
 * Entries flow from the activity-scoped InstallViewModel's list-entries LiveData into the
 * WhitelistAdapter. On activate, the adapter's current items are checked against the RSL and the
 * stored whitelist. They are then either sent straight to the view model with the Confirm_inputs
 * action, or held behind a warning dialog whose continue button does the same. Cancel pops the
 * back stack.
 */
package de.veldadex.swan2installer.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.veldadex.swan2installer.R;

import installer.Action;
import installer.InstallViewModel;
import installer.WhitelistAdapter;

import java.util.List;

public class RslListFragment extends Fragment {
    /**
     * Fragment for removing devices from the RSL and confirming them for the installation process
     */
    WhitelistAdapter adapter = new WhitelistAdapter();
    private InstallViewModel viewModel;
    private NavController navController;



    /**
     * Compares without regard to order: sizes must match and every item of wl2 must appear in wl1.
     * For example, ["a","b"] and ["b","a"] count as the same, while ["a"] and ["a","b"] fail on
     * size.
     */
    private boolean hasSameItems(List<String> wl1, List<String> wl2) {
        if (wl1.size() != wl2.size()) {
            return false;
        }
        return wl1.containsAll(wl2);
    }


    private void updateList(List<String> list) {
        adapter.setItems(list);
    }

    /**
     * Runs from the dialog's continue button and does what the no-warning path does: stores the
     * list, then sends Confirm_inputs.
     */
    private void onConfirmClicked(List<String> wl, DialogInterface dialog, int which) {
        viewModel.setWhitelist(wl);
        viewModel.setAction(Action.Confirm_inputs);
    }

    private void onActivateClicked(View view) {
        // When activating, a pop-up warning appears on important issues
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.dialog);
        alertDialogBuilder.setTitle(R.string.warning);
        // Taken once here, so the dialog's continue button confirms exactly the list that was
        // shown when activate was pressed.
        List<String> wl = adapter.getItems();
        // Pop-up warning for empty RSL
        if (viewModel.getRsl().getValue().size() == 0) {
            alertDialogBuilder.setMessage(R.string.empty_rsl_warning);
            // Pop-up warning for empty WL
        } else if (wl.size() == 0) {
            alertDialogBuilder.setMessage(R.string.empty_wl_warning);
            // A pop-up warning, if the whitelist has not been changed
        } else if (hasSameItems(wl, viewModel.getWhitelist().getValue())) {
            alertDialogBuilder.setMessage(R.string.unchanged_wl_warning);
        } else {
            // No warning is needed, so the list is confirmed at once and the method returns before
            // any dialog is built.
            viewModel.setWhitelist(wl);
            viewModel.setAction(Action.Confirm_inputs);
            return;
        }
        // Set OK button
        alertDialogBuilder.setPositiveButton(R.string._continue, (dialog, which) -> onConfirmClicked(wl, dialog, which));
        // Set cancel button
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    private void onCancelClicked(View view) {
        navController.popBackStack();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(InstallViewModel.class);

        // Bound to this fragment, so the observer goes with it; a return to the screen gets the
        // latest entries.
        viewModel.getListEntries().observe(this, this::updateList);
        navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment_content_main);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_whitelist, container, false);
        Button activateButton = view.findViewById(R.id.activate_button);
        Button cancelButton = view.findViewById(R.id.cancel_wl_button);
        activateButton.setOnClickListener(this::onActivateClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
        return view;
    }
}
