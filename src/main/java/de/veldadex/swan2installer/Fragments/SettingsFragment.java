/*
 * Shows the preference screen built from the root_preferences XML; the start, wait and battery
 * screens read its values through the default shared preferences.
 */
package de.veldadex.swan2installer.Fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import de.veldadex.swan2installer.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}
