package base.app.tags;

/**
 * Receives the items TagParser reads.
 */
public interface ParserListener {
    /** How the code is read (TagInfo.kind), or null for an unknown code. */
    TagParser.TagInfo getTagInfo(int code);

    void onStart(int code);

    void onEnd(int code);

    /** Raw bytes inside the open container. */
    void onData(byte[] data, int offset, int length);

    void onValue(int code, byte[] data, int offset, int length);
}
