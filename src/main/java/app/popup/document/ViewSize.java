package app.popup.document;

/** Width a document is laid out to, and the height it is shown in. */
public class ViewSize {
    public int width;
    public int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
