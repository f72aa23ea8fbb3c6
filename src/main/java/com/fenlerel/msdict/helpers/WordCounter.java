/*
 * Enforces a daily word quota for unpaid use, storing all state in one private shared-preferences
 * file. resetIfNewCounterDay wipes the per-day state whenever the stored day is behind
 * RegistrationManager.today(). shouldLimitWord decides whether a lookup is blocked, and
 * countWordOpen records each newly opened word. isBeforeChangeDay chooses which counter and which
 * limit apply; it fixes a change day on first use and sets a latch once that day is reached. Many
 * reads therefore also write preferences and may request a backup.
 */
package com.fenlerel.msdict.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.SettingsFacade;

import com.fenlerel.msdict.registration.MSBackupAgent;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the words opened per day and decides whether a word lookup should be limited.
 * <p/>
 * The counters are reset on a new day. One limit applies until the change day and another one
 * after it; words earned from rewards are added to the limit.
 */
public class WordCounter {

    // Day on which the limit switches to the after-change value
    private static final String PREFS_KEY_CHANGE_DAY = "PREFS_KEY_CHANGE_DAY";
    // Day of the last counter reset
    private static final String PREFS_KEY_COUNTER_DAY = "PREFS_KEY_COUNTER_DAY";
    /**
     * Holds a day number written by countWordOpen through saveWordLimitedDay; -1 means unset.
     */
    private static final String PREFS_KEY_WORD_LIMITED_DAY = "PREFS_KEY_WORD_LIMITED_DAY";
    /**
     * Extra words granted by addRewardWords for the current counter day; resetIfNewCounterDay sets
     * it back to 0.
     */
    private static final String KEY_WORDS_FROM_REWARD = "KEY_WORDS_FROM_REWARD";
    /**
     * Keys for the opened-word set, the ignore flag, the change-day latch and the two period
     * counters, plus the preferences file name they all share.
     */
    private static final String
            PREFS_KEY_OPENED_WORDS = "PREFS_KEY_OPENED_WORDS",
            PREFS_WORD_COUNTER = "WORD_COUNTER_PREFS",
            PREFS_KEY_IGNORE_COUNT_WORD = "PREFS_KEY_IGNORE_COUNT_WORD",
            PREFS_KEY_OCCURRED_CHANGE_DAY = "PREFS_KEY_OCCURRED_CHANGE_DAY",
            PREFS_KEY_WORDS_BEFORE_CHANGE_DAY_COUNT = "PREFS_KEY_WORDS_BEFORE_CHANGE_DAY_COUNT",
            PREFS_KEY_WORDS_AFTER_CHANGE_DAY_COUNT = "PREFS_KEY_WORDS_AFTER_CHANGE_DAY_COUNT";

    /**
     * Latch set by isBeforeChangeDay; nothing in this class ever sets it back to false.
     */
    private static boolean hasOccurredChangeDay(final Context context) {
        return getPrefs(context).getBoolean(PREFS_KEY_OCCURRED_CHANGE_DAY, false);
    }

    //words opened after
    private static int getWordsAfterChangeDayCount(Context context) {
        return getPrefs(context).getInt(PREFS_KEY_WORDS_AFTER_CHANGE_DAY_COUNT, 0);
    }

    //words opened before
    private static int getWordsBeforeChangeDayCount(Context context) {
        return getPrefs(context).getInt(PREFS_KEY_WORDS_BEFORE_CHANGE_DAY_COUNT, 0);
    }

