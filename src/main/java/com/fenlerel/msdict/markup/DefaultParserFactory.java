/*
 * Creates a SymbolStyleParser for each request, sharing the given style sheet and decoder.
 */
package com.fenlerel.msdict.markup;

import app.popup.document.StyleSheet;

public class DefaultParserFactory implements ParserFactory {
    @Override
    public MarkupParser create(StyleSheet styleSheet, Decoder decoder) {
        return new SymbolStyleParser(styleSheet, decoder);
    }
}
