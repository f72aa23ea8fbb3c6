/*
 * Exercises, under Robolectric, the daily free-word limit that WordCounter keeps in shared
 * preferences. Before each test the settings are reset, pending main-thread work is run, and the
 * counter day is reset, so every test starts from a fresh count.
 */
package com.fenlerel.msdict.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.config.SettingsFacade;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordCounterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void defaults() {
        FirebaseApp.initializeApp(context);
        SettingsFacade.resetSettings();
        // Idling runs anything the settings reset posted to the main thread before the counter is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        WordCounter.resetIfNewCounterDay(context, false);
    }

    @Test
    public void dailyLimitStopsTheNextWordOnceReached() {
        int limit = WordCounter.getTotalWordLimit(context);
        assertEquals(SettingsFacade.getLocaleId(), limit);  // free_words_before_change_day on the first days
        // Each of the limit distinct words is allowed before it is counted, so the count ends
        // exactly at the limit.
        for (int i = 0; i < limit; i++) {
            assertFalse(WordCounter.shouldLimitWord(context, "word" + i));
            WordCounter.countWordOpen(context, "word" + i);
        }
        assertTrue(WordCounter.isLimitReached(context));
        // Once the limit is reached, a word not yet opened today is blocked.
        assertTrue(WordCounter.shouldLimitWord(context, "one more"));
        // a word already opened today stays free, and opening it again costs nothing
        assertFalse(WordCounter.shouldLimitWord(context, "word0"));
        WordCounter.countWordOpen(context, "one more");
        // Opening a new word past the limit does not raise the count above the limit.
        assertEquals(limit, WordCounter.getCurrentPeriodCount(context));
    }

    /** Started four days ago: past the change day (3), the lower limit applies. */
    @Test
    public void fourDaysAfterTheFirstStartTheLimitIsFive() {
        assertEquals(10, WordCounter.getTotalWordLimit(context));
        SharedPreferences prefs = context.getSharedPreferences("WORD_COUNTER_PREFS", Context.MODE_PRIVATE);
        // Moves the stored change day four days back, so the install looks four days old. commit
        // writes synchronously, so the next read sees the new value.
        prefs.edit().putInt("PREFS_KEY_CHANGE_DAY", prefs.getInt("PREFS_KEY_CHANGE_DAY", 0) - 4).commit();
        assertEquals(5, WordCounter.getTotalWordLimit(context));
    }

    @Test
    public void ignoredWordsAreNotCounted() {
        WordCounter.setIgnoreCountWord(context, true);
        WordCounter.countWordOpen(context, "free");
        // With the ignore flag set, opening a word leaves the count at 0.
        assertEquals(0, WordCounter.getCurrentPeriodCount(context));
    }
}
