/*
 * Checks how TextStyler and TextFormatter mark the single symbol character inside a headword with
 * spans while leaving the text itself unchanged. TextStyler is applied to a TextView,
 * TextFormatter returns a Spanned, and both must put exactly one span on that character alone.
 */
package com.fenlerel.msdict.viewer.text;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextStylerTest {

    /**
     * Holds one character outside ASCII, so exactly one symbol span is expected in both tests.
     */
    private static final String WORD = "house [ha\u028as]";

    @Test
    public void onlyTheSymbolsOfATitleAreSmaller() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TextStyler.apply(view, WORD, TextStyler.Size.Smaller);
        Spanned text = (Spanned) view.getText();
        RelativeSizeSpan[] spans = text.getSpans(0, text.length(), RelativeSizeSpan.class);
        assertEquals(WORD, text.toString());
        assertEquals(1, spans.length);
        // The only span covers just that one character, not the bracket or the rest of the word.
        assertEquals("\u028a", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void aResultRowDrawsItsSymbolsInTheSymbolTypeface() {
        Spanned row = TextFormatter.format(WORD, Typeface.MONOSPACE);
        Object[] spans = row.getSpans(0, row.length(), TextFormatter.SymbolSpan.class);
        assertEquals(1, spans.length);
        assertEquals(WORD.indexOf('\u028a'), row.getSpanStart(spans[0]));
        // With a null typeface, format adds no spans of any kind.
        assertEquals(0, TextFormatter.format(WORD, null).getSpans(0, WORD.length(), Object.class).length);
    }
}
