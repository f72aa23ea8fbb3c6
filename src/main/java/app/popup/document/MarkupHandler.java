package app.popup.document;

/**
 * Receives the events of article markup (see MarkupSchema.parse).
 */
public interface MarkupHandler {
    /** How the wire code is read: element, attribute or text. */
    MarkupSchema.TagInfo getTagInfo(int code);

    void startTag(int tag);

    void endTag(int tag);

    void attribute(int attr, byte[] data, int start, int size);

    void characters(byte[] data, int start, int size);
}
