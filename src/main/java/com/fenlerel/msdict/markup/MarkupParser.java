/*
 * Builds an ArticleDocument tree from MarkupHandler events. The first startTag creates the root
 * and each later one adds a child under the current node; endTag requires the clamped type to
 * equal the current node's type, then moves up to the parent. characters decodes bytes through the
 * shared Decoder into type 1 nodes, holding back bytes of a character split between calls.
 * attribute sets styles and values on the current node. inSpan tracks text added since the last
 * marker, so a block type after text first adds a type 11 node.
 */
package com.fenlerel.msdict.markup;

import app.popup.document.ArticleDocument;
import app.popup.document.MarkupHandler;
import app.popup.document.MarkupSchema;
import app.popup.document.NodeStyle;
import app.popup.document.StyleSheet;

public class MarkupParser implements MarkupHandler {
    protected StyleSheet styleSheet;
    protected Decoder decoder;
    /**
     * Holds the bytes of one character split across characters calls. There are four slots, and a
     * longer unfinished tail raises bad encoding.
     */
    protected byte[] pendingBytes = new byte[4];
    protected int pendingCount;
    /**
     * Set when text is appended, and cleared once a type 11 node is added or a type 10 tag closes.
     */
    protected boolean inSpan;
    protected ArticleDocument currentTag;
    protected ArticleDocument rootTag;

    public MarkupParser(StyleSheet styleSheet, Decoder decoder) {
        this.styleSheet = styleSheet;
        this.decoder = decoder;
        this.inSpan = false;
    }

    /**
     * Requires an open tag, and ignores empty text. If the current node is not type 1, a new type
     * 1 child is added and made current. Consecutive appends therefore land in the same node until
     * a tag event moves up.
     */
    public void appendText(String text) {
        if (currentTag == null) {
            throw new RuntimeException("misplaced data");
        }

        if (text.length() == 0) {
            return;
        }

        if (currentTag.getType() != 1) {
            currentTag = currentTag.addChild(1);
        }

        inSpan = true;
        currentTag.addText(text);
    }

    @Override
    public void characters(byte[] data, int start, int dataSize) {
        if (currentTag == null) {
            throw new RuntimeException("misplaced data");
        }

        if (dataSize == 0) {
            return;
        }

        int pos = start;
        int decodeSize = dataSize;
        ByteSlice input = new ByteSlice();

        // Bytes of an incomplete multi-byte character are kept in pendingBytes until the next call.
        do {
            // With UTF-8 as an example: a call with bytes 41 C3 decodes A, then C3 alone yields no
            // char and is parked with pendingCount 1. The next call with A9 42 joins A9 to it and
            // decodes é. It then shifts out the 2 consumed bytes, and the loop decodes B from the
            // remaining byte.
            if (pendingCount > 0) {
                pendingBytes[pendingCount++] = data[pos++];
                decodeSize--;
                input.reset(pendingBytes, 0, pendingCount);
                CharSlice output = CharSlice.allocate(pendingCount);
                decoder.decode(input, output);
                if (output.getPos() > output.getStart()) {
                    appendText(output.toString());
                    int readCount = input.getPos() - input.getStart();
                    for (int i = readCount; i < pendingCount; i++) {
                        pendingBytes[i - readCount] = pendingBytes[i];
                    }
                    pendingCount -= readCount;
                }
            }
            else {
                input.reset(data, pos, pos + decodeSize);
                CharSlice output = CharSlice.allocate(decodeSize);
                decoder.decode(input, output);
                if (output.getPos() > output.getStart()) {
                    appendText(output.toString());
                    decodeSize -= input.getPos() - input.getStart();
                    pos = input.getPos();
                }
                else {
                    // Getting no char at all from the remaining bytes means they begin an
                    // incomplete character, so they are parked if they fit in the four slots.
                    if (pendingBytes.length < decodeSize) {
                        throw new RuntimeException("bad encoding");
                    }
                    for (int i = 0; i < decodeSize; i++, pos++) {
                        pendingBytes[i] = data[pos];
                    }
                    pendingCount = decodeSize;
                    break;
                }
            }
        }
        while (decodeSize > 0);
    }

    @Override
    public void endTag(int tag) {
        if (this.currentTag == null) {
            throw new RuntimeException("Unexpected");
        }

        pendingCount = 0;
        decoder.reset();

        if (this.currentTag != null && this.currentTag.getType() == 1) {
            this.currentTag = this.currentTag.getParent();
        }

        tag = clampTag(tag);

        if (this.currentTag == null || tag != this.currentTag.getType()) {
            throw new RuntimeException("Misplaced tag");
        }

        if (this.currentTag.getType() == 10) {
            this.inSpan = false;
        }

        this.currentTag.refresh();
        closeTagIfOpen(tag);
        this.currentTag = this.currentTag.getParent();
    }

