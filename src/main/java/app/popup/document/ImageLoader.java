package app.popup.document;

/** Supplies the image a document names (the source attribute of its image nodes). */
public interface ImageLoader {
    ImageRef getImage(String name) throws Exception;
}
