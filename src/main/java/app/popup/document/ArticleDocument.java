package app.popup.document;

import java.util.HashMap;

/**
 * A node of an article document: an element of some type (0 root, 1 text, 7 link, 8 list, 9 item,
 * 10 line, 11 break, 12 paragraph, 13 image, ...) with attributes, a style and children, or a text
 * node of type 1.
 */
public class ArticleDocument {
    private static final String[] NAMES = {"body", null, "div", "span", "h1", "h2", "h3", "a", "ul",
            "li", "hr", "br", "p", "img"};

    private final int type;
    private ArticleDocument parent, firstChild, lastChild, nextSibling, prevSibling;
    private StringBuilder text;
    private HashMap<Integer, String> attributes;
    private NodeStyle style;

    protected ArticleDocument(int type) {
        this.type = type;
    }

    public static ArticleDocument create(int type) {
        return new ArticleDocument(type);
    }

    /**
     * The style name of an element type (its tag name in toString), null for text.
     */
    public static String getDefaultStyleName(int type) {
        if (type >= 0 && type < NAMES.length) {
            return NAMES[type];
        }
        return "tag" + type;
    }

    public int getType() {
        return type;
    }

    public String getStyleName() {
        return getDefaultStyleName(type);
    }

    public ArticleDocument getParent() {
        return parent;
    }

    public ArticleDocument getFirstChild() {
        return firstChild;
    }

    public ArticleDocument getLastChild() {
        return lastChild;
    }

    public ArticleDocument getNextSibling() {
        return nextSibling;
    }

    /** The child at index (from 1), or null. */
    public ArticleDocument childAt(int index) {
        ArticleDocument n = firstChild;
        while (n != null && index-- > 1) {
            n = n.nextSibling;
        }
        return n;
    }

    /** The next node in document order: first child, else the following node. */
    public ArticleDocument getNext() {
        return firstChild != null ? firstChild : following();
    }

    /** The next node in document order that is not inside this one. */
    public ArticleDocument following() {
        for (ArticleDocument n = this; n != null; n = n.parent) {
            if (n.nextSibling != null) {
                return n.nextSibling;
            }
        }
        return null;
    }

    /** The top of the tree this node is in. */
    public ArticleDocument getBody() {
        ArticleDocument n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /** Appends and returns a new child of the type. */
    public ArticleDocument addChild(int type) {
        ArticleDocument child = create(type);
        attach(child);
        return child;
    }

    /** Appends node as the last child, taking it from its old parent. */
    public void attach(ArticleDocument node) {
        node.remove();
        node.parent = this;
        node.prevSibling = lastChild;
        if (lastChild != null) {
            lastChild.nextSibling = node;
        } else {
            firstChild = node;
        }
        lastChild = node;
    }

    /** Takes this node out of its parent. */
    public void remove() {
        if (parent == null) {
            return;
        }
        if (prevSibling != null) {
            prevSibling.nextSibling = nextSibling;
        } else {
            parent.firstChild = nextSibling;
        }
        if (nextSibling != null) {
            nextSibling.prevSibling = prevSibling;
        } else {
            parent.lastChild = prevSibling;
        }
        parent = prevSibling = nextSibling = null;
    }

    public void addText(String s) {
        if (text == null) {
            text = new StringBuilder();
        }
        text.append(s);
    }

    public void setText(String s) {
        text = s == null ? null : new StringBuilder(s);
    }

    /** The text of a text node, or null. */
    public char[] getText() {
        if (text == null) {
            return null;
        }
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        return chars;
    }

    /** The number of characters this node holds itself; an image (type 13) counts as one. */
    public int getLength() {
        return text == null ? (type == 13 ? 1 : 0) : text.length();
    }

    /**
     * Called when the parser opens or closes the node. Nothing is derived from the children, so
     * there is nothing to recompute.
     */
    public void refresh() {
    }

    public void setAttribute(int attr, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(attr, value);
    }

    public String getAttribute(int attr) {
        return attributes == null ? null : attributes.get(attr);
    }

    public NodeStyle getStyle() {
        return style;
    }

    public void setStyle(NodeStyle style) {
        this.style = style;
    }

    /**
     * Fills the unset fields of out (bits of mask) from the styles of this node and its ancestors,
     * the nearest first.
     */
    public void collectStyle(NodeStyle out, int mask) {
        for (ArticleDocument n = this; n != null; n = n.parent) {
            if (n.style != null) {
                out.inherit(n.style, mask);
            }
        }
    }

    /** The subtree as HTML-like markup: each element as its tag name around its children. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    private void appendTo(StringBuilder sb) {
        if (type == 1) {
            sb.append(text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;"));
            return;
        }
        String name = getDefaultStyleName(type);
        sb.append('<').append(name).append('>');
        for (ArticleDocument n = firstChild; n != null; n = n.nextSibling) {
            n.appendTo(sb);
        }
        sb.append("</").append(name).append('>');
    }
}
