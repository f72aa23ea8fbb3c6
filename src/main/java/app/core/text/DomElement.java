package app.core.text;

import app.popup.document.ArticleDocument;
import app.popup.document.ImageRef;
import app.popup.document.NodeStyle;

/**
 * The box of a node that is not text (an image) in a paragraph, and the walk over document nodes
 * that layout uses.
 */
public class DomElement {
    public final ImageRef image;
    private final int width;
    private final int height;

    public DomElement(ImageRef image) {
        this.image = image;
        this.width = image != null ? image.getWidth() : 0;
        this.height = image != null ? image.getHeight() : 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The node after node in document order, or null after end. */
    public static ArticleDocument nextNode(ArticleDocument node, ArticleDocument end) {
        if (node == null || node == end)
            return null;
        if (node.getFirstChild() != null)
            return node.getFirstChild();
        for (; node != null; node = node.getParent()) {
            if (node == end)
                return null;
            if (node.getNextSibling() != null)
                return node.getNextSibling();
        }
        return null;
    }

    /** Fills params with the node's style for the fields in mask; what is unset comes from the canvas. */
    public static void resolveStyle(ArticleDocument node, NodeStyle params, int mask, TextCanvas canvas) {
        params.reset();
        if (node != null)
            node.collectStyle(params, mask);
        params.inherit(canvas.getBaseStyle(), mask);
    }
}
