/*
 * Feeds bytes to MarkupParser and CharsetStepDecoder in ways that cut across character and array
 * boundaries, then checks the decoded text.
 */
package com.fenlerel.msdict.markup;

import static org.junit.Assert.assertEquals;

import app.popup.document.StyleSheet;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MarkupParserFaultsTest {
    MarkupParser parser = new MarkupParser(new StyleSheet(), new CharsetStepDecoder("UTF-8"));

    /**
     * The parsed text lands in the first child of the root tag.
     */
    String text() {
        return new String(parser.getRootTag().getFirstChild().getText());
    }

    @Test
    public void characterSplitAcrossCallsAtAnOffset() {
        byte[] data = "xyza\u00e9".getBytes(StandardCharsets.UTF_8);
        parser.startTag(0);
        // In UTF-8, bytes 0-3 are "xyza" and bytes 4-5 are é. This call ends halfway through é, so
        // the decoder must keep the first byte until the next call supplies the second.
        parser.characters(data, 3, 2);
        parser.characters(data, 5, 1);
        assertEquals("a\u00e9", text());
    }

    @Test
    public void sliceAtAnOffsetDecodesUpToItsEnd() {
        ByteSlice input = new ByteSlice();
        // The expected "yz" means the third argument is an end index, not a length: only bytes 1
        // and 2 are decoded.
        input.reset("xyzab".getBytes(StandardCharsets.UTF_8), 1, 3);
        CharSlice output = CharSlice.allocate(5);
        new CharsetStepDecoder("UTF-8").decode(input, output);
        assertEquals("yz", output.toString());
    }

    @Test
    public void malformedByteIsReplaced() {
        parser.startTag(0);
        // 0xff is never valid in UTF-8, so it becomes U+FFFD while the bytes around it decode
        // normally.
        parser.characters(new byte[] {'a', (byte) 0xff, 'b'}, 0, 3);
        assertEquals("a\ufffdb", text());
    }
}