    private static void saveWordsAfterChangeDay(final Context context, final int wordsCount) {
        final SharedPreferences preferences = getPrefs(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(PREFS_KEY_WORDS_AFTER_CHANGE_DAY_COUNT, wordsCount);
        edit.apply();
    }

    private static void saveWordsBeforeChangeDay(final Context context, final int wordsCount) {
        final SharedPreferences preferences = getPrefs(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(PREFS_KEY_WORDS_BEFORE_CHANGE_DAY_COUNT, wordsCount);
        edit.apply();
    }

    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(PREFS_WORD_COUNTER, Context.MODE_PRIVATE);
    }

    private static void saveOccurredChangeDay(final Context context) {
        final SharedPreferences preferences = getPrefs(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PREFS_KEY_OCCURRED_CHANGE_DAY, true);
        edit.apply();
    }

    /**
     * Once the latch is set, this returns false without reading the clock, so the after-change
     * counter and limit stay in effect even if the device date moves back.
     */
    private static boolean isBeforeChangeDay(Context context) {
        final boolean occurredChangeDay = hasOccurredChangeDay(context);
        if (occurredChangeDay) {
            return false;
        }
        // getChangeDay may create and store the change day here, so even reading the limit or the
        // count writes preferences on first use.
        final boolean isBeforeChangeDay = RegistrationManager.today() < getChangeDay(context);

        if (!isBeforeChangeDay) {
            //the change day has been reached; remember it
            saveOccurredChangeDay(context);
            MSBackupAgent.requestBackup(context);
        }
        return isBeforeChangeDay;
    }


    /**
     * While true, countWordOpen neither counts nor records words; the value persists until it is
     * set again here or by a new-day reset.
     */
    public static void setIgnoreCountWord(final Context context, final boolean shouldIgnore) {
        final SharedPreferences preferences = getPrefs(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(PREFS_KEY_IGNORE_COUNT_WORD, shouldIgnore);
        edit.apply();
    }

    private static boolean isCountIgnored(final Context context) {
        return getPrefs(context).getBoolean(PREFS_KEY_IGNORE_COUNT_WORD, false);
    }

    private static int getChangeDay(Context context) {
        final SharedPreferences preferences = getPrefs(context);
        int changeDay = preferences.getInt(PREFS_KEY_CHANGE_DAY, -1);
        // -1 marks an unset change day. With today 19000 and an offset of 3, the stored day is
        // 19003, so days 19000 to 19002 count as before it. An offset of 0 makes the first check
        // fail and sets the latch at once.
        if (changeDay == -1) {
            //the change day is the current day plus the configured offset
            changeDay = RegistrationManager.today() + SettingsFacade.getEnabledFlag();
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(PREFS_KEY_CHANGE_DAY, changeDay);
            edit.apply();
        }
        return changeDay;
    }

    private static int getBaseLimit() {
        return SettingsFacade.getBatchSize();
    }

    private static int getAfterChangeLimit() {
        return SettingsFacade.getLocaleId();
    }

    public static int getTotalWordLimit(Context context) {
        // Reward words are added on top of the period limit. Before the change day that limit
        // comes from getAfterChangeLimit, and from then on from getBaseLimit. With 5 reward words
        // and a period limit of 10, the total is 15.
        return getRewardWords(context) + (isBeforeChangeDay(context) ? getAfterChangeLimit() : getBaseLimit());
    }

    private static int getRewardWords(Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(KEY_WORDS_FROM_REWARD, 0);
    }

    public static boolean isLimitReached(final Context context) {
        final boolean isPaidVersion = MSDictApp.isPaidVersion(context);
        // Paid versions are never limited, whatever the counts.
        if (isPaidVersion) {
            return false;
        }
        final int currentPeriodCount = getCurrentPeriodCount(context);
        final int totalWordLimit = getTotalWordLimit(context);
        // The limit is reached at equality: a count of 15 against a total of 15 returns true.
        return currentPeriodCount >= totalWordLimit;
    }

    public static int getCurrentPeriodCount(Context context) {
        // Only the current period's counter is read; the other counter keeps its value and is
        // zeroed only by a new-day reset.
        return isBeforeChangeDay(context) ? getWordsBeforeChangeDayCount(context) : getWordsAfterChangeDayCount(context);
    }

    /**
     * Adds to the stored reward total with no bound; the sum lasts until the next new-day reset.
     */
    public static void addRewardWords(Context context, int words) {
        final int rewardWords = getRewardWords(context);
        final int newTotal = rewardWords + words;
        saveRewardWords(context, newTotal);
    }

    private static void clearOpenedWords(final Context context) {

        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor edit = prefs.edit();

        // The set returned by getStringSet is copied before being changed, because Android does
        // not allow modifying that instance.
        final Set<String> openedWords = new HashSet<String>(getPrefs(context).getStringSet(PREFS_KEY_OPENED_WORDS, new HashSet<String>()));
        openedWords.clear();

        edit.putStringSet(PREFS_KEY_OPENED_WORDS, openedWords);
        edit.apply();

    }

    public static boolean isWordOpened(final Context context, String wordCsvList) {
        final SharedPreferences prefs = getPrefs(context);
        final Set<String> empty = new HashSet<String>();
        final Set<String> openedWords = prefs.getStringSet(PREFS_KEY_OPENED_WORDS, empty);
        // Matching is by exact string, so the same words in a different order form a different
        // entry.
        return openedWords.contains(wordCsvList);
    }

    public static boolean shouldLimitWord(final Context context, final String wordCsv) {
        final boolean adsEnabled = SettingsFacade.isAdsEnabled();
        if (!adsEnabled) {
            return false;
        }
        boolean shouldLimit;
        //words presence in the prefs takes precedence
        final boolean wordOpened = isWordOpened(context, wordCsv);
        // Once ads are enabled, a word already counted today always passes, even after the limit
        // is reached, so reopening it costs nothing.
        if (wordOpened) {
            shouldLimit = false;
        } else {
            shouldLimit = isLimitReached(context);
        }
        return shouldLimit;
    }

    public static void countWordOpen(final Context context, final String wordCsvList) {

        int wordLimitedDay = getLimitedDay(context);
        // The first call stores today as the limited day.
        if (wordLimitedDay == -1) {
            saveWordLimitedDay(context, RegistrationManager.today());
        }
        int wordCounterDay = getCounterDay(context);
        if (wordCounterDay == -1) {
            saveWordLimitedDay(context, RegistrationManager.today());
        }

        // A word is counted only if it is new today, the current count is below the total limit
        // and counting is not ignored. With a limit of 3 and a count of 2, a new word raises the
        // count to 3; the next new word is neither counted nor recorded.
        if (
                !isWordOpened(context, wordCsvList)
                        && !isLimitReached(context)
                        && !isCountIgnored(context)
                ) {
            if (isBeforeChangeDay(context)) {
                int count = getWordsBeforeChangeDayCount(context);
                saveWordsBeforeChangeDay(context, ++count);
            } else {
                int count = getWordsAfterChangeDayCount(context);
                saveWordsAfterChangeDay(context, ++count);
            }

            // Recording the word is what lets shouldLimitWord pass it later; a word refused above
            // stays unrecorded and keeps being limited.
            recordOpenedWord(context, wordCsvList);
            MSBackupAgent.requestBackup(context);
        }
    }

    private static void recordOpenedWord(final Context context, final String openedCsv) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor edit = prefs.edit();
        final Set<String> empty = new HashSet<String>();
        // Copying into a new set before adding leaves the getStringSet instance unmodified and
        // gives the editor a distinct set to store.
        final Set<String> openedWords = new HashSet<String>(getPrefs(context).getStringSet(PREFS_KEY_OPENED_WORDS, empty));
        openedWords.add(openedCsv);
        edit.putStringSet(PREFS_KEY_OPENED_WORDS, openedWords);
        edit.apply();
    }

    private static int getCounterDay(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(PREFS_KEY_COUNTER_DAY, -1);
    }

    private static void saveWordLimitedDay(final Context context, int wordLimitedDay) {

        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFS_KEY_WORD_LIMITED_DAY, wordLimitedDay);
        edit.apply();

    }

