package com.fenlerel.msdict.dict.cache;

import com.fenlerel.msdict.dictionary.cache.ArticleFragment;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The three tests of the full-text filter (ArticleSearch filter modes 1 to 3), all ignoring case.
 */
public class TextMatcher {
    /** Mode 1: the text contains the query. */
    public static boolean containsText(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /**
     * Mode 2: a word of the text is a form of the query, that is starts with it, or with the
     * typed search text when the query has none.
     */
    public static boolean containsWordForms(String text, String query, ArticleFragment dictionary, String searchText) {
        String stem = (query != null ? query : searchText).toLowerCase(Locale.ROOT);
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}'-]+")) {
            if (word.startsWith(stem)) {
                return true;
            }
        }
        return false;
    }

    /** Mode 3: a word of the text matches the query, where '*' stands for any run and '?' for one character. */
    public static boolean matchesWildcard(String text, String query) {
        StringBuilder regex = new StringBuilder();
        for (char c : query.toCharArray()) {
            if (c == '*') {
                regex.append("\\S*");
            } else if (c == '?') {
                regex.append("\\S");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Pattern p = Pattern.compile("(?<!\\S)" + regex + "(?!\\S)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return p.matcher(text).find();
    }
}
