/*
 * Breaks one paragraph's nodes into lines as soon as it is constructed. The constructor stores the
 * canvas, nodes and element boxes, then breakLines walks the nodes in order, measuring text
 * through the canvas and taking image widths from their DomElement. A new Line is appended
 * whenever the next piece would overflow the current one. Each line's top is the paragraph top
 * plus the heights of the lines above it, and the model's height is their sum. The node list must
 * not be empty, because getFirstNode is read while breaking.
 */
package app.core.text;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.popup.document.ArticleDocument;
import app.popup.document.NodeStyle;

/**
 * One paragraph: its nodes (text, and images as elements) broken into lines that fit the width.
 * Lines break after spaces; a word wider than the line is split.
 */
public class LayoutModel {

    /**
     * height is the tallest piece on the line, width the summed measured widths, length its
     * characters with each image counting one, and left and top its place in document units.
     */
    public static class Line {
        public int height;
        public int width;
        public int length;
        public int left;
        public int top;
    }

    public Vector<Line> lines = new Vector<Line>();

    private final TextCanvas canvas;
    private final List<ArticleDocument> nodes;
    private final Map<ArticleDocument, DomElement> elements;
    private final int left;
    private final int top;
    private final int width;
    /**
     * While breaking, this holds the heights of finished lines only; breakLines adds the last
     * line's height at the end.
     */
    private int height;

    public LayoutModel(TextCanvas canvas, List<ArticleDocument> nodes, Map<ArticleDocument, DomElement> elements,
                       int left, int top, int width) {
        this.canvas = canvas;
        this.nodes = nodes;
        this.elements = elements;
        this.left = left;
        this.top = top;
        this.width = width;
        breakLines();
    }

    public ArticleDocument getFirstNode() {
        return nodes.get(0);
    }

    public ArticleDocument getLastNode() {
        return nodes.get(nodes.size() - 1);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public DomElement getElement(ArticleDocument node) {
        return elements.get(node);
    }

    /** A text indent step is 8 dp. */
    public int getIndent(int textIndent) {
        // Example: a textIndent of 2 asks the canvas for 16 dp in pixels.
        return canvas.toPixels(8 * textIndent);
    }

    /**
     * The height of last is added before the new top is computed, so the new line sits directly
     * under it; passing null puts the first line at top.
     */
    private Line addLine(Line last) {
        Line line = new Line();
        line.left = left;
        if (last != null)
            height += last.height;
        line.top = top + height;
        lines.add(line);
        return line;
    }

    private void breakLines() {
        NodeStyle style = new NodeStyle();
        DomElement.resolveStyle(getFirstNode(), style, 133125, canvas);
        // Only the first line is narrowed by the indent; avail goes back to the full width
        // whenever a line is added.
        int avail = width - getIndent(style.textIndent);
        Line line = addLine(null);
        for (ArticleDocument node : nodes) {
            int len = node.getLength();
            // Non-text nodes are placed as one unbroken box of their element's size; a node
            // without an element adds its length but no width or height.
            if (node.getType() != 1) {
                DomElement e = elements.get(node);
                int w = e != null ? e.getWidth() : 0;
                // A line is only added when the current one already holds something, so an
                // oversized piece still lands on an empty line instead of being pushed forever.
                if (line.length > 0 && line.width + w > avail) {
                    line = addLine(line);
                    avail = width;
                }
                line.length += len;
                line.width += w;
                line.height = Math.max(line.height, e != null ? e.getHeight() : 0);
                continue;
            }
            DomElement.resolveStyle(node, style, 1048575, canvas);
            canvas.setFont(style.fontFamily, style.fontSize, style.fontStyle, style.fontWeight);
            // The font must be set before measuring, and its top-to-bottom extent becomes this
            // node's line height.
            int lineHeight = canvas.getLineBottom() - canvas.getLineTop();
            char[] text = node.getText();
            for (int i = 0; i < len; ) {
                // j ends the word (characters above space) and k then skips the spaces after it,
                // so each piece is a word with its trailing spaces. Example: in "ab  cd" with i 0,
                // j becomes 2 and k becomes 4.
                int j = i, k;
                while (j < len && text[j] > ' ')
                    j++;
                for (k = j; k < len && text[k] <= ' '; k++)
                    ;
                int w = canvas.measureText(text, i, j - i);
                if (line.length > 0 && line.width + w > avail) {
                    line = addLine(line);
                    avail = width;
                }
                // The rest of a split word starts the next pass at k and goes onto a new line,
                // because the current line is no longer empty.
                if (w > avail) {
                    // A word wider than the line keeps as many characters as fit, at least one.
                    for (k = i + 1; k < j && canvas.measureText(text, i, k + 1 - i) <= avail; k++)
                        ;
                }
                // Only the word's width decided the fit, but the added width also counts the
                // trailing spaces.
                line.length += k - i;
                line.width += canvas.measureText(text, i, k - i);
                line.height = Math.max(line.height, lineHeight);
                i = k;
            }
        }
        // The last line's height is added here, because addLine only adds a line's height when the
        // next line starts.
        height += line.height;
    }
}
