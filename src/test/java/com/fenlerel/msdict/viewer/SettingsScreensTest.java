/*
 * Checks two settings paths through real fragments hosted in a bare FragmentActivity. A click on
 * the SettingsFragment list is written to the default SharedPreferences. The lookup help dialog's
 * positive button turns help off only when the dialog was created with its last argument true.
 * Every UI step is followed by idling the main looper so that fragment transactions and dialog
 * callbacks have run before the asserts.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds and sets up a new activity, so the dialogs and fragments of one test are
     * not reused by the next.
     */
    private FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void aSettingClickedOnTheScreenIsStoredWhereTheAppReadsIt() {
        SettingsFragment fragment = new SettingsFragment();
        host().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idle first so the preference list is populated before a row is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 is "starting_point", which MainActivity reads when it starts.
        fragment.getListView().performItemClick(null, 1, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("starting_point", false));

        fragment.disableDownloadPref();
        assertFalse(fragment.findPreference("download").isEnabled());
    }

    @Test
    public void lookupHelpStopsOnlyWhenTheBoxIsTicked() {
        // Help is shown on a fresh install, which is the baseline for both dialogs below.
        assertTrue(LookupDialogFragment.shouldShowHelp(app));
        FragmentActivity host = host();

        // With the last argument false, confirming the dialog must leave help on.
        LookupDialogFragment.newInstance(null, "search", false).show(host.getSupportFragmentManager(), LookupDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LookupDialogFragment.shouldShowHelp(app));

        // With the last argument true, the same positive click stores the hidden flag, so
        // shouldShowHelp turns false.
        LookupDialogFragment.newInstance(null, "search", true).show(host.getSupportFragmentManager(), LookupDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LookupDialogFragment.shouldShowHelp(app));
    }
}
