package com.fenlerel.msdict.engine.cache;

/**
 * Headwords match typed text in any case.
 */
public class DefaultSettings implements Settings {
    @Override
    public boolean isCaseSensitive() {
        return false;
    }
}
