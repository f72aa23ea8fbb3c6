package app.popup.document;

/** An image placed in a document; the layout needs only its size. */
public interface ImageRef {
    int getWidth();

    int getHeight();
}
