package com.fenlerel.msdict.viewer.text;

/**
 * Finds runs of symbol characters in text.
 */
public class TextStyler {
    /**
     * The index of the first (forward) or last character of text[from, from+len) found in
     * symbols, or -1.
     */
    public static int findSymbol(String text, int from, int len, String symbols, boolean forward) {
        for (int i = 0; i < len; i++) {
            int at = forward ? from + i : from + len - 1 - i;
            if (symbols.indexOf(text.charAt(at)) >= 0) {
                return at;
            }
        }
        return -1;
    }

    /**
     * The length of the run of symbol characters starting at start; at least 1.
     */
    public static int getSymbolLength(String text, int start) {
        int end = start + 1;
        while (end < text.length() && TextSymbols.SYMBOLS.indexOf(text.charAt(end)) >= 0) {
            end++;
        }
        return end - start;
    }
}
