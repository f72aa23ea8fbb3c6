/*
 * Checks that TextNormalizer strips outer spaces and punctuation, folds inner whitespace to one
 * space, and returns an empty string for punctuation only.
 */
package com.fenlerel.msdict.viewer.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextNormalizerTest {

    @Test
    public void aSelectionBecomesAQuery() {
        assertEquals("big house", TextNormalizer.normalize(" (big\n  house), "));
        assertEquals("", TextNormalizer.normalize(" ... "));
    }
}
