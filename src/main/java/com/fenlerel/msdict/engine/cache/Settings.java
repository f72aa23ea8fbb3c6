package com.fenlerel.msdict.engine.cache;

/**
 * How a DictionarySession compares headwords.
 */
public interface Settings {
    /** True when typed text must match a headword's case. */
    boolean isCaseSensitive();
}
