/*
 * Decodes bytes into chars, advancing both slices' pos; reset clears carried state.
 */
package com.fenlerel.msdict.markup;

public interface Decoder {
    public void reset();
    public void decode(ByteSlice src, CharSlice dst);
}
