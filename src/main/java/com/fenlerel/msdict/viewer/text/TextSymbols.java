/*
 * One string holds the set of characters that TextStyler and TextFormatter treat as symbols.
 */
package com.fenlerel.msdict.viewer.text;

/**
 * Characters drawn in the symbol font: the phonetic symbols of pronunciations.
 */
public class TextSymbols {
    /**
     * Only membership counts: each character is tested with indexOf, so their order does not
     * matter.
     */
    public static final String SYMBOLS = "\u0250\u0251\u0252\u0254\u0259\u025a\u025b\u025c\u025d\u025e\u025f"
            + "\u0261\u0263\u0264\u0265\u0268\u026a\u026b\u026c\u026d\u026f\u0270\u0271\u0272\u0273\u0274"
            + "\u0275\u0278\u0279\u027a\u027b\u027d\u027e\u0280\u0281\u0282\u0283\u0288\u0289\u028a\u028b"
            + "\u028c\u028d\u028e\u028f\u0290\u0291\u0292\u0294\u0295\u02c8\u02cc\u02d0\u02d1\u00e6\u00f0"
            + "\u00f8\u0153\u014b\u03b8\u03b2\u03c7";
}
