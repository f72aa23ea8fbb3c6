/*
 * Helpers shared by both pickers: choosing the dictionary, loading an article's index block and
 * filtering picks by the label of their sub-dictionary. seedOffset is public static state;
 * isAllowed raises it on each rejection, and DailyWordPicker adds it to its date seed.
 */
package com.fenlerel.msdict.viewer.dailyword;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.core.cache.query.QueryInfo;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.LabelFilter;
import com.fenlerel.msdict.viewer.catalog.LookupManager;

import java.util.Locale;

public class WordHelper {
    public static int seedOffset;

    /**
     * The entry number comes from the article URL's query (-1 without one). The callback runs
     * after the index block holding that entry is loaded.
     */
    static void loadArticle(Context context, String articleName, Runnable callback)
    {
        // load the index block of the article's entry first, the callback continues afterwards
        QueryInfo query = new QueryInfo();
        query.parse(Uri.parse(articleName).getQuery());
        int identifier = query.getNumber();

        LookupManager.getInstance(context).loadWordAsync(identifier, callback);
    }

    /**
     * dictionaries needs at least one element, since index 0 is read on every path, and only the
     * first two are looked at. With two or more, an unavailable second gives the first's name;
     * otherwise the current lookup is used, or the first's name when there is none. With one, the
     * result is the current lookup or else that entry's name.
     */
    public static String resolveDictionary(Context context, Dictionary[] dictionaries)
    {
        String dictionaryName;
        LookupManager lookupManager = LookupManager.getInstance(context);
        if (dictionaries.length > 1) {
            Dictionary dict;
            if (!lookupManager.isAvailableFor(context, dictionaries[1])) {
                dict = dictionaries[0];
            } else if (lookupManager.getCurrentLookup() != null) {
                return lookupManager.getCurrentLookup();
            } else {
                dict = dictionaries[0];
            }
            dictionaryName = dict.getName();
        } else {
            dictionaryName = (lookupManager.getCurrentLookup() == null) ? dictionaries[0].getName() : lookupManager.getCurrentLookup();
        }
        return dictionaryName;
    }

    /**
     * Returns true only for a label that passes the active filter: the primary filter, when
     * active, must accept it, and otherwise the secondary filter must not. A null label returns
     * false and leaves seedOffset unchanged.
     */
    static boolean isAllowed(String articleName, Context context)
    {
        // detect the entry
        int dictionaryId = QueryInfo.of(Uri.parse(articleName).getQuery()).getNumber();

        // the words are checked against the label of their sub-dictionary
        String label = LookupManager.getInstance(context).getSubLabel(dictionaryId);
        if (label != null) {
            label = label.toLowerCase(Locale.UK);
            int pos = label.indexOf("(");
            // Example: "Medical (US)" becomes "medical ", the text before the first parenthesis
            // with its trailing space; a parenthesis at position 0 is kept.
            if (pos > 0) {
                label = label.substring(0, pos);
            }
            LabelFilter primary = LabelFilter.getPrimary(context);
            if (primary.isActive()) {
                if (!primary.accepts(label)) {
                    incrementSeedOffset();
                } else {
                    return true;
                }
            } else {
                if (LabelFilter.getSecondary(context).accepts(label)) {
                    incrementSeedOffset();
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private static void incrementSeedOffset() {
        seedOffset++;
    }
}
