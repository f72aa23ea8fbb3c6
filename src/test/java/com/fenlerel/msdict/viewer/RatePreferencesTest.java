/*
 * Checks when RatePreferences says the rating prompt is due. The test clears the class's cached
 * static preferences handle and resets the settings. It then moves the stored first-launch time
 * back past each threshold and calls shouldShowRate after each state change.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.config.SettingsFacade;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatePreferencesTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** First prompt after rate_show_first days, later ones after rate_interval days; never after "don't ask". */
    @Test
    public void ratePromptFollowsItsDayCounters() throws Exception {
        // The static prefs field is nulled by reflection so RatePreferences cannot reuse a handle
        // from an earlier test; setAccessible lets the test write it whatever its access.
        Field cached = RatePreferences.class.getDeclaredField("prefs");
        cached.setAccessible(true);
        cached.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(context);
        SettingsFacade.resetSettings();
        // Idling the main looper runs whatever Firebase start-up and the settings reset posted
        // before any answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = context.getSharedPreferences("rate", Context.MODE_PRIVATE);

        assertFalse(RatePreferences.shouldShowRate(prefs, 7));  // first launch
        long now = System.currentTimeMillis();
        // Backdating by one day more than the threshold forces the check to pass; with a threshold
        // of 3 days, first launch lies 4 * DAY ms before now.
        prefs.edit().putLong("date_firstlaunch", now - (SettingsFacade.getRateShowFirst() + 1) * DAY).commit();
        assertTrue(RatePreferences.shouldShowRate(prefs, 7));

        RatePreferences.markRateShownOnce();
        assertFalse(RatePreferences.shouldShowRate(prefs, 7));
        // After markRateShownOnce the threshold is rate_interval, so the same backdating is
        // repeated with that value.
        prefs.edit().putLong("date_firstlaunch", now - (SettingsFacade.getRateInterval() + 1) * DAY).commit();
        assertTrue(RatePreferences.shouldShowRate(prefs, 7));

        RatePreferences.setDontShowAgain();
        assertFalse(RatePreferences.shouldShowRate(prefs, 7));
    }
}
