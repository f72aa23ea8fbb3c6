/*
 * A mutable window over a char array that a Decoder fills. Writing begins at pos, end caps the
 * capacity, and toString returns the chars from start to pos. allocate makes a fresh slice whose
 * whole array is writable.
 */
package com.fenlerel.msdict.markup;

public class CharSlice {
    int start = 0, pos = 0, end = 0;
    char[] data = null;

    static CharSlice allocate(int size) {
        CharSlice slice = new CharSlice();
        slice.reset(new char[size], 0, size);
        return slice;
    }

    public char[] getData() { return data; }

    public void reset(char[] n_data, int n_start, int n_end) {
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
        // The filled part, from start up to pos.
        return new String(data, start, pos - start);
    }
}
