package base.app.tags;

/**
 * Reads a tag tree. An item is a code byte, a big-endian u16 length and that many bytes. The
 * listener's TagInfo for the code gives its kind: a container (its bytes are nested items) or a
 * value. The code DATA (0xFF) marks raw bytes inside a container.
 */
public class TagParser {
    public static final int CONTAINER = 0;
    public static final int VALUE = 1;
    public static final int DATA = 0xff;

    public static class TagInfo {
        public final int code;
        public final int kind;

        public TagInfo(int code, int kind) {
            this.code = code;
            this.kind = kind;
        }
    }

    private ParserListener listener;

    public void setListener(ParserListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the data is malformed: an unknown code, or a length past the end.
     */
    public boolean parse(byte[] data) {
        return parse(data, 0, data.length);
    }

    private boolean parse(byte[] data, int offset, int end) {
        while (offset < end) {
            if (offset + 3 > end) {
                return true;
            }
            int code = data[offset] & 0xff;
            int size = ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
            offset += 3;
            if (offset + size > end) {
                return true;
            }
            if (code == DATA) {
                listener.onData(data, offset, size);
            } else {
                TagInfo info = listener.getTagInfo(code);
                if (info == null) {
                    return true;
                }
                if (info.kind == CONTAINER) {
                    listener.onStart(code);
                    if (parse(data, offset, offset + size)) {
                        return true;
                    }
                    listener.onEnd(code);
                } else {
                    listener.onValue(code, data, offset, size);
                }
            }
            offset += size;
        }
        return false;
    }
}
