/*
 * Wraps the headword in a SpannableString and, when a symbol typeface is given, scans it left to
 * right for runs of TextSymbols characters. Each run gets one SymbolSpan.
 */
package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Formats a headword for the result list: each run of dictionary symbols is drawn in the symbol
 * typeface.
 */
public class TextFormatter {

    /**
     * Sets the typeface both when measuring and when drawing, so the line widths match the glyphs
     * drawn.
     */
    static class SymbolSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        SymbolSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * With a null typeface the text is returned without spans.
     */
    public static Spannable format(String text, Typeface symbolTypeface) {
        SpannableString result = new SpannableString(text);
        if (symbolTypeface == null) {
            return result;
        }
        int offset = 0;
        while (offset < text.length()) {
            int start = TextStyler.findSymbol(text, offset, text.length() - offset, TextSymbols.SYMBOLS, true);
            if (start < 0) {
                break;
            }
            // getSymbolLength is at least 1, so offset always moves forward and the loop ends. For
            // "k", two symbols, then "t", the span covers [1, 3) and the next search finds none.
            offset = start + TextStyler.getSymbolLength(text, start);
            result.setSpan(new SymbolSpan(symbolTypeface), start, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
