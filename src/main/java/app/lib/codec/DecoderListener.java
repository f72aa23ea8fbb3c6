package app.lib.codec;

/**
 * Receives the output of a Decoder.
 */
public interface DecoderListener {
    /** Literal bytes buf[offset, offset+count). */
    void write(byte[] buf, int offset, int count);

    void writeValue(int value);

    /** count bytes at fromOffset of the selected record's entry (from may be null). */
    void writeReference(int record, byte[] from, int fromOffset, int count);

    /** The stream now refers to this record; the entry holds its bytes when known. */
    Decoder.Entry selectRecord(int record);

    void releaseRecord(int record);
}
