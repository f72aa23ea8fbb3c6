package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;

import com.fenlerel.msdict.registration.AppUtils;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TttLauncher;
import com.fenlerel.msdict.viewer.taptotranslate.TttPrefs;

/**
 * Tap-to-translate settings: the on/off switch and what a copied word does.
 */
public class TTTSettingsFragment extends PreferenceFragmentBase implements Preference.OnPreferenceChangeListener {

    public static TTTSettingsFragment newInstance() {
        return new TTTSettingsFragment();
    }

    /**
     * Stores the setting and starts or stops the clipboard watcher to match.
     */
    public static void setTttEnabled(Context context, boolean enabled) {
        TttPrefs.setEnabled(context, enabled);
        if (enabled) {
            TttLauncher.launch(context);
        } else {
            context.stopService(new Intent(context, TTTService.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ttt_settings);
        findPreference(TttPrefs.KEY_ENABLED).setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch may have been turned on while the overlay permission screen was open.
        ((TwoStatePreference) findPreference(TttPrefs.KEY_ENABLED)).setChecked(TttPrefs.isEnabled(getActivity()));
    }

    /**
     * Turning it on without the overlay permission asks for it first; the switch is turned on
     * when the permission comes back.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean enabled = (Boolean) newValue;
        if (enabled && !Settings.canDrawOverlays(getActivity())) {
            TttPrefs.setEnablePending(getActivity(), true);
            AppUtils.requestOverlayPermission(getActivity());
            return false;
        }
        setTttEnabled(getActivity(), enabled);
        return true;
    }
}
