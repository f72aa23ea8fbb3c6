package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.Preference;

/**
 * The settings page: text size, start page, tap-to-translate and the offline database download.
 */
public class SettingsFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference("ttt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) getActivity()).showTttSettings();
                return true;
            }
        });
        findPreference("download").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return ((MainActivity) getActivity()).showDownloadDialog();
            }
        });
    }

    /**
     * Called once a download has been started, so it cannot be started twice.
     */
    public void disableDownloadPref() {
        Preference preference = findPreference("download");
        if (preference != null) {
            preference.setEnabled(false);
        }
    }
}
