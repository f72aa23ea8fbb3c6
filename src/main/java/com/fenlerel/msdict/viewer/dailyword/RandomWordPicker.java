/*
 * Chooses an entry from WotdStore's word list, reports it to the listener and asks for its article
 * by text in the current dictionary. The public entry points wait for RegistrationManager to be
 * ready and take its day number, while showWordForDay takes the day directly. From there it either
 * picks at once when the lookup manager has an index or queues a RandomWordLoader. loadAndShow
 * then loads the article if needed, checks it with WordHelper.isAllowed and allows up to ten picks
 * through a static counter.
 */
package com.fenlerel.msdict.viewer.dailyword;

import android.content.Context;

import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Picks a word from the bundled word list and loads its article.
 */
public class RandomWordPicker {

    /**
     * Shared by all requests; showWord resets it to 1 and each rejected pick raises it.
     */
    private static int retryCount;

    static void showWordOfDayWhenReady(final WordListener listener, final Context context)
    {
        RegistrationManager.start(context, new RegistrationManager.RegistrationCallback() {
            @Override
            public void onReady() {
                showWordForDay(listener, context, RegistrationManager.getInstance().today());
            }
        });
    }

    static void showWordForDay(WordListener listener, Context context, int day)
    {
        showWord(listener, context, day, true);
    }

    private static void showWord(WordListener listener, Context context, int day, boolean dayBased)
    {
        retryCount = 1;
        LookupManager lookupManager = LookupManager.getInstance(context);
        if (lookupManager.hasIndex()) {
            loadAndShow(listener, context, day, dayBased);
        } else {
            String articleName = WordHelper.resolveDictionary(context, lookupManager.getDictionaries());
            lookupManager.enqueue(new RandomWordLoader(context, listener, articleName, day, dayBased));
        }
    }

    static void showWordWhenReady(final WordListener listener, final Context context, final boolean dayBased)
    {
        RegistrationManager.start(context, new RegistrationManager.RegistrationCallback() {
            @Override
            public void onReady() {
                showWord(listener, context, RegistrationManager.getInstance().today(), dayBased);
            }
        });
    }

    /**
     * The article is shown only when isAllowed returns true; otherwise the pick is repeated within
     * the retry limit. An article that is not downloaded first loads its dictionary index, then
     * re-enters here from the callback.
     */
    private static void loadAndShow(final WordListener listener, final Context context, final int day, final boolean dayBased)
    {
        String articleName = chooseWord(context, day, dayBased, listener);
        if (LookupManager.isDownloaded(context, articleName)) {
            if (WordHelper.isAllowed(articleName, context)) {
                listener.onArticleReady(articleName);
            } else if (retryCount < 10) {
                retryCount++;
                loadAndShow(listener, context, day, dayBased);
            }
        } else {
            WordHelper.loadArticle(context, articleName, new Runnable() {
                @Override
                public void run() {
                    loadAndShow(listener, context, day, dayBased);
                }
            });
        }
    }

    /**
     * entries is null unless the store is enabled, which WordOfDayDispatcher checks before routing
     * here; an empty list makes both the modulo and nextInt throw.
     */
    private static String chooseWord(Context context, int day, boolean dayBased, WordListener listener)
    {
        int position;
        ArrayList<WordEntry> entries = WotdStore.getInstance(context).getEntries();
        if (dayBased) {
            // Day-based positions cycle through the list, shifted by the file's day offset, and
            // seedOffset takes no part. Java's % keeps the dividend's sign, hence the correction
            // below. Example with 3 entries and offset 8: day 5 gives -3 % 3 = 0, and day 4 gives
            // -1, corrected to 2.
            position = (day - WotdStore.getInstance(context).getDayOffset()) % entries.size();
            if (position < 0) {
                position += entries.size();
            }
        } else {
            // Unseeded, so each call, retries included, may land on a different entry.
            position = new Random().nextInt(entries.size());
        }

        WordEntry entry = entries.get(position);
        // Runs on every pick, including retries and re-entries after loading, so the listener can
        // see several entries before one onArticleReady.
        listener.onWordSelected(entry);
        return buildArticleUrl(context, LookupManager.getInstance(context).getDictionaries(), entry.term);
    }

    /**
     * Queued until the lookup index is ready. The day field carries the day number, not a list
     * index.
     */
    private static class RandomWordLoader extends DictionaryTask {
        private Context context;
        private WordListener listener;
        private int day;
        private boolean useDayIndex;

        RandomWordLoader(Context context, WordListener listener, String articleName, int day, boolean useDayIndex) {
            super(articleName);
            this.context = context;
            this.listener = listener;
            this.day = day;
            this.useDayIndex = useDayIndex;
        }

        @Override
        public void onComplete() {
            loadAndShow(listener, context, day, useDayIndex);
        }

        @Override
        protected Context getContext() {
            return context;
        }
    }

    /**
     * Asks for the article by its text rather than by index, and returns an empty string when the
     * resolved dictionary is not the current lookup.
     */
    private static String buildArticleUrl(Context context, Dictionary[] dictionaries, String term)
    {
        // choose best dictionary
        String currentDict = WordHelper.resolveDictionary(context, dictionaries);
        return (currentDict.equals(LookupManager.getInstance(context).getCurrentLookup())) ?
                currentDict + "?article&open&txt=" + term :
                "";
    }

}
