package com.fenlerel.msdict.viewer.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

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

    /**
     * The size of the symbols relative to the text around them.
     */
    public enum Size {
        Smaller(0.85f);

        final float scale;

        Size(float scale) {
            this.scale = scale;
        }
    }

    /**
     * Sets the text of the view, each run of symbols drawn at the given relative size.
     */
    public static void apply(TextView view, String text, Size size) {
        SpannableString styled = new SpannableString(text);
        int offset = 0;
        int start;
        while ((start = findSymbol(text, offset, text.length() - offset, TextSymbols.SYMBOLS, true)) >= 0) {
            offset = start + getSymbolLength(text, start);
            styled.setSpan(new RelativeSizeSpan(size.scale), start, offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(styled);
    }
}
