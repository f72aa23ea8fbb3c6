/*
 * Holds a mutable box; the constructor fills it through setPosition and setSize, and callers may
 * read or change the public fields directly.
 */
package app.core.text;

/** A run's box: left, top, width and height. */
public class LayoutRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public LayoutRect(int x, int y, int width, int height) {
        setPosition(x, y);
        setSize(width, height);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