    /**
     * Runs only when text was added since the last marker and tag is a block type. It walks down
     * last children until it meets a type 1 node or a leaf, adds a type 11 child there and clears
     * inSpan, so one run of text gets one marker.
     */
    void closeTagIfOpen(int tag) {
        if (inSpan && isBlockTag(tag)) {
            ArticleDocument temp = currentTag;
            while (temp.getLastChild() != null && temp.getType() != 1) {
                temp = temp.getLastChild();
            }
            temp.addChild(11);
            inSpan = false;
        }
    }

    @Override
    public void attribute(int attr, byte[] data, int start, int size) {
        if (this.currentTag == null ||
                this.currentTag.getType() == 1) {
            throw new RuntimeException("Unexpected");
        }

        ByteSlice input;
        if (attr == 0) {
            // Style lookup: first "<styleName>.<value>", then ".<value>" alone.
            String id = this.currentTag.getStyleName();
            CharSlice output = CharSlice.allocate(size + 1 + (id == null ? 0 : id.length()));
            int prefixLen = 0;
            if (id != null) {
                prefixLen = id.length();
                id.getChars(0, prefixLen, output.getData(), 0);
                output.setPos(id.length());
            }
            int cursorPos = output.getPos();
            output.getData()[output.getPos()] = '.';
            output.setPos(output.getPos() + 1);
            input = new ByteSlice();
            input.reset(data,start,start + size);
            decoder.decode(input, output);

            NodeStyle style = styleSheet.getStyle(output.toString());

            if (style == null) {
                style = styleSheet.getStyle(new String(output.getData(), cursorPos, (output.getPos() - cursorPos)));
            }

            if (style != null) {
                this.currentTag.setStyle(style);
            }
        }
        else {
            if (size > 0) {
                input = new ByteSlice();
                input.reset(data,start,start + size);
                CharSlice output = CharSlice.allocate(size);
                decoder.decode(input, output);
                this.currentTag.setAttribute(attr, output.toString());
            } else {
                this.currentTag.setAttribute(attr, "");
            }
        }
    }

    @Override
    public MarkupSchema.TagInfo getTagInfo(int kind) {
        if (kind >= 0 && kind < tagTable.length) {
            return tagTable[kind];
        }
        return null;
    }

    public ArticleDocument getRootTag() {
        return this.rootTag;
    }

    @Override
    public void startTag(int tag) {
        tag = clampTag(tag);

        if (this.rootTag == null) {
            this.rootTag = ArticleDocument.create(tag);
            this.currentTag = rootTag;
        }
        else {
            if (this.currentTag.getType() == 1) {
                this.currentTag = currentTag.getParent();
            }

            closeTagIfOpen(tag);
            this.currentTag = currentTag.addChild(tag);
            this.currentTag.refresh();
        }

        String styleId = ArticleDocument.getDefaultStyleName(tag);
        if (styleId != null) {
            this.currentTag.setStyle(styleSheet.getStyle(styleId));
        }
    }

    /**
     * Types from 26 up share type 26. Both startTag and endTag clamp, so opening 40 and closing 31
     * still match.
     */
    int clampTag(int tag) {
        return tag < 26 ? tag : 26;
    }

    /**
     * These types trigger closeTagIfOpen when they open or close after text.
     */
    boolean isBlockTag(int tag) {
        switch (tag) {
            case 0: case 2: case 12: case 4:
            case 5: case 6: case 8: case 9:
            case 14: case 15: case 16: case 17:
            case 18: case 19:
                return true;
            default:
                return false;
        }
    }

    /**
     * Indexed by kind through getTagInfo. The first values are not in kind order; for example,
     * kind 4 holds 7 ELEMENT.
     */
    protected static final MarkupSchema.TagInfo[] tagTable = {
            new MarkupSchema.TagInfo(0, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(0, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(2, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(3, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(7, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(4, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(5, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(6, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(8, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(9, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(10, MarkupSchema.ELEMENT),

            new MarkupSchema.TagInfo(1, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(2, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(12, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(13, MarkupSchema.ELEMENT),
            new MarkupSchema.TagInfo(3, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(4, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(6, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(5, MarkupSchema.ATTRIBUTE),
            new MarkupSchema.TagInfo(0, MarkupSchema.TEXT)
    };
}
