package com.fenlerel.msdict.viewer.text;

/**
 * Turns a text selected in an article into a search query.
 */
public class TextNormalizer {

    /**
     * Collapses white space to single spaces and drops punctuation around the text. Example:
     * " (big\n  house), " gives "big house".
     */
    public static String normalize(String text) {
        String s = text.replaceAll("\\s+", " ");
        int start = 0;
        int end = s.length();
        while (start < end && !Character.isLetterOrDigit(s.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }
}
