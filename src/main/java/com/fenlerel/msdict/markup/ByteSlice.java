/*
 * A mutable window over a byte array. Bytes from start to end are input, pos marks how far a
 * decoder has consumed, and toString returns the consumed part from start to pos.
 */
package com.fenlerel.msdict.markup;

public class ByteSlice {
    int start = 0, pos = 0, end = 0;
    byte[] data = null;

    public byte[] getData() { return data; }

    public void reset(byte[] n_data, int n_start, int n_end) {
        data = n_data;
        start = n_start;
        end = n_end;
        pos = start;
    }

    public int getEnd() { return end; }

    public int getStart() { return start; }

    public int getPos() { return pos; }

    public void setPos(int n_pos) { pos = n_pos; }

    @Override
    public String toString() {
        return new String(data, start, pos - start);
    }
}
