package app.popup.document;

/**
 * The byte syntax of article markup. An item is a code byte, a big-endian u16 length and that many
 * bytes. The handler's TagInfo for the code says what the item is: an element (its bytes are
 * nested items), an attribute of the open element, or text.
 */
public class MarkupSchema {
    public static final int ELEMENT = 0;
    public static final int ATTRIBUTE = 1;
    public static final int TEXT = 2;

    public static class TagInfo {
        /** Tag or attribute number passed to the handler. */
        public final int id;
        /** ELEMENT, ATTRIBUTE or TEXT. */
        public final int category;

        public TagInfo(int id, int category) {
            this.id = id;
            this.category = category;
        }
    }

    /**
     * Feeds the items in data[offset, offset+length) to handler. Malformed input (an unknown code
     * or a length past the end) throws IllegalArgumentException.
     */
    public static void parse(byte[] data, int offset, int length, MarkupHandler handler) {
        int end = offset + length;
        while (offset < end) {
            if (offset + 3 > end) {
                throw new IllegalArgumentException("truncated markup");
            }
            int code = data[offset] & 0xff;
            int size = ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
            offset += 3;
            TagInfo info = handler.getTagInfo(code);
            if (info == null || offset + size > end) {
                throw new IllegalArgumentException("bad markup item " + code);
            }
            switch (info.category) {
                case ELEMENT:
                    handler.startTag(info.id);
                    parse(data, offset, size, handler);
                    handler.endTag(info.id);
                    break;
                case ATTRIBUTE:
                    handler.attribute(info.id, data, offset, size);
                    break;
                default:
                    handler.characters(data, offset, size);
                    break;
            }
            offset += size;
        }
    }
}
