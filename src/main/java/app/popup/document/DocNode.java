package app.popup.document;

import app.core.text.LayoutModel;

/**
 * One laid out paragraph of a DocumentView: text offsets start..end, and its lines. A horizontal
 * rule is a paragraph without a model.
 */
public class DocNode {
    public int start;
    public int end;
    public int top;
    public int height;
    public LayoutModel model;
    DocNode next;

    public DocNode getNext() {
        return next;
    }
}