    private static void saveRewardWords(final Context context, int words) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_WORDS_FROM_REWARD, words);
        edit.apply();
    }

    /**
     * The stored counter day starts at -1, so the first call always resets. A reset happens only
     * when today is greater than the stored day; if the clock moves back, nothing resets until
     * today passes that day again.
     */
    public static boolean resetIfNewCounterDay(final Context context, boolean ignoreCount) {
        final int wordCounterDay = getCounterDay(context);
        final int currDay = RegistrationManager.today();
        boolean isNewDay = wordCounterDay < currDay;

        if (isNewDay) {

            // Clears the opened words, both period counters and the reward words, but leaves the
            // change day and its latch as they are.
            clearOpenedWords(context);

            saveCounterDay(context, currDay);
            saveWordsBeforeChangeDay(context, 0);
            saveWordsAfterChangeDay(context, 0);
            saveRewardWords(context, 0);
            MSBackupAgent.requestBackup(context);

            // ignoreCount is applied only on a new day; on any other call the argument has no
            // effect.
            setIgnoreCountWord(context, ignoreCount);
        }

        return isNewDay;
    }

    private static void saveCounterDay(final Context context, int dayOfReset) {
        final SharedPreferences prefs = getPrefs(context);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFS_KEY_COUNTER_DAY, dayOfReset);
        edit.apply();
    }

    private static int getLimitedDay(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(PREFS_KEY_WORD_LIMITED_DAY, -1);
    }

}
