package app.popup.document;

/** Where a text offset lies in the laid out document: its left edge and its line. */
public class Position {
    public int x;
    public int y;
    public int height;
}
