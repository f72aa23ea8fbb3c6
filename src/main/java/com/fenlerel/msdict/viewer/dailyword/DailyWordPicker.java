/*
 * Picks an article index from the current dictionary and hands its URL to a WordListener. The pick
 * is either seeded by a calendar date, so one date keeps one pick, or unseeded for a fresh random
 * pick. showWord resets the retry counter, then picks at once when the lookup manager has an
 * index, or else queues a DailyWordLoader whose completion does the pick. showWordWhenReady loads
 * the article's index block when needed, checks the pick with WordHelper.isAllowed and picks again
 * on rejection.
 */
package com.fenlerel.msdict.viewer.dailyword;

import android.content.Context;

import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.util.Calendar;
import java.util.Random;

public class DailyWordPicker {

    /**
     * Static, so every request shares one counter; showWord resets it to 1 and each rejected pick
     * raises it.
     */
    private static int retryCount;

    static void showWordOfDay(WordListener listener, Context context)
    {
        showWordForDate(listener, context, Calendar.getInstance());
    }


    static void showWordForDate(WordListener listener, Context context, Calendar date)
    {
        // Always date-seeded, because ofDay is fixed to true here.
        showWord(listener, context, date, true);
    }

    private static void showWord(WordListener listener, Context context, Calendar date, boolean ofDay)
    {
        retryCount = 1;
        LookupManager lookupManager = LookupManager.getInstance(context);
        if (lookupManager.hasIndex()) {
            showWordWhenReady(listener, context, date, ofDay);
        } else {
            String articleName = WordHelper.resolveDictionary(context, lookupManager.getDictionaries());
            // The loader is built with the resolved dictionary name, and its onComplete runs the
            // same pick that the indexed branch runs directly.
            lookupManager.enqueue(new DailyWordLoader(context, listener, articleName, date, ofDay));
        }
    }

    static void showWordForToday(WordListener listener, Context context, boolean ofDay)
    {
        showWord(listener, context, Calendar.getInstance(), ofDay);
    }

    private static void showWordWhenReady(final WordListener listener, final Context context, final Calendar date, final boolean ofDay)
    {
        // Each rejection in isAllowed bumps WordHelper.seedOffset. This changes dateSeed, so the
        // retry for the same date draws a different index.
        String articleName = pickDailyWord(context, date, ofDay);
        if (LookupManager.isDownloaded(context, articleName)) {
            if (WordHelper.isAllowed(articleName, context)) {
                listener.onArticleReady(articleName);
            } else if (retryCount < 10) {
                retryCount++;
                showWordWhenReady(listener, context, date, ofDay);
            }
        } else {
            // This branch re-enters without touching retryCount, so loading an index block uses up
            // no retries.
            WordHelper.loadArticle(context, articleName, new Runnable() {
                @Override
                public void run() {
                    showWordWhenReady(listener, context, date, ofDay);
                }
            });
        }
    }

    private static String pickDailyWord(Context context, Calendar date, boolean ofDay)
    {
        Random rand;
        if (ofDay) {
            // The same seed always gives the same sequence, so one date and one seedOffset always
            // yield the same index.
            rand = new Random(dateSeed(date));
        } else {
            rand = new Random();
        }
        LookupManager manager = LookupManager.getInstance(context);

        if (manager.getDictionaries().length > 1) {
            // Because of this extra draw, a seed yields a different index when getDictionaries has
            // more than one entry than when it has one.
            rand.nextInt(2); // advances the generator, the value itself is not used
        }
        return buildArticleUrl(context, manager.getDictionaries(), rand);
    }

    private static class DailyWordLoader extends DictionaryTask {
        private Context context;
        private WordListener listener;
        private Calendar date;
        private boolean ofDay;

        DailyWordLoader(Context context, WordListener listener, String articleName, Calendar date, boolean ofDay) {
            super(articleName);
            this.context = context;
            this.listener = listener;
            this.date = date;
            this.ofDay = ofDay;
        }

        @Override
        public void onComplete() {
            showWordWhenReady(listener, context, date, ofDay);
        }

        @Override
        protected Context getContext() {
            return context;
        }
    }

    /**
     * Returns the resolved dictionary name with an idx query from 0 to getTotalCount() - 1, or an
     * empty string when that dictionary is not the current lookup; getTotalCount must be positive,
     * since Random.nextInt throws otherwise.
     */
    private static String buildArticleUrl(Context context, Dictionary[] dictionaries, Random rand)
    {
        // choose best dictionary
        String currentDict = WordHelper.resolveDictionary(context, dictionaries);
        // add ?article&open&idx=
        return (currentDict.equals(LookupManager.getInstance(context).getCurrentLookup())) ?
                currentDict + "?article&open&idx=" + rand.nextInt(LookupManager.getInstance(context).getTotalCount()) :
                "";
    }

    /**
     * Example: YEAR 10, DAY_OF_YEAR 2 and seedOffset 0 give 10*366 + 2*1024 = 5708, and one
     * rejection makes it 5709.
     */
    private static int dateSeed(Calendar date) {
        return date.get(Calendar.YEAR) * 366 + date.get(Calendar.DAY_OF_YEAR) * 1024 + WordHelper.seedOffset;
    }
}
