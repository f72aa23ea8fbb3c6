/*
 * Empty final class; its private constructor blocks instantiation from outside the class.
 */
package com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish;

public final class R$styleable {
    private R$styleable() {
    }
}
