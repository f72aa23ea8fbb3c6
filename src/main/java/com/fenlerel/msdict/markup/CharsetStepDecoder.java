/*
 * Decodes incrementally between slices with a java.nio CharsetDecoder. decode wraps both arrays,
 * places each buffer at its slice's pos, decodes without marking the end of input, and writes the
 * advanced positions back into the slices. Malformed or unmappable bytes become replacement
 * characters instead of throwing.
 */
package com.fenlerel.msdict.markup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class CharsetStepDecoder implements Decoder {
    CharsetDecoder decoder;

    public CharsetStepDecoder(String charsetName) {
        setCharset(charsetName);
    }

    @Override
    public void reset() {
        decoder.reset();
    }

    @Override
    public void decode(ByteSlice src, CharSlice dst) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(src.getData(),
                src.getStart(), src.getEnd() - src.getStart());
        ((Buffer) byteBuffer).position(src.getPos());
        CharBuffer charBuffer = CharBuffer.wrap(dst.getData(),
                dst.getStart(), dst.getEnd() - dst.getStart());
        ((Buffer) charBuffer).position(dst.getPos());
        // With endOfInput false, trailing bytes of an incomplete character stay unread.
        // MarkupParser detects this through src pos and keeps those bytes pending.
        decoder.decode(byteBuffer, charBuffer, false);
        src.setPos(byteBuffer.position());
        dst.setPos(charBuffer.position());
    }

    public void setCharset(String charsetName) {
        decoder = Charset.forName(charsetName).newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }
}
