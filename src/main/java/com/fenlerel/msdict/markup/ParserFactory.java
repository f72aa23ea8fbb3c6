/*
 * Builds a MarkupParser bound to a style sheet and decoder.
 */
package com.fenlerel.msdict.markup;

import app.popup.document.StyleSheet;

public interface ParserFactory {
    public MarkupParser create(StyleSheet styleSheet, Decoder decoder);
}
